/*
 * Implements a storm and sea path. use dispatches five slots: immediate strikes and pulls, a
 * position mark stored through PathKit.notes, and two slots that only start timed buffs. tick does
 * the work of those buffs on tick-count intervals, reading radius and damage from t.fourth() and
 * t.fifth(), and tickSecond applies standing effects tied to water and the Overworld. bolt
 * supplies the lightning visual, and each caller deals its own damage right after it.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Storm and sea path: visual lightning with real damage, pulling and swirling foes, and a star mark
 *  to return to. The slave gains effects in water and carries a lingering effect in the Overworld. */
public class Tempestborn implements AspectBehavior {
    /**
     * Colour for the mark ring and the maelstrom ring.
     */
    static final Vector3f SEA = new Vector3f(0.25F, 0.6F, 0.95F);
    /**
     * Buff names passed to Buffs.start in use and tested with Buffs.active in tick; both places
     * must use the same strings.
     */
    private static final String SQUALL = "storm_squall", MAELSTROM = "storm_maelstrom";
    /**
     * Key of the CompoundTag from PathKit.notes that holds dim, x, y and z for slot 2.
     */
    private static final String MARK = "shadowslave_star_mark";

    static void bolt(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        // Creation can return null; then no bolt appears, but callers still deal their damage.
        var bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return;
        bolt.m_20219_(at);
        bolt.m_20874_(true); // visual only: no fire, no damage from the bolt itself
        level.m_7967_(bolt);
    }

