package com.talnolix.nightmare.second;

import com.talnolix.dream.DreamConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One generated Second Nightmare: an ordered run of rooms laid out eastward from the origin, then an
 * arena, together with a setting, an objective and a boss. The whole thing is derived from the seed
 * number, so the same number always yields the same plan.
 */
public final class NightmarePlan {

    /**
     * Gap in blocks between consecutive rooms, and between the last room and the arena.
     */
    public static final int CORRIDOR = 7;
    /** Vertical rise between rooms when the objective is a summit climb. */
    public static final int CLIMB = 6;

    public final long number;
    public final int tier;
    public final NightmareData.Setting setting;
    public final List<NightmareData.Room> rooms;
    public final NightmareData.Objective objective;
    public final NightmareData.Boss boss;
    public final BlockPos origin;

    /** Each room's box as {minX, minY, minZ, maxX, maxZ}. */
    public final List<int[]> roomBoxes = new ArrayList<>();

    public final BlockPos arenaCentre;
    public final int arenaWestX;

    private NightmarePlan(long number, int tier, NightmareData.Setting setting, List<NightmareData.Room> rooms,
            NightmareData.Objective objective, NightmareData.Boss boss, BlockPos origin) {
        this.number = number;
        this.tier = tier;
        this.setting = setting;
        this.rooms = rooms;
        this.objective = objective;
        this.boss = boss;
        this.origin = origin;

        boolean climb = objective.type() == NightmareData.Objective.Type.SUMMIT;
        int x = origin.m_123341_(), y = origin.m_123342_(), z = origin.m_123343_();
        for (NightmareData.Room r : rooms) {
            int half = r.width() / 2;
            // Rooms are centred on the origin's z; an even width gives width + 1 blocks across.
            roomBoxes.add(new int[]{x, y, z - half, x + r.length() - 1, z + half});
            // Rooms are spaced by a corridor of CORRIDOR blocks; after the loop x is just past the
            // last corridor, where the arena's west edge begins.
            x += r.length() + CORRIDOR;
            if (climb) y += CLIMB;
        }
        int rad = setting.arenaRadius();
        this.arenaWestX = x;
        // The arena is a circle of the setting's radius whose west edge touches arenaWestX, at the
        // last room's height plus one climb when climbing.
        this.arenaCentre = new BlockPos(x + rad, y, z);
    }

    /** Build the plan for a seed number at a tier (1-5), or null while the data isn't loaded. Higher tiers add rooms. */
    public static @Nullable NightmarePlan generate(long number, int tier, BlockPos origin) {
        if (!NightmareData.ready()) return null;
        // The seed is mixed with a fixed constant so the draws are not those of a plain random
        // seeded with the number; the order of the picks below is part of the result, and
        // reordering them changes every plan.
        RandomSource r = new LegacyRandomSource(number ^ 0x5EC04D7EL);

        List<NightmareData.Setting> settings = NightmareData.settings().stream()
                .filter(s -> tier == 5 ? s.tiers().contains(5) : s.fitsTier(tier)).toList();
        NightmareData.Setting setting = pick(settings.isEmpty() ? NightmareData.settings() : settings, NightmareData.Setting::weight, r);
        NightmareData.Objective objective = pick(NightmareData.objectives(), NightmareData.Objective::weight, r);

        List<NightmareData.Boss> tierBosses = NightmareData.bosses().stream()
                .filter(b -> tier == 5 ? b.tiers().contains(5) : b.fitsTier(tier)).toList();
        if (tierBosses.isEmpty()) tierBosses = NightmareData.bosses();
        // Bosses that fit the chosen setting are preferred; with none, any boss of the tier is
        // used.
        List<NightmareData.Boss> fitting = tierBosses.stream().filter(b -> b.fits(setting)).toList();
        NightmareData.Boss boss = pick(fitting.isEmpty() ? tierBosses : fitting, NightmareData.Boss::weight, r);

        List<NightmareData.Room> pool = new ArrayList<>(setting.rooms());
        // Tiers above 2 add one room each: with SN_ROOMS at 3, tier 4 asks for 5 rooms, fewer if
        // the setting has fewer.
        int count = Math.min(pool.size(), DreamConfig.SN_ROOMS.get() + Math.max(0, tier - 2));
        List<NightmareData.Room> rooms = new ArrayList<>();
        // Each pick removes the room from the pool, so no room repeats; count is capped at the
        // pool size so the draw never runs dry.
        for (int i = 0; i < count; i++) rooms.add(pool.remove(r.m_188503_(pool.size())));
        return new NightmarePlan(number, tier, setting, List.copyOf(rooms), objective, boss, origin);
    }

