/*
 * Fills SPECS and FORMS once, in a static block, with a hand-written entry for each of nine
 * lights. Each ability is built by s, and the chained Spec setters then change that same object
 * and return it. Each Form is a positional record call whose sixteen values follow Spec.Form's
 * component order, so a value written in the wrong slot still compiles if its type fits.
 * LightForms reads FORMS for any tagged light, so every Light it can meet needs an entry here.
 */
package com.talnolix.rift.lights;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffects;

/** The abilities and echo forms of each light, written out. */
public final class LightTable {
    private LightTable() {}

    /** The five abilities of each light. */
    public static final Map<Light, Spec[]> SPECS = new EnumMap<>(Light.class);
    /** Stats and effects of each light's echo form. */
    public static final Map<Light, Spec.Form> FORMS = new EnumMap<>(Light.class);

    /**
     * Shorthand for the Spec constructor, so each row reads key, kind, damage and size; the effect
     * lists, heal, fire, xp and share start empty, zero or false until the chained setters change
     * them.
     */
    private static Spec s(String k, Spec.Kind kind, float d, float sz) { return new Spec(k, kind, d, sz); }

    static {
        // ── WILL ──
        SPECS.put(Light.WILL, new Spec[]{
            s("will_lance", Spec.Kind.BOLT, 14, 28).foe(MobEffects.f_19619_, 80, 0),
            s("construct_barrier", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19606_, 120, 2)
                .self(MobEffects.f_19617_, 120, 2),
            s("emerald_dash", Spec.Kind.DASH, 9, 1.8f),
            s("construct_hammer", Spec.Kind.RING, 20, 7).foe(MobEffects.f_19597_, 60, 2),
            s("unbreakable_will", Spec.Kind.RING, 40, 14).foe(MobEffects.f_19613_, 100, 0)
                .self(MobEffects.f_19605_, 200, 2).heal(10f),
        });
        // Slot order: hp, dmg, spd and armor; then aura effect, ticks, amp and radius; then hit
        // effect, ticks, amp and hitFire; then death damage, radius, effect and deathFire. So WILL
        // gets +20% base health, +10% base damage, no speed modifier (modify skips 0), 4 armor, an
        // aura on itself (radius 0), and an 8-damage burst within radius 5.
        FORMS.put(Light.WILL, new Spec.Form(0.20, 0.10, 0.0, 4, MobEffects.f_19606_, 40, 0,
                0, MobEffects.f_19619_, 80, 0, false, 8, 5, MobEffects.f_19597_, false));

        // ── FEAR ──
        SPECS.put(Light.FEAR, new Spec[]{
            s("dread_bolt", Spec.Kind.BOLT, 12, 24).foe(MobEffects.f_19613_, 100, 0),
            s("terror_cone", Spec.Kind.CONE, 10, 8).foe(MobEffects.f_19597_, 100, 1),
            s("yellow_veil", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19609_, 140, 0)
                .self(MobEffects.f_19596_, 140, 1),
            s("panic", Spec.Kind.RING, 6, 10).foe(MobEffects.f_19604_, 160, 0)
                .foe(MobEffects.f_19597_, 120, 2),
            s("crippling_dread", Spec.Kind.RING, 30, 16).foe(MobEffects.f_19615_, 120, 1)
                .foe(MobEffects.f_19613_, 160, 1).heal(6f),
        });
        // FEAR's aura radius of 4 sends its aura to nearby hostiles instead of to itself, and its
        // on-hit effect uses amplifier 1 rather than 0.
        FORMS.put(Light.FEAR, new Spec.Form(0.10, 0.20, 0.10, 0, MobEffects.f_19613_, 40, 0,
                4, MobEffects.f_19597_, 60, 1, false, 6, 6, MobEffects.f_19613_, false));

        // ── RAGE ── burns on hit and on death.
        SPECS.put(Light.RAGE, new Spec[]{
            s("blood_slash", Spec.Kind.CONE, 14, 7).fire(4),
            s("rage_surge", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19600_, 160, 1)
                .self(MobEffects.f_19596_, 160, 0),
            s("red_charge", Spec.Kind.DASH, 12, 2).fire(3),
            s("blood_burst", Spec.Kind.RING, 22, 8).fire(6),
            s("blood_tide", Spec.Kind.RING, 50, 16).self(MobEffects.f_19600_, 200, 1).fire(8),
        });
        // RAGE is the only form with hitFire and deathFire set. On a hit, hitTicks 4 becomes the
        // fire argument. The death burst always uses 4. The null hit and death effects are never
        // read, because the fire checks run first. Its 14 death damage is the highest in the
        // table.
        FORMS.put(Light.RAGE, new Spec.Form(0.05, 0.40, 0.10, 0, MobEffects.f_19600_, 40, 0,
                0, null, 4, 0, true, 14, 5, null, true));

        // ── HOPE ──
        SPECS.put(Light.HOPE, new Spec[]{
            s("hope_bolt", Spec.Kind.BOLT, 12, 28).foe(MobEffects.f_19619_, 80, 0).heal(2f),
            s("beacon", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19605_, 160, 1).share(),
            s("rise", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19603_, 120, 4)
                .self(MobEffects.f_19596_, 120, 1),
            s("radiant_wave", Spec.Kind.RING, 18, 9).foe(MobEffects.f_19619_, 100, 0).heal(4f),
            s("dawn_of_hope", Spec.Kind.RING, 35, 16).foe(MobEffects.f_19613_, 100, 0)
                .self(MobEffects.f_19605_, 200, 2).heal(12f).share(),
        });
        // HOPE's dmg, spd and armor are all 0, so modify adds nothing for them, and deathDamage 0
        // means its burst only applies deathEffect.
        FORMS.put(Light.HOPE, new Spec.Form(0.25, 0.0, 0.0, 0, MobEffects.f_19605_, 40, 0,
                0, MobEffects.f_19619_, 80, 0, false, 0, 6, MobEffects.f_19619_, false));

        // ── COMPASSION ──
        SPECS.put(Light.COMPASSION, new Spec[]{
            s("healing_touch", Spec.Kind.SELF, 0, 0).heal(8f).share(),
            s("mending_ward", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19617_, 200, 3).share(),
            s("soothe", Spec.Kind.RING, 0, 8).foe(MobEffects.f_19613_, 160, 1),
            s("shared_burden", Spec.Kind.RING, 14, 10).foe(MobEffects.f_19597_, 100, 1).heal(6f).share(),
            s("sanctuary", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19606_, 240, 2)
                .self(MobEffects.f_19605_, 200, 1).heal(14f).share(),
        });
        // COMPASSION's dmg of -0.05 lowers base damage by 5% and is the only negative stat here;
        // modify skips only exact zero, so the negative modifier is still added.
        FORMS.put(Light.COMPASSION, new Spec.Form(0.30, -0.05, 0.0, 2, MobEffects.f_19605_, 40, 0,
                0, MobEffects.f_19613_, 60, 0, false, 0, 6, MobEffects.f_19613_, false));

        // ── LOVE ──
        SPECS.put(Light.LOVE, new Spec[]{
            s("heart_strike", Spec.Kind.BOLT, 13, 24).heal(3f),
            s("devotion", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19600_, 160, 0).share(),
            s("protective_embrace", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19606_, 160, 3).share(),
            s("charm_wave", Spec.Kind.RING, 10, 9).foe(MobEffects.f_19613_, 140, 1).heal(4f),
            s("love_conquers", Spec.Kind.RING, 45, 15).foe(MobEffects.f_19613_, 160, 1)
                .self(MobEffects.f_19605_, 200, 2).heal(10f).share(),
        });
        // LOVE uses the same aura, hit and burst values as COMPASSION, but it has no armor, +10%
        // damage and less health.
        FORMS.put(Light.LOVE, new Spec.Form(0.20, 0.10, 0, 0, MobEffects.f_19605_, 40, 0,
                0, MobEffects.f_19613_, 60, 0, false, 0, 6, MobEffects.f_19613_, false));

        // ── AVARICE ── some abilities also grant experience.
        SPECS.put(Light.AVARICE, new Spec[]{
            s("grasp", Spec.Kind.BOLT, 11, 24).foe(MobEffects.f_19597_, 80, 1).heal(2f),
            s("hoard", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19617_, 200, 2)
                .self(MobEffects.f_19621_, 1200, 2),
            s("greedy_leap", Spec.Kind.DASH, 8, 1.6f),
            s("plunder", Spec.Kind.RING, 18, 8).foe(MobEffects.f_19619_, 200, 0).heal(4f).xp(10),
            s("dragons_hoard", Spec.Kind.RING, 40, 14).foe(MobEffects.f_19613_, 120, 0)
                .self(MobEffects.f_19617_, 200, 4).self(MobEffects.f_19621_, 1200, 3).xp(40),
        });
        // Like FEAR, AVARICE sends its aura to hostiles within radius 4; it also adds 2 flat
        // armor.
        FORMS.put(Light.AVARICE, new Spec.Form(0.15, 0.15, 0.0, 2, MobEffects.f_19619_, 40, 0,
                4, MobEffects.f_19597_, 60, 0, false, 6, 5, MobEffects.f_19619_, false));

        // ── LIFE ──
        SPECS.put(Light.LIFE, new Spec[]{
            s("life_bolt", Spec.Kind.BOLT, 10, 26).foe(MobEffects.f_19619_, 80, 0).heal(4f),
            s("rejuvenate", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19605_, 240, 2).heal(6f).share(),
            s("spring_of_life", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19618_, 20, 1).heal(10f).share(),
            s("purge", Spec.Kind.RING, 20, 9).foe(MobEffects.f_19613_, 120, 0)
                .foe(MobEffects.f_19619_, 120, 0).self(MobEffects.f_19606_, 100, 1),
            s("resurgence", Spec.Kind.RING, 40, 15).foe(MobEffects.f_19619_, 160, 0)
                .self(MobEffects.f_19605_, 200, 3).heal(16f).share(),
        });
        // LIFE has the largest health share, 0.35, and the only aura amplifier above 0 in the
        // table.
        FORMS.put(Light.LIFE, new Spec.Form(0.35, 0.0, 0.0, 0, MobEffects.f_19605_, 40, 1,
                0, MobEffects.f_19619_, 80, 0, false, 0, 6, MobEffects.f_19619_, false));

        // ── DEATH ──
        SPECS.put(Light.DEATH, new Spec[]{
            s("death_bolt", Spec.Kind.BOLT, 14, 26).foe(MobEffects.f_19615_, 80, 0),
            s("soul_drain", Spec.Kind.RING, 5, 10).foe(MobEffects.f_19613_, 100, 0).heal(6f),
            s("dark_veil", Spec.Kind.SELF, 0, 0).self(MobEffects.f_19606_, 160, 1)
                .self(MobEffects.f_19617_, 160, 2),
            s("necrotic_wave", Spec.Kind.CONE, 16, 9).foe(MobEffects.f_19615_, 120, 1)
                .foe(MobEffects.f_19597_, 100, 1),
            s("black_hand", Spec.Kind.RING, 50, 16).foe(MobEffects.f_19615_, 160, 2)
                .foe(MobEffects.f_19613_, 160, 1).heal(10f),
        });
        // DEATH sends its aura to hostiles within radius 4, and the same effect is used for its
        // hit and its death burst.
        FORMS.put(Light.DEATH, new Spec.Form(0.20, 0.15, 0.0, 0, MobEffects.f_19613_, 40, 0,
                4, MobEffects.f_19615_, 60, 0, false, 8, 5, MobEffects.f_19615_, false));
    }
}
