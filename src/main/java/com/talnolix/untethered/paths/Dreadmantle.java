/*
 * Implements the Dreadmantle aspect around fear. Slot abilities put effects on a looked-at target
 * or on nearby entities, send mobs fleeing through flee, and turn stored dread into healing. Dread
 * lives in HauntDread: slot 3 reads it and then zeroes it, while onDealDamage only reads it to
 * scale outgoing damage. A Forge event handler blocks bed sleeping for any server player that is
 * checks as having this aspect in its soul data.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.worldboss.HauntDread;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Dreadmantle: keeps the dark at bay by becoming the thing the dark fears. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Dreadmantle implements AspectBehavior {

    static final Vector3f TEAL = new Vector3f(0.3f, 0.75f, 0.85f);

    static boolean is(Player player) {
        // A player with no soul data counts as not having this aspect.
        return SoulDataHelper.get(player).map(d -> Aspects.DREADMANTLE.equals(d.getAspect())).orElse(false);
    }

    /** Send a hostile mob running, whatever it thought it was doing. */
    private static void flee(Mob mob, ServerPlayer from) {
        // Points from the caster to the mob, scaled to 10 blocks. A mob 3 east and 4 south of the
        // caster gives (6, 0, 8) if both stand at the same height.
        Vec3 away = mob.m_20182_().m_82546_(from.m_20182_()).m_82541_().m_82490_(10);
        // The target is cleared before moving, so the mob walks to a point 10 blocks away at its
        // own height, at speed 1.4.
        mob.m_6710_(null);
        mob.m_21573_().m_26519_(mob.m_20185_() + away.f_82479_, mob.m_20186_(), mob.m_20189_() + away.f_82481_, 1.4);
    }

    @Override
    public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        switch (slot) {
            case 0 -> {
                LivingEntity target = Targeting.lookTarget(player, ability.getFloat("range", 20.0f));
                // With no target in range the ability reports failure and nothing is applied.
                if (target == null) return false;
                int fear = ability.getInt("duration", 160);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, fear, 1), player);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, fear, 0), player);
                if (target instanceof Mob mob) flee(mob, player);
                PathKit.puff(level, target.m_20182_().m_82520_(0, target.m_20206_(), 0), TEAL, 12, 0.3);
                PathKit.sound(player, SoundEvents.f_215769_, 1.6f);
            }
            case 1 -> {
                // This search is not limited to foes: every entity in the box except the caster
                // that passes m_6084_ gets the effect, and the slot always returns true.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(ability.getFloat("radius", 32.0f)),
                        e -> e != player && e.m_6084_())) {
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, ability.getInt("duration", 200), 0, false, false), player);
                }
                PathKit.sound(player, SoundEvents.f_11897_, 0.8f);
            }
            case 2 -> {
                double r = ability.getFloat("radius", 8.0f);
                boolean any = false;
                for (LivingEntity e : PathKit.foes(player, r)) {
                    // Only Mob instances can be sent fleeing, so other foes in range are skipped
                    // and do not count toward success.
                    if (e instanceof Mob mob) {
                        flee(mob, player);
                        mob.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ability.getInt("duration", 100), 0), player);
                        any = true;
                    }
                }
                if (!any) return false;
                PathKit.ring(level, player.m_20182_(), r, TEAL, 40);
                PathKit.sound(player, SoundEvents.f_11922_, 0.6f);
            }
            case 3 -> {
                // feast on the stored dread and on every frightened foe nearby
                float dread = HauntDread.get(player);
                // Stored dread is zeroed before the heal, so each cast spends it once.
                HauntDread.set(player, 0);
                int afraid = (int) PathKit.foes(player, ability.getFloat("radius", 12.0f)).stream()
                        .filter(e -> e.m_21023_(MobEffects.f_19613_)).count();
                // Dread 40 and 3 frightened foes with the defaults heal 40×0.2 + 3×2 = 14. The
                // slot returns true even when the heal is zero.
                player.m_5634_(dread * ability.getFloat("per_dread", 0.2f) + afraid * ability.getFloat("per_foe", 2.0f));
                PathKit.puff(level, player.m_20182_().m_82520_(0, 1, 0), TEAL, 30, 0.5);
                PathKit.sound(player, SoundEvents.f_12404_, 1.2f);
            }
            case 4 -> {
                int fear = ability.getInt("duration", 200);
                boolean any = false;
                for (LivingEntity e : PathKit.foes(player, ability.getFloat("radius", 16.0f))) {
                    e.m_147207_(new MobEffectInstance(MobEffects.f_216964_, fear, 0), player);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, fear, 1), player);
                    // Damage is dealt after both effects are applied to each foe.
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 10.0f));
                    any = true;
                }
                if (!any) return false;
                PathKit.sound(player, SoundEvents.f_215781_, 1.0f);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
        // It sees what you cannot.
        for (LivingEntity e : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(tuning.flaw().getFloat("sight", 24.0f)),
                ent -> ent != player && ent.m_20145_())) {
            // Each matching entity gets a 40-tick effect, reapplied on every call while it stays
            // in range.
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false), player);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target, DamageSource source, float damage, AspectTuning tuning) {
        // The Haunt lends its edge: dread becomes power.
        float dread = HauntDread.get(player);
        // The bonus is capped at +50%: dread 60 gives ×1.3, and dread 200 gives 1.0 before the
        // cap, so ×1.5.
        return damage * (1f + Math.min(0.5f, dread * tuning.flaw().getFloat("per_dread_damage", 0.005f)));
    }

    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && is(player)) {
            // Only server players with this aspect are refused; all other sleep attempts pass
            // through unchanged.
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }
}
