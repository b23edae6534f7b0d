package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shadow Slave. Whispers is a ranged bolt that wounds and blinds; Shadow Shroud reduces
 * damage taken and strengthens hits made with a memory weapon. Its flaw strips invisibility.
 */
public class ShadowSlave implements AspectBehavior {
    /**
     * Buff key shared by use, the hit and damage hooks and tick; all of them must use the same
     * string or the shroud never reads as active.
     */
    private static final String SHROUD = "shadow_shroud";

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();

        if (slot == 0) {
            // Whispers: magic bolt at the looked-at target. Blinds and hurts at range.
            LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 16F));
            if (target == null) {
                Spell.whisper(sp, "ability.shadowslave.no_target");
                return false;
            }
            // Draw the bolt as particle samples along the line from player to target.
            Vec3 from = sp.m_20182_().m_82520_(0, 0.2, 0);
            Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() / 2F, 0);
            // Twenty-one samples with i/20 run from 0.0 to 1.0, so both ends of the line get
            // particles.
            for (int i = 0; i <= 20; i++) {
                Vec3 p = from.m_165921_(to, i / 20.0);
                level.m_8767_(ParticleTypes.f_123765_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0);
            }
            // Damage is applied before the blindness, and the return value is ignored, so the
            // blind is applied even if the hit is blocked.
            target.m_6469_(sp.m_269291_().m_269104_(sp, sp), a.getFloat("damage", 8F));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, a.getInt("blind_ticks", 40), 0));
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_215778_,
                    SoundSource.PLAYERS, 1.0F, 1.4F);
            return true;
        }

        if (slot == 1) {
            // Shadow Shroud: blend with darkness, charge the memory weapon.
            Buffs.start(sp, SHROUD, a.getInt("duration", 240));
            level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(),
                    40, 0.4, 0.8, 0.4, 0.02);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 0.6F, 1.6F);
            return true;
        }
        return false;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float damage, AspectTuning tuning) {
        // Shroud's bonus only applies to hits made with a memory weapon in the main hand.
        if (Buffs.active(sp, SHROUD) && MemoryDef.isMemory(sp.m_21205_())) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 1D,
                    target.m_20189_(), 6, 0.2, 0.3, 0.2, 0.02);
            // With the default 0.40 bonus, a 10-damage hit becomes 14.
            return damage * (1F + tuning.secondary().getFloat("memory_bonus", 0.40F));
        }
        return damage;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource src,
                              float damage, AspectTuning tuning) {
        // The default 0.25 reduction turns 8 incoming damage into 6; a tuned value above 1 would
        // make the result negative.
        return Buffs.active(sp, SHROUD) ? damage * (1F - tuning.secondary().getFloat("damage_reduction", 0.25F)) : damage;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs on every fifth tick of the player's own tick counter, to keep particle traffic down
        // while the shroud lasts.
        if (!Buffs.active(sp, SHROUD) || sp.f_19797_ % 5 != 0) return;
        sp.m_284548_().m_8767_(ParticleTypes.f_123762_, sp.m_20185_(), sp.m_20186_() + 0.8, sp.m_20189_(),
                3, 0.3, 0.5, 0.3, 0.01);
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Flaw: invisibility is stripped.
        if (sp.m_21023_(MobEffects.f_19609_)) {
            sp.m_21195_(MobEffects.f_19609_);
            // This warning is sent every second for as long as something keeps reapplying
            // invisibility.
            Spell.whisper(sp, "flaw.shadowslave.shadow_slave");
        }
    }

    /** True if the soul's aspect is Shadow Slave, whose flaw forbids hiding. */
    public static boolean cannotHide(SoulData data) {
        return Aspects.SHADOW_SLAVE.equals(data.getAspect());
    }

}
