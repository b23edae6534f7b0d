/*
 * Defines a FrontMonster that, on calls where f_46443_ is unset, calls m_5634_(2.0F) whenever
 * f_19797_ is a multiple of 40 and m_21223_() is below m_21233_(). Apart from that, it supplies a
 * six-value attribute builder and fixed sound events.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Moss Troll — guardian. A mossy bulwark that slowly mends itself;
 * chip at it or it returns.
 */
public class MossTroll extends FrontMonster {

    public MossTroll(EntityType<? extends MossTroll> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 84.0)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 7.0)
                .m_22268_(Attributes.f_22278_, 0.5);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Worked example: f_19797_ values of 0, 40 and 80 qualify, while 41 does not. When the two
        // values are equal, the strict comparison skips the heal, and the superclass m_8107_ runs
        // first on every call.
        if (!m_9236_().f_46443_ && f_19797_ % 40 == 0 && m_21223_() < m_21233_()) {
            m_5634_(2.0F);   // brushes itself in the moss
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
