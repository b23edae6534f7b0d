// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends LevelReader, EntityGetter {
    LevelData m_6106_(); // getLevelData
    @Nullable MinecraftServer m_7654_(); // getServer
    RandomSource m_213780_(); // getRandom
    DifficultyInstance m_6436_(BlockPos pos); // getCurrentDifficultyAt
    default Difficulty m_46791_() { return m_6106_().m_5472_(); } // getDifficulty
    boolean m_7731_(BlockPos pos, BlockState state, int flags); // setBlock
    boolean m_7471_(BlockPos pos, boolean moving); // removeBlock
    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); } // destroyBlock
    boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker); // destroyBlock
    boolean m_7967_(Entity entity); // addFreshEntity
    void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch); // playSound
    void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz); // addParticle
    void m_46796_(int type, BlockPos pos, int data); // levelEvent
}
