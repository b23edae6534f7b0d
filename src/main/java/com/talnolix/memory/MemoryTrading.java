package com.talnolix.memory;

import com.talnolix.config.SoulConfig;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.notice.Notices;
import com.talnolix.quest.Quests;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Which Memories may change hands, and the hand-over itself: sealing a belt Memory into a writ,
 * and receiving one from a writ or a reward.
 *
 * <p>Supreme Memories and the clans' starting and exalted Memories are bound to their soul;
 * everything else trades. A crafted Memory is its maker's work and is sealed whole. A Memory
 * received from a sealed writ cannot be sealed again for TRADE_COOLDOWN_MINUTES, so one Memory
 * is not passed around.</p>
 */
public final class MemoryTrading {

    /** Persisted per player: memory id → the game time it may be sealed again. */
    private static final String COOLDOWNS = "shadowslave_trade_cooldowns";
    /** The belt holds this many Memories; a Memory received past it goes to the vault. */
    private static final int BELT = 85;

    private MemoryTrading() {}

    /** Whether Memories of this kind may be sealed, staked, sold or listed. */
    public static boolean tradeable(ResourceLocation id) {
        // Only these two kinds are bound. Crafted work is not tested here, so callers that allow
        // crafted Memories check isCrafted first, as bound and seal do.
        return !Memories.isSupreme(id) && !Unmaking.isClanMemory(id);
    }

    /** A Memory that stays with its soul: a bound kind that is not crafted work. */
    public static boolean bound(MemoryEntry entry) {
        // A crafted Memory trades even when its kind is supreme or a clan Memory.
        return !entry.isCrafted() && !tradeable(entry.id);
    }

    /** Whether the cooldown on this Memory has run out; if not, the player is told how long is left. */
    public static boolean offCooldown(ServerPlayer sp, MemoryEntry entry) {
        // The stored value is the game time the Memory is free again; left is how far off that is,
        // in ticks.
        long left = cooldowns(sp).m_128454_(entry.id.toString()) - now(sp);
        if (left <= 0) return true;
        // Ticks become whole minutes, rounded up: 1201 ticks is 2 minutes.
        Spell.whisper(sp, "memory.shadowslave.trade.cooldown", entry.displayName(), (left + 1199) / 1200);
        return false;
    }

    /**
     * Seal the belt Memory at {@code index} into a writ: it is dismissed, struck from the belt and
     * handed over as a writ carrying its tier, level and xp (a crafted one carries its whole entry).
     */
    public static void seal(ServerPlayer sp, int index) {
        // The switch is checked first, so with trading off nothing is read or changed.
        if (!SoulConfig.TRADING.get()) {
            Spell.whisper(sp, "memory.shadowslave.trade.disabled");
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The index comes from the client, so it is checked against the live belt.
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        MemoryEntry entry = data.getMemories().get(index);
        if (!entry.isCrafted() && !tradeable(entry.id)) {
            Spell.whisper(sp, "memory.shadowslave.trade.bound", entry.displayName());
            return;
        }
        // This runs after the bound test, so a bound Memory is never reported as cooling down.
        if (!offCooldown(sp, entry)) return;
        String sealer = sp.m_36316_().getName();
        ItemStack writ = entry.isCrafted()
                ? MemoryWritItem.sealedCrafted(entry, sealer)
                : MemoryWritItem.sealed(entry.id, entry.tier, entry.level, entry.xp, sealer);
        // Belt imprints go onto the writ before the entry leaves the soul.
        BeltImprints.toWrit(entry, writ);
        // Dismiss takes the index, so it runs while the entry is still at that place; it also
        // strips every summoned stack of the Memory.
        Memories.dismiss(sp, index);
        // Removal goes by the entry, not the index, once dismiss has run.
        SoulDataHelper.modify(sp, d -> d.getMemories().remove(entry));
        // If the inventory cannot take the writ, it is dropped at the player.
        if (!sp.m_150109_().m_36054_(writ)) sp.m_36176_(writ, false);
        sp.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.8f);
        Spell.say(sp, "memory.shadowslave.trade.sealed", entry.displayName());
    }

    /**
     * Hand a Memory to the player at this tier, level and xp. False when the Memory is unknown,
     * the player has no soul or already owns it. {@code sealed} marks a Memory that came from
     * another player's writ, which starts its cooldown.
     */
    public static boolean receive(ServerPlayer sp, ResourceLocation id, int tier, int level, int xp,
                                  boolean sealed) {
        MemoryDef def = MemoryLoader.get(id);
        if (def == null) return false;
        MemoryEntry entry = new MemoryEntry(id, def.itemId(), tier, 0L);
        // Level is clamped to 1..MAX_LEVEL and xp is floored at 0: level 0 becomes 1, and xp -5
        // becomes 0.
        entry.level = Math.max(1, Math.min(MemoryEntry.MAX_LEVEL, level));
        entry.xp = Math.max(0, xp);
        return add(sp, entry, sealed);
    }

    /** Hand over a crafted Memory whole, from its saved entry. False as for {@link #receive}. */
    public static boolean receiveCrafted(ServerPlayer sp, CompoundTag saved, boolean sealed) {
        // A null entry is refused the same way as one that is not crafted.
        MemoryEntry entry = MemoryEntry.load(saved);
        // An entry that carries no crafted item is not crafted work.
        if (entry == null || !entry.isCrafted()) return false;
        return add(sp, entry, sealed);
    }

    /** Adds the entry unsummoned, to the belt or, when that is full, to the vault. */
    private static boolean add(ServerPlayer sp, MemoryEntry entry, boolean sealed) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Duplicates are refused before anything changes, so no entry, cooldown or notice results.
        if (data == null || data.ownedMemory(entry.id) != null) return false;
        // A zero nonce is "not summoned": no stack of an earlier owner can match it.
        entry.nonce = 0L;
        // This is decided before adding: with 85 already on the belt, the 86th goes to the vault,
        // so this path never grows the belt past 85.
        boolean toVault = data.getMemories().size() >= BELT;
        if (toVault) MemoryVault.put(sp, entry);
        else SoulDataHelper.modify(sp, d -> d.getMemories().add(entry));
        // The cooldown is set wherever the entry lands, the vault included. A 5 minute setting
        // runs 6000 ticks.
        if (sealed) {
            // Minutes become ticks at 1200 a minute.
            cooldowns(sp).m_128356_(entry.id.toString(),
                    now(sp) + SoulConfig.TRADE_COOLDOWN_MINUTES.get() * 1200L);
        }
        Quests.event(sp, "memory_gained");
        sp.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Spell.say(sp, "memory.shadowslave.received", entry.displayName());
        Notices.memory(sp, entry, toVault, false);
        return true;
    }

    /**
     * Cooldowns live under the player's persisted tag, which Forge carries to the new player on
     * respawn. Missing tags are created, so the returned tag is the stored one and writes to it
     * stick.
     */
    private static CompoundTag cooldowns(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(COOLDOWNS)) persisted.m_128365_(COOLDOWNS, new CompoundTag());
        return persisted.m_128469_(COOLDOWNS);
    }

    /** Overworld game time, the clock every cooldown is stored on. */
    private static long now(ServerPlayer sp) {
        // The overworld clock is used in every dimension, so changing dimension neither shortens
        // nor stretches a cooldown.
        return sp.f_8924_.m_129783_().m_46467_();
    }
}
