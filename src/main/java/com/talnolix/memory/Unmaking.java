package com.talnolix.memory;

import com.talnolix.aspect.Abilities;
import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.UnmakeOfferPacket;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Clans;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Unmaking a memory: a crafter removes an owned memory entirely and gets back either
 * its crafted item or, for other memories, fragments, soul shards and stored enchants.
 * Guarded by crafter status, Supreme/bound/duel checks, an Essence cost per tier and
 * a per-player cooldown.
 */
public final class Unmaking {
    /** Persisted cooldown key (in PlayerPersisted): absolute gametime when the next unmaking is allowed. */
    private static final String COOLDOWN_KEY = "shadowslave_unmake_until";

    private Unmaking() {}

    /** What breaking down a memory hands back. */
    public record Breakdown(int fragments, Item shard, int shards, int shardFragments, List<StoredEnchant> enchants) {}

    /** Whether the id is some clan's starting or exalted memory. */
    public static boolean isClanMemory(ResourceLocation id) {
        for (Clans.Clan c : Clans.ALL) {
            if (id.equals(ClanPerks.startingMemory(c.id())) || id.equals(ClanPerks.exaltedMemory(c.id()))) {
                return true;
            }
        }
        return false;
    }

    /** Crafted memories come back as their item; all others are broken down. */
    public static boolean returnsItem(MemoryEntry entry) {
        return entry.isCrafted();
    }

    public static int essenceCost(MemoryEntry entry) {
        return SoulConfig.UNMAKE_ESSENCE_PER_TIER.get() * entry.tier;
    }

    /** Fragments, shards and the memory's non-curse enchants, scaled by tier and level. */
    public static Breakdown breakdown(MemoryEntry entry) {
        int tier = entry.tier;
        int level = entry.level;
        // Rounds the level up, so level 5 gives 3 and level 1 gives 1; it sets the default shard
        // count and adds to the shard fragments.
        int half = (level + 1) / 2;
        // The shard kind follows the memory's tier.
        Item shard = switch (tier) {
            case 1 -> ModItems.DORMANT_SOUL_SHARD.get();
            case 2 -> ModItems.AWAKENED_SOUL_SHARD.get();
            case 3, 4 -> ModItems.FALLEN_SOUL_SHARD.get();
            default -> ModItems.CORRUPTED_SOUL_SHARD.get();
        };
        // The shard count follows the level, with a per-tier rate.
        int shards = switch (tier) {
            // Tier 1 gives one shard more than the level; tier 3 gives a third of the level,
            // rounded up, so level 4 gives 2.
            case 1 -> 1 + level;
            case 3 -> (level + 2) / 3;
            default -> half;
        };
        List<StoredEnchant> enchants = new ArrayList<>();
        MemoryDef def = MemoryLoader.get(entry.id);
        if (def != null) {
            def.enchantments().forEach((e, lvl) -> {
                ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(e);
                // Curses are never handed back, and an enchant with no registry key is skipped
                // because it cannot be stored by id.
                if (id != null && !e.m_6589_()) {
                    enchants.add(new StoredEnchant(id, lvl, false));
                }
            });
        }
        // Fragments scale with tier times level, so tier 2 at level 3 gives 30; shard fragments
        // are the tier plus the rounded-up half level.
        return new Breakdown(5 * tier * level, shard, shards, tier + half, enchants);
    }

    /**
     * What the forge hands back: a copy of the stored crafted item, cleaned of old summon marks,
     * carrying the memory's inscriptions.
     */
    public static ItemStack returned(MemoryEntry entry) {
        // Works on a copy, so stripping marks never touches the stack the entry keeps.
        ItemStack stack = ItemStack.m_41712_(entry.crafted.m_6426_());
        cleanOldSummonMarks(stack, entry);
        // The inscriptions travel with the returned item.
        if (entry.inscriptions != null && !entry.inscriptions.isEmpty()) {
            // A copy of the inscriptions is written, so the entry's own tag is not shared with the
            // new item.
            stack.m_41784_().m_128365_("shadowslave_inscriptions", entry.inscriptions.m_6426_());
        }
        return stack;
    }

