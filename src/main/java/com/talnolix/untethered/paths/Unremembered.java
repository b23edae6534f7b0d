package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Unremembered — slip the eye of men, and the memory of them.
 *
 * <p>Mobs around you can be made to <b>forget</b> you (cleared targeting and a short calming
 * stamp), you are seen from half the distance, and only half of the XP you gain sinks in.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Unremembered implements AspectBehavior {

    static final Vector3f ASH = new Vector3f(0.35f, 0.35f, 0.4f);

    /**
     * True only while the player's soul data is present and its aspect is UNREMEMBERED; a player
     * with no soul data counts as not Unremembered.
     */
    static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.UNREMEMBERED.equals(d.getAspect())).orElse(false);
    }

    /** Stamp the surrounding mobs as forgetting {@code sp} for {@code ticks}. */
    private static void forget(ServerPlayer sp, double r, int ticks) {
        // The stamp holds an absolute expiry (now plus ticks), so readers compare it against the
        // current time instead of counting down.
        long until = PathKit.now(sp) + ticks;
        for (Mob m : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(r), LivingEntity::m_6084_)) {
            // Targeting is cleared only for mobs aimed at this player; others keep their target
            // but still get the stamp.
            if (m.m_5448_() == sp) m.m_6710_(null);
            CompoundTag c = new CompoundTag();
            c.m_128362_("by", sp.m_20148_());
            c.m_128356_("until", until);
            // Each call overwrites any earlier stamp, so the latest caster and expiry win, even if
            // that shortens an older stamp.
            m.getPersistentData().m_128365_("shadowslave_calmed", c);
        }
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            case 0 -> { // Slip the Gaze — the mobs around forget you
                forget(sp, ability.getFloat("radius", 12f), ability.getInt("duration", 100));
                PathKit.puff(level, sp.m_20182_().m_82520_(0, 1, 0), ASH, 30, 0.6);
                PathKit.sound(sp, SoundEvents.f_12053_, 0.7f);
            }
            case 1 -> { // Fade Touch — strip the target's effects and hurt it
                LivingEntity t = Targeting.lookTarget(sp, ability.getFloat("range", 16f));
                // No target means the ability reports failure.
                if (t == null) return false;
                // Effects are stripped before the damage, so protective effects on the target do
                // not soften this hit.
                t.m_21219_();
                t.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 4f));
                PathKit.puff(level, t.m_20182_().m_82520_(0, 1, 0), ASH, 20, 0.4);
            }
            case 2 -> { // Unbeing — invisibility + forget the surrounding
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, ability.getInt("duration", 300), 0, false, false, true));
                // Radius and duration are fixed here, unlike slot 0, which reads them from the
                // ability tuning.
                forget(sp, 16, 60);
                PathKit.sound(sp, SoundEvents.f_12052_, 0.6f);
            }
            case 3 -> { // Vanish from Memory — strip effects, then blindness + slowness to foes
                int ticks = ability.getInt("duration", 120);
                boolean any = false;
                for (LivingEntity foe : PathKit.foes(sp, ability.getFloat("radius", 10f))) {
                    foe.m_21219_();
                    foe.m_147207_(new MobEffectInstance(MobEffects.f_19610_, ticks, 0), sp);
                    foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 2), sp);
                    any = true;
                }
                // With no foes in range the ability reports failure and the ring effect is
                // skipped, though the loop body never ran.
                if (!any) return false;
                PathKit.ring(level, sp.m_20182_(), ability.getFloat("radius", 10f), ASH, 48);
            }
            case 4 -> { // Un-Echo — strip effects, a heavy blow, nausea + weakness
                LivingEntity t = Targeting.lookTarget(sp, ability.getFloat("range", 16f));
                if (t == null) return false;
                // Stripping first also clears existing effects before nausea and weakness are
                // applied, so these two are the only ones left.
                t.m_21219_();
                t.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 25f));
                t.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 200, 0), sp);
                t.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 200, 1), sp);
                PathKit.puff(level, t.m_20182_().m_82520_(0, 1, 0), ASH, 50, 0.6);
                PathKit.sound(sp, SoundEvents.f_215772_, 1.2f);
            }
            default -> { return false; }
        }
        return true;
    }

    /** Fainter in the eye: visibility halved. */
    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        // Applies only to Unremembered server players; the multiplier stacks with any other
        // visibility modifiers.
        if (event.getEntity() instanceof ServerPlayer sp && is(sp)) event.modifyVisibility(0.5);
    }

    /** Memory takes root slowly — inbound XP halved. */
    @SubscribeEvent
    public static void onXp(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Zero or negative changes pass through untouched, so XP losses are never halved.
        if (event.getAmount() <= 0 || !is(sp)) return;
        // Halving is integer division with a floor of 1: 1 stays 1, 3 becomes 1, 9 becomes 4.
        event.setAmount(Math.max(1, event.getAmount() / 2));
    }
}
