package com.talnolix.rift.monarch;

import com.talnolix.rift.entity.RiftMonster;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The echo a Monarch grants on a first covenant.
 *
 * Each echo does a small signature on hit drawn from its element: Frost slows and freezes,
 * Beast heals itself, Plague poisons, Stone launches the target upward, Destruction and the
 * Demon set it on fire, and the Shadow weakens it and sometimes deals extra damage.
 * Stats differ per Monarch, and each echo shows its element's particles.
 */
public class MonarchEcho extends RiftMonster {

    private final Monarch monarch;

    /**
     * The Monarch is fixed at construction and picks the stats, hit effect and particles for this
     * echo.
     */
    public MonarchEcho(EntityType<? extends MonarchEcho> type, Level level, Monarch monarch) {
        super(type, level);
        this.monarch = monarch;
        this.f_21364_ = 20;        // experience dropped on death
    }

    public Monarch monarch() {
        return this.monarch;
    }

    /**
     * Every Monarch shares the 32-block follow range; the switch sets health, attack, speed and
     * armor for each, and only STONE adds knockback resistance.
     */
    public static AttributeSupplier.Builder attributes(Monarch m) {
        // Base "lesser spirit" stats — differentiated per Monarch so they aren't copy-paste.
        AttributeSupplier.Builder b = Monster.m_33035_()
                .m_22268_(Attributes.f_22277_, 32.0D);
        switch (m) {
            // Moderate HP, solid armor.
            case FROST   -> b.m_22268_(Attributes.f_22276_, 60.0D)
                            .m_22268_(Attributes.f_22281_, 8.0D)
                            .m_22268_(Attributes.f_22279_, 0.27D)
                            .m_22268_(Attributes.f_22284_, 8.0D);
            // Fast striker — highest speed, light armor.
            case BEAST   -> b.m_22268_(Attributes.f_22276_, 50.0D)
                            .m_22268_(Attributes.f_22281_, 9.0D)
                            .m_22268_(Attributes.f_22279_, 0.38D)
                            .m_22268_(Attributes.f_22284_, 3.0D);
            // Fragile caster — low HP, poor speed, paper armor.
            case PLAGUE  -> b.m_22268_(Attributes.f_22276_, 44.0D)
                            .m_22268_(Attributes.f_22281_, 6.0D)
                            .m_22268_(Attributes.f_22279_, 0.26D)
                            .m_22268_(Attributes.f_22284_, 2.0D);
            // Slow tank — most HP, strong armor + knockback resistance, slowest.
            case STONE   -> b.m_22268_(Attributes.f_22276_, 110.0D)
                            .m_22268_(Attributes.f_22281_, 10.0D)
                            .m_22268_(Attributes.f_22279_, 0.20D)
                            .m_22268_(Attributes.f_22284_, 14.0D)
                            .m_22268_(Attributes.f_22278_, 0.8D);
            // Hardy brawler — solid HP, heavy hits.
            case DESTRUCTION -> b.m_22268_(Attributes.f_22276_, 56.0D)
                            .m_22268_(Attributes.f_22281_, 12.0D)
                            .m_22268_(Attributes.f_22279_, 0.29D)
                            .m_22268_(Attributes.f_22284_, 5.0D);
            // Hit-and-run shadow — low HP but fast.
            case SHADOW  -> b.m_22268_(Attributes.f_22276_, 52.0D)
                            .m_22268_(Attributes.f_22281_, 9.0D)
                            .m_22268_(Attributes.f_22279_, 0.33D)
                            .m_22268_(Attributes.f_22284_, 4.0D);
            // Demon
            case DEMON -> b.m_22268_(Attributes.f_22276_, 72.0D)
                            .m_22268_(Attributes.f_22281_, 11.0D)
                            .m_22268_(Attributes.f_22279_, 0.28D)
                            .m_22268_(Attributes.f_22284_, 6.0D);
        }
        return b;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Signature effects run only when the normal attack landed and the target is a living
        // entity; a missed or blocked hit triggers nothing.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            switch (this.monarch) {
                case FROST   -> {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    // Adds 60 frozen ticks per hit but caps the total at 300, so repeated hits
                    // cannot stack freezing without bound.
                    living.m_146917_(Math.min(living.m_146888_() + 60, 300));
                }
                case BEAST   -> {
                    // Heals the echo itself rather than hurting the target, so it applies even
                    // though the hit already landed.
                    this.m_5634_(2.0F);   // small lifesteal
                }
                case PLAGUE  -> living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1));
                // Adds 0.5 upward velocity to whatever motion the target already has, rather than
                // replacing it.
                case STONE   -> living.m_20256_(living.m_20184_().m_82520_(0.0D, 0.5D, 0.0D));
                case DESTRUCTION -> living.m_20254_(4);
                case SHADOW  -> {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                    // A 1-in-5 roll adds a separate 4-damage hit on top of the weakness.
                    if (this.f_19796_.m_188503_(5) == 0) {
                        living.f_19802_ = 0;
                        living.m_6469_(this.m_269291_().m_269425_(), 4.0F);
                    }
                }
                case DEMON -> {
                    living.m_20254_(3);
                }
            }
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Particles spawn client-side only, on about one tick in three, to keep the effect light.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(3) == 0) {
            // The switch expression covers every Monarch, so adding a constant fails to compile
            // until it has a particle.
            ParticleOptions fx = switch (this.monarch) {
                case FROST -> ParticleTypes.f_175821_;
                case BEAST -> ParticleTypes.f_123797_;
                case PLAGUE -> ParticleTypes.f_175833_;
                case STONE -> ParticleTypes.f_123783_;
                case DESTRUCTION -> ParticleTypes.f_123744_;
                case SHADOW -> ParticleTypes.f_123762_;
                case DEMON -> ParticleTypes.f_123745_;
            };
            this.m_9236_().m_7106_(fx,
                    this.m_20208_(0.5D), this.m_20187_(), this.m_20262_(0.5D),
                    0.0D, 0.02D, 0.0D);
        }
    }
}
