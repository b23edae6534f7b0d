package com.talnolix.dream.isles;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.forge.FallenSet;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * The Chained Isles' hazard.
 *
 * <ul>
 *   <li><b>The fall.</b> Below {@link IslesLayout#SKY_FLOOR} the player is returned to the
 *       last solid ground they stood on off the chains. Charmed players only get a short
 *       effect; everyone else takes up to 8 damage (never below one health) and is
 *       weakened.</li>
 *   <li><b>The night wind.</b> At night, players on a chain between islands are hit by a
 *       periodic gust that pushes them sideways, announced by a warning shortly before.
 *       Crouching weakens the push. Level 2 of the Skychain set calms the wind.</li>
 * </ul>
 */
public final class SkyBelowHazard implements RegionHazard {

	/** Memory that softens the fall. */
	public static final ResourceLocation CHARM = TalnoLix.id("skyanchor_charm");

	/**
	 * The per-player offset (entity id * 37) staggers gusts, so players on one chain are not
	 * pushed together.
	 */
	private static final int GUST_EVERY = 140;        // gust period in ticks; offset per player
	private static final int GUST_WARNING = 30;       // warning lead on the gust, in ticks

	/**
	 * Entries are only removed by forget() or when the saved ground is gone, so this grows with
	 * every player seen.
	 */
	private final Map<UUID, Vec3> lastGround = new HashMap<>();

	@Override
	public void tick(ServerPlayer sp, Region region) {
		// remember the last solid ground stood on off the chains
		if (sp.f_19797_ % 10 == 0 && sp.m_20096_()
			&& IslesLayout.zoneAt(sp.m_146903_(), sp.m_146907_()) != IslesLayout.Zone.CHAIN
			&& !sp.m_9236_().m_8055_(sp.m_20183_().m_7495_()).m_60795_()) {
			// Saved only every 10 ticks, and only while grounded off a chain on a solid block, so
			// a fall never returns a player onto a chain.
			lastGround.put(sp.m_20148_(), sp.m_20182_());
		}

		// The fall is handled before the wind and ends the tick, so no gust can push a player who
		// was just returned.
		if (sp.m_20186_() < IslesLayout.SKY_FLOOR) {
			fall(sp, region);
			return;
		}

		// The wind only blows on the chains, and the Skychain set calms it entirely.
		if (FallenSet.SKYCHAIN.level(sp) >= 2) return;
		long t = sp.m_9236_().m_46468_();
		int day = (int) Math.floorMod(t, 24_000L);
		// Ticks 13000..22999 of each 24000-tick day count as night.
		if (day < 13_000 || day >= 23_000) return;   // nights only
		if (IslesLayout.nearChain(sp.m_20185_(), sp.m_20189_(), 2.5) == null
			|| IslesLayout.isleAt(sp.m_146903_() - IslesLayout.CX, sp.m_146907_() - IslesLayout.CZ) != null) return;

		int phase = (int) Math.floorMod(sp.m_9236_().m_46467_() + sp.m_19879_() * 37L, (long) GUST_EVERY);
		// Warning at phase 110, 30 ticks before the gust at phase 0.
		if (phase == GUST_EVERY - GUST_WARNING) {
			sp.m_6330_(SoundEvents.f_11794_, SoundSource.AMBIENT, 1.0F, 0.5F);
			sp.m_5661_(Component.m_237115_("dream.shadowslave.sky_below.groan")
				.m_130940_(ChatFormatting.GRAY), true);
		} else if (phase == 0) {
			// Looked up again because only a non-null result gives the direction for the push.
			IslesLayout.Chain chain = IslesLayout.nearChain(sp.m_20185_(), sp.m_20189_(), 2.5);
			if (chain == null) return;
			double side = sp.m_217043_().m_188499_() ? 1 : -1;
			double strength = sp.m_6144_() ? 0.15 : 0.45;
			// (-dz, dx) is perpendicular to the chain, so the push is straight sideways; crouching
			// cuts it from 0.45 to 0.15.
			sp.m_5997_(-chain.dz() * side * strength, 0.1, chain.dx() * side * strength);
			sp.f_19864_ = true;
			sp.m_6330_(SoundEvents.f_11886_, SoundSource.AMBIENT, 0.6F, 1.2F);
		}
	}

	private void fall(ServerPlayer sp, Region region) {
		if (sp.m_7500_() || sp.m_5833_() || !DreamConfig.SKY_BELOW.get()) return;
		// With no ground saved yet, the player goes back to the region's arrival point.
		Vec3 back = lastGround.getOrDefault(sp.m_20148_(), region.arrival());
		boolean charmed = charmed(sp);

		// Return to the last ground with fall distance and motion cleared.
		sp.m_6021_(back.f_82479_, back.f_82480_ + 0.5, back.f_82481_);
		sp.m_183634_();
		sp.m_20256_(Vec3.f_82478_);
		sp.f_19864_ = true;
		sp.m_284548_().m_8767_(ParticleTypes.f_123789_, back.f_82479_, back.f_82480_ + 1,
			back.f_82481_, 60, 0.4, 0.8, 0.4, 0.1);
		sp.m_6330_(SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.5F);
		if (charmed) {
			sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0));
			Spell.whisper(sp, "dream.shadowslave.sky_below.charm");
		} else {
			// Leaves at least one health: at 5 health the hit is 4, and a hit is never more than
			// 8.
			sp.m_6469_(sp.m_269291_().m_269341_(), Math.min(sp.m_21223_() - 1F, 8F));
			sp.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0));
			sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
			Spell.say(sp, "dream.shadowslave.sky_below.caught");
		}
		// forget the stand point if the ground under it is gone
		BlockPos below = BlockPos.m_274446_(back).m_7495_();
		// Removed so the next fall goes to the arrival point instead of over empty space.
		if (sp.m_9236_().m_8055_(below).m_60795_()) lastGround.remove(sp.m_20148_());
	}

	/** Charmed if the Skychain set is worn, or if the soul holds the {@link #CHARM} memory
	 *  and that memory is present. */
	static boolean charmed(ServerPlayer sp) {
		if (com.talnolix.forge.FallenSet.SKYCHAIN.worn(sp)) return true;
		SoulData data = SoulDataHelper.get(sp).orElse(null);
		if (data == null) return false;
		MemoryEntry charm = data.findMemory(CHARM);
		return charm != null && com.talnolix.memory.Memories.isPresent(sp, charm);
	}

	@Override
	public void forget(ServerPlayer sp) {
		// Drops the saved ground so a later visit does not return the player to an old spot.
		lastGround.remove(sp.m_20148_());
	}
}
