package com.talnolix.backpacks.upgrade;

import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.item.SoulShardItem;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Origin;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * The Soul Siphon: a backpack with this fitted feeds one Soul Shard it is holding into the wearer's
 * core every 40 ticks, up to the rank's fragment capacity. It does nothing once the core is full.
 */
public class SoulSiphonUpgradeWrapper
        extends UpgradeWrapperBase<SoulSiphonUpgradeWrapper, SimpleUpgradeItem<SoulSiphonUpgradeWrapper>>
        implements ITickableUpgrade {

    public static final UpgradeType<SoulSiphonUpgradeWrapper> TYPE =
            new UpgradeType<>(SoulSiphonUpgradeWrapper::new);

    /** What this will eat, by tag. */
    public static final TagKey<Item> SHARDS = Backpacks.tag("soul_siphon_shards");

    private static final long INTERVAL = 40L;

    /** Set during {@link #tickOffBeat}, so the siphon runs regardless of the interval. */
    private boolean force;

    /**
     * Runs the siphon now rather than waiting for the next beat.
     */
    public void tickOffBeat(@Nullable Entity entity, Level level, BlockPos pos) {
        // The flag is cleared in finally so an exception in tick cannot leave later beats forced.
        force = true;
        try { tick(entity, level, pos); } finally { force = false; }
    }

    public SoulSiphonUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgrade,
                                    Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgrade, upgradeSaveHandler);
    }

    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        // Runs on the server only, for a player wearer, on ticks divisible by 40 unless forced; a
        // backpack not carried by a player never siphons.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player) || (level.m_46467_() % INTERVAL != 0 && !force)) return;
        SoulData data = SoulDataHelper.get(player).orElse(null);
        // Souls below Sleeper get nothing, and a player without soul data is skipped.
        if (data == null || !data.getRank().atLeast(Rank.SLEEPER)) return;
        int capacity = SoulStats.capacity(data.getRank());
        int fragments = data.getFragments();
        // A full core stops the scan before any slot is read, so shards are never pulled and
        // wasted.
        if (fragments >= capacity) return;

        IItemHandler handler = Backpacks.inventory(storageWrapper);
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack shard = handler.getStackInSlot(i);
            if (shard.m_41619_() || !shard.m_204117_(SHARDS) || !(shard.m_41720_() instanceof SoulShardItem item)) continue;
            // A shard worth zero or less, say from an unknown shard item, stays in the backpack
            // and the scan moves on.
            int gained = fragmentsFor(item, data);
            if (gained <= 0) continue;

            // One at a time: every shard class has its own value, and it is read off the shard itself.
            if (handler.extractItem(i, 1, false).m_41619_()) continue;
            // Clamped to capacity: with 95 of 100 and a shard worth 10, the core ends at 100 and
            // the extra 5 are lost.
            int updated = Math.min(capacity, fragments + gained);
            SoulDataHelper.modify(player, d -> d.setFragments(updated));
            player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 6, 0.3, 0.5, 0.3, 0.02);
            // Reaching capacity gets its own sound and message; any smaller gain gets the quieter
            // chime.
            if (updated >= capacity) {
                player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 0.7F);
                Spell.say(player, "spell.shadowslave.core.saturated");
            } else {
                player.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.4F, 1.2F);
            }
            // Counts toward the shard quests.
            Quests.event(player, "shard_absorbed", 1);
            return; // one shard per beat
        }
    }

    /**
     * The shard's own yield, read through SoulShardItem.perShardFragments by reflection, looked up once;
     * if that member is missing or fails, a mirror of it is used instead.
     */
    private static Method perShard;
    /**
     * Separate from perShard being null, so a failed lookup is not retried on every beat.
     */
    private static boolean perShardLooked;

    private static int fragmentsFor(SoulShardItem shard, SoulData data) {
        if (!perShardLooked) {
            // Marked before the lookup so a throw still counts as looked; static and
            // unsynchronised, so the lookup assumes the server thread.
            perShardLooked = true;
            try {
                perShard = SoulShardItem.class.getDeclaredMethod("perShardFragments", SoulData.class);
                perShard.setAccessible(true);
            } catch (Throwable t) {
                perShard = null;
            }
        }
        if (perShard != null) {
            // Any failure of the call, including a non-int result, falls through to the mirror.
            try { return (int) perShard.invoke(shard, data); } catch (Throwable ignored) { }
        }
        return fallbackFragments(shard, data);
    }

    /** Mirror of SoulShardItem.perShardFragments, for the case the reflection misses. */
    private static int fallbackFragments(SoulShardItem shard, SoulData data) {
        try {
            double value;
            if (shard == ModItems.DORMANT_SOUL_SHARD.get()) {
                value = SoulConfig.DORMANT_SHARD_FRAGMENTS.get();
            } else if (shard == ModItems.AWAKENED_SOUL_SHARD.get()) {
                value = SoulConfig.AWAKENED_SHARD_FRAGMENTS.get();
            } else if (shard == ModItems.FALLEN_SOUL_SHARD.get()) {
                value = SoulConfig.FALLEN_SHARD_FRAGMENTS.get();
            } else {
                // Only the three known shard items have a value; anything else in the tag yields
                // 0.
                return 0;
            }
            if (data.getOrigin() == Origin.COMMONER) {
                // A Commoner bonus of 0.25 turns a base of 8 into 10 before the clan and trait
                // multipliers apply.
                value *= 1.0 + SoulConfig.COMMONER_FRAGMENT_BONUS.get();
            }
            value *= ClanPerks.fragmentMultiplier(data);
            value *= Traits.multiplier(data, "fragment_gain");
            // Rounded, not truncated: 9.5 gives 10. Any failure reading config or multipliers
            // gives 0, so the shard stays.
            return (int) Math.round(value);
        } catch (Throwable t) {
            return 0;
        }
    }
}
