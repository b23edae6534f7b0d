/*
 * Describes one light ability as mutable data: four final values fixed by the constructor, plus
 * foe and self effect lists, heal, fire, xp and share, which are set through chained setters that
 * each return this. Form holds the fixed numbers of an echo form, which LightForms reads.
 */
package com.talnolix.rift.lights;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffect;

public final class Spec {
    public enum Kind { BOLT, CONE, DASH, RING, SELF }

    public final String key;
    public final Kind kind;
    public final float damage;
    public final float size;
    /**
     * Each chained foe or self call appends one entry, in call order, and duplicates are kept.
     */
    public final List<Fx> foe = new ArrayList<>();
    public final List<Fx> self = new ArrayList<>();
    public float heal;
    public int fire;
    public int xp;
    public boolean share;

    public Spec(String key, Kind kind, float damage, float size) {
        this.key = key; this.kind = kind; this.damage = damage; this.size = size;
    }

    public Spec foe(MobEffect e, int ticks, int amp) { foe.add(new Fx(e, ticks, amp)); return this; }
    public Spec self(MobEffect e, int ticks, int amp) { self.add(new Fx(e, ticks, amp)); return this; }
    /**
     * Unlike foe and self, these setters overwrite, so a second heal call replaces the first
     * value.
     */
    public Spec heal(float h) { heal = h; return this; }
    public Spec fire(int s) { fire = s; return this; }
    public Spec xp(int n) { xp = n; return this; }
    public Spec share() { share = true; return this; }

    /** A timed effect to apply. */
    public record Fx(MobEffect effect, int ticks, int amp) { }

    /** An echo form: stat modifiers, its periodic aura, its on-hit effect and its death burst. */
    public record Form(
            double hp, double dmg, double spd, double armor,
            MobEffect auraEffect, int auraTicks, int auraAmp, double auraRadius,
            MobEffect hitEffect, int hitTicks, int hitAmp, boolean hitFire,
            float deathDamage, float deathRadius, MobEffect deathEffect, boolean deathFire) { }
}
