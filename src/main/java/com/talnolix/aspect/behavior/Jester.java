/*
 * Implements a player aspect with five abilities, a once-per-second passive, a per-tick aura and
 * two damage hooks. use sends slots 0 to 4 to the private ability methods. Each ability returns
 * false when it finds no target or no room, and true otherwise. Sleight starts the SLEIGHT buff,
 * and onMeleeHit ends it on the next hit and scales that hit. Last Laugh starts the LAST_LAUGH
 * buff, which tick and onTakeDamage read. tickSecond keeps a bit-flag int that records the memory
 * grants and the one-time message.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Jester aspect: a teleporting sleight, a knockback burst, randomly dealt
 * card effects, a crowd-confusing masquerade and a final burst that raises the
 * chance to dodge incoming hits.
 */
public class Jester implements AspectBehavior {

    /**
     * These two memories are passed to Memories.grant in tickSecond. Bit 1 of the GRANTED flags
     * records SCEPTER and bit 2 records MOTLEY.
     */
    public static final ResourceLocation SCEPTER = TalnoLix.id("fools_scepter");
    public static final ResourceLocation MOTLEY = TalnoLix.id("motley_plate");

    /**
     * GRANTED names an int of bit flags kept in the persisted tag: 1 for SCEPTER, 2 for MOTLEY and
     * 4 for the one-time secret message.
     */
    private static final String GRANTED = "shadowslave_jester";
    /**
     * Each buff key links the ability that starts a timed buff to the hooks that check it, so both
     * sides must use the same string.
     */
    private static final String SLEIGHT = "jester_sleight";
    private static final String LAST_LAUGH = "jester_last_laugh";

