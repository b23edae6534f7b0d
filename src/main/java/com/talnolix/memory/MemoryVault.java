package com.talnolix.memory;

import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.config.SoulConfig;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.VaultStatePacket;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The vault kept in the soul. A memory can be stowed here from the belt with
 * {@link #store} and brought back with {@link #take}; the entry itself travels,
 * so its tier, level and equipment come back with it.
 *
 * <p>The Crafter's enchantment store lives here too. Requests from the client
 * carry only indices or ids; every write is checked again against the live
 * soul data.
 */
public final class MemoryVault {

    /** Enchantments one soul can hold in its store. */
    public static final int MAX_ENCHANTS = 64;

    /** Largest vault page size. */
    public static final int MAX_PAGE = 16;

    /**
     * Per-player vault page, server-side: the last paging the client reported,
     * used whenever the vault is re-sent.
     */
    private static final Map<UUID, int[]> VIEWS = new HashMap<>();

    /**
     * A soul counts as a crafter when its aspect is either memory crafter or memory artisan, or
     * when the rift hook says so; this gates extract and imbue.
     */
    public static boolean isCrafter(SoulData data) {
        return Aspects.MEMORY_CRAFTER.equals(data.getAspect())
                || Aspects.MEMORY_ARTISAN.equals(data.getAspect()) || RiftHooks.vaultCrafter(data);
    }

    /** Record which page the player is viewing, clamped to a valid range. */
    public static void setView(ServerPlayer sp, int offset, int count) {
        // Offset is floored at 0 and count is kept to 1..MAX_PAGE, so a request of (-3, 40) is
        // recorded as (0, 16).
        VIEWS.put(sp.m_20148_(), new int[]{Math.max(0, offset), Math.max(1, Math.min(MAX_PAGE, count))});
    }

    /** Send the player their vault over their current page, opening the screen if asked. */
    public static void sendView(ServerPlayer sp, boolean open) {
        SoulDataHelper.get(sp).ifPresent(d -> send(sp, d, open));
    }

    /** Send the client its vault, crafter status and extraction cost. */
    public static void send(ServerPlayer sp, SoulData data, boolean open) {
        // With no recorded view the vault is sent from offset 0 with a page of 4.
        int[] v = VIEWS.getOrDefault(sp.m_20148_(), new int[]{0, 4});
        ModNetwork.sendToPlayer(VaultStatePacket.of(data, isCrafter(data),
                extractCost(data), open, v[0], v[1]), sp);
    }

    /** Re-send the vault to anyone currently looking at it. */
    static void changed(ServerPlayer sp) {
        // Only players with a recorded view get a push; forget removes the entry, so nothing is
        // sent after that.
        if (VIEWS.containsKey(sp.m_20148_())) SoulDataHelper.get(sp).ifPresent(d -> send(sp, d, false));
    }

    /** Drop a player's view. */
    public static void forget(ServerPlayer sp) {
        VIEWS.remove(sp.m_20148_());
    }

    /** The stored entry a request points at, or null — and a stale view is corrected, not trusted. */
    @Nullable
    private static MemoryEntry stored(ServerPlayer sp, @Nullable ResourceLocation id) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A missing soul, a null id and an id not in the vault all come back as null.
        MemoryEntry entry = data == null || id == null ? null : data.findStored(id);
        // A miss re-sends the vault, so the client drops the entry it asked about.
        if (entry == null) changed(sp); // the client looked at a list that has since changed
        return entry;
    }

    /** Stow a fully built entry. */
    public static void put(ServerPlayer sp, MemoryEntry entry) {
        // The nonce is reset before the entry joins the vault, the same as in store and take.
        entry.nonce = 0;
        SoulDataHelper.modify(sp, d -> d.getVault().add(entry));
        changed(sp);
    }

    /** Move a memory from the belt into the vault. */
    public static void store(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The index comes from the client, so it is checked against the live belt size before use.
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        // The entry is captured before dismiss, so the removal below acts on that object even if
        // dismiss changes the list.
        MemoryEntry entry = data.getMemories().get(index);
        // Dismiss takes the index, so it has to run while the entry is still at that position on
        // the belt.
        Memories.dismiss(sp, index);
        SoulDataHelper.modify(sp, d -> { d.getMemories().remove(entry); entry.nonce = 0; d.getVault().add(entry); });
        Spell.whisper(sp, "vault.shadowslave.stored", entry.displayName());
        sp.m_6330_(SoundEvents.f_11888_, SoundSource.PLAYERS, 0.8f, 1.2f);
        changed(sp);
    }

    /** Bring a stored memory back onto the belt. */
    public static void take(ServerPlayer sp, @Nullable ResourceLocation id) {
        MemoryEntry entry = stored(sp, id);
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (entry == null || data == null) return;
        // The belt holds at most 85 memories; a full belt leaves the entry in the vault.
        if (data.getMemories().size() >= 85) {
            Spell.whisper(sp, "memory.shadowslave.full");
            return;
        }
        SoulDataHelper.modify(sp, d -> { d.getVault().remove(entry); entry.nonce = 0; d.getMemories().add(entry); });
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.2f);
        Spell.whisper(sp, "vault.shadowslave.taken", entry.displayName());
        changed(sp);
    }

    /**
     * Seal a stored memory into a writ item and strike it from the vault.
     * Crafted memories are sealed whole.
     */
    public static void seal(ServerPlayer sp, @Nullable ResourceLocation id) {
        if (!SoulConfig.TRADING.get()) {
            Spell.whisper(sp, "memory.shadowslave.trade.disabled");
            return;
        }
        MemoryEntry entry = stored(sp, id);
        if (entry == null) return;
        // Only crafted memories and tradeable kinds may be sealed.
        if (!entry.isCrafted() && !MemoryTrading.tradeable(entry.id)) {
            Spell.whisper(sp, "memory.shadowslave.trade.bound", entry.displayName());
            return;
        }
        // The cooldown is checked only after the entry has passed the trade checks.
        if (!MemoryTrading.offCooldown(sp, entry)) return;
        String sealer = sp.m_36316_().getName();
        // Crafted entries are sealed whole; the others carry only id, tier, level and xp.
        ItemStack writ = entry.isCrafted()
                ? MemoryWritItem.sealedCrafted(entry, sealer)
                : MemoryWritItem.sealed(entry.id, entry.tier, entry.level, entry.xp, sealer);
        // Belt imprints are copied onto the writ before the entry leaves the vault.
        BeltImprints.toWrit(entry, writ);
        SoulDataHelper.modify(sp, d -> d.getVault().remove(entry));
        // If the inventory cannot take the writ, it is dropped at the player.
        if (!sp.m_150109_().m_36054_(writ)) sp.m_36176_(writ, false);
        sp.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.8f);
        Spell.say(sp, "memory.shadowslave.trade.sealed", entry.displayName());
        changed(sp);
    }

    /**
     * Let a stored memory go for good. Bound memories refuse; a crafted one
     * is unmade.
     */
    public static void release(ServerPlayer sp, @Nullable ResourceLocation id) {
        MemoryEntry entry = stored(sp, id);
        if (entry == null) return;
        // Bound memories are refused here, whether or not they are crafted.
        if (MemoryTrading.bound(entry)) {
            Spell.whisper(sp, "vault.shadowslave.bound", entry.displayName());
            return;
        }
        SoulDataHelper.modify(sp, d -> d.getVault().remove(entry));
        Spell.say(sp, entry.isCrafted() ? "aspect.shadowslave.memory_crafter.unmade"
                : "vault.shadowslave.released", entry.displayName());
        sp.m_6330_(SoundEvents.f_144242_, SoundSource.PLAYERS, 1f, 0.6f);
        changed(sp);
    }

    /** Apply the queued enchants to a Crafted, in place. Each re-validated now. */
    public static void imbue(ServerPlayer sp, @Nullable ResourceLocation id) {
        // The soul and the stored entry are both fetched before the checks, so a stale id still
        // triggers a re-send.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry entry = stored(sp, id);
        if (data == null || entry == null) return;
        if (!isCrafter(data) || !entry.isCrafted()) return;
        // Work on a copy of the crafted stack; the entry is written back only if something
        // applied, so a run where nothing fits leaves it unchanged.
        ItemStack stack = ItemStack.m_41712_(entry.crafted.m_6426_());
        List<Component> applied = applyQueued(sp, stack);
        if (applied.isEmpty()) return;
        // The stack is saved back into the entry as a tag, inside modify so the change is stored.
        SoulDataHelper.modify(sp, d -> entry.crafted = stack.m_41739_(new CompoundTag()));
        sp.m_6330_(SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1f);
        changed(sp);
    }

    // ---- the bench ----

    /** XP levels per extracted enchantment, from the aspect's tuning (1 when there is none). */
    public static int extractCost(SoulData data) {
        AspectTuning t = data.getAspect() == null ? null : AspectTuningLoader.get(data.getAspect());
        // A negative tuned cost is clamped to 0; with no aspect or no tuning the cost is 1.
        return t == null ? 1 : Math.max(0, t.primary().getInt("extract_xp_levels", 1));
    }

    /** Strip every non-curse enchantment from the stack in hand into the store, for a price. */
    public static void extract(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !isCrafter(data)) return;
        ItemStack held = sp.m_21205_();
        // Memory items cannot be stripped, and an empty hand gives the same message.
        if (held.m_41619_() || MemoryDef.isMemory(held)) {
            Spell.whisper(sp, "vault.shadowslave.extract.nothing");
            return;
        }

        // Enchanted books store their enchantments apart from normal item enchantments.
        boolean book = held.m_150930_(Items.f_42690_);
        // An enchanted book keeps its enchantments in a separate stored list.
        Map<Enchantment, Integer> all = book
                ? EnchantmentHelper.m_44882_(EnchantedBookItem.m_41163_(held))
                : EnchantmentHelper.m_44831_(held);
        // Curses cannot be stripped — they stay on the item.
        Map<Enchantment, Integer> take = new LinkedHashMap<>();
        Map<Enchantment, Integer> keep = new LinkedHashMap<>();
        // Insertion order is kept, so the chat list and the saved entries follow the item's order.
        all.forEach((e, lvl) -> (e.m_6589_() ? keep : take).put(e, lvl));

        if (take.isEmpty()) { Spell.whisper(sp, "vault.shadowslave.extract.nothing"); return; }
        // The whole batch has to fit: with 60 of 64 used, five enchants are refused outright
        // rather than partly stored.
        int room = MAX_ENCHANTS - data.getEnchantStore().size();
        if (room < take.size()) {
            Spell.whisper(sp, "vault.shadowslave.extract.full", MAX_ENCHANTS);
            return;
        }
        // The cost scales with the count: at 2 levels each, three enchants cost 6 levels.
        int cost = extractCost(data) * take.size();
        // Players with instabuild pay nothing and skip the level check.
        if (!sp.m_150110_().f_35937_ && sp.f_36078_ < cost) {
            Spell.whisper(sp, "vault.shadowslave.extract.xp", cost);
            return;
        }

        // XP is taken before the store is written, and only after every refusal check has passed.
        if (!sp.m_150110_().f_35937_ && cost > 0) sp.m_6749_(-cost);
        List<StoredEnchant> saved = new ArrayList<>();
        take.forEach((e, lvl) -> {
            ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(e);
            // Enchantments that have no registry key are dropped without notice, but they were
            // already paid for.
            if (key != null) saved.add(new StoredEnchant(key, lvl, false));
        });
        SoulDataHelper.modify(sp, d -> d.getEnchantStore().addAll(saved));

        if (book) {
            // Re-make the book for whatever stayed, or turn it back into a plain book.
            if (keep.isEmpty()) {
                // A stack of books with nothing left turns back into plain books of the same
                // count.
                sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42517_, held.m_41613_()));
            } else {
                // The rebuilt book is a single item that holds only the curses.
                ItemStack rest = new ItemStack(Items.f_42690_);
                keep.forEach((e, lvl) -> EnchantedBookItem.m_41153_(rest, new EnchantmentInstance(e, lvl)));
                sp.m_21008_(InteractionHand.MAIN_HAND, rest);
            }
        } else {
            // Setting the kept map rewrites the item's enchantments, so only curses remain.
            EnchantmentHelper.m_44865_(keep, held); // a curse stays; everything else goes
        }

        MutableComponent names = Component.m_237119_();
        int i = 0;
        for (Map.Entry<Enchantment, Integer> e : take.entrySet()) {
            if (i++ > 0) names.m_130946_(", ");
            // Each name shows its level, for example "Sharpness III", in aqua.
            names.m_7220_(e.getKey().m_44700_(e.getValue()).m_6881_().m_130940_(ChatFormatting.AQUA));
        }
        Spell.whisper(sp, "vault.shadowslave.extract.done", names, cost);
        sp.m_6330_(SoundEvents.f_11998_, SoundSource.PLAYERS, 1f, 1.1f);
        changed(sp);
    }

    /** Queue or un-queue one stored enchant. Only ever a flag — nothing is checked here. */
    public static void toggle(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The index comes from the client and is range-checked against the live store.
        if (data == null || index < 0 || index >= data.getEnchantStore().size()) return;
        SoulDataHelper.modify(sp, d -> {
            StoredEnchant s = d.getEnchantStore().get(index);
            s.queued = !s.queued;
        });
        changed(sp);
    }

    /**
     * Deletes one stored enchant by index, with no refund of the XP spent to extract it.
     */
    public static void discard(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getEnchantStore().size()) return;
        SoulDataHelper.modify(sp, d -> d.getEnchantStore().remove(index));
        changed(sp);
    }

    /**
     * Apply queued entries to a stack, telling the player about anything that
     * does not fit. Applied entries and entries whose enchantment no longer
     * exists are removed from the store. Returns the applied names.
     */
    public static List<Component> applyQueued(ServerPlayer sp, ItemStack stack) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        List<Component> applied = new ArrayList<>();
        List<Component> skipped = new ArrayList<>();
        if (data == null) return applied;

        List<StoredEnchant> used = new ArrayList<>();
        // A working map of the enchants already on the stack; each accepted entry is added to it,
        // so later queued entries are checked against earlier ones.
        Map<Enchantment, Integer> on = new LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
        for (StoredEnchant s : data.getEnchantStore()) {
            if (!s.queued) continue;
            Enchantment e = ForgeRegistries.ENCHANTMENTS.getValue(s.id);
            // An unknown id is removed from the store, but it is never reported as applied or
            // skipped.
            if (e == null) { used.add(s); continue; } // an enchant that no longer exists
            // An entry fits when the item accepts the enchant, the stack's level of that enchant
            // is below the stored level, and it is compatible with everything on the stack.
            boolean fits = e.m_6081_(stack)
                    && on.getOrDefault(e, 0) < s.level // a stronger or equal one is already there
                    && on.keySet().stream().allMatch(other -> other == e || e.m_44695_(other));
            if (fits) {
                // Overwriting an existing enchant raises it, for example Sharpness II becomes V.
                on.put(e, s.level);
                used.add(s);
                applied.add(e.m_44700_(s.level));
            } else {
                skipped.add(e.m_44700_(s.level));
            }
        }
        if (!applied.isEmpty()) {
            EnchantmentHelper.m_44865_(on, stack);
            // Only used entries are removed; skipped ones stay queued for another try.
            SoulDataHelper.modify(sp, d -> d.getEnchantStore().removeAll(used));
            Spell.whisper(sp, "vault.shadowslave.imbued", join(applied));
        } else if (!used.isEmpty()) {
            SoulDataHelper.modify(sp, d -> d.getEnchantStore().removeAll(used));
        }
        if (!skipped.isEmpty()) Spell.whisper(sp, "vault.shadowslave.skipped", join(skipped));
        return applied;
    }

    private static Component join(List<Component> parts) {
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.m_130946_(", ");
            out.m_7220_(parts.get(i).m_6881_().m_130940_(ChatFormatting.AQUA));
        }
        return out;
    }

    private MemoryVault() {}
}
