package com.talnolix.creature;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns Nightmare Creatures around infected players in the overworld: by day from the current
 * day roster, at night from the weighted overworld pool. Nothing spawns on Peaceful or for
 * players in creative or spectator mode.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightmareSpawner {

    /** Marks a creature spawned at night; counted toward the night cap. */
    public static final String NIGHT_TAG = "shadowslave.night_creature";
    public static final String DAY_TAG   = "shadowslave.day_creature";     // counted toward the day cap
    private static final int COUNT_RANGE = 64;
    private static final int ATTEMPTS    = 8;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Roll once every NIGHT_SPAWN_SECONDS, and then only with SPAWN_RATE chance.
        int interval = SoulConfig.NIGHT_SPAWN_SECONDS.get() * 20;
        // Ticks are counted per player from their own tick count, so players roll at different
        // moments. A config value of 0 would make the interval zero and throw.
        if (sp.f_19797_ % interval != 0) return;
        // SPAWN_RATE is a probability in [0,1]; 1 always passes, 0 never does.
        if (sp.m_217043_().m_188500_() >= SoulConfig.SPAWN_RATE.get()) return;
        if (sp.m_7500_() || sp.m_5833_()) return;

        ServerLevel level = sp.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !data.getRank().isInfected()) return;   // ordinary souls hear nothing calling
        if (!level.m_46462_()) {
            // Not night: the day roster hunts instead.
            if (SoulConfig.DAY_SPAWNS.get()) daySpawn(level, sp, data);
            return;
        }
        if (!SoulConfig.NIGHT_SPAWNS.get()) return;

        // Only creatures tagged for night count toward the cap, so vanilla mobs and day creatures
        // do not block night spawns.
        int nearby = level.m_6443_(net.minecraft.world.entity.Mob.class,
                sp.m_20191_().m_82377_(COUNT_RANGE, 32, COUNT_RANGE),
                m -> m.m_6084_() && m.m_19880_().contains(NIGHT_TAG)).size();
        if (nearby >= SoulConfig.NIGHT_SPAWN_CAP.get()) return;

        CreatureDef def = pick(data.getRank(), sp.m_217043_());
        if (def == null) return;   // nothing in the pool for this soul
        spawnGroup(level, sp, data, def);
    }

    /** Day hunt: out of the current roster, only what this soul's rank allows
     *  ({@link CreatureDef#dayMinPlayerRank}), spawned half of the time, placed near the player
     *  without a darkness check. */
    private static void daySpawn(ServerLevel level, ServerPlayer sp, SoulData data) {
        // Day creatures have their own tag and cap, separate from the night count.
        int nearby = level.m_6443_(net.minecraft.world.entity.Mob.class,
                sp.m_20191_().m_82377_(COUNT_RANGE, 32, COUNT_RANGE),
                m -> m.m_6084_() && m.m_19880_().contains(DAY_TAG)).size();
        if (nearby >= SoulConfig.DAY_SPAWN_CAP.get()) return;

        List<CreatureDef> options = DayRoster.current(level).stream()
                .filter(d -> data.getRank().atLeast(d.dayMinPlayerRank()))
                .toList();
        if (options.isEmpty()) return;

        net.minecraft.util.RandomSource r = sp.m_217043_();
        // A coin flip after the filter halves the day rate on top of SPAWN_RATE.
        if (r.m_188499_()) return;   // only every other attempt spawns
        CreatureDef def = options.get(r.m_188503_(options.size()));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entity());
        if (type == null) return;
        BlockPos at = findSpot(level, sp, type, r, false);
        if (at == null) return;

        // One rank roll for the whole group.
        CreatureRank rank = rollRank(level, data.getRank(), def.rank(), r);
        // Inclusive range: min 2, max 4 gives 2 + nextInt(3), so 2 to 4. If max is below min the
        // bound is not positive and the call throws.
        int count = def.dayMinGroup() + r.m_188503_(def.dayMaxGroup() - def.dayMinGroup() + 1);
        for (int i = 0; i < count; i++) {
            net.minecraft.world.entity.Entity e = type.m_20615_(level);
            // A type that does not build a Mob ends the whole group, not just that member.
            if (!(e instanceof net.minecraft.world.entity.Mob mob)) return;
            // The first member stands exactly on the checked spot; the others are offset by -2 to
            // +2 blocks.
            double x = at.m_123341_() + 0.5 + (i == 0 ? 0 : r.m_188503_(5) - 2);
            double z = at.m_123343_() + 0.5 + (i == 0 ? 0 : r.m_188503_(5) - 2);
            mob.m_7678_(x, at.m_123342_(), z, r.m_188501_() * 360.0F, 0.0F);
            // An offset member that collides is moved back onto the base spot, which findSpot
            // already checked.
            if (i > 0 && !level.m_45786_(mob)) {
                mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360.0F, 0.0F);
            }
            Creatures.assign(mob, rank);
            mob.m_20049_(DAY_TAG);
            prepare(mob);
            level.m_7967_(mob);
        }
    }

    /** A weighted pick from the overworld pool, limited to what this soul's rank allows. */
    @Nullable
    private static CreatureDef pick(Rank playerRank, net.minecraft.util.RandomSource r) {
        List<CreatureDef> options = Creatures.overworldSpawns().stream()
                .filter(d -> playerRank.atLeast(d.minPlayerRank()))
                .toList();
        int total = options.stream().mapToInt(CreatureDef::spawnWeight).sum();
        if (total <= 0) return null;
        int roll = r.m_188503_(total);
        for (CreatureDef d : options) {
            roll -= d.spawnWeight();
            // Falls through to null only if the weights change between summing and walking, which
            // cannot happen here.
            if (roll < 0) return d;
        }
        return null;
    }

    private static void spawnGroup(ServerLevel level, ServerPlayer sp, SoulData data, CreatureDef def) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entity());
        if (type == null) return;
        net.minecraft.util.RandomSource r = sp.m_217043_();

        BlockPos at = findSpot(level, sp, type, r, true);
        if (at == null) return;

        CreatureRank rank = rollRank(level, data.getRank(), def.rank(), r);
        int count = def.minGroup() + r.m_188503_(def.maxGroup() - def.minGroup() + 1);
        for (int i = 0; i < count; i++) {
            net.minecraft.world.entity.Entity e = type.m_20615_(level);
            if (!(e instanceof net.minecraft.world.entity.Mob mob)) return;
            double x = at.m_123341_() + 0.5 + (i == 0 ? 0 : r.m_188503_(5) - 2);
            double z = at.m_123343_() + 0.5 + (i == 0 ? 0 : r.m_188503_(5) - 2);
            mob.m_7678_(x, at.m_123342_(), z, r.m_188501_() * 360.0F, 0.0F);
            // A member that doesn't fit at its offset is placed on the checked base spot instead.
            if (i > 0 && !level.m_45786_(mob)) {
                mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360.0F, 0.0F);
            }
            Creatures.assign(mob, rank);
            mob.m_20049_(NIGHT_TAG);
            prepare(mob);
            level.m_7967_(mob);
        }
    }

    /**
     * Rolls a creature's rank: the Awakened chance grows with the world's day count up to a cap
     * and is halved below Sleeper; Fallen is only possible for Awakened souls.
     */
    public static CreatureRank rollRank(ServerLevel level, Rank playerRank,
                                        CreatureRank floor, net.minecraft.util.RandomSource r) {
        long day = level.m_46468_() / 24000L;
        double awakened = Math.min(SoulConfig.AWAKENED_MAX_CHANCE.get(),
                SoulConfig.AWAKENED_BASE_CHANCE.get() + SoulConfig.AWAKENED_CHANCE_PER_DAY.get() * day);
        // The halving applies after the cap, so a sub-Sleeper soul never exceeds half of
        // AWAKENED_MAX_CHANCE.
        if (!playerRank.atLeast(Rank.SLEEPER)) awakened /= 2;
        double fallen = playerRank.atLeast(Rank.AWAKENED) ? SoulConfig.FALLEN_CHANCE.get() : 0.0;
        double roll = r.m_188500_();
        // Fallen takes the bottom of the roll range and Awakened the band above it. Example:
        // fallen 0.05 and awakened 0.2 give FALLEN below 0.05, AWAKENED below 0.25, otherwise
        // DORMANT.
        CreatureRank rolled = roll < fallen ? CreatureRank.FALLEN
                : roll < fallen + awakened ? CreatureRank.AWAKENED : CreatureRank.DORMANT;
        // A roll may raise the rank above the floor but never lower it.
        return rolled.ordinal() > floor.ordinal() ? rolled : floor;
    }

    /** A loaded, solid, dry spot 24-44 blocks from the soul, dark if needsDark, with no player
     *  within 16 blocks. */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer sp, EntityType<?> type,
                                     net.minecraft.util.RandomSource r, boolean needsDark) {
        for (int i = 0; i < ATTEMPTS; i++) {
            double angle = r.m_188500_() * Math.PI * 2;
            // Uniform distance from 24 up to but not including 44 blocks; the angle is uniform
            // too, so far rings get proportionally fewer spots per area.
            double dist = 24 + r.m_188500_() * 20;
            int x = (int) Math.floor(sp.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(sp.m_20189_() + Math.sin(angle) * dist);
            // Unloaded columns are skipped so the search never forces chunk loading.
            if (!level.m_46805_(new BlockPos(x, 0, z))) continue;

            int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (Math.abs(y - sp.m_20186_()) > 24) continue;              // no below-cliff or rooftop drops

            boolean load = level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
            boolean fair = level.m_6425_(pos).m_76178_();
            // Block light at 7 or below counts as dark; day spawns pass false and skip this check.
            boolean light = !needsDark || level.m_46803_(pos) <= 7;
            boolean fits = level.m_45772_(type.m_20585_(x + 0.5, y, z + 0.5));
            boolean room = level.m_45924_(x + 0.5, y, z + 0.5, 16.0, false) == null;   // not in someone's face
            if (load && fair && light && fits && room) return pos;
        }
        return null;
    }

    /** Gives a Frozen Dead its weapon, which it never drops. */
    private static void prepare(net.minecraft.world.entity.Mob mob) {
        if (mob instanceof com.talnolix.entity.FrozenDead) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            // A drop chance of 0 keeps the weapon from being dropped on death.
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    private NightmareSpawner() {}
}
