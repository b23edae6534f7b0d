/*
 * A stateless behaviour for a second aspect, with no per-second hook. onTakeDamage raises damage
 * whose source carries one tag. use dispatches five slots that hurt foes, heal the caster and
 * apply effects. Numbers come from the passed AspectTuning, with defaults written into the code.
 * Slot 4 also hands a callback to Kit.zone that keeps acting after use returns. The callback uses
 * the radius and damage values captured when the slot was used.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** THE CRIMSON HARVEST: REAPING ARC · BLOOD VEIL · SOUL HARVEST · DREAD MARK · CRIMSON HOUR. */
public final class ReaperBehavior implements AspectBehavior {
    public static final ReaperBehavior INSTANCE = new ReaperBehavior();
    /**
     * This dust option is built once, with a fixed colour vector and scale 1.6. It is reused by
     * slots 0, 1 and 3 and by the slot 4 zone callback.
     */
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.07f), 1.6f);

    /** Projectiles hurt more. */
    @Override public float onTakeDamage(ServerPlayer p, DamageSource src, float amount, AspectTuning t) {
        // The multiplier is 1 plus projectile_extra, so the 0.25 default turns 8 into 10. Sources
        // without the tag pass through unchanged.
        return src.m_269533_(DamageTypeTags.f_268524_)
                ? amount * (1f + t.flaw().getFloat("projectile_extra", 0.25F)) : amount;
    }

    @Override public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel l = p.m_284548_();
        Vec3 look = p.m_20154_();
        switch (slot) {
            case 0 -> { // reaping arc: hits foes in front, heals per victim (up to four)
                // range is also the radius given to Kit.foes, and heal is granted per victim.
                float range = a.getFloat("range", 6f), heal = a.getFloat("heal", 2f);
                int hits = 0;
                for (LivingEntity e : Kit.foes(p, p.m_20182_(), range)) {
                    // A foe is skipped when the dot product of the unit direction to it and the
                    // look vector is below 0.2. If look has unit length, this keeps foes within
                    // about 78 degrees of the aim, while foes straight to the side (0) or behind
                    // are skipped.
                    if (e.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82526_(look) < 0.2) continue;
                    e.m_6469_(p.m_269291_().m_269104_(p, p), a.getFloat("damage", 10f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                    hits++;
                }
                // If no foe in front was hit, the slot returns false and grants no heal.
                if (hits == 0) return false;
                // Every front foe is damaged, but the heal counts at most four of them. Six hits
                // with heal 2 give 8, not 12.
                p.m_5634_(heal * Math.min(hits, 4));
                // The effects are centred 2.5 units ahead of the eye and drawn 0.3 lower.
                Vec3 at = p.m_146892_().m_82549_(look.m_82490_(2.5));
                l.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_ - .3, at.f_82481_, 6, 1.2, .3, 1.2, 0);
                l.m_8767_(RED, at.f_82479_, at.f_82480_ - .3, at.f_82481_, 30, 1.4, .4, 1.4, .02);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.4f, 0.6f);
            }
            case 1 -> { // blood veil
                // One duration drives three self effects, with amplifiers 1, 1 and 0.
                int dur = a.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0));
                l.m_8767_(RED, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, .5, .9, .5, .05);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 1f, 0.6f);
            }
            case 2 -> { // soul harvest
                // Unlike slot 0 there is no facing filter, so every foe in the radius is hit.
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), a.getFloat("radius", 8f));
                if (hit.isEmpty()) return false;
                float heal = a.getFloat("heal", 4f);
                int n = 0;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), a.getFloat("damage", 7f));
                    l.m_8767_(ParticleTypes.f_123746_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 10, .3, .6, .3, .05);
                    // n++ < 5 heals only for the first five foes. Seven foes with heal 4 give the
                    // caster 20, while all seven still take damage.
                    if (n++ < 5) p.m_5634_(heal);
                }
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12404_,
                        SoundSource.PLAYERS, 1.4f, 0.6f);
            }
            case 3 -> { // dread mark
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), a.getFloat("radius", 10f));
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    // ticks is read for each foe and sets two effects. The third effect stays at a
                    // fixed 100 ticks.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, a.getInt("ticks", 200), 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, a.getInt("ticks", 200), 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                }
                l.m_8767_(RED, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 90, 4, 1, 4, .03);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12554_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
            case 4 -> { // crimson hour
                int dur = a.getInt("duration", 160);
                // radius and dmg are captured by the zone lambda, so later pulses use the values
                // read at cast time. burst is a separate one-time hit, read per foe.
                float radius = a.getFloat("radius", 9f), dmg = a.getFloat("damage", 6f);
                // The burst runs even with no foes, and this slot always returns true.
                for (LivingEntity e : Kit.foes(p, p.m_20182_(), radius)) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), a.getFloat("burst", 24f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0));
                }
                Kit.zone(p, dur, (lv, o, left) -> {
                    lv.m_8767_(RED, o.m_20185_(), o.m_20186_() + 1, o.m_20189_(), 6, radius / 3.0, .8, radius / 3.0, .02);
                    // Particles are drawn on every callback. Damage runs only when left % 20 is 0,
                    // so if Kit.zone counts left down by one per tick, this happens once every 20
                    // calls.
                    if (left % 20 != 0) return;
                    for (LivingEntity e : Kit.foes(o, o.m_20182_(), radius)) {
                        e.m_6469_(o.m_269291_().m_269104_(o, o), dmg);
                        // The caster heals 1 per foe per pulse, with no cap, unlike slots 0 and 2.
                        // Three foes give 3 health per pulse.
                        o.m_5634_(1f);
                    }
                });
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.4f, 0.4f);
            }
            default -> { return false; }
        }
        return true;
    }
}