    /** Strips the marks a summoned memory item carries (memory tag, unbreakable, modifiers, lore, repair cost, damage) and restores its name and enchant levels. */
    private static void cleanOldSummonMarks(ItemStack stack, MemoryEntry entry) {
        CompoundTag tag = stack.m_41783_();
        // Only stacks that still carry the memory tag are stripped; any other crafted item comes
        // back untouched.
        if (tag == null || !tag.m_128441_("shadowslave_memory")) {
            return;
        }
        tag.m_128473_("shadowslave_memory");
        tag.m_128473_("Unbreakable");
        tag.m_128473_("AttributeModifiers");
        stack.m_41787_();
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Lore");
        // An emptied display tag is removed so the returned stack matches a plain item.
        if (display.m_128456_()) {
            tag.m_128473_("display");
        }
        // Restore the memory's name unless it is just the item's default name.
        if (entry.name != null && !entry.name.equals(new ItemStack(stack.m_41720_()).m_41786_().getString())) {
            stack.m_41714_(Component.m_237113_(entry.name));
        }
        // Clamp enchants to their max levels.
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
        // Clamping stops a memory's boosted enchant levels from escaping on the returned item.
        enchants.replaceAll((e, level) -> Math.min(level, e.m_6586_()));
        EnchantmentHelper.m_44865_(enchants, stack);
        stack.m_41721_(0);
    }

    // === Gates ================================================================

    /** @return null when unmakable, else the translation key of the refusal. */
    @Nullable
    public static String refusal(ServerPlayer sp, SoulData data, MemoryEntry entry) {
        if (!MemoryVault.isCrafter(data)) {
            return "unmake.shadowslave.not_crafter";
        }
        if (Memories.isSupreme(entry.id)) {
            return "unmake.shadowslave.supreme";
        }
        // Clan starting and exalted memories can be unmade even when bound.
        if (MemoryTrading.bound(entry) && !isClanMemory(entry.id)) {
            return "unmake.shadowslave.bound";
        }
        if (Duels.inDuel(sp.m_20148_())) {
            return "unmake.shadowslave.duel";
        }
        if (cooldownLeft(sp) > 0) {
            return "unmake.shadowslave.cooldown";
        }
        // Creative players skip the essence check, matching the skipped charge in confirm.
        if (!sp.m_150110_().f_35937_ && data.getEssence() < essenceCost(entry)) {
            return "unmake.shadowslave.essence";
        }
        // The returned enchants must fit in the enchant store.
        if (!returnsItem(entry) && data.getEnchantStore().size() + breakdown(entry).enchants().size() > 64) {
            return "unmake.shadowslave.store_full";
        }
        return null;
    }

    /** A refusal whisper with refusal-specific numbers (cooldown seconds left, the essence the unmaking needs, the store cap). */
    private static void whisperRefusal(ServerPlayer sp, String key, MemoryEntry entry) {
        Object arg = switch (key) {
            // Ticks are turned into whole seconds rounded up, so 21 ticks shows as 2.
            case "unmake.shadowslave.cooldown" -> (cooldownLeft(sp) + 19) / 20;
            case "unmake.shadowslave.essence" -> essenceCost(entry);
            case "unmake.shadowslave.store_full" -> 64;
            default -> entry.displayName();
        };
        Spell.whisper(sp, key, arg);
    }

    /** Gametime ticks left on this crafter's unmaking cooldown. */
    public static long cooldownLeft(Player player) {
        long until = persisted(player).m_128454_(COOLDOWN_KEY);
        return Math.max(0L, until - player.m_9236_().m_46467_());
    }

    /**
     * Creates the persisted compound when it is absent, so reads and writes always reach the same
     * tag.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(Player.PERSISTED_NBT_TAG)) {
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    // === The two steps ========================================================

    /** Offers to unmake the memory in hand, but only when the player owns it. */
    public static void offerHeld(ServerPlayer sp, ItemStack held) {
        ResourceLocation id = MemoryDef.memoryId(held);
        // Items with no memory id, or owned by someone else, get the same whisper.
        if (id == null || !sp.m_20148_().equals(MemoryDef.owner(held))) {
            Spell.whisper(sp, "unmake.shadowslave.not_yours");
            return;
        }
        offer(sp, id);
    }

