package com.talnolix.worldboss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-player sounds and particles for the haunts, plus the small world lookups
 * their abilities use.
 */
public final class HauntFx {
	private HauntFx() {}

	/** A sound only this one player hears. */
	public static void sound(ServerPlayer sp, Vec3 at, SoundEvent event, float volume, float pitch) {
		// Sent on this player's connection only, so nobody else hears it.
		sp.f_8906_.m_9829_(new ClientboundSoundPacket(
				BuiltInRegistries.f_256894_.m_263177_(event), SoundSource.HOSTILE,
				at.f_82479_, at.f_82480_, at.f_82481_, volume, pitch, sp.m_217043_().m_188505_()));
	}

	/** A dust cloud in the haunt's own colours. */
	public static DustParticleOptions dust(int rgb, float size) {
		// Splits 0xRRGGBB into three 0..1 channels, e.g. 0x9A6BE0 becomes about 0.60, 0.42, 0.88.
		return new DustParticleOptions(new Vector3f(
				((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), size);
	}

	/** A spray sent to one player, forced to show even at long range. */
	public static void particles(ServerPlayer sp, ParticleOptions type,
	                             Vec3 at, int count, double spread, double speed) {
		// The true flag forces the particles to show beyond the normal view range.
		sp.m_284548_().m_8624_(sp, type, true,
				at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, speed);
	}

	/** The nearest spot in the column, within {@code reach} up or down, with a solid floor and
	 *  two free blocks. Null if the start is unloaded or nothing nearby qualifies. */
	public static BlockPos standable(Level level, int x, int y, int z, int reach) {
		BlockPos start = new BlockPos(x, y, z);
		if (!level.m_46805_(start)) return null;
		// Checks down before up at each distance, so ties prefer the lower spot; i = 0 tests the
		// start twice.
		for (int i = 0; i <= reach; i++) {
			for (int s : new int[] {-1, 1}) {
				BlockPos p = start.m_7918_(0, s * i, 0);
				if (fits(level, p)) return p;
			}
		}
		return null;
	}

	private static boolean fits(Level level, BlockPos p) {
		BlockState below = level.m_8055_(p.m_7495_());
		// Needs a sturdy top face below, empty collision in both blocks and no fluid at the feet.
		return below.m_60838_(level, p.m_7495_())
				&& level.m_8055_(p).m_60812_(level, p).m_83281_()
				&& level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
				&& level.m_6425_(p).m_76178_();
	}

	/** The nearest loaded water block within {@code reach} sideways and 8 up or down; null if none. */
	public static BlockPos nearestWater(ServerLevel level, BlockPos from, int reach) {
		BlockPos best = null;
		double bestDist = Double.MAX_VALUE;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = -reach; x <= reach; x++) {
			for (int z = -reach; z <= reach; z++) {
				for (int y = -8; y <= 8; y++) {
					m.m_122178_(from.m_123341_() + x, from.m_123342_() + y, from.m_123343_() + z);
					// Unloaded blocks are skipped instead of loaded, so the scan never pulls in
					// chunks.
					if (!level.m_46805_(m) || !level.m_6425_(m).m_205070_(FluidTags.f_13131_)) continue;
					double d = from.m_123331_(m);
					// The mutable cursor is copied on a hit, since it moves on with the next step.
					if (d < bestDist) { bestDist = d; best = m.m_7949_(); }
				}
			}
		}
		return best;
	}

}
