package com.talnolix.memory;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.clan.ClanPerks;
import com.talnolix.compat.CuriosCompat;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.BloodTide;
import com.talnolix.dream.ShoreShards;
import com.talnolix.item.MemoryArmorItem;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.notice.Notices;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Memory lifecycle: entity-drop rolls, grants, summon/dismiss and reforge. Stack
 * identity is (memory id, nonce) — {@link #validate} strips forged, stale or duplicate
 * visible memory stacks out of the inventory and curio slots.
 *
 * <p>A drop rolls in {@link #rollDrops} → {@link #grant} decides vault-vs-wallet: if
 * the wallet is full the memory goes into {@code MemoryVault}. Summoning mints a fresh
 * nonce into {@link MemoryEntry#nonce}; the spawned stacks carry that nonce so
 * {@link #validate} can strip any copies. Dismissal zeroes the nonce.
 */
public final class Memories {

    /* ===== drop rolls and grants ===== */

    public static void rollDrops(ServerPlayer sp, Mob victim) {
        rollDropsBase(sp, victim);
        // Rift drops get their turn after the base roll.
        RiftHooks.afterRollDrops(sp, victim);
    }

    private static void rollDropsBase(ServerPlayer sp, Mob victim) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // An entity type with no registry key can never match a drop.
        if (type == null) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Without soul data, luck stays at 1 and no aspect bonus applies.
        float luck = data == null ? 1f : Traits.multiplier(data, "memory_chance");
        if (data != null && Aspects.MEMORY_CRAFTER.equals(data.getAspect())) luck *= 1.5f;

        for (MemoryDef def : MemoryLoader.all()) {
            for (MemoryDef.Drop drop : def.drops()) {
                // If several drop entries of one def match, each can succeed, but grant refuses an
                // id that is already owned, so at most one copy is added.
                if (drop.entity().equals(type)
                        && conditionMet(drop.condition(), victim)
                        && sp.m_217043_().m_188501_() < drop.chance() * luck) {
                    grant(sp, def.id(), true);
                }
            }
        }
    }

    /**
     * Drops that name {@code condition: "blood_tide"} only drop while the Blood Tide
     * runs. Unknown tags fail closed, so a typo'd name can never grant a drop.
     */
    private static boolean conditionMet(@Nullable String condition, Mob victim) {
        if (condition == null) return true;
        return switch (condition) {
            case "blood_tide" -> BloodTide.active(victim.m_9236_());
            default -> false;
        };
    }

    /**
     * Add a memory to the wallet, or to the Memory Vault if the wallet is full.
     * Supreme memories start at tier 5, all others at tier 1.
     *
     * @return true if the memory was granted (to the wallet or the vault), false if the id is unknown, there is no soul data, or it is already owned
     */
    public static boolean grant(ServerPlayer sp, ResourceLocation id, boolean announce) {
        return grant(sp, id, announce, isSupreme(id) ? 5 : 1);
    }

    /**
     * Grant at a specific tier.
     */
    public static boolean grant(ServerPlayer sp, ResourceLocation id, boolean announce, int tier) {
        MemoryDef def = MemoryLoader.get(id);
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A false return here means nothing was added, no guide page, quest event or announcement
        // fires.
        if (def == null || data == null || data.ownedMemory(id) != null) return false; // unknown or already owned
        MemoryEntry entry = new MemoryEntry(id, def.itemId(), tier, 0L);
        // The wallet holds up to 85 memories. With 85 already present, this grant and every later
        // one goes to the vault instead.
        boolean toVault = data.getMemories().size() >= 85;
        if (toVault) MemoryVault.put(sp, entry);
        else SoulDataHelper.modify(sp, d -> d.getMemories().add(entry));
        Guide.grant(sp, "first_memory");
        Quests.event(sp, "memory_gained");
        // All 7 Dream Shards → the completionist page (idempotent grant).
        if (SoulDataHelper.get(sp).map(d -> ShoreShards.claimed(d) >= 7).orElse(false)) {
            Guide.grant(sp, "all_shards");
        }

        if (announce) {
            sp.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.8f);
            Spell.say(sp, "memory.shadowslave.received", Component.m_237115_(MemoryDef.nameKey(id)));
            if (toVault) {
                // Tell the player the memory went to the vault.
                Spell.whisper(sp, "vault.shadowslave.to_vault", Component.m_237115_(MemoryDef.nameKey(id)));
            }
            Notices.memory(sp, entry, toVault, false);
        }
        return true;
    }

    public static boolean isSupreme(ResourceLocation id) {
        // This is a linear scan over the seven supreme ids.
        return SUPREME.contains(id);
    }

    /* ===== summon / dismiss / reforge ===== */

    /**
     * Summon the memory at the given wallet index: mint a fresh nonce and place its
     * stacks into charm slots, curio slots, empty armor slots or the inventory.
     */
    public static void summon(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // An out-of-range wallet index is ignored silently, and the same applies in dismiss and
        // reforge.
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        MemoryEntry entry = data.getMemories().get(index);
        if (FirstNightmare.isInFirstNightmare(sp) && !isClanMemory(data, entry.id)) {
            // Only clan memories can be summoned during the First Nightmare.
            Spell.whisper(sp, "memory.shadowslave.nightmare_blocked");
            return;
        }
        // A crafted memory's stack is its own item; any other memory's def must exist.
        MemoryDef def = entry.isCrafted() ? null : MemoryLoader.get(entry.id);
        if (def == null && !entry.isCrafted()) { Spell.whisper(sp, "memory.shadowslave.unknown"); return; }
        if (isPresent(sp, entry)) return; // already summoned
        // A memory lent to an Echo can't be summoned.
        if (EchoGear.lent(data, entry.id)) {
            Spell.whisper(sp, "memory.shadowslave.lent");
            return;
        }

        long nonce = sp.m_217043_().m_188505_();
        if (nonce == 0L) nonce = 1L; // 0 means "dismissed" — never mint it
        entry.nonce = nonce;
        List<ItemStack> stacks = def != null
                ? def.createStacks(sp.m_20148_(), entry, nonce)
                : List.of(CraftedMemories.createStack(entry, sp.m_20148_(), nonce));
        // Inscriptions are copied onto every stack.
        if (entry.inscriptions != null && !entry.inscriptions.isEmpty()) {
            // Each stack gets its own copy of the inscription list, so edits to one stack leave
            // the others and the entry alone.
            for (ItemStack st : stacks) st.m_41784_().m_128365_("shadowslave_inscriptions", entry.inscriptions.m_6426_());
        }
        EnchantSwap.applyEdits(entry, stacks); // equip-at-summon enchant edits
        for (ItemStack st : stacks) BeltImprints.lore(st, entry);

        // Charms go into charm slots rather than the inventory.
        if (def != null && def.isCharm()) {
            if (!CharmSlots.place(sp, data, entry, stacks.get(0))) {
                // The nonce was minted before placement was tried, so a failed charm placement
                // must undo it here.
                entry.nonce = 0L; // all charm slots taken — stays dismissed
                Spell.whisper(sp, "memory.shadowslave.charm_slots_full", CharmSlots.capacity(sp));
            } else {
                sp.m_284548_().m_8767_(ParticleTypes.f_123809_,
                        sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 25, 0.4, 0.6, 0.4, 0.50);
                sp.m_6330_(SoundEvents.f_144053_, SoundSource.PLAYERS, 0.8f, 1.2f);
            }
            SoulDataHelper.refresh(sp);
            return;
        }

        boolean placed = false;
        for (ItemStack stack : stacks) {
            if (def != null && def.curio() != null && CuriosCompat.equip(sp, def.curio(), stack)) {
                placed = true;
            } else if (stack.m_41720_() instanceof ArmorItem armor && sp.m_6844_(armor.m_40402_()).m_41619_()) {
                sp.m_8061_(armor.m_40402_(), stack);
                placed = true;
            } else {
                // One stack that fits is enough to count the summon as placed and keep the new
                // nonce.
                placed |= sp.m_150109_().m_36054_(stack);
            }
        }
        if (!placed) {
            entry.nonce = 0L; // nothing was placed: the memory stays dismissed
            Spell.whisper(sp, "memory.shadowslave.inventory_full");
        } else {
            sp.m_284548_().m_8767_(ParticleTypes.f_123809_,
                    sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 25, 0.4, 0.6, 0.4, 0.50);
            sp.m_6330_(SoundEvents.f_144053_, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
        SoulDataHelper.refresh(sp);
    }

    public static void dismiss(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        MemoryEntry entry = data.getMemories().get(index);
        // This removes every stack carrying the id, whatever its nonce, so stale copies also go.
        removeStacks(sp, entry.id);
        entry.nonce = 0L; // dismissed: not present
        entry.charmSlotted = false; // the memory leaves its charm slot too
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.7f);
        SoulDataHelper.refresh(sp);
    }

    /**
     * Raise a memory's tier by one for a rank requirement and a shard cost; the memory
     * restarts at level 1. A summoned memory is pulled back and summoned again.
     */
    public static void reforge(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        MemoryEntry entry = data.getMemories().get(index);
        // Tier 8 is the ceiling; a memory at 8 or above cannot advance further.
        if (entry.tier >= 8) { Spell.whisper(sp, "memory.shadowslave.max_tier"); return; }
        // The memory must reach level 5 before it can be reforged.
        if (entry.level < 5) {
            Spell.whisper(sp, "memory.shadowslave.not_grown", 5);
            return;
        }

        Rank needed = reforgeRank(entry.tier);
        // The rank requirement only applies when the config enables it; the shard cost applies
        // either way.
        if (SoulConfig.REFORGE_NEEDS_RANK.get() && !data.getRank().atLeast(needed)) {
            Spell.whisper(sp, "memory.shadowslave.soul_too_weak",
                    Component.m_237115_(needed.translationKey()));
            return;
        }

        // Charge the shards.
        Item costItem = reforgeItem(entry.tier);
        int cost = reforgeCost(entry.tier);
        var inv = sp.m_150109_();
        // This counts the cost item across the whole inventory, not just one stack.
        if (inv.m_18947_(costItem) < cost) {
            Spell.whisper(sp, "memory.shadowslave.reforge_cost", cost, Component.m_237115_(costItem.m_5524_()));
            return;
        }
        // The shards are taken before the stacks are pulled back, so a reforge that passes the
        // cost check always goes through to the tier bump.
        inv.m_36022_(s -> s.m_150930_(costItem), cost, sp.f_36095_.m_39730_());

        // If it is summoned, pull its stacks back and summon it again afterwards.
        boolean wasOut = isPresent(sp, entry);
        if (wasOut) removeStacks(sp, entry.id);
        // Advance one tier and restart at level 1.
        int tierBefore = entry.tier; int levelBefore = entry.level;
        entry.tier++;
        // Level and xp reset together, so the new tier starts from an empty growth bar.
        entry.level = 1;
        entry.xp = 0;
        // Zeroing the nonce must come after isPresent at 257; otherwise wasOut would always be
        // false and a summoned memory would not come back.
        entry.nonce = 0L; // stacks of the old tier no longer validate
        Spell.say(sp, "memory.shadowslave.reforged", entry.displayName(),
                Component.m_237115_("memory.shadowslave.tier." + entry.tier));
        MemoryGrowth.announce(sp, entry, tierBefore, levelBefore);
        sp.m_6330_(SoundEvents.f_12471_, SoundSource.PLAYERS, 1.0f, 0.9f);
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 0.6f);
        Guide.grant(sp, "reforged");
        Quests.event(sp, "memory_reforged");

        // Summoning again mints a new nonce and rebuilds the stacks at the new tier. The index
        // still points at this entry because reforging never reorders the wallet list.
        if (wasOut) summon(sp, index);
        else SoulDataHelper.refresh(sp);
    }

    /**
     * Refresh a summoned memory's inventory stacks at its CURRENT tier/level, keeping nonce
     * and owner so validation still accepts the same identity.
     */
    static void refreshSummoned(ServerPlayer sp, MemoryEntry entry) {
        // A dismissed memory has no stacks in the world, so there is nothing to rebuild.
        if (entry.nonce == 0L) return;
        MemoryDef def = entry.isCrafted() ? null : MemoryLoader.get(entry.id);
        if (def == null && !entry.isCrafted()) return;
        List<ItemStack> fresh = def != null
                ? def.createStacks(sp.m_20148_(), entry, entry.nonce)
                : List.of(CraftedMemories.createStack(entry, sp.m_20148_(), entry.nonce));
        if (entry.inscriptions != null && !entry.inscriptions.isEmpty()) {
            for (ItemStack st : fresh) st.m_41784_().m_128365_("shadowslave_inscriptions", entry.inscriptions.m_6426_());
        }
        EnchantSwap.applyEdits(entry, fresh); // enchant edits apply on every refresh
        var inv = sp.m_150109_();
        // Only main inventory slots are rewritten; curio and equipment slots are left as they are.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack old = inv.m_8020_(i);
            // A slot is replaced only when both id and nonce match the live summon, so stale
            // copies are never refreshed into valid ones.
            if (!entry.id.equals(MemoryDef.memoryId(old)) || MemoryDef.nonce(old) != entry.nonce) continue;
            for (ItemStack match : fresh) {
                // Fresh stacks are paired with old ones by item type, and each placement is a copy
                // so slots never share one stack.
                if (match.m_41720_() == old.m_41720_()) { inv.m_6836_(i, match.m_41777_()); break; }
            }
        }
    }

    /**
     * The rank a soul must hold to reforge a memory out of its current tier.
     */
    public static Rank reforgeRank(int currentTier) {
        // Tiers not listed here fall through to TRANSCENDENT.
        return switch (currentTier) {
            case 1 -> Rank.SLEEPER;
            case 2 -> Rank.AWAKENED;
            case 3 -> Rank.ASCENDED;
            case 5 -> Rank.SACRED;
            case 6 -> Rank.DIVINE;
            case 7 -> Rank.GODSLAYER;
            default -> Rank.TRANSCENDENT;
        };
    }

    /**
     * Strip forged, stale or duplicate visible memory stacks. A wrong owner, wrong
     * nonce, zeroed nonce (dismissed memory) or outdated set piece all go; a valid charm
     * stack found in the inventory is removed and its memory dismissed.
     */
    public static void validate(ServerPlayer sp, SoulData data) {
        var inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            ResourceLocation id = MemoryDef.memoryId(stack);
            if (id == null) continue;
            MemoryEntry entry = data.findMemory(id);
            boolean mine = sp.m_20148_().equals(MemoryDef.owner(stack));
            // A stack is kept only when it has the right owner, a live nonce equal to the entry's,
            // and is not an outdated set piece. Anything else is cleared below.
            if (mine && entry != null && entry.nonce != 0L
                    && entry.nonce == MemoryDef.nonce(stack) && !outdatedSet(entry, stack)) {
                // A valid charm should live in its charm slot; finding it in the inventory
                // dismisses the memory and takes the stack away.
                if (CharmSlots.isCharm(stack)) {
                    inv.m_6836_(i, ItemStack.f_41583_);
                    entry.nonce = 0L;
                    entry.charmSlotted = false;
                    Spell.whisper(sp, "memory.shadowslave.charm_returned", entry.displayName());
                    SoulDataHelper.refresh(sp);
                }
            } else {
                inv.m_6836_(i, ItemStack.f_41583_); // forged, stale or outdated copy
                Spell.whisper(sp, "memory.shadowslave.faded");
            }
        }
        int removed = CuriosCompat.removeMatching(sp, stack -> {
            ResourceLocation id = MemoryDef.memoryId(stack);
            if (id == null) return false;
            MemoryEntry entry = data.findMemory(id);
            // Curio stacks are checked for owner and nonce only; the outdated-set and charm rules
            // apply to the inventory alone.
            return !sp.m_20148_().equals(MemoryDef.owner(stack)) || entry == null || entry.nonce == 0L
                    || entry.nonce != MemoryDef.nonce(stack);
        });
        if (removed > 0) Spell.whisper(sp, "memory.shadowslave.faded");
    }

    /** A stack of a memory with an armor set that is not a memory armor item is outdated — it fades like any duplicate. */
    private static boolean outdatedSet(MemoryEntry entry, ItemStack stack) {
        if (entry.isCrafted()) return false; // crafted memories have no def
        MemoryDef def = MemoryLoader.get(entry.id);
        // A memory with no def is never treated as outdated.
        return def != null && def.set() != null
                && !(stack.m_41720_() instanceof MemoryArmorItem);
    }

    /* ===== passive effects ===== */

    /** Passive effect hooks for wallet/curio memories. */
    public static void tickEffects(ServerPlayer sp, SoulData data) {
        MemoryEntry tide = data.findMemory(TIDE_CHARM);
        if (tide != null && sp.m_5842_() && isPresent(sp, tide))
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, true));
        ArmorSets.tick(sp, data);
        if (isHeld(sp, IRON_LANTERN) || isWornCurio(sp, IRON_LANTERN)) {
            // The box grows by 12 blocks on every side, and only living mobs counted as hostile
            // are affected.
            for (Mob mob : sp.m_9236_().m_6443_(Mob.class, sp.m_20191_().m_82400_(12.0),
                    m -> m.m_6084_() && Allies.isHostile(m)))
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
        }
    }

    /** True for both clan rewards, which are part of the player's authored kit. */
    public static boolean isClanMemory(SoulData data, ResourceLocation memory) {
        ResourceLocation clan = ClanPerks.clanOf(data);
        return memory.equals(ClanPerks.startingMemory(clan))
                || memory.equals(ClanPerks.exaltedMemory(clan));
    }

    /** True if the memory item is held in either hand. */
    public static boolean isHeld(Player player, ResourceLocation memory) {
        return memory.equals(MemoryDef.memoryId(player.m_21205_()))
                || memory.equals(MemoryDef.memoryId(player.m_21206_()));
    }

    /** True if the memory is worn in a curio slot. */
    public static boolean isWornCurio(Player player, ResourceLocation memory) {
        return CuriosCompat.anyMatch(player, stack -> memory.equals(MemoryDef.memoryId(stack)));
    }

    /* ===== helpers ===== */

    private static void removeStacks(ServerPlayer sp, ResourceLocation id) {
        CuriosCompat.removeMatching(sp, stack -> id.equals(MemoryDef.memoryId(stack)));
        var inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (id.equals(MemoryDef.memoryId(inv.m_8020_(i)))) {
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    /** The current summon, not a stale copy: the entry's nonce must match a carried stack (or its charm slot) — dismissal zeroes it. */
    public static boolean isPresent(Player player, MemoryEntry entry) {
        // A zero nonce always means dismissed, so a dismissed memory never counts as present, even
        // if a matching stack is still carried.
        if (entry.nonce == 0L) return false;
        // A slotted charm counts as present when charms have their own slots.
        if (entry.charmSlotted && CharmSlots.ownSlots()) return true;
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (entry.id.equals(MemoryDef.memoryId(stack)) && MemoryDef.nonce(stack) == entry.nonce
                    && !CharmSlots.isCharm(stack)) return true;
        }
        return CuriosCompat.anyMatch(player, stack ->
                entry.id.equals(MemoryDef.memoryId(stack)) && MemoryDef.nonce(stack) == entry.nonce);
    }

    public static Item reforgeItem(int currentTier) {
        return switch (currentTier) {
            case 1 -> ModItems.DORMANT_SOUL_SHARD.get();
            case 2 -> ModItems.AWAKENED_SOUL_SHARD.get();
            case 3 -> ModItems.FALLEN_SOUL_SHARD.get();
            case 5 -> ModItems.GREAT_SOUL_SHARD.get();
            case 6 -> ModItems.DIVINE_SOUL_SHARD.get();
            // Tiers 6 and 7 both charge the same shard item.
            case 7 -> ModItems.DIVINE_SOUL_SHARD.get();
            default -> ModItems.CORRUPTED_SOUL_SHARD.get();
        };
    }

    /** Server config may not be loaded in every context — fall back to fixed defaults. */
    public static int reforgeCost(int currentTier) {
        try {
            return switch (currentTier) {
                case 1 -> SoulConfig.REFORGE_COST_AWAKENED.get();
                case 2 -> SoulConfig.REFORGE_COST_ASCENDED.get();
                case 3 -> SoulConfig.REFORGE_COST_TRANSCENDENT.get();
                case 5 -> SoulConfig.REFORGE_COST_SACRED.get();
                case 6 -> SoulConfig.REFORGE_COST_DIVINE.get();
                case 7 -> SoulConfig.REFORGE_COST_GODSLAYER.get();
                default -> SoulConfig.REFORGE_COST_SUPREME.get();
            };
        } catch (IllegalStateException configNotLoaded) {
            // Fallback costs are used when config values cannot be read: tier 1 costs 10, tier 2
            // costs 5, and every other tier costs 3.
            return currentTier == 1 ? 10 : currentTier == 2 ? 5 : 3;
        }
    }

    /** The armor slot of an armor stack, or null for anything else. */
    @Nullable
    public static EquipmentSlot armorSlot(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem armor ? armor.m_40402_() : null;
    }

    public static final ResourceLocation HORN_OF_THE_PASS = TalnoLix.id("horn_of_the_pass");
    public static final ResourceLocation TIDE_CHARM = TalnoLix.id("tide_charm");
    public static final ResourceLocation IRON_LANTERN = TalnoLix.id("iron_lantern");
    public static final ResourceLocation FROSTBOUND_BOW = TalnoLix.id("frostbound_bow");
    public static final ResourceLocation ECLIPSE_FANG = TalnoLix.id("eclipse_fang");
    public static final ResourceLocation HERALD_TALON = TalnoLix.id("herald_talon");
    public static final ResourceLocation VERMILION_BRAND = TalnoLix.id("vermilion_brand");
    public static final ResourceLocation ARGENT_CRESCENT = TalnoLix.id("argent_crescent");
    // The seven supreme memories; they are granted at tier 5.
    public static final List<ResourceLocation> SUPREME = List.of(
            TalnoLix.id("dawnscale_cleaver"),
            TalnoLix.id("undertow_glaive"),
            TalnoLix.id("coralheart_bulwark"),
            TalnoLix.id("alphas_fang"),
            TalnoLix.id("hushblade"),
            TalnoLix.id("emberstring"),
            TalnoLix.id("horrors_crown"));

    private Memories() {}
}