    /** Step one: send the breakdown or refusal to the GUI — never consumes (unknown ids are ignored). */
    public static void offer(ServerPlayer sp, @Nullable ResourceLocation id) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry entry = data == null || id == null ? null : data.ownedMemory(id);
        if (entry == null) {
            return;
        }
        String refused = refusal(sp, data, entry);
        if (refused != null) {
            whisperRefusal(sp, refused, entry);
            return;
        }
        List<Component> lines = new ArrayList<>();
        if (returnsItem(entry)) {
            lines.add(Component.m_237110_(entry.provision ? "unmake.shadowslave.offer.provision" : "unmake.shadowslave.offer.crafted", returned(entry).m_41786_()));
            if (!entry.provision) {
                lines.add(Component.m_237115_("unmake.shadowslave.offer.growth_lost"));
            }
            if (entry.inscriptions != null && !entry.inscriptions.isEmpty()) {
                lines.add(Component.m_237115_("unmake.shadowslave.offer.inscriptions_kept"));
            }
        } else {
            Breakdown b = breakdown(entry);
            lines.add(Component.m_237110_("unmake.shadowslave.offer.breakdown", b.fragments(), b.shards(),
                    Component.m_237115_(b.shard().m_5524_()), b.shardFragments()));
            if (!b.enchants().isEmpty()) {
                lines.add(Component.m_237110_("unmake.shadowslave.offer.enchants", b.enchants().size()));
            }
            if (entry.inscriptions != null && !entry.inscriptions.isEmpty()) {
                lines.add(Component.m_237115_("unmake.shadowslave.offer.inscriptions_lost"));
            }
        }
        lines.add(Component.m_237110_("unmake.shadowslave.offer.cost",
                essenceCost(entry), SoulConfig.UNMAKE_COOLDOWN_SECONDS.get() / 60));
        ModNetwork.sendToPlayer(new UnmakeOfferPacket(entry.id, entry.displayName().m_6881_(), lines), sp);
    }

    /** Step two: re-validate everything (state may have changed while the screen was open) and unmake. */
    public static void confirm(ServerPlayer sp, @Nullable ResourceLocation id) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry entry = data == null || id == null ? null : data.ownedMemory(id);
        if (entry == null) {
            return;
        }
        // The full refusal check runs again because soul data may have changed since the offer was
        // sent.
        String refused = refusal(sp, data, entry);
        if (refused != null) {
            whisperRefusal(sp, refused, entry);
            return;
        }
        // A memory in the soul is dismissed first.
        int soulIndex = data.getMemories().indexOf(entry);
        if (soulIndex >= 0) {
            Memories.dismiss(sp, soulIndex);
        }
        boolean creative = sp.m_150110_().f_35937_;
        int cost = essenceCost(entry);
        // Memories returned as items have no breakdown.
        Breakdown breakdown = returnsItem(entry) ? null : breakdown(entry);
        SoulDataHelper.modify(sp, d -> {
            d.getMemories().remove(entry);
            d.getVault().remove(entry);
            // Zero the nonce so the removed entry cannot be reused.
            entry.nonce = 0L;
            if (!creative) {
                d.setEssence(d.getEssence() - cost);
            }
            if (breakdown != null) {
                d.getEnchantStore().addAll(breakdown.enchants());
                // Added fragments are capped at the rank's capacity; any extra is lost.
                d.setFragments(Math.min(SoulStats.capacity(d.getRank()), d.getFragments() + breakdown.fragments()));
            }
        });
        // The cooldown is stored as an absolute gametime; seconds times 20 gives ticks.
        persisted(sp).m_128356_(COOLDOWN_KEY, sp.m_9236_().m_46467_() + SoulConfig.UNMAKE_COOLDOWN_SECONDS.get() * 20L);
        if (breakdown == null) {
            sp.m_150109_().m_150079_(returned(entry));
        } else {
            sp.m_150109_().m_150079_(new ItemStack(breakdown.shard(), breakdown.shards()));
            sp.m_150109_().m_150079_(new ItemStack(ModItems.SHARD_FRAGMENT.get(), breakdown.shardFragments()));
        }
        sp.m_6330_(SoundEvents.f_11998_, SoundSource.PLAYERS, 1.0F, 0.7F);
        sp.m_6330_(SoundEvents.f_144242_, SoundSource.PLAYERS, 1.0F, 0.6F);
        Spell.say(sp, breakdown == null ? "unmake.shadowslave.done" : "unmake.shadowslave.done_broken", entry.displayName());
        Abilities.sync(sp, true);
        MemoryVault.changed(sp);
    }
}
