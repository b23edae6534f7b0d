package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Bulwark and Retribution. Bulwark reduces damage taken and grants knockback resistance while
 * active; Retribution taunts nearby hostiles and reflects part of each shield-blocked blow.
 * Blocked damage always turns into essence. The flaw: no sprinting and no elytra flight.
 */
public class IronOath implements AspectBehavior {

    private static final String BULWARK = "bulwark";
    private static final String RETRIBUTION = "retribution";

    /** The fixed modifier id Bulwark puts on knockback resistance (added and removed with the buff). */
    private static final UUID BULWARK_KNOCKBACK_ID = UUID.fromString("4c1e9a72-8b3d-4f6e-a0c5-7d2b9e1f3a01");

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        if (slot == 0) {   // Bulwark
            Buffs.start(sp, BULWARK, ability.getInt("duration", 160));
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11679_,
                    SoundSource.PLAYERS, 1.2f, 0.7f);
            level.m_8767_(ParticleTypes.f_123808_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 25, 0.5, 0.7, 0.5, 0.1);
            return true;
        }
        // Retribution: taunts nearby hostiles; the counter-strike happens in onShieldBlock.
        Buffs.start(sp, RETRIBUTION, ability.getInt("duration", 120));
        double tauntRange = ability.getFloat("taunt_range", 12f);
        for (Mob mob : level.m_6443_(Mob.class, sp.m_20191_().m_82400_(tauntRange),
                m -> m.m_6084_() && Allies.isHostile(m) && !Allies.isFriendly(sp.m_20148_(), m))) {
            mob.m_6710_(sp);
        }
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.6f, 0.6f);
        level.m_8767_(ParticleTypes.f_123797_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 1.5, 0.5, 1.5, 0.2);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The flaw is enforced every tick instead of by blocking input.
        if (sp.m_20142_()) sp.m_6858_(false);   // no sprinting
        if (sp.m_21255_()) {                    // no elytra flight
            // Stopping the glide each tick keeps elytra flight from lasting. The whisper is
            // limited to once every 2 seconds.
            sp.m_36321_();
            if (sp.f_19797_ % 40 == 0)
                Spell.whisper(sp, "flaw.shadowslave.iron_oath");
        }
        // Knockback resistance follows the Bulwark buff: added while active, removed once it ends.
        AttributeInstance kb = sp.m_21051_(Attributes.f_22278_);
        // Comparing wanted and present state adds the modifier once and removes it once. Adding it
        // again while present would clash with the fixed id.
        if (kb != null) {
            boolean want = Buffs.active(sp, BULWARK);
            boolean has = kb.m_22111_(BULWARK_KNOCKBACK_ID) != null;
            // Adds 1.0 to knockback resistance, which is normally the full value of the attribute.
            if (want && !has) kb.m_22118_(new AttributeModifier(BULWARK_KNOCKBACK_ID, "Bulwark", 1.0,
                    AttributeModifier.Operation.ADDITION));
            else if (!want && has) kb.m_22120_(BULWARK_KNOCKBACK_ID);
        }
    }

    /** While Bulwark is active, incoming damage is reduced by the configured fraction. */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        if (!Buffs.active(sp, BULWARK)) return amount;
        // With the default 0.40, a 10-point hit becomes 6. The tuning value is not clamped, so
        // values above 1 would give negative damage.
        return amount * (1f - tuning.primary().getFloat("damage_reduction", 0.40f));
    }

    /** Blocked damage becomes essence; during Retribution part of it is dealt back to the attacker. */
    @Override
    public void onShieldBlock(ServerPlayer sp, DamageSource source, float blocked, AspectTuning tuning) {
        if (blocked <= 0f) return;   // nothing was blocked
        // Essence is paid on every block, with or without Retribution. With the default, 5 blocked
        // gives 10 essence.
        SoulDataHelper.get(sp).ifPresent(d -> Abilities.giveEssence(sp, d, blocked * tuning.primary().getFloat("essence_per_blocked", 2f)));
        if (!Buffs.active(sp, RETRIBUTION)) return;   // reflection only during Retribution
        // Only living attackers are hit back, never the player on their own blows. Damage with no
        // entity source is not reflected.
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == sp) return;
        // With the default, half the blocked amount is returned as damage attributed to the
        // player's attack.
        attacker.m_6469_(sp.m_269291_().m_269374_(sp), blocked * tuning.secondary().getFloat("reflect", 0.50f));
        sp.m_284548_().m_8767_(ParticleTypes.f_123797_, attacker.m_20185_(), attacker.m_20186_() + 1,
                attacker.m_20189_(), 10, 0.3, 0.4, 0.3, 0.1);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        AttributeInstance kb = sp.m_21051_(Attributes.f_22278_);
        // Removes the modifier on logout, so a persisted attribute cannot keep the bonus after the
        // buff is gone.
        if (kb != null) kb.m_22120_(BULWARK_KNOCKBACK_ID);
    }
}
