/*
 * Defines a red-barred CellTitan of strain D that overrides CellTitan's special, titanTick and
 * lastPhase, and whose damage override may call split to spawn GMutant brood. special fires a beam
 * and deals 12 to a visible target. titanTick hurts each player from fighters(level, 6), applies
 * an effect to them and emits dust. lastPhase raises two attribute base values. split counts
 * nearby mutants carrying the BROOD tag before it spawns one, so that tag is the shared state that
 * caps the brood at MAX_BROOD.
 */
package com.talnolix.kaiju;

import com.talnolix.config.SoulConfig;
import com.talnolix.entity.GMutant;
import com.talnolix.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The crimson ruinator, a D-strain titan with a brood. Hard hits may shed lesser
 * mutants from its body, until six of them are around it.
 */
public class CrimsonRuinator extends CellTitan {

    /**
     * split returns once the tagged count reaches this value: with five tagged mutants nearby one
     * more spawns, and with six none does.
     */
    static final int MAX_BROOD = 6;
    /**
     * Tag that split adds to every mutant it creates and the only tag its count filters on, so any
     * GMutant carrying it counts toward MAX_BROOD.
     */
    public static final String BROOD = "shadowslave_ruinator_brood";

    public CrimsonRuinator(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return titanAttributes(650, 16, 14, 0.27);
    }

    @Override public CellStrain strain() { return CellStrain.D; }

    @Override protected int baseHealth() { return SoulConfig.RUINATOR_HEALTH.get(); }

    @Override
    protected int special(ServerLevel level, @Nullable LivingEntity target) {
        // With no target or no line of sight the beam is skipped and 40 is returned, instead of
        // the 160 returned after a shot.
        if (target == null || !visible(this, target)) return 40;
        Vec3 mouth = headPos().m_82520_(0, 1, 0);
        beam(level, mouth, target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0), strain());
        // Deals a fixed 12 through a damage source built with this entity passed as both
        // arguments, apart from the beam drawn above.
        target.m_6469_(m_269291_().m_269104_(this, this), 12);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11738_,
                SoundSource.HOSTILE, 3, 0.5f);
        return 160;
    }

    @Override
    protected void titanTick(ServerLevel level) {
        // Acts only when f_19797_ is a multiple of 20 (0, 20, 40 ...), so the damage, effect and
        // particles below share one rhythm.
        if (f_19797_ % 20 != 0) return;
        for (ServerPlayer fighter : fighters(level, 6)) {
            fighter.m_6469_(m_269291_().m_269425_(), 2);
            // Effect f_19615_ with a duration of 50 and amplifier 0, reapplied on each pass to
            // every player in range.
            fighter.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 50, 0));
        }
        level.m_8767_(strain().dust, m_20185_(), m_20186_() + 1, m_20189_(),
                20, 4, 0.5, 4, 0);
    }

    @Override
    protected void lastPhase(ServerLevel level) {
        shoutTo(level, "entity.shadowslave.crimson_ruinator.last_phase");
        // Reads the current base value and writes it back scaled, so a base of 10 becomes 13, and
        // a second lastPhase call would compound it to 16.9.
        m_21051_(Attributes.f_22279_).m_22100_(m_21051_(Attributes.f_22279_).m_22115_() * 1.3);
        // Adds a flat 4 to the other attribute's base, which stacks in the same way on repeat
        // calls.
        m_21051_(Attributes.f_22281_).m_22100_(m_21051_(Attributes.f_22281_).m_22115_() + 4);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 3, 0.7f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // super runs first and its result gates the split, so a hit it rejects never spawns brood.
        // A split then also needs an amount of at least 8 (7.9 never splits), m_6084_() true, a
        // ServerLevel, and f_19796_.m_188501_() below 0.25.
        boolean hit = super.m_6469_(source, amount);
        // Heavy hits may spill mutants out of the wounds.
        if (hit && amount >= 8 && m_6084_() && m_9236_() instanceof ServerLevel level
                && f_19796_.m_188501_() < 0.25f) split(level);
        return hit;
    }

    void split(ServerLevel level) {
        // Counts GMutants inside the box m_20191_().m_82400_(24) whose m_19880_() contains BROOD;
        // mutants outside that box or without the tag are not counted.
        int brood = level.m_6443_(GMutant.class, m_20191_().m_82400_(24),
                m -> m.m_19880_().contains(BROOD)).size();
        if (brood >= MAX_BROOD) return;
        // seed is only handed to becomeOf and is never added to the level; if either factory
        // returns null, nothing spawns.
        Zombie seed = EntityType.f_20501_.m_20615_(level);
        GMutant spawn = ModEntities.G_MUTANT.get().m_20615_(level);
        if (seed == null || spawn == null) return;
        spawn.setStrain(CellStrain.D);
        spawn.becomeOf(seed);
        spawn.m_20049_(BROOD);
        // A second tag beside BROOD; split's count ignores it.
        spawn.m_20049_("shadowslave_sovereign_brood");
        // Offsets x and z each by m_188583_() times 2 around this entity at its own y, with a yaw
        // of m_188501_() times 360.
        spawn.m_7678_(m_20185_() + f_19796_.m_188583_() * 2, m_20186_(), m_20189_() + f_19796_.m_188583_() * 2,
                f_19796_.m_188501_() * 360, 0);
        spawn.m_6518_(level, level.m_6436_(spawn.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null);
        // Repeats becomeOf from the same seed after m_6518_, so whatever m_6518_ set is followed
        // by another becomeOf pass before the spawn enters the level.
        spawn.becomeOf(seed);
        level.m_7967_(spawn);
        // Copies this titan's current target, if it has one, so the new mutant starts on it.
        if (m_5448_() != null) spawn.m_6710_(m_5448_());
        level.m_8767_(strain().dust, spawn.m_20185_(), spawn.m_20186_() + 0.5, spawn.m_20189_(),
                20, 0.4, 0.4, 0.4, 0);
    }
}
