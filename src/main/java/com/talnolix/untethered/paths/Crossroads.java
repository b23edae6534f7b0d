/*
 * Runs each ability slot in one of two forms, picked by the `other` flag read once at the start of
 * use. The forms move the player or a target, trade essence and health, summon scaled servants,
 * buff the player, or teleport ahead. Every successful use ends with the bargain damage from the
 * flaw tuning; each early `return false` skips it. tickSecond keeps one effect refreshed while the
 * player is in a single specific dimension.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.untethered.Servants;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * CROSSROADS — every ability has two forms, chosen by sneaking, and every use costs a little
 * health as the bargain.
 */
public class Crossroads implements AspectBehavior {
	static final Vector3f EMBER = new Vector3f(0.7f, 0.25f, 0.1f);

	@Override
	public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
		ServerLevel level = player.m_284548_();
		// Read once, so every branch below sees the same choice even if the player's state changes
		// mid-cast.
		boolean other = player.m_6144_();
		switch (slot) {
			case 0 -> { // Kinetic leap / Kinetic grasp
				if (other) {
					Vec3 look = player.m_20154_();
					// Horizontal speed is 1.6 times the look direction and vertical speed is a
					// fixed 0.5: a look of (0.6, -0.3, 0.8) gives (0.96, 0.5, 1.28), so a downward
					// look still lifts the player.
					player.m_20334_(look.f_82479_ * 1.6, 0.5, look.f_82481_ * 1.6);
					player.f_19864_ = true;
				} else {
					LivingEntity target = Targeting.lookTarget(player, ability.getFloat("range", 16f));
					// No target means no cost, including no bargain damage.
					if (target == null) return false;
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
							ability.getInt("hold_ticks", 60), 5), player);
					target.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 4f));
					level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + 0.2,
							target.m_20189_(), 20, 0.3, 0.1, 0.3, 0.02);
				}
				PathKit.sound(player, SoundEvents.f_12404_, 0.6f);
			}
			case 1 -> { // Essence for health / health for essence
				if (other) {
					float pay = ability.getFloat("essence", 30f);
					// Too little essence fails without paying anything.
					if (data.getEssence() < pay) return false;
					data.setEssence(data.getEssence() - pay);
					player.m_5634_(ability.getFloat("heal", 8f));
				} else {
					// Health must exceed the price by more than 1: with the default 4, health 5 is
					// refused and health 6 is left at 2 before the bargain damage.
					if (player.m_21223_() <= ability.getFloat("health", 4f) + 1f) return false;
					player.m_6469_(player.m_269291_().m_269425_(), ability.getFloat("health", 4f));
					// The payout adds the ability's own cost on top of the configured essence,
					// e.g. 30 plus cost.
					Abilities.giveEssence(player, data, ability.getFloat("essence", 30f) + ability.cost());
				}
				PathKit.sound(player, SoundEvents.f_11745_, 0.6f);
			}
			case 2 -> { // Summon servants: one when sneaking, two otherwise
				int ticks = ability.getInt("duration", 600);
				// Sneaking gives one servant of the first type; otherwise two of the second type.
				int n = other ? 1 : 2;
				for (int i = 0; i < n; i++) {
					Mob servant = (Mob) (other ? EntityType.f_20497_ : EntityType.f_20531_).m_20615_(level);
					// A failed creation skips that servant; the others still spawn and the cast
					// still succeeds.
					if (servant == null) continue;
					// The first servant stands 1.5 blocks to +x and the second 1.5 to -x, both 1
					// block toward +z.
					servant.m_7678_(player.m_20185_() + (i == 0 ? 1.5 : -1.5), player.m_20186_(),
							player.m_20189_() + 1.0, player.m_146908_(), 0);
					servant.m_21530_();
					Allies.summon(servant, player, ticks);
					servant.m_20049_("shadowslave_servant_below");
					servant.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(other
							? Items.f_42393_ : Items.f_42433_));
					// Drop chance 0, so the held item is never dropped.
					servant.m_21409_(EquipmentSlot.MAINHAND, 0f);
					servant.m_6593_(Component.m_237115_("servant.shadowslave.below")
							.m_130940_(ChatFormatting.DARK_RED));
					level.m_7967_(servant);
					// Strength grows with the player's steps; the single sneaking servant scales twice as fast.
					Servants.scale(servant, Servants.steps(player) * (other ? 2 : 1) + 1);
					level.m_8767_(ParticleTypes.f_123755_, servant.m_20185_(),
							servant.m_20186_() + 0.5, servant.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
				}
				PathKit.sound(player, SoundEvents.f_12559_, 0.6f);
			}
			case 3 -> { // Self buff, one of two kinds
				int ticks = ability.getInt("duration", 200);
				player.m_7292_(new MobEffectInstance(other ? MobEffects.f_19600_
						: MobEffects.f_19606_, ticks, 1, false, true, true));
				PathKit.ring(level, player.m_20182_(), 1.5, EMBER, 24);
				PathKit.sound(player, SoundEvents.f_12376_, 1.0f);
			}
			case 4 -> { // Long jump ahead / Slam nearby foes down
				if (other) {
					Vec3 look = player.m_20154_();
					Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
					double dist = ability.getFloat("distance", 40f);
					// floor keeps negative coordinates on the right block: -3.2 becomes -4, while
					// a plain int cast would give -3.
					int x = (int) Math.floor(player.m_20185_() + dir.f_82479_ * dist);
					int z = (int) Math.floor(player.m_20189_() + dir.f_82481_ * dist);
					// An unloaded destination column fails the cast before the heightmap is read.
					if (!level.m_46805_(new BlockPos(x, 0, z))) return false;
					int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
					level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 1,
							player.m_20189_(), 30, 0.4, 0.8, 0.4, 0.02);
					// Lands in the centre of the column at its surface height.
					player.m_6021_(x + 0.5, y, z + 0.5);
					player.m_183634_();
				} else {
					for (LivingEntity foe : PathKit.foes(player, ability.getFloat("radius", 10f))) {
						foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 4), player);
						// Horizontal motion is zeroed and the foe is driven down at 1.5.
						foe.m_20334_(0, -1.5, 0);
						foe.f_19864_ = true;
						foe.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 12f));
						level.m_8767_(ParticleTypes.f_123745_, foe.m_20185_(), foe.m_20186_(), foe.m_20189_(),
								12, 0.3, 0.1, 0.3, 0.02);
					}
				}
				PathKit.sound(player, SoundEvents.f_11860_, 0.5f);
			}
			default -> {
				return false;
			}
		}
		// Charged after every successful form, including the health-for-essence trade, so that
		// form costs 4 plus 1 health by default.
		player.m_6469_(player.m_269291_().m_269425_(), tuning.flaw().getFloat("bargain", 1f));
		return true;
	}

	@Override
	public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
		// The 60-tick effect is refreshed every second, so it does not lapse while the player
		// stays in that dimension.
		if (player.m_9236_().m_46472_() == Level.f_46429_)
			player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, true, false, true));
	}
}