    private static <T> T pick(List<T> list, ToIntFunction<T> weight, RandomSource r) {
        int total = 0;
        // Negative weights count as zero.
        for (T t : list) total += Math.max(0, weight.applyAsInt(t));
        // With no positive weight every entry is equally likely; an empty list fails here.
        if (total <= 0) return list.get(r.m_188503_(list.size()));
        int n = r.m_188503_(total);
        // Walks the cumulative weights: with weights 2, 0, 3 and n = 2, the first drops n to 0,
        // the second leaves it, the third takes it below zero.
        for (T t : list) if ((n -= Math.max(0, weight.applyAsInt(t))) < 0) return t;
        // Reached only if the weights changed between the two passes.
        return list.get(list.size() - 1);
    }

    /** The plan's lowest floor: the height of the origin. */
    public int lowestFloor() {
        return origin.m_123342_();
    }

    /** Player start: the entry of the first room. */
    public Vec3 start() {
        int[] b = roomBoxes.get(0);
        // Two and a half blocks in from the room's west edge, one above its floor, on the centre
        // line.
        return new Vec3(b[0] + 2.5, b[1] + 1, origin.m_123343_() + 0.5);
    }

    /** The arena's floor level. */
    public int arenaFloor() {
        return arenaCentre.m_123342_();
    }

    public boolean inArena(Vec3 p) {
        int rad = setting.arenaRadius();
        // Strict bounds leave a margin inside the arena's west and east edges; height runs from
        // two below the floor to twenty above.
        return p.f_82479_ > arenaWestX + 1 && p.f_82479_ < arenaWestX + 2 * rad
                && Math.abs(p.f_82481_ - arenaCentre.m_123343_()) < rad
                && p.f_82480_ > arenaFloor() - 2 && p.f_82480_ < arenaFloor() + 20;
    }

    /** The box around the whole plan, rooms and arena. */
    public AABB bounds() {
        int rad = setting.arenaRadius();
        // Margins are fixed: 4 blocks on x, 30 either side on z, 20 below the origin and 40 above
        // the arena floor.
        return new AABB(origin.m_123341_() - 4, origin.m_123342_() - 20, origin.m_123343_() - 30,
                arenaWestX + 2 * rad + 4, arenaFloor() + 40, origin.m_123343_() + 30);
    }

    /** The base of the arena's door on its west edge. */
    public BlockPos doorBase() {
        return new BlockPos(arenaWestX, arenaFloor() + 1, arenaCentre.m_123343_());
    }

    /** A random standable spot inside a room. */
    public Vec3 spotIn(int room, RandomSource r) {
        int[] b = roomBoxes.get(room);
        // Keeps three blocks off the west wall and at least two off the east; the max of 1 keeps
        // nextInt positive in short rooms.
        int x = b[0] + 3 + r.m_188503_(Math.max(1, b[3] - b[0] - 5));
        int z = b[2] + 2 + r.m_188503_(Math.max(1, b[4] - b[2] - 3));
        return new Vec3(x + 0.5, b[1] + 1, z + 0.5);
    }

    /** A random spot on the arena rim, three blocks in from the edge. */
    public Vec3 arenaRim(RandomSource r) {
        double a = r.m_188500_() * Math.PI * 2;
        double d = setting.arenaRadius() - 3;
        return new Vec3(arenaCentre.m_123341_() + 0.5 + Math.cos(a) * d, arenaFloor() + 1, arenaCentre.m_123343_() + 0.5 + Math.sin(a) * d);
    }
}
