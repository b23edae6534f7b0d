/*
 * Defines one heavy front-monster type with a constructor value, a static attribute builder, an
 * attack override that knocks targets back after a landed hit, and fixed sounds.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Heavy, slow and heavily armoured; its hits knock targets back. */
public class Gargoyle extends FrontMonster {

    public Gargoyle(EntityType<? extends Gargoyle> type, Level level) {
        super(type, level);
        // Sets the inherited per-type field, the highest of the values (9 to 26) used in this
        // document.
        this.f_21364_ = 26;
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from the Monster default builder and overrides five base values; the 130 here is
        // the largest first value among these monsters.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 130.0)
                .m_22268_(Attributes.f_22281_, 11.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 26.0)
                .m_22268_(Attributes.f_22284_, 12.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Knockback strength 1.2, using the x and z differences from the target toward the
            // gargoyle; a miss or a non-living target gets none.
            le.m_147240_(1.2, m_20185_() - le.m_20185_(), m_20189_() - le.m_20189_());
        }
        return hit;
    }

    /**
     * Each sound override returns one fixed event, and the one taking a damage source ignores it.
     */
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12356_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12360_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }
}
