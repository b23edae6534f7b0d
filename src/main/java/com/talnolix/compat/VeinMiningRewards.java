/*
 * Pays soul fragments when a player breaks a rich ore block, and tracks placed rich blocks so they
 * pay nothing. onPlace() records each placed rich block's position in a per-level Placed store.
 * onBreak() removes that record and, if one existed, skips the reward. Otherwise the fragments are
 * capped at the player's rank capacity, then particles, a sound and a whisper follow.
 */
package com.talnolix.compat;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mining rich ore blocks pays in soul fragments, up to the player's capacity, for players
 * of Sleeper rank or above; blocks that players placed pay nothing.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class VeinMiningRewards {

    /**
     * Lowest priority lets other listeners cancel first, and the check below then skips canceled
     * breaks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!OreVeinsCompat.miningRewardsOn()) return;
        if (!OreVeinsCompat.richBlocks().contains(event.getState().m_60734_())) return;
        // forget() runs before the creative and rank checks, so a placed block's marker is cleared
        // even when no reward would follow.
        if (Placed.get(level).forget(event.getPos())) return;        // a placed block pays nothing
        if (sp.m_7500_() || sp.m_5833_()) return;                    // no reward in creative or spectator

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Players with no soul data, or ranked below SLEEPER, get nothing.
        if (data == null || !data.getRank().atLeast(Rank.SLEEPER)) return;

        int capacity = SoulStats.capacity(data.getRank());
        int before = data.getFragments();
        if (before >= capacity) return;                              // already full
        // With capacity 100, 95 fragments held and a configured 10, the result is 100, and the
        // whisper reports a gain of 5.
        int after = Math.min(capacity, before + SoulConfig.OREVEINS_MINING_FRAGMENTS.get());

        SoulDataHelper.modify(sp, d -> d.setFragments(after));
        BlockPos p = event.getPos();
        level.m_8767_(ParticleTypes.f_123746_, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                p.m_123343_() + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
        sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.5F, 1.4F);
        // The whisper receives the gain, the new total and the capacity.
        Spell.whisper(sp, "spell.shadowslave.vein.absorbed", after - before, after, capacity);
    }

    /** Remember rich blocks players place, so breaking them later pays nothing. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!OreVeinsCompat.miningRewardsOn()) return;
        if (!OreVeinsCompat.richBlocks().contains(event.getPlacedBlock().m_60734_())) return;
        // Duplicate placements at one position are stored once, since the set holds each key only
        // once.
        Placed.get(level).remember(event.getPos());
    }

    /** The set of rich blocks a player has placed and not yet broken. */
    static final class Placed extends SavedData {
        private static final String NAME = "shadowslave_placed_rich_blocks";
        /**
         * Positions are stored as the long key from m_121878_. load() and the save method both go
         * through this same set.
         */
        private final LongOpenHashSet positions = new LongOpenHashSet();

        static Placed get(ServerLevel level) {
            // Uses Placed::load when saved data exists and Placed::new when it does not.
            return level.m_8895_().m_164861_(Placed::load, Placed::new, NAME);
        }

        void remember(BlockPos pos) {
            // m_77762_ is called only when the key was new, so repeats do not trigger a save.
            if (positions.add(pos.m_121878_())) m_77762_();
        }

        /** Removes the marker; reports whether there was one. */
        boolean forget(BlockPos pos) {
            // A position never recorded returns false and changes nothing.
            boolean had = positions.remove(pos.m_121878_());
            if (had) m_77762_();
            return had;
        }

        private static Placed load(CompoundTag tag) {
            Placed p = new Placed();
            // Reads the long array written under "positions".
            for (long l : tag.m_128467_("positions")) p.positions.add(l);
            return p;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes under the same "positions" key that load() reads.
            tag.m_128388_("positions", positions.toLongArray());
            return tag;
        }
    }

    private VeinMiningRewards() {
    }
}