    @Override public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            case 0 -> { // one bolt on the looked-at foe
                LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 24));
                if (target == null) return false;
                bolt(level, target.m_20182_());
                // The damage source is built with the player passed as both arguments.
                target.m_6469_(sp.m_269291_().m_269104_(sp, sp), a.getFloat("damage", 8));
            }
            case 1 -> { // pull nearby foes toward the slave and slow them
                var foes = PathKit.foes(sp, a.getFloat("radius", 8));
                if (foes.isEmpty()) return false;
                for (LivingEntity e : foes) {
                    // Direction from foe to player, normalised and scaled by strength: a foe 4
                    // blocks east with strength 1.2 gets (-1.2, 0, 0). Only x and z are used, and
                    // the upward push is fixed at 0.25.
                    net.minecraft.world.phys.Vec3 push = sp.m_20182_().m_82546_(e.m_20182_()).m_82541_().m_82490_(a.getFloat("strength", 1.2f));
                    e.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                    e.f_19864_ = true;
                    // This slow is fixed at 60 ticks and amplifier 1; no tuning key changes it.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), sp);
                }
                level.m_8767_(ParticleTypes.f_123769_, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), 60, 3.0, 0.3, 3.0, 0.2);
                PathKit.sound(sp, SoundEvents.f_11917_, 0.7f);
            }
            case 2 -> { // sneaking returns to the star mark; otherwise marks the spot under open sky
                CompoundTag note = PathKit.notes(sp, MARK);
                // Sneaking takes the return branch; otherwise the mark is set, overwriting any
                // earlier one.
                if (sp.m_6144_()) {
                    // A missing dim key means no mark has been stored yet.
                    if (!note.m_128441_("dim")) { Spell.whisper(sp, "path.shadowslave.tempestborn.no_mark"); return false; }
                    ResourceLocation dimId = ResourceLocation.m_135820_(note.m_128461_("dim"));
                    // A null parse result and a dimension with no loaded level both give null, and
                    // both end in the same message as a mark from another dimension.
                    ServerLevel to = dimId == null ? null : sp.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
                    // Returns work only within the current level: a mark in another dimension is
                    // refused rather than travelled to, and it stays stored.
                    if (to == null || to != level) { Spell.whisper(sp, "path.shadowslave.tempestborn.other_world"); return false; }
                    level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.8, 0.4, 0.05);
                    // Only the position changes; the player's own m_146908_ and m_146909_ values
                    // are passed back unchanged.
                    sp.m_8999_(to, note.m_128459_("x"), note.m_128459_("y"), note.m_128459_("z"), sp.m_146908_(), sp.m_146909_());
                    sp.m_183634_();
                    PathKit.sound(sp, SoundEvents.f_11852_, 0.6f);
                } else {
                    // The mark can only be set where m_45527_ holds for the player's block
                    // position.
                    if (!level.m_45527_(sp.m_20183_())) {
                        Spell.whisper(sp, "path.shadowslave.tempestborn.no_stars");
                        return false;
                    }
                    // The level key is stored as a string so the return branch can parse it back
                    // into a ResourceLocation.
                    note.m_128359_("dim", level.m_46472_().m_135782_().toString());
                    note.m_128347_("x", sp.m_20185_());
                    note.m_128347_("y", sp.m_20186_());
                    note.m_128347_("z", sp.m_20189_());
                    Spell.whisper(sp, "path.shadowslave.tempestborn.marked");
                    PathKit.ring(level, sp.m_20182_(), 1.5, SEA, 24);
                }
            }
            case 3 -> { // storm squall: periodic bolts on nearby foes
                // Only starts the timer; the bolts come from tick while the buff is active.
                Buffs.start(sp, SQUALL, a.getInt("duration", 200));
            }
            case 4 -> { // maelstrom: foes are swirled around the slave and drawn in
                Buffs.start(sp, MAELSTROM, a.getInt("duration", 160));
            }
            default -> { return false; }
        }
        return true;
    }

    @Override public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
        ServerLevel level = sp.m_284548_();
        // One strike per 20 ticks of the player's own tick counter, on the tick where the count
        // divides evenly.
        if (Buffs.active(sp, SQUALL) && sp.f_19797_ % 20 == 0) { // a bolt a second on a random foe
            var foes = PathKit.foes(sp, t.fourth().getFloat("radius", 10));
            if (!foes.isEmpty()) {
                // The index is drawn from the player's random source, bounded by the list size, so
                // the same foe can be picked on consecutive strikes.
                LivingEntity pick = foes.get(sp.m_217043_().m_188503_(foes.size()));
                bolt(level, pick.m_20182_());
                pick.m_6469_(sp.m_269291_().m_269104_(sp, sp), t.fourth().getFloat("damage", 6));
            }
            // The cloud is drawn on each squall pulse even when no foe was in range.
            level.m_8767_(ParticleTypes.f_123761_, sp.m_20185_(), sp.m_20186_() + 4, sp.m_20189_(), 40, 4.0, 0.5, 4.0, 0.0);
        }
        // Pulses every 10 ticks, twice as often as the squall.
        if (Buffs.active(sp, MAELSTROM) && sp.f_19797_ % 10 == 0) { // hold the drawn in
            double r = t.fifth().getFloat("radius", 12);
            for (LivingEntity e : PathKit.foes(sp, r)) {
                var toward = sp.m_20182_().m_82546_(e.m_20182_());
                // (-z, 0, x) turns the inward direction a quarter turn in the horizontal plane,
                // giving the circling part at 0.4, and the inward part adds 0.3; for a foe 5
                // blocks east, toward is (-5, 0, 0) and swirl is (0, 0, -0.4) + (-0.3, 0, 0) =
                // (-0.3, 0, -0.4).
                net.minecraft.world.phys.Vec3 swirl = new net.minecraft.world.phys.Vec3(-toward.f_82481_, 0, toward.f_82479_).m_82541_().m_82490_(0.4)
                        .m_82549_(toward.m_82541_().m_82490_(0.3)); // the spiral
                e.m_5997_(swirl.f_82479_, 0.15, swirl.f_82481_);
                e.f_19864_ = true;
                // Every foe in range takes the fifth tuning's damage on each pulse.
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), t.fifth().getFloat("damage", 2));
            }
            // The ring radius swings between 0 and r as 0.5 + 0.5·sin(tick/5); with r 12 at tick 0
            // it is 6. It is only redrawn on pulse ticks.
            PathKit.ring(level, sp.m_20182_(), r * (0.5 + 0.5 * Math.sin(sp.f_19797_ / 5.0)), SEA, 40);
        }
    }

    @Override public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning t) {
        // effects while in water, a lesser one with only the eyes under water
        if (sp.m_20069_()) {
            // 60-tick effects reapplied each call keep running while the condition holds; ambient
            // true and visible false hide their particles.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 60, 0, true, false, true));
        } else if (sp.m_204029_(FluidTags.f_13131_)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, true));
        }
        // lingering effect while in the Overworld
        if (sp.m_9236_().m_46472_() == Level.f_46428_) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, true));
        }
    }
}
