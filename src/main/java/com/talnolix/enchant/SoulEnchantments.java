/*
 * Enchantment bonuses are Forge event handlers that skip client-side work. onHurt, at high
 * priority, lowers incoming hurt amounts with armor wards, raises them with weapon enchantments
 * and may sweep nearby targets. onDamage, at low priority, heals from damage dealt and grants a
 * cooldown-gated effect. Deaths heal the killer and player ticks regenerate health.
 */
package com.talnolix.enchant;

import com.talnolix.aspect.Allies;
import com.talnolix.creature.Creatures;
import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModEnchantments;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's enchantments, implemented as event hooks on hurt, damage, death and player ticks.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulEnchantments {

    private SoulEnchantments() {}

    static int weapon(LivingEntity e, Enchantment ench) {
        return EnchantmentHelper.m_44843_(ench, e.m_21205_());
    }

    /**
     * Sums levels over all armor slots, so two pieces at level 3 give 6; the ward caps below apply
     * to this total.
     */
    public static int armor(LivingEntity e, Enchantment ench) {
        int n = 0;
        for (ItemStack s : e.m_6168_())
            n += EnchantmentHelper.m_44843_(ench, s);
        return n;
    }

    /** Is the thing a creature-order nightmare kind? */
    public static boolean nightmare(Entity e) {
        return e instanceof Mob m
                && Creatures.def(m) != null;
    }

    // ---- incoming damage: Spellward, Nightmare Ward; direct attacks: Nightmare's Bane, Shadow Edge, Rending, Dusk Sweep ----

    private static boolean sweeping;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        DamageSource src = event.getSource();
        float amount = event.getAmount();

        // Spellward — reduces damage with the matching damage-type tags, up to 60%
        int ward = armor(target, ModEnchantments.SPELLWARD.get());
        // Spellward takes 5% per summed level, capped at 60% from level 12, and the second tag
        // counts only when there is a causing entity; level 4 turns 10 damage into 8.
        if (ward > 0 && (src.m_269533_(DamageTypeTags.f_268731_)
                || (src.m_269533_(DamageTypeTags.f_268490_) && src.m_7639_() != null)))
            amount *= 1.0F - Math.min(0.60F, 0.05F * ward);

        // Nightmare Ward — reduces damage from nightmare creatures, up to 60%
        int nward = armor(target, ModEnchantments.NIGHTMARE_WARD.get());
        // Multiplies with Spellward: 4% per level, capped at 15 levels; 20% from each leaves 0.8 ×
        // 0.8 = 64%.
        if (nward > 0 && src.m_7639_() != null && nightmare(src.m_7639_()))
            amount *= 1.0F - Math.min(0.60F, 0.04F * nward);

        // Direct attacks only; hits dealt by the sweep itself are skipped
        if (src.m_7639_() instanceof LivingEntity attacker
                && src.m_7640_() == attacker && !sweeping) {
            // Causing and direct entity must match, so projectile hits get no bonus; the sweeping
            // flag also skips hits dealt by sweep().
            int bane = weapon(attacker, ModEnchantments.NIGHTMARE_BANE.get());
            if (bane > 0 && nightmare(target))
                amount += 2.5F * bane;

            // Runs after Bane, so the flat bonus is scaled too: in light 7 or lower, 6 + 2.5 (Bane
            // 1) with Shadow Edge 2 gives 8.5 × 1.24 = 10.54.
            int edge = weapon(attacker, ModEnchantments.SHADOW_EDGE.get());
            if (edge > 0 && attacker.m_9236_().m_46803_(attacker.m_20183_()) <= 7)
                amount *= 1.0F + 0.12F * edge;

            int rend = weapon(attacker, ModEnchantments.RENDING.get());
            // Chance is 8% per level (level 3: 24%); a hit multiplies damage by 1.5 and applies
            // Bleeding for 60 ticks at amplifier 0, credited to the attacker.
            if (rend > 0 && attacker.m_217043_().m_188501_() < 0.08F * rend) {
                amount *= 1.5F;
                target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 60, 0), attacker);
                if (attacker.m_9236_() instanceof ServerLevel sl)
                    sl.m_8767_(ParticleTypes.f_123797_,
                            target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                            target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
            }

            // Only server players sweep, using the fully modified amount: 10 damage at level 2
            // sends 10 × 0.15 × 2 = 3.0 to each neighbor.
            int sweep = weapon(attacker, ModEnchantments.DUSK_SWEEP.get());
            if (sweep > 0 && attacker instanceof ServerPlayer sp)
                sweep(sp, target, amount * 0.15F * sweep);
        }
        event.setAmount(amount);
    }

    /**
     * Hits living entities within 3 blocks of the target's box that Allies.isValidTarget accepts,
     * excluding the target and the player.
     */
    private static void sweep(ServerPlayer sp, LivingEntity center, float dmg) {
        if (dmg <= 0) return;
        // Each sweep hit fires LivingHurtEvent again; with the flag set, onHurt skips attack
        // bonuses, so sweeps cannot chain or roll Rending, and finally clears it even if a hit
        // throws.
        sweeping = true;
        try {
            for (LivingEntity e : center.m_9236_().m_6443_(LivingEntity.class,
                    center.m_20191_().m_82400_(3.0),
                    e -> e != center && e != sp && e.m_6084_() && Allies.isValidTarget(sp, e)))
                e.m_6469_(sp.m_269291_().m_269075_(sp), dmg);
            if (center.m_9236_() instanceof ServerLevel sl)
                sl.m_8767_(ParticleTypes.f_123766_,
                        center.m_20185_(), center.m_20186_() + 1, center.m_20189_(), 1, 0, 0, 0, 0);
        } finally {
            sweeping = false;
        }
    }

    // ---- on damage dealt: Essence Drinker, Unyielding ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        DamageSource src = event.getSource();
        // Essence Drinker heals 4% of final damage per level, for direct attacks only: 10 damage
        // at level 3 heals 1.2.
        if (src.m_7639_() instanceof LivingEntity attacker && src.m_7640_() == attacker) {
            int drink = weapon(attacker, ModEnchantments.ESSENCE_DRINKER.get());
            if (drink > 0) attacker.m_5634_(event.getAmount() * 0.04F * drink);
        }

        // Unyielding — when a surviving hit drops the wearer below a third of max health, grants an effect
        int un = armor(target, ModEnchantments.UNYIELDING.get());
        // Triggers only if the hit leaves health above zero but under a third of max: max 20,
        // health 10, hit 4 leaves 6 < 6.67.
        if (un > 0 && target.m_21223_() - event.getAmount() < target.m_21233_() / 3.0F
                && target.m_21223_() - event.getAmount() > 0) {
            long now = target.m_9236_().m_46467_();
            long at = target.getPersistentData().m_128454_(UNYIELDING_KEY);
            // The last trigger is stored as game time in persistent data; a missing key reads 0
            // and counts as never, otherwise 1200 ticks must pass.
            if (at == 0 || now - at >= 1200L) { // at most once per minute
                target.getPersistentData().m_128356_(UNYIELDING_KEY, now);
                // Lasts 60 ticks per level, capped at 6 levels (360 ticks), at amplifier 1.
                target.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 60 * Math.min(un, 6), 1));
                if (target.m_9236_() instanceof ServerLevel sl)
                    sl.m_8767_(ParticleTypes.f_123767_,
                            target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 12, 0.4, 0.6, 0.4, 0.1);
            }
        }
    }

    private static final String UNYIELDING_KEY = "shadowslave_unyielding_at";

    // ---- death: Soul Reaping ----

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Uses the causing entity, so indirect kills count, unlike the attack bonuses; self-kills
        // are excluded.
        if (event.getSource().m_7639_() instanceof LivingEntity killer && killer != event.getEntity()) {
            int reap = weapon(killer, ModEnchantments.SOUL_REAPING.get());
            if (reap > 0) {
                // Heals 2 per level and shows 4 + 2 × level particles, e.g. 10 at level 3.
                killer.m_5634_(2.0F * reap);
                if (killer.m_9236_() instanceof ServerLevel sl)
                    sl.m_8767_(ParticleTypes.f_123746_,
                            event.getEntity().m_20185_(), event.getEntity().m_20186_() + 1,
                            event.getEntity().m_20189_(), 4 + reap * 2, 0.3, 0.4, 0.3, 0.03);
            }
        }
    }

    // ---- ticks: Soul Tide regeneration ----

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server at END phase, only when the player's tick count is a multiple of 100.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 100 != 0) return;
        int tide = armor(event.player, ModEnchantments.SOUL_TIDE.get());
        // Heals the summed level every 100 ticks: two pieces at level 2 restore 4 health, unless
        // dead or at full health.
        if (tide > 0 && event.player.m_6084_() && event.player.m_21223_() < event.player.m_21233_())
            event.player.m_5634_(tide);
    }

}