    /**
     * Dust colours are RGB values from 0 to 1 with size 1.2. poof uses WHITE and BLACK, confetti
     * uses all three, tick uses WHITE and RED, and an unlucky hit shows BLACK.
     */
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(0.95f, 0.95f, 0.95f), 1.2f);
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.08f, 0.08f, 0.1f), 1.2f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.8f, 0.08f, 0.12f), 1.2f);

    /**
     * Returns true only when soul data exists and its aspect equals Aspects.JESTER. A player with
     * no soul data yields false.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.JESTER.equals(d.getAspect())).orElse(false);
    }

    // ------------------------------------------------------------------
    // Abilities
    // ------------------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Any slot outside 0 to 4 returns false, the same answer an ability gives when it cannot
        // act.
        return switch (slot) {
            case 0 -> sleight(sp, a);
            case 1 -> punchline(sp, a);
            case 2 -> dealOfFate(sp, a);
            case 3 -> masquerade(sp, a);
            case 4 -> lastLaugh(sp, a);
            default -> false;
        };
    }

    // ------------------------------------------------------------------
    // Passive
    // ------------------------------------------------------------------

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The flag int is read from the tag under "PlayerPersisted". The same tag is written back
        // under that key at the end, so bits set here are seen on the next call.
        var tag = sp.getPersistentData().m_128469_("PlayerPersisted");
        int got = tag.m_128451_(GRANTED);

        // first time only: announce the secret
        if ((got & 4) == 0) {
            // Bit 4 is set right after the message, so the message and sound play on the first
            // call that finds the bit clear and never again.
            Spell.say(sp, "aspect.shadowslave.jester.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12549_, SoundSource.PLAYERS, 1f, 1.2f);
            got |= 4;
        }

        // each memory is marked once it was granted or is already owned
        if ((got & 1) == 0 && (Memories.grant(sp, SCEPTER, true) || data.ownedMemory(SCEPTER) != null)) got |= 1;
        // Because of short-circuit evaluation, Memories.grant is tried only while its bit is
        // clear. If grant returns false and the memory is not owned, the bit stays clear and the
        // grant is retried next second.
        if ((got & 2) == 0 && (Memories.grant(sp, MOTLEY, true) || data.ownedMemory(MOTLEY) != null)) got |= 2;
        // The flags are stored even when nothing changed, so a later call always sees the bits set
        // on this one.
        tag.m_128405_(GRANTED, got);
        sp.getPersistentData().m_128365_("PlayerPersisted", tag);
    }

    // ------------------------------------------------------------------
    // Sleight of Hand
    // ------------------------------------------------------------------

    private boolean sleight(ServerPlayer sp, AspectTuning.Ability a) {
        // The range defaults to 16 when tuning omits it. A null target costs nothing: the player
        // gets a whisper and the method returns false.
        var target = Targeting.lookTarget(sp, a.getFloat("range", 16f));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.jester.no_target");
            return false;
        }

        // behind the target; failing that, beside. never onto something solid.
        Vec3 tf = Vec3.m_82498_(0, target.m_146908_());
        // gap is half of the target's m_20205_ value plus 1.2. For example, 0.6 gives a gap of
        // 1.5.
        double gap = target.m_20205_() / 2 + 1.2;
        // behind subtracts tf scaled by gap from the target position, which puts it on the far
        // side of the direction built from the target's m_146908_ value.
        Vec3 behind = target.m_20182_().m_82546_(tf.m_82490_(gap));
        // side starts at the target and is offset toward the player. The offset has its y part
        // multiplied by 0, so side keeps the target's height.
        Vec3 side = target.m_20182_().m_82549_(
                sp.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(gap));
        // behind is tried first and side second. When neither passes fits, the player gets a
        // no_room whisper and the method returns false before any move, effect or buff.
        Vec3 to = fits(sp, behind) ? behind : fits(sp, side) ? side : null;
        if (to == null) {
            Spell.whisper(sp, "ability.shadowslave.jester.no_room");
            return false;
        }

        ServerLevel level = sp.m_284548_();
        // poof runs at the old position before the move and again at the new one, so smoke marks
        // both ends.
        poof(level, sp.m_20182_());

        Vec3 look = target.m_20182_().m_82546_(to);
        // Yaw is the angle in degrees of atan2(-x, z) on the vector from the destination to the
        // target. A target due +z gives 0 and one due +x gives -90. The pitch argument passes the
        // player's current value.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        sp.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, yaw, sp.m_146909_());

        poof(level, to);

        // brief invisibility, then a window for the bonus melee hit
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, a.getInt("vanish_ticks", 20), 0, false, false));
        // The invisibility lasts vanish_ticks (default 20). The SLEIGHT window (default 60) stays
        // open until onMeleeHit consumes it or it runs out.
        Buffs.start(sp, SLEIGHT, a.getInt("window", 60));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1f, 1.3f);
        return true;
    }

    // ------------------------------------------------------------------
    // Punchline
    // ------------------------------------------------------------------

    private boolean punchline(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // r and d are read once and reused for every enemy and for the confetti spread.
        float r = a.getFloat("radius", 5f);
        int d = a.getInt("duration", 100);
        // Each enemy within r takes damage (default 6) and a push of 0.6, gets 0.45 added to the y
        // part of its motion, then gets three effects lasting d ticks, the second at amplifier 1.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            Ascended.hit(sp, e, a.getFloat("damage", 6f));
            Ascended.push(e, sp.m_20182_(), 0.6);
            e.m_20256_(e.m_20184_().m_82520_(0, 0.45, 0));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19604_, d, 0), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, d, 1), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, d, 0), sp);
            level.m_8767_(ParticleTypes.f_123758_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.4, e.m_20189_(), 3, 0.3, 0.2, 0.3, 1);
        }
        // 60 confetti particles become 20 of each colour.
        confetti(level, sp.m_20182_().m_82520_(0, 1, 0), r, 60);
        level.m_8767_(ParticleTypes.f_123815_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.4, 0.4, 0.4, 0.25);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11928_, SoundSource.PLAYERS, 1.2f, 1f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12549_, SoundSource.PLAYERS, 1f, 1.4f);
        return true;
    }

    // ------------------------------------------------------------------
    // The Deal of Fate
    // ------------------------------------------------------------------

    private boolean dealOfFate(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();

        // cards go to what you're looking at. closest first.
        Vec3 look = sp.m_20154_();
        List<LivingEntity> marks = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), a.getFloat("range", 16f))) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(sp.m_146892_()).m_82541_();
            // An enemy qualifies when the dot product of the look vector and the direction from
            // the eye to its mid-height is at least 0.5, which is within about 60 degrees if both
            // vectors are unit length. It must also pass the m_142582_ check.
            if (to.m_82526_(look) >= 0.5 && sp.m_142582_(e)) marks.add(e);
        }
        if (marks.isEmpty()) {
            Spell.whisper(sp, "ability.shadowslave.jester.no_target");
            return false;
        }
        // Sorting ascending by m_20280_ to the caster lets subList keep the closest marks. With 5
        // marks and the default of 3 cards, the three nearest get a card.
        marks.sort(Comparator.comparingDouble(e -> e.m_20280_(sp)));

        int cards = a.getInt("cards", 3);
        for (LivingEntity mark : marks.subList(0, Math.min(cards, marks.size()))) {
            Vec3 target = mark.m_20182_().m_82520_(0, mark.m_20206_() / 2, 0);
            Ascended.line(level, sp.m_146892_(), target, ParticleTypes.f_123808_);
            float dmg = a.getFloat("damage", 10f);
            // one random card per mark
            switch (sp.m_217043_().m_188503_(5)) {
                case 0 -> { // a heavier hit
                    Ascended.hit(sp, mark, dmg * 1.3f);
                    level.m_8767_(ParticleTypes.f_123766_, mark.m_20185_(), mark.m_20186_() + 1, mark.m_20189_(), 1, 0, 0, 0, 0);
                }
                case 1 -> { // half damage and a debuff
                    Ascended.hit(sp, mark, dmg * 0.5f);
                    mark.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 120, 1), sp);
                    level.m_8767_(ParticleTypes.f_123762_, mark.m_20185_(), mark.m_20186_() + 1, mark.m_20189_(), 15, 0.3, 0.4, 0.3, 0.02);
                }
                case 2 -> { // half damage and a short debuff
                    Ascended.hit(sp, mark, dmg * 0.5f);
                    mark.m_147207_(new MobEffectInstance(MobEffects.f_19620_, 50, 1), sp);
                    level.m_8767_(ParticleTypes.f_123796_, mark.m_20185_(), mark.m_20186_(), mark.m_20189_(), 10, 0.3, 0.1, 0.3, 0.02);
                }
                case 3 -> { // double damage and a long debuff
                    Ascended.hit(sp, mark, dmg * 2f);
                    mark.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 200, 0), sp);
                    level.m_8767_(ParticleTypes.f_123815_, mark.m_20185_(), mark.m_20186_() + 1, mark.m_20189_(), 30, 0.3, 0.4, 0.3, 0.2);
                    level.m_5594_(null, mark.m_20183_(), SoundEvents.f_11934_, SoundSource.PLAYERS, 1f, 1f);
                }
                default -> { // heals and buffs the caster instead
                    // This card rewards the caster by healing heal (default 4) and applying a
                    // 200-tick effect. Several marks can land on it, so the heal can apply more
                    // than once per cast.
                    sp.m_5634_(a.getFloat("heal", 4f));
                    sp.m_147207_(new MobEffectInstance(MobEffects.f_19617_, 200, 0), sp);
                    level.m_8767_(ParticleTypes.f_175828_, mark.m_20185_(), mark.m_20186_() + 1, mark.m_20189_(), 10, 0.3, 0.4, 0.3, 0.05);
                }
            }
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.5f, 1.4f);
        return true;
    }

    // ------------------------------------------------------------------
    // Masquerade
    // ------------------------------------------------------------------

    private boolean masquerade(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // The invisibility lasts duration ticks, 160 by default, with particles and icon flags
        // off.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, a.getInt("duration", 160), 0, false, false));

        // each nearby mob drops you and turns on its nearest living neighbour
        List<Mob> crowd = new ArrayList<>();
        // Only Mob instances enter crowd, so other living enemies in the radius are neither
        // cleared nor used as new targets.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 12f))) {
            if (e instanceof Mob m) crowd.add(m);
        }
        for (Mob m : crowd) {
            // The target is cleared only when it is the caster. A mob with no eligible neighbour
            // is left with no target, or keeps the target it already had.
            if (m.m_5448_() == sp) m.m_6710_(null);
            // The new target is the closest other crowd member passing m_6084_, measured by
            // m_20280_ from this mob. A one-mob crowd yields null.
            Mob other = crowd.stream()
                    .filter(o -> o != m && o.m_6084_())
                    .min(Comparator.comparingDouble(o -> o.m_20280_(m)))
                    .orElse(null);
            if (other != null) m.m_6710_(other);
            level.m_8767_(ParticleTypes.f_123792_, m.m_20185_(), m.m_20186_() + m.m_20206_() + 0.3, m.m_20189_(), 1, 0, 0, 0, 0);
        }

        poof(level, sp.m_20182_());
        Spell.whisper(sp, "aspect.shadowslave.jester.masquerade");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.2f, 1.1f);
        return true;
    }

    // ------------------------------------------------------------------
    // Last Laugh
    // ------------------------------------------------------------------

    private boolean lastLaugh(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // The radius (default 8) sets both the blast area and the ring and confetti spread.
        float r = a.getFloat("radius", 8f);

        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            // Each enemy in range takes damage (default 24) and a push of 1.6, a harder shove than
            // Punchline's 0.6.
            Ascended.hit(sp, e, a.getFloat("damage", 24f));
            Ascended.push(e, sp.m_20182_(), 1.6);
        }

        // The buff runs for duration ticks, 400 by default. While it lasts, tick shows an aura and
        // onTakeDamage raises the dodge chance and allows a counter-hit.
        Buffs.start(sp, LAST_LAUGH, a.getInt("duration", 400));

        // a ring every two blocks out to the radius
        for (int w = 2; w <= (int) r; w += 2) {
            // w runs through even values up to (int) r. With r = 8 the rings sit at 2, 4, 6 and 8
            // with 20, 28, 36 and 44 particles. An r below 2 draws no ring.
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.5, 0), w, ParticleTypes.f_123815_, 12 + w * 4);
        }
        // 120 confetti particles become 40 of each colour.
        confetti(level, sp.m_20182_().m_82520_(0, 1.5, 0), r, 120);
        level.m_8767_(ParticleTypes.f_123812_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 1, 0, 0, 0, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11930_, SoundSource.PLAYERS, 2f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12549_, SoundSource.PLAYERS, 1.5f, 0.7f);
        Spell.say(sp, "aspect.shadowslave.jester.last_laugh");
        return true;
    }

    // ------------------------------------------------------------------
    // Ambience and passives
    // ------------------------------------------------------------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // While LAST_LAUGH is active, two dust particles appear when f_19797_ is a multiple of 6.
        // m_188499_ picks WHITE or RED each time.
        if (sp.f_19797_ % 6 == 0 && Buffs.active(sp, LAST_LAUGH)) {
            sp.m_284548_().m_8767_(sp.m_217043_().m_188499_() ? WHITE : RED,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 2, 0.4, 0.6, 0.4, 0);
        }
    }

    // The first melee hit after a Sleight deals bonus damage and ends the window.
    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Ending the buff before the bonus is returned means only one hit per Sleight is boosted.
        if (!Buffs.active(sp, SLEIGHT)) return amount;
        Buffs.end(sp, SLEIGHT);
        sp.m_284548_().m_8767_(ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 15, 0.3, 0.4, 0.3, 0.3);
        // The bonus comes from the primary ability's tuning, 0.6 by default. A 10-damage hit
        // becomes 16.
        return amount * (1f + tuning.primary().getFloat("bonus", 0.6f));
    }

    // A chance to dodge a hit outright, higher during Last Laugh and transformations;
    // a small chance to take extra damage instead. Damage that bypasses invulnerability is never dodged.
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // A zero or negative amount returns before any roll, so it can neither be dodged nor made
        // worse.
        if (source.m_269533_(DamageTypeTags.f_268738_) || amount <= 0f) return amount;

        // The base chance is 0.15, or 0.5 during Last Laugh. A transformation doubles it with a
        // cap of 0.6, giving 0.3 or 0.6, since the 1.0 case is capped.
        float chance = Buffs.active(sp, LAST_LAUGH) ? 0.5f : 0.15f;
        if (Transformations.active(sp)) chance = Math.min(0.6f, chance * 2f);

        // One roll decides both outcomes: below chance the hit is dodged, above 0.9 it is made
        // worse. The chance never exceeds 0.6, so the two ranges never overlap.
        float roll = sp.m_217043_().m_188501_();
        ServerLevel level = sp.m_284548_();
        if (roll < chance) {
            level.m_8767_(ParticleTypes.f_123759_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 6, 0.3, 0.5, 0.3, 0.02);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 0.6f, 1.6f);
            // during Last Laugh a dodge strikes back at the attacker
            if (Buffs.active(sp, LAST_LAUGH) && source.m_7639_() instanceof LivingEntity e && e != sp) {
                // The counter-hit is a fixed 4 damage, not read from tuning. It fires only when
                // m_7639_ is a living entity other than the caster.
                Ascended.hit(sp, e, 4f);
                level.m_8767_(ParticleTypes.f_123758_, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.3, e.m_20189_(), 2, 0.2, 0.1, 0.2, 1);
            }
            // Returning 0 cancels the whole hit.
            return 0f;
        }
        if (roll > 0.9f) { // bad luck: the hit lands harder
            level.m_8767_(BLACK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 8, 0.3, 0.5, 0.3, 0);
            // The unlucky case multiplies the hit by 1.5, so 8 damage becomes 12.
            return amount * 1.5f;
        }
        return amount;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static boolean fits(ServerPlayer sp, Vec3 at) {
        // The player's box is moved by the offset from its current position to at, so the check
        // tests the same shape at the destination. The block state under at's block position must
        // also fail m_60795_.
        return sp.m_9236_().m_45756_(sp, sp.m_20191_().m_82383_(at.m_82546_(sp.m_20182_())))
                && !sp.m_9236_().m_8055_(BlockPos.m_274446_(at).m_7495_()).m_60795_();
    }

    private static void poof(ServerLevel level, Vec3 at) {
        // Each poof emits 40 particles one block above at: 20 of one type plus 10 WHITE and 10
        // BLACK.
        level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 20, 0.3, 0.6, 0.3, 0.03);
        level.m_8767_(WHITE, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 10, 0.3, 0.6, 0.3, 0);
        level.m_8767_(BLACK, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 10, 0.3, 0.6, 0.3, 0);
    }

    private static void confetti(ServerLevel level, Vec3 c, double r, int n) {
        // Each colour gets n / 3 particles by integer division, so 60 gives 20 each and any
        // remainder is dropped. The horizontal spread is r / 2 on x and z.
        level.m_8767_(WHITE, c.f_82479_, c.f_82480_, c.f_82481_, n / 3, r / 2, 0.6, r / 2, 0);
        level.m_8767_(BLACK, c.f_82479_, c.f_82480_, c.f_82481_, n / 3, r / 2, 0.6, r / 2, 0);
        level.m_8767_(RED, c.f_82479_, c.f_82480_, c.f_82481_, n / 3, r / 2, 0.6, r / 2, 0);
    }
}
