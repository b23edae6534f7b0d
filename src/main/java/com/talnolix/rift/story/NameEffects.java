/*
 * Turns each player's bound True Names into live effects. On every tenth server tick, tick walks
 * every known name and calls sync for its buff and its debuff. For each effect whose kind is
 * "attr", sync adds, updates or removes one attribute modifier, keyed by a fixed per-name UUID so
 * later passes find it again. The hurt handler rescales damage by each "taken" effect of a victim
 * player and each "dealt" effect of an attacking player, when the effect's source or target filter
 * and its condition match. Both paths share cond and read bound names from NameState, so binding
 * changes reach them without extra wiring.
 */
package com.talnolix.rift.story;

import com.talnolix.rift.RiftConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Live effect application for bound names: attribute modifiers (re-synced every 10 ticks
 *  against the conditional gates), and taken/dealt damage multipliers in {@link LivingHurtEvent}. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NameEffects {
    private NameEffects() {}

    /**
     * Maps an effect key to its attribute; an unknown key gives null, which makes sync skip the
     * effect instead of failing.
     */
    private static Attribute attr(String k) {
        return switch (k) {
            case "max_health" -> Attributes.f_22276_;
            case "attack_damage" -> Attributes.f_22281_;
            case "attack_speed" -> Attributes.f_22283_;
            case "movement_speed" -> Attributes.f_22279_;
            case "armor" -> Attributes.f_22284_;
            case "armor_toughness" -> Attributes.f_22285_;
            case "knockback_resistance" -> Attributes.f_22278_;
            case "luck" -> Attributes.f_22286_;
            case "swim_speed" -> ForgeMod.SWIM_SPEED.get();
            case "step_height" -> ForgeMod.STEP_HEIGHT_ADDITION.get();
            case "entity_reach" -> ForgeMod.ENTITY_REACH.get();
            default -> null;
        };
    }

    /**
     * Any op string other than "base" or "total", including an empty one, falls back to ADDITION.
     */
    private static AttributeModifier.Operation op(String o) {
        return switch (o) {
            case "base" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "total" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> AttributeModifier.Operation.ADDITION;
        };
    }

    /**
     * Name-based UUIDs are deterministic, so the same name and side yield the same id on every
     * tick and after a restart; buff and debuff get different ids, so both modifiers can sit on
     * one attribute at once.
     */
    private static UUID uuid(TrueNameData.Name n, boolean buff) {
        return UUID.nameUUIDFromBytes(("ssriftbound:name:" + n.id() + (buff ? ":buff" : ":debuff"))
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Condition gate shared by attribute and damage effects; an unknown or empty condition returns
     * true, so the effect is always active.
     */
    static boolean cond(ServerPlayer p, String c) {
        return switch (c) {
            case "night" -> p.m_9236_().m_46462_();
            case "day" -> p.m_9236_().m_46461_();
            case "sky" -> p.m_9236_().m_45527_(p.m_20183_());
            // "underground" needs the sky check used by "sky" to fail and the player's m_20186_
            // value to stay below the level's m_5736_ value plus 4.
            case "underground" -> !p.m_9236_().m_45527_(p.m_20183_()) && p.m_20186_() < p.m_9236_().m_5736_() + 4;
            case "wet" -> p.m_20071_();
            // Example: with max health 20, low_hp holds at 10 or less.
            case "low_hp" -> p.m_21223_() <= p.m_21233_() * 0.5f;
            case "sneak" -> p.m_6144_();
            default -> true;
        };
    }

    /**
     * Reconciles one effect with its modifier: absent when the name is not wanted or the condition
     * fails, otherwise present with the effect's amount.
     */
    private static void sync(ServerPlayer p, TrueNameData.Name n, boolean buff, TrueNameData.Fx fx, boolean wanted) {
        if (!fx.kind().equals("attr")) return;
        Attribute a = attr(fx.key());
        if (a == null) return;
        AttributeInstance inst = p.m_21051_(a);
        // Players without this attribute instance are skipped.
        if (inst == null) return;
        UUID id = uuid(n, buff);
        AttributeModifier cur = inst.m_22111_(id);
        boolean on = wanted && cond(p, fx.cond());
        if (!on) {
            if (cur != null) inst.m_22120_(id);
            return;
        }
        // An existing modifier with an equal amount is left in place, so a steady state costs no
        // remove and re-add on each pass.
        if (cur != null && cur.m_22218_() == fx.amount()) return;
        // A changed amount means removing the old modifier before adding the new one under the
        // same id.
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "True Name: " + n.id(), fx.amount(), op(fx.op())));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs only server-side, at the END phase, and only when the tick counter is a multiple of
        // 10, so effects can lag a condition change by up to 10 ticks.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.f_19797_ % 10 != 0) return;
        // With names disabled nothing counts as bound, so every sync strips any applied modifier.
        boolean enabled = RiftConfig.NAMES_ENABLED.get();
        // Trimming first keeps the bound list within the slot limit before it is read.
        if (enabled) NameState.trim(p);
        java.util.List<String> bound = enabled ? NameState.bound(p) : java.util.List.of();
        // Loops over every name, not just the bound ones, so names that were unbound get their
        // modifiers removed.
        for (TrueNameData.Name n : TrueNameData.ALL) {
            boolean w = bound.contains(n.id());
            sync(p, n, true, n.buff(), w);
            sync(p, n, false, n.debuff(), w);
        }
        // Clamp current health to a possibly lowered max health.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    /**
     * An unknown kind matches every source.
     */
    private static boolean matchesSource(String kind, net.minecraft.world.damagesource.DamageSource src) {
        return switch (kind) {
            case "fire" -> src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_);
            case "projectile" -> src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268524_);
            case "fall" -> src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268549_);
            case "explosion" -> src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268415_);
            case "magic" -> src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268515_)
                || src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268530_);
            case "freeze" -> src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268419_);
            // Melee matches when the source's m_7640_ entity is living and not a projectile.
            case "melee" -> src.m_7640_() instanceof LivingEntity && !(src.m_7640_() instanceof Projectile);
            default -> true;
        };
    }

    /**
     * An unknown kind matches every target.
     */
    private static boolean matchesTarget(String kind, LivingEntity t) {
        return switch (kind) {
            case "undead" -> t.m_6336_() == MobType.f_21641_;
            case "arthropod" -> t.m_6336_() == MobType.f_21642_;
            case "illager" -> t.m_6336_() == MobType.f_21643_;
            case "water" -> t.m_6336_() == MobType.f_21644_;
            case "fireimmune" -> t.m_5825_();
            default -> true;
        };
    }

    /**
     * Damage scales multiplicatively, victim "taken" effects first, then attacker "dealt" effects;
     * for example, 10 damage with a taken fire 0.5 and a dealt undead 1.5 ends as 10 × 0.5 × 1.5 =
     * 7.5. If one player is both victim and attacker, both loops apply.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        if (!RiftConfig.NAMES_ENABLED.get()) return;
        float amt = e.getAmount();
        if (e.getEntity() instanceof ServerPlayer victim) {
            for (String id : NameState.bound(victim)) {
                TrueNameData.Name n = TrueNameData.byId(id);
                // Ids that no longer resolve to a name are skipped.
                if (n == null) continue;
                for (TrueNameData.Fx fx : new TrueNameData.Fx[]{n.buff(), n.debuff()}) {
                    if (fx.kind().equals("taken") && matchesSource(fx.key(), e.getSource()) && cond(victim, fx.cond())) amt *= (float) fx.amount();
                }
            }
        }
        // Only the source's m_7639_ entity counts as the attacker, checked independently of the
        // victim branch.
        if (e.getSource().m_7639_() instanceof ServerPlayer attacker) {
            for (String id : NameState.bound(attacker)) {
                TrueNameData.Name n = TrueNameData.byId(id);
                if (n == null) continue;
                for (TrueNameData.Fx fx : new TrueNameData.Fx[]{n.buff(), n.debuff()}) {
                    if (fx.kind().equals("dealt") && matchesTarget(fx.key(), e.getEntity()) && cond(attacker, fx.cond())) amt *= (float) fx.amount();
                }
            }
        }
        // Written back every time; with no matching effect the amount is unchanged.
        e.setAmount(amt);
    }
}
