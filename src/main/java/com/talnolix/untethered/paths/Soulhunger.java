/*
 * Implements a feeding path in which kills of the mod's registered creatures raise a fed counter
 * kept in the player's persisted notes. That counter drives a max-health attribute modifier, which
 * apply() recalculates. onKill updates the counter and calls apply at once, while tickSecond
 * re-applies on multiples of 200 ticks and adds exhaustion. Five indexed abilities start buffs or
 * act at once: feast (heal and double count on the next creature kill), a glow on nearby mobs, a
 * health drain, and resonance and insatiable, which onDealDamage reads to raise damage and heal
 * from it.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.creature.Creatures;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Soulhunger implements AspectBehavior {

    /** The heart's colour — deep crimson. */
    static final Vector3f CRIMSON = new Vector3f(0.85f, 0.12f, 0.22f);

    private static final String FEAST = "heart_feast";
    private static final String RESONANCE = "heart_resonance";
    private static final String INSATIABLE = "heart_insatiable";

    /** Persisted-notes key holding the fed counter. */
    private static final String FED = "shadowslave_soulhunger";

    /** Id of the max-health bonus modifier. */
    private static final UUID HEALTH = UUID.fromString("0c4e8a6b-2d71-4f0e-9a3c-5b6d7e8f9012");

    /** Removes the max-health bonus. */
    public static void clear(ServerPlayer sp) {
        // The modifier is looked up by its fixed UUID, so only this bonus is removed and other
        // max-health modifiers stay.
        AttributeInstance max = sp.m_21051_(Attributes.f_22276_);
        if (max != null) {
            max.m_22120_(HEALTH);
        }
    }

    /** Stored count of creatures fed on. */
    public static int fed(ServerPlayer sp) {
        // notes() creates the path's tag on first access, so this read needs no null check.
        return PathKit.notes(sp, FED).m_128451_("fed");
    }

    /* ---- Max-health bonus from the fed count --------------------------------- */

    static void apply(ServerPlayer sp, AspectTuning tuning) {
        AttributeInstance max = sp.m_21051_(Attributes.f_22276_);
        if (max == null) {
            return;
        }
        // Integer division counts whole tens, then the cap applies: e.g. 37 fed gives 3 × 1.0 = 3
        // health, while 150 fed gives 15, capped to 10.
        double bite = Math.min(tuning.flaw().getFloat("max_bonus", 10.0f),
                fed(sp) / 10 * tuning.flaw().getFloat("per_ten", 1.0f));
        AttributeModifier current = max.m_22111_(HEALTH);
        // An unchanged amount leaves the modifier alone, which keeps the periodic call cheap.
        if (current != null && current.m_22218_() == bite) {
            return;
        }
        // The old modifier is removed first, so the replacement with the same id does not collide.
        if (current != null) {
            max.m_22120_(HEALTH);
        }
        // Below ten fed the bonus is zero and no modifier is added.
        if (bite > 0) {
            max.m_22125_(new AttributeModifier(HEALTH, "Soulhunger",
                    bite, AttributeModifier.Operation.ADDITION));
        }
    }

    /* ---- Abilities ----------------------------------------------------------- */

    @Override
    public boolean use(ServerPlayer sp, SoulData soul, int index, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (index) {
            case 0 -> { // The next creature kill heals you and counts double.
                Buffs.start(sp, FEAST, ability.getInt("duration", 200));
                PathKit.sound(sp, SoundEvents.f_215762_, 1.0f);
                return true;
            }
            case 1 -> { // Nearby mobs glow.
                double radius = ability.getFloat("radius", 32.0f);
                // Counts every living mob in radius for the whisper; the ability succeeds even
                // when none is found.
                int seen = 0;
                for (Mob mob : level.m_6443_(Mob.class, sp.m_20191_().m_82400_(radius),
                        LivingEntity::m_6084_)) {
                    mob.m_147207_(new MobEffectInstance(MobEffects.f_19619_,
                            ability.getInt("duration", 200), 0, false, false), sp);
                    seen++;
                }
                PathKit.sound(sp, SoundEvents.f_215762_, 0.6f);
                Spell.whisper(sp, "path.shadowslave.soulhunger.sensed", seen);
                return true;
            }
            case 2 -> { // Drain health from the entity you look at.
                LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 16.0f));
                if (target == null) {
                    return false;
                }
                // The drain is capped at the target's current health and the caster heals by that
                // capped amount; e.g. a target at 3 health with damage 8 takes 3 and heals 3.
                float amount = Math.min(target.m_21223_(), ability.getFloat("damage", 8.0f));
                target.m_6469_(sp.m_269291_().m_269104_(sp, sp), amount);
                sp.m_5634_(amount);
                // Draws the line from the target's mid-height to one block above the caster's
                // feet.
                Vec3Line.draw(level, target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0),
                        sp.m_20182_().m_82520_(0, 1, 0), CRIMSON);
                PathKit.sound(sp, SoundEvents.f_12404_, 0.8f);
                return true;
            }
            case 3 -> { // Bonus damage while the buff lasts.
                Buffs.start(sp, RESONANCE, ability.getInt("duration", 600));
                return true;
            }
            case 4 -> { // Lifesteal while the buff lasts.
                Buffs.start(sp, INSATIABLE, ability.getInt("duration", 300));
                return true;
            }
        }
        return false;
    }

    /* ---- Hooks --------------------------------------------------------------- */

    @Override
    public void onKill(ServerPlayer sp, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        // Non-mob victims and mobs without a creature definition are ignored.
        if (!(victim instanceof Mob mob) || Creatures.def(mob) == null) {
            return; // only the mod's creatures feed the heart
        }
        CompoundTag notes = PathKit.notes(sp, FED);
        int tally = 1;
        // Feast is consumed by the first counted kill, which heals, ends the buff and doubles the
        // tally.
        if (Buffs.active(sp, FEAST)) {
            sp.m_5634_(tuning.primary().getFloat("heal", 6.0f));
            Buffs.end(sp, FEAST);
            tally = 2; // feast kills count double
        }
        // The counter lives in the player's persisted notes rather than in memory.
        notes.m_128405_("fed", notes.m_128451_("fed") + tally);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_,
                victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
        // Re-applies at once so the health bonus reflects this kill without waiting for the
        // periodic refresh.
        apply(sp, tuning);
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData soul, AspectTuning tuning) {
        // Runs only on ticks that are multiples of 200.
        if (sp.f_19797_ % 200 == 0) {
            apply(sp, tuning); // cheap when nothing changed
        }
        // Exhaustion is added on every call, whatever the tick.
        sp.m_36399_(tuning.flaw().getFloat("exhaustion", 0.1f));
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float damage, AspectTuning tuning) {
        if (Buffs.active(sp, RESONANCE)) {
            // Resonance multiplies first, so lifesteal is taken from the boosted damage; e.g. 10
            // damage at 0.25 becomes 12.5 and heals 4.125 at 0.33.
            damage *= 1f + tuning.fourth().getFloat("bonus", 0.25f);
        }
        if (Buffs.active(sp, INSATIABLE)) {
            sp.m_5634_(damage * tuning.fifth().getFloat("lifesteal", 0.33f));
        }
        return damage;
    }

    /** A slim dust line between two points. */
    static final class Vec3Line {
        static void draw(ServerLevel level, Vec3 from, Vec3 to, Vector3f color) {
            // Places thirteen puffs at fractions 0/12 through 12/12, so both endpoints are
            // included.
            for (int i = 0; i <= 12; i++) {
                PathKit.puff(level, from.m_165921_(to, i / 12.0), color, 1, 0.02);
            }
        }
    }
}
