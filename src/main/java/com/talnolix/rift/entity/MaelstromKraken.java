/*
 * Defines an amphibious SeaMonster whose m_8107_ runs each call where f_46443_ is unset: it ticks
 * a DeepStorm, calls SeaGiants.beat, and counts down two timers. One timer drives a grip on a
 * target; the other gates an m_6469_ burst that affects nearby players when damage lands. m_6518_
 * calls storm.begin and m_8107_ calls storm.tick, so both methods use the same DeepStorm instance.
 * Once a target exists, every 140 such calls the grip damages, affects and pulls each player that
 * playersNear(8.0) returns.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.worldboss.SeaGiants;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Maelstrom Kraken — amphibious sea giant built on {@link SeaMonster}, with rank
 * scaling, a Deep Storm aura, the sea-giant beat, Ink Cloud and tentacle Grip/Pull.
 */
public class MaelstromKraken extends SeaMonster {
    /**
     * Countdown to the next grip. It goes down only on m_8107_ calls that reach a non-null
     * m_5448_(), so the first grip needs 120 such calls and later ones need 140.
     */
    private int grip = 120;
    /**
     * Calls left before the m_6469_ burst can fire again; 0 means ready. It is set to 200 on
     * firing and lowered by one on each m_8107_ call that passes the f_46443_ check, with or
     * without a target.
     */
    private int inkCd = 0;
    private final DeepStorm storm = new DeepStorm(80, 1);

    public MaelstromKraken(EntityType<? extends MaelstromKraken> type, Level level) {
        super(type, level);
        this.f_21364_ = 60;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 180.0)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    /**
     * Overrides of SeaMonster hooks, each returning a constant, so this type always reports true
     * for rank scaling and amphibious.
     */
    @Override protected boolean scalesWithRank() { return true; }

    @Override protected double swimSpeed() { return 1.0; }

    @Override protected boolean amphibious() { return true; }

    @Override protected double waterBoost() { return 3.0; }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance diff,
                                  MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // Starts the storm and calls SeaGiants.onSpawn before the superclass handler runs, passing
        // the spawn reason through unchanged.
        storm.begin(this);
        SeaGiants.onSpawn(this, reason);
        return super.m_6518_(level, diff, reason, data, tag);
    }

    // ---- combat -----------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The burst depends on hurt, so damage the superclass rejects neither triggers it nor
        // resets inkCd.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !m_9236_().f_46443_ && inkCd <= 0 && m_9236_() instanceof ServerLevel server) {
            inkCd = 200;
            // Each player in range gets the effect for 80 ticks at amplifier 0, then 60 particles
            // spread around a point 1.5 above the entity.
            for (Player p : playersNear(8.0)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
            }
            server.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 1.5, m_20189_(),
                    60, 2.0, 1.5, 2.0, 0.05);
        }
        return hurt;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Nothing below runs when f_46443_ is set, so the storm, the beat and both countdowns
        // advance only on the other branch.
        if (m_9236_().f_46443_) return;
        storm.tick(this);
        SeaGiants.beat(this);
        if (inkCd > 0) inkCd--;

        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Without a target, grip stays frozen, so a kraken that loses its target later resumes the
        // count where it left off.
        if (m_5448_() == null) return;

        // The pre-decrement means that with grip at 1 this call reaches 0 and fires. The timer
        // resets to 140 even when no player is in range, so an empty grip still costs a full
        // cycle.
        if (--grip <= 0) {
            grip = 140;
            boolean any = false;
            for (Player p : playersNear(8.0)) {
                // Each player takes 4.0 damage from a source built on this entity, two effects for
                // 60 ticks (amplifiers 2 and 1), and a pull of strength 0.35.
                p.m_6469_(m_269291_().m_269333_(this), 4.0F);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 60, 1));
                pull(p, 0.35);
                any = true;
            }
            // Particles and sound mark only a grip that caught at least one player.
            if (any) {
                server.m_8767_(ParticleTypes.f_123772_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                        50, 3.0, 1.0, 3.0, 0.1);
                m_5496_(SoundEvents.f_12001_, 1.6F, 0.5F);
            }
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12440_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12439_;
    }
}
