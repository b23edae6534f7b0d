/*
 * Tracks each player's last cast element and its tick in the weave state tag. When a different
 * element follows within the window, it looks up the unordered pair and applies a combination
 * around the player. cast is the entry point: it records the new element, checks the window and
 * the repeat rule, then passes the pair key and matched reaction to fire. fire damages and affects
 * nearby enemies, then plays the burst, sound and message once.
 */
package com.talnolix.rift.weave;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Element reactions: casting a second element within a short window of the
 * first triggers a combination.
 */
public final class Reactions {
    private Reactions() {}

    /** Both elements must be cast within this many ticks of each other. */
    private static final int WINDOW = 120;

    /**
     * Holds the chat name and the particle used for the burst; the per-target effects are chosen
     * separately by key in fire.
     */
    private record Reaction(String name, ParticleOptions fx) {}

    /** Alphabetical pair key, e.g. fire+frost and frost+fire are the same reaction. */
    private static String pair(String a, String b) {
        // Keys in find and fire are written in this order, e.g. pair("elem_storm", "elem_gale")
        // returns "elem_gale+elem_storm".
        return a.compareTo(b) < 0 ? a + "+" + b : b + "+" + a;
    }

    /**
     * Returns null for any pair without a reaction, including pairs with unknown element ids;
     * fire's switch must use the same keys.
     */
    private static Reaction find(String pair) {
        return switch (pair) {
            case "elem_fire+elem_frost" -> new Reaction("Thermal Shock", ParticleTypes.f_123796_);
            case "elem_fire+elem_gale" -> new Reaction("Firestorm", ParticleTypes.f_123744_);
            case "elem_frost+elem_storm" -> new Reaction("Superconduct", ParticleTypes.f_175821_);
            case "elem_gale+elem_storm" -> new Reaction("Tempest", ParticleTypes.f_123796_);
            case "elem_frost+elem_stone" -> new Reaction("Shatter", ParticleTypes.f_123754_);
            case "elem_fire+elem_venom" -> new Reaction("Blight Flame", ParticleTypes.f_123745_);
            case "elem_blood+elem_shadow" -> new Reaction("Dark Rite", ParticleTypes.f_123798_);
            case "elem_radiant+elem_shadow" -> new Reaction("Eclipse", ParticleTypes.f_123810_);
            default -> null;
        };
    }

    /** Called by the cast flow with the element just used; fires a reaction if one completes. */
    public static void cast(ServerPlayer p, String elem, double power) {
        CompoundTag root = WeaveState.root(p);
        String last = root.m_128461_("last_elem");
        long lastAt = root.m_128454_("last_at");
        long now = p.m_9236_().m_46467_();
        String lastPair = root.m_128461_("last_pair");

        // The new element and tick are stored before any early return, so every cast, matched or
        // not, opens a fresh window for the next one.
        root.m_128359_("last_elem", elem);
        root.m_128356_("last_at", now);

        // E.g. fire at tick 1000 then frost at 1100: 100 is within 120, so the pair is checked;
        // frost at 1130 would be 130 and stop here.
        if (last.isEmpty() || last.equals(elem) || now - lastAt > WINDOW) return;
        String key = pair(last, elem);
        Reaction r = find(key);
        // last_pair is only replaced when a different reaction fires, so a pair stays blocked
        // until some other reaction fires in between.
        if (r == null || key.equals(lastPair)) return; // same pair can't chain back to back

        // once it fires, clear the window so one cast chain can't fire it again instantly
        root.m_128359_("last_pair", key);
        // An empty last_elem makes the next cast stop at the isEmpty check, so three elements cast
        // quickly yield at most one reaction, from the first two.
        root.m_128359_("last_elem", "");

        fire(p, key, r, power);
    }

    /** Applies the reaction to enemies within 7 blocks of the player. */
    private static void fire(ServerPlayer p, String key, Reaction r, double power) {
        ServerLevel level = p.m_284548_();
        // Flat damage scales with the caster's power, e.g. power 1.2 gives 6.0 per enemy.
        float dmg = (float) (5.0 * power);
        int hits = 0;
        // Searches a box of radius 7 around the player's position; the caster and entities that
        // are not Enemy are excluded.
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                new AABB(p.m_20182_(), p.m_20182_()).m_82400_(7), x -> x != p && x instanceof Enemy && x.m_6084_())) {
            // hits only decides the chat suffix below.
            hits++;
            t.m_6469_(level.m_269111_().m_269075_(p), dmg);
            switch (key) {
                case "elem_fire+elem_frost" -> t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                case "elem_fire+elem_gale" -> t.m_20254_(5);
                case "elem_frost+elem_storm" -> t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                case "elem_gale+elem_storm" -> {
                    Vec3 up = new Vec3(0, 0.7, 0);
                    // Adds 0.7 to the target's current vertical motion rather than replacing it.
                    t.m_20256_(t.m_20184_().m_82549_(up));
                    t.f_19864_ = true;
                }
                case "elem_frost+elem_stone" -> t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
                case "elem_fire+elem_venom" -> {
                    t.m_20254_(4);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1));
                }
                // This runs once per enemy hit, so the amount given to the caster repeats per
                // target; each amount is capped at 4, e.g. dmg 6 gives 1.8.
                case "elem_blood+elem_shadow" -> p.m_5634_(Math.min(4.0F, dmg * 0.3F));
                case "elem_radiant+elem_shadow" -> {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120, 0));
                }
                default -> {}
            }
        }
        // Particles, sound and message play once per reaction, after the loop, even when no enemy
        // was in range.
        level.m_8767_(r.fx(), p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 2.5, 0.8, 2.5, 0.05);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0F, 0.8F);
        p.m_5661_(Component.m_237113_(r.name() + (hits > 0 ? "" : " (nothing near)"))
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }
}
