/*
 * Gives each slot of the path its own ability: slots 0 and 4 grant boons and record a debt in
 * OWED, slot 1 calms a looked-at mob by tagging it, and slots 2 and 3 affect foes or allies in a
 * radius. Any slot that returns false skips the exhaustion cost at the end of use. tickSecond
 * reapplies a standing effect every second and, once a player's debt is due, removes it and
 * applies its penalty effects. onLogout discards a pending debt.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.joml.Vector3f;

/**
 * BRIGHT CHAINS — a luminous shackle: foes are slowed and marked, friends are strengthened,
 * and some boons leave a debt that is called in on the wielder once they run out.
 */
public class BrightChains implements AspectBehavior {
	static final Vector3f LIGHT = new Vector3f(1.0f, 0.92f, 0.65f);
	/**
	 * Shared by all players and held only in memory, so debts do not survive a restart; each
	 * player has at most one entry, and a new debt replaces any earlier one.
	 */
	private static final Map<UUID, long[]> OWED = new HashMap<>(); // uid -> {ripeAt, eff, ticks, amp}

	/**
	 * The due tick is absolute: with now at 1000 and slot 0's default 400-tick boon, the debt is
	 * due at tick 1400, then costs 200 ticks at amplifier 0.
	 */
	private static void owe(ServerPlayer player, int afterTicks, int effectId, int ticks, int amp) {
		OWED.put(player.m_20148_(), new long[] { PathKit.now(player) + afterTicks, effectId, ticks, amp });
	}

	@Override
	public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
		ServerLevel level = player.m_284548_();
		switch (slot) {
			case 0 -> {
				int ticks = ability.getInt("duration", 400);
				for (ServerPlayer ally : PathKit.friends(player, ability.getFloat("radius", 8f))) {
					ally.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0), player);
					ally.m_147207_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0), player);
				}
				// The debt falls due when the boon ends; effect id 0 means tickSecond applies only
				// the base penalty effect.
				owe(player, ticks, 0, ability.getInt("price_ticks", 200), 0);
				PathKit.sound(player, SoundEvents.f_12275_, 1.4f);
			}
			case 1 -> {
				LivingEntity target = Targeting.lookTarget(player, ability.getFloat("range", 16f));
				// With no target, or a target that is not a Mob, nothing is spent.
				if (!(target instanceof Mob mob)) return false;
				// The mob's target is cleared only when it is this player; a mob hunting someone
				// else keeps its target.
				if (mob.m_5448_() == player) mob.m_6710_(null);
				CompoundTag tag = new CompoundTag();
				tag.m_128362_("by", player.m_20148_());
				// Stores the caster and an absolute end tick, e.g. now 500 plus the default 160
				// gives 660.
				tag.m_128356_("until", PathKit.now(player) + ability.getInt("duration", 160));
				mob.getPersistentData().m_128365_("shadowslave_calmed", tag);
				level.m_8767_(ParticleTypes.f_123750_, mob.m_20185_(),
						mob.m_20186_() + mob.m_20206_() + 0.3, mob.m_20189_(), 5, 0.3, 0.2, 0.3, 0);
				PathKit.sound(player, SoundEvents.f_144243_, 1.2f);
			}
			case 2 -> {
				int ticks = ability.getInt("duration", 80);
				boolean any = false;
				for (LivingEntity foe : PathKit.foes(player, ability.getFloat("radius", 8f))) {
					foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 6), player);
					foe.m_147207_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false), player);
					// Nine puffs, at fractions 0, 1/8 … 1 of the way from the caster to the foe,
					// both positions raised one block.
					for (int i = 0; i <= 8; i++) PathKit.puff(level,
							player.m_20182_().m_82520_(0, 1, 0).m_165921_(foe.m_20182_().m_82520_(0, 1, 0), i / 8.0),
							LIGHT, 1, 0.02);
					any = true;
				}
				// With no foe in range the cast fails and costs no exhaustion.
				if (!any) return false;
				PathKit.sound(player, SoundEvents.f_11745_, 1.4f);
			}
			case 3 -> {
				for (ServerPlayer ally : PathKit.friends(player, ability.getFloat("radius", 10f))) {
					ally.m_147207_(new MobEffectInstance(MobEffects.f_19605_,
							ability.getInt("duration", 200), 1), player);
					ally.m_147207_(new MobEffectInstance(MobEffects.f_19600_,
							ability.getInt("duration", 200), 1), player);
				}
				PathKit.ring(level, player.m_20182_(), ability.getFloat("radius", 10f), LIGHT, 48);
				PathKit.sound(player, SoundEvents.f_11739_, 1.3f);
			}
			case 4 -> {
				int ticks = ability.getInt("duration", 300);
				player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1));
				player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1));
				player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ticks, 1));
				// Effect id 1 makes tickSecond add a second penalty effect; this price defaults to
				// 600 ticks at amplifier 1.
				owe(player, ticks, 1, ability.getInt("price_ticks", 600), 1);
				PathKit.puff(level, player.m_20182_().m_82520_(0, 1, 0), LIGHT, 40, 0.6);
				PathKit.sound(player, SoundEvents.f_12513_, 1.2f);
			}
			default -> {
				return false;
			}
		}
		player.m_36399_(tuning.flaw().getFloat("exhaustion", 4f));
		return true;
	}

	@Override
	public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
		// Standing effect of the path, refreshed every second.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 60, 0, true, false, true));

		// THE PRICE: when it is due, the debt is called in.
		long[] owed = OWED.get(player.m_20148_());
		// The debt stays in the map until it is due, and the check runs once a second, so the
		// penalty can land up to a second late.
		if (owed == null || PathKit.now(player) < owed[0]) return;
		OWED.remove(player.m_20148_());
		// The longs came from int arguments in owe, so casting back loses nothing.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, (int) owed[2], (int) owed[3]));
		if (owed[1] == 1) player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, (int) owed[2], 0));
		Spell.whisper(player, "path.shadowslave.bright_chains.price");
	}

	@Override
	public void onLogout(ServerPlayer player) {
		// A pending debt is dropped rather than applied when the player returns.
		OWED.remove(player.m_20148_());
	}
}
