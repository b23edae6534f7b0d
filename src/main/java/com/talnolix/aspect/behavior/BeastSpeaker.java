/*
 * Runs the wielder's two abilities and one damage hook. Slot 0 seizes a hostile mob found along
 * the player's line of sight and hands it to Allies for a set time. Every other slot empowers the
 * player's Echoes. Hurting a non-hostile animal also hurts the wielder.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.memory.Echoes;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * THE BEAST SPEAKER.
 *
 *   - Beast Command: take command of a hostile mob you are looking at for a
 *     while, if its maximum health is low enough.
 *   - Pack Bond: empowers your Echoes (see {@link Echoes#empower}).
 */
public class BeastSpeaker implements AspectBehavior {

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        // Any slot other than 0 goes to Pack Bond, so slots 1 and up all empower Echoes.
        return slot == 0 ? command(sp, ability) : packBond(sp, ability);
    }

    private boolean command(ServerPlayer sp, AspectTuning.Ability a) {
        double range = a.getFloat("range", 12f);
        float maxHealth = a.getFloat("max_health", 30f);

        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82490_(range));
        // The player's bounding box is stretched along the look vector by the range and grown by
        // one block on each side, so entities near the ray can be picked up. For example, with
        // range 12 looking along x, the box reaches 12 blocks further in x.
        AABB box = sp.m_20191_().m_82369_(sp.m_20154_().m_82490_(range)).m_82400_(1);

        // Only a living hostile mob qualifies, and only if it lacks the nightmare boss tag, its
        // maximum health is at or below the cap and it is not already friendly to this player.
        // With the default cap of 30, a 20-health mob can be taken but a 40-health one cannot.
        EntityHitResult hit = ProjectileUtil.m_37304_(sp.m_9236_(), sp, eye, end, box,
                e -> e instanceof Mob m
                        && m.m_6084_()
                        && Allies.isHostile(m)
                        && !m.m_19880_().contains("shadowslave.nightmare_boss")
                        && m.m_21233_() <= maxHealth
                        && !Allies.isFriendly(sp.m_20148_(), m));

        // The pattern check also binds the hit entity as a Mob for the command call below.
        if (hit == null || !(hit.m_82443_() instanceof Mob mob)) {
            Spell.whisper(sp, "ability.shadowslave.command.no_target");
            return false;
        }

        Allies.command(mob, sp, a.getInt("duration", 400));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123750_, mob.m_20185_(), mob.m_20188_() + 0.3,
                mob.m_20189_(), 5, 0.3, 0.2, 0.3, 0);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0f, 1.4f);
        Spell.whisper(sp, "ability.shadowslave.command.success", mob.m_5446_());
        return true;
    }

    private boolean packBond(ServerPlayer sp, AspectTuning.Ability a) {
        int empowered = Echoes.empower(sp, a.getInt("duration", 300));
        // A count of zero means no Echo was empowered, so the ability reports failure.
        if (empowered == 0) {
            Spell.whisper(sp, "ability.shadowslave.pack_bond.no_echoes");
            return false;
        }
        sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 1.2f, 1.0f);
        return true;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // Hurting an animal that is not hostile rebounds onto the wielder.
        boolean hostile = target instanceof Enemy
                || (target instanceof Mob m && Allies.isHostile(m));
        // The check for a positive amount keeps zero-damage hits from causing any backlash.
        if (target instanceof Animal && !hostile && amount > 0) {
            // The backlash is the amount dealt times the flaw's factor, which defaults to 1.0. So
            // dealing 6 damage to a passive animal also deals 6 to the wielder.
            sp.m_6469_(sp.m_269291_().m_269425_(), amount * tuning.flaw().getFloat("backlash", 1.0f));
            // The warning is limited to every 40th tick plus a one-in-three random roll, so
            // repeated hits don't always repeat it.
            if (sp.f_19797_ % 40 == 0 || sp.m_217043_().m_188503_(3) == 0) {
                Spell.whisper(sp, "flaw.shadowslave.beast_speaker");
            }
        }
        // The damage dealt to the target is never changed; the penalty falls only on the wielder.
        return amount;
    }
}
