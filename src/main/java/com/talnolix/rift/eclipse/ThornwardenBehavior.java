/*
 * Implements a nature-themed aspect in which use dispatches on slots 0 to 4 to area crowd control,
 * healing, self-buffs and a burst. Slots other than 0 to 4 return false. Values come from the
 * given ability tuning with hard-coded fallbacks, though several durations and amplifiers are
 * fixed in code. tickSecond grants slow passive healing under conditions, and onTakeDamage scales
 * one damage category by a flaw factor. The class keeps no state beyond the shared INSTANCE.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

/** Thornwarden — roots, healing and bark armour. */
public final class ThornwardenBehavior implements AspectBehavior {

    /**
     * One shared instance serves every player, because no field holds per-player data.
     */
    public static final ThornwardenBehavior INSTANCE = new ThornwardenBehavior();

    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel server = player.m_284548_();

        switch (slot) {
            case 0 -> { // Root Snare: roots that hold the field
                List<LivingEntity> hit = Kit.foes(player, player.m_20182_(), ability.getFloat("radius", 8.0f));
                // Returns false before any sound when no foe is in range.
                if (hit.isEmpty()) {
                    return false;
                }
                for (LivingEntity entity : hit) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 3.0f));
                    // Each foe gets a slow_ticks duration (default 80) at amplifier 2.
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                            ability.getInt("slow_ticks", 80), 2));
                    server.m_8767_(ParticleTypes.f_123749_, entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_(),
                            14, 0.4, 0.6, 0.4, 0.05);
                }
                server.m_5594_(null, player.m_20183_(), SoundEvents.f_12455_, SoundSource.PLAYERS, 1.4f, 0.6f);
                return true;
            }
            case 1 -> { // Vigil Aura: heals the caster fully and allies by half, plus regeneration
                float heal = ability.getFloat("heal", 8.0f);
                for (Player ally : Kit.allies(player, ability.getFloat("radius", 8.0f))) {
                    // The caster gets the full heal and every other listed ally gets half; the
                    // default 8 gives 8 and 4. The caster is healed only if Kit.allies includes
                    // them.
                    ally.m_5634_(ally == player ? heal : heal / 2);
                    // Every listed ally, caster included, gets the same regeneration amplifier 1
                    // for regen_ticks (default 100).
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ability.getInt("regen_ticks", 100), 1));
                    server.m_8767_(ParticleTypes.f_123748_, ally.m_20185_(), ally.m_20186_() + 1.0, ally.m_20189_(),
                            14, 0.5, 0.8, 0.5, 0.02);
                }
                server.m_5594_(null, player.m_20183_(), SoundEvents.f_144187_, SoundSource.PLAYERS, 1.4f, 0.8f);
                // Returns true even when nobody was in range.
                return true;
            }
            case 2 -> { // Iron Bark: resistance and absorption
                int duration = ability.getInt("duration", 200);
                // Both amplifiers are tunable and default to 1, and both effects share the same
                // duration.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration,
                        ability.getInt("resistance_level", 1)));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration,
                        ability.getInt("absorption_level", 1)));
                server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49999_.m_49966_()),
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
                server.m_5594_(null, player.m_20183_(), SoundEvents.f_12635_, SoundSource.PLAYERS, 1.2f, 0.5f);
                return true;
            }
            case 3 -> { // Rootquake: the ground convulses, all is struck and launched
                float radius = ability.getFloat("radius", 10.0f);
                List<LivingEntity> hit = Kit.foes(player, player.m_20182_(), radius);
                if (hit.isEmpty()) {
                    return false;
                }
                for (LivingEntity entity : hit) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 12.0f));
                    // Horizontal velocity is scaled to 30% and vertical speed is set to 0.7. For
                    // example, (1.0, y, 0.5) becomes (0.3, 0.7, 0.15).
                    entity.m_20334_(entity.m_20184_().f_82479_ * 0.3, 0.7, entity.m_20184_().f_82481_ * 0.3);
                    entity.f_19864_ = true;
                    // This slow is fixed at 80 ticks and amplifier 1 and is not read from tuning.
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                }
                server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                        player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), 160, 4, 0.3, 4, 0.2);
                server.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);
                return true;
            }
            case 4 -> { // Unbreakable: full heal, regeneration and absorption, and a blast around the caster
                // Health is set straight to the maximum rather than healed by an amount.
                player.m_21153_(player.m_21233_());
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ability.getInt("regen_ticks", 200), 2));
                // Absorption is fixed at 400 ticks and amplifier 3, unlike the tunable
                // regeneration duration.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 400, 3));
                for (LivingEntity entity : Kit.foes(player, player.m_20182_(), ability.getFloat("radius", 6.0f))) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 20.0f));
                    // Velocity is replaced outright with a pure 0.5 upward, which cancels any
                    // horizontal motion.
                    entity.m_20334_(0, 0.5, 0);
                    entity.f_19864_ = true;
                }
                server.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        120, 1.5, 1.2, 1.5, 0.3);
                server.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        80, 3, 1.5, 3, 0.05);
                server.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 0.7f);
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        // Slow healing in daylight under open sky
        if (player.m_21223_() < player.m_21233_()
                && player.m_9236_().m_46461_() && player.m_9236_().m_45527_(player.m_20183_())) {
            // Each call heals sun_heal (default 0.5) and only runs while health is below the
            // maximum.
            player.m_5634_(tuning.flaw().getFloat("sun_heal", 0.5f));
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        // Fire-tagged damage is multiplied by 1 plus the flaw factor. With the default 0.35, a hit
        // of 10 becomes 13.5.
        return source.m_269533_(DamageTypeTags.f_268745_)
                ? amount * (1 + tuning.flaw().getFloat("fire_extra", 0.35f)) : amount;
    }
}
