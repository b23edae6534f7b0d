// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); this.f_21364_ = 5; }

    public static AttributeSupplier.Builder m_33035_() { return Mob.m_21552_().m_22268_(Attributes.f_22281_, 2.0D); } // createMonsterAttributes
    @Override protected boolean m_8028_() { return true; }      // shouldDespawnInPeaceful
    public boolean m_6935_(Player player) { return true; }      // isPreventingPlayerRest

    /** Not on peaceful, and on something solid unless from a spawner. Light is not modelled, so there is no darkness check. */
    public static boolean m_219013_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { // checkMonsterSpawnRules
        return m_219019_(type, level, reason, pos, random);
    }

    public static boolean m_219019_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { // checkAnyLightMonsterSpawnRules
        // Any non-air block below passes here; Minecraft asks that block whether it allows a
        // spawn.
        return level.m_46791_() != Difficulty.PEACEFUL && (reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_());
    }
}
