package com.talnolix.south;

import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Families of southern creatures spawned around a point.
 */
public final class SouthCreatures {

    private SouthCreatures() {
    }

    /**
     * Spawns a small family at {@code p}: beasts or soldiers at random, the
     * stronger kinds from {@code FALLEN} rank up. One time in three nobody
     * comes. Returns the first one spawned, or null.
     */
    @org.jetbrains.annotations.Nullable
    public static Mob spawnFamily(ServerLevel s, BlockPos p, CreatureRank rank, RandomSource r) {
        // One call in three spawns nothing and returns null.
        if (r.m_188503_(3) == 0) return null;
        // Relies on CreatureRank's declaration order: FALLEN and every rank after it count as
        // strong.
        boolean strong = rank.ordinal() >= CreatureRank.FALLEN.ordinal();
        boolean beast = r.m_188499_();
        EntityType<SouthMob> type = beast
                ? (strong ? ModEntities.HOARFANG.get() : ModEntities.FROST_CARRION.get())
                : (strong ? ModEntities.RIME_CAPTAIN.get() : ModEntities.FROZEN_LEGIONNAIRE.get());
        // Beasts come in packs of 1–3, soldiers in groups of 1–2.
        int pack = beast ? 1 + r.m_188503_(3) : 1 + r.m_188503_(2);
        Mob first = null;
        for (int i = 0; i < pack; i++) {
            SouthMob m = type.m_20615_(s);
            // Stops at the first failed creation, so the pack may be smaller, or first may stay
            // null.
            if (m == null) break;
            // Followers land within ±2 blocks horizontally at p's height. Where that test fails
            // they fall back to p and may stack there.
            BlockPos at = i == 0 ? p : p.m_7918_(r.m_188503_(5) - 2, 0, r.m_188503_(5) - 2);
            if (i > 0 && !s.m_8055_(at).m_60795_()) at = p;
            m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360, 0);
            m.m_20049_("shadowslave_south_mob");
            Creatures.assign(m, rank);
            m.m_6518_(s, s.m_6436_(at), MobSpawnType.EVENT, null, null);
            s.m_7967_(m);
            if (first == null) first = m;
        }
        return first;
    }
}
