/*
 * Applies a player's soul trait stats through Forge events: combat damage, dodge, lifesteal, death
 * prevention, kill rewards, experience, night vision and the login grant. Each handler fetches
 * SoulData via SoulDataHelper and reads summed values through Traits.stat or Traits.multiplier,
 * returning early when no data exists and, in most handlers, when no traits are held. A hit passes
 * through onAttack, which may cancel it, then onHurt at LOW priority, which scales outgoing, echo
 * and incoming damage in turn, then onDamage at LOWEST priority, which heals from the final
 * amount. grant rolls the starting traits, and TraitSlots.fill then adds any owed slots.
 */
package com.talnolix.trait;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies Attribute effects in combat and over time: damage bonuses and reductions,
 * dodge, lifesteal, Second Wind, night vision, kill rewards and experience gain.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TraitEvents {

    /** Conditional damage bonuses, and reducing what a wielder takes. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        float amount = event.getAmount();

        // Outgoing bonuses need a server player as the causing entity hitting someone else; every
        // matching bonus is summed and applied as one factor.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != target) {
            SoulData data = SoulDataHelper.get(attacker).orElse(null);
            if (data != null && !data.getTraits().isEmpty()) {
                float bonus = 0;
                // Counts as dark at night or when the raw local brightness at the attacker's block
                // is 7 or less.
                if (attacker.level().isNight()
                        || attacker.level().getMaxLocalRawBrightness(attacker.blockPosition()) <= 7) {
                    bonus += Traits.stat(data, "damage_night");
                }
                if (attacker.getHealth() < attacker.getMaxHealth() * 0.3F) {
                    bonus += Traits.stat(data, "damage_low_health");
                }
                if (target instanceof Mob mob && Creatures.def(mob) != null) {
                    bonus += Traits.stat(data, "damage_creatures");
                }
                if (target.getHealth() < target.getMaxHealth() * 0.3F) {
                    bonus += Traits.stat(data, "damage_vs_wounded");
                }
                // Full health means health at or above max, so an unhurt target gets this bonus
                // and never the wounded one.
                if (target.getHealth() >= target.getMaxHealth()) {
                    bonus += Traits.stat(data, "damage_full_health");
                }
                if (isMighty(target)) {
                    bonus += Traits.stat(data, "damage_vs_bosses");
                }
                // Example: damage_night 0.2 plus damage_vs_wounded 0.1 turns 10 damage into 13; a
                // total bonus of -1.5 clamps the factor to 0, so damage never goes negative.
                amount *= Math.max(0, 1 + bonus);
            }
        }

        // Echoes deal damage scaled by their owner's echo_damage stat.
        if (source.getEntity() instanceof Mob echo
                && echo.getTags().contains("shadowslave.echo") && echo.getServer() != null) {
            // The owner must be online, since an unknown or offline owner leaves the damage
            // unchanged.
            UUID owner = Allies.allyOf(echo);
            ServerPlayer sp = owner == null ? null : echo.getServer().getPlayerList().getPlayer(owner);
            SoulData data = sp == null ? null : SoulDataHelper.get(sp).orElse(null);
            if (data != null) {
                amount *= Traits.multiplier(data, "echo_damage");
            }
        }

        // Damage taken is scaled by kind, and thorns strike back at direct attackers.
        if (target instanceof ServerPlayer victim) {
            SoulData data = SoulDataHelper.get(victim).orElse(null);
            if (data != null && !data.getTraits().isEmpty()) {
                // Only the first matching kind among fire, fall, drowning and magic applies, so a
                // source in several of those tags is scaled once.
                String key = source.is(DamageTypeTags.IS_FIRE) ? "fire_taken"
                        : source.is(DamageTypeTags.IS_FALL) ? "fall_taken"
                        : source.is(DamageTypeTags.IS_DROWNING) ? "drown_taken"
                        : source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) ? "magic_taken"
                        : null;
                if (key != null) {
                    amount *= Traits.multiplier(data, key);
                }
                // Freezing, explosion and projectile factors stack with the kind above and each
                // other: a burning projectile with fire_taken -0.5 and projectile_taken -0.2 turns
                // 10 into 10 × 0.5 × 0.8 = 4.
                if (source.is(DamageTypeTags.IS_FREEZING)) {
                    amount *= Traits.multiplier(data, "frost_taken");
                }
                if (source.is(DamageTypeTags.IS_EXPLOSION))    {
                    amount *= Traits.multiplier(data, "blast_taken");
                }
                if (source.is(DamageTypeTags.IS_PROJECTILE)) {
                    amount *= Traits.multiplier(data, "projectile_taken");
                }
                // Thorns reflect a share of the damage after the reductions above, so 4 taken with
                // thorns 0.5 sends 2 back.
                float thorns = Traits.stat(data, "thorns");
                // Skipping thorns-type sources keeps two thorns holders from reflecting at each
                // other without end, and requiring the direct and causing entity to match leaves
                // out projectiles.
                if (thorns > 0 && !source.is(DamageTypes.THORNS)
                        && source.getDirectEntity() instanceof LivingEntity melee
                        && melee != victim && source.getDirectEntity() == source.getEntity()) {
                    melee.hurt(victim.damageSources().thorns(victim), amount * thorns);
                }
            }
        }
        event.setAmount(amount);
    }

    /**
     * Ranks compare by declaration order, so GREAT and every constant declared after it count;
     * world bosses and entities tagged as nightmare bosses count whatever their rank.
     */
    private static boolean isMighty(LivingEntity e) {
        if (e instanceof WorldBossEntity) return true;
        if (e.getTags().contains("shadowslave.nightmare_boss")) return true;
        if (e instanceof Mob mob) {
            CreatureRank r = Creatures.rankOf(mob);
            return r != null && r.ordinal() >= CreatureRank.GREAT.ordinal();
        }
        return false;
    }

    /** Lifesteal on what an Attribute bearer lands. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        // At LOWEST priority the amount read is the final one; only hits where the player is the
        // direct entity qualify, so projectiles give no lifesteal.
        if (event.isCanceled() || !(source.getEntity() instanceof ServerPlayer attacker)
                || source.getDirectEntity() != attacker || attacker == event.getEntity()
                || event.getAmount() <= 0) return;
        SoulData data = SoulDataHelper.get(attacker).orElse(null);
        if (data == null || data.getTraits().isEmpty()) return;

        float steal = Traits.stat(data, "lifesteal");
        // Heals a share of the damage dealt: 20 damage with lifesteal 0.1 restores 2.
        if (steal > 0) attacker.heal(event.getAmount() * steal);
    }

    /** Dodge: a chance to evade attacks caused by other entities. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Damage with no causing entity, such as falls or fire, and self-inflicted damage can't be
        // dodged.
        if (event.getSource().getEntity() == null || event.getSource().getEntity() == sp) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || data.getTraits().isEmpty()) return;
        float dodge = Traits.stat(data, "dodge");
        // nextFloat lies in [0,1), so dodge 0.25 evades about one hit in four and any value of 1
        // or more evades every hit.
        if (dodge <= 0 || sp.getRandom().nextFloat() >= dodge) return;

        event.setCanceled(true);
        sp.serverLevel().sendParticles(ParticleTypes.CLOUD, sp.getX(), sp.getY() + 1, sp.getZ(),
                6, 0.3, 0.4, 0.3, 0.02);
        sp.serverLevel().playSound(null, sp.blockPosition(), SoundEvents.PHANTOM_FLAP,
                SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /** Second Wind: a fatal blow is shrugged off, then the effect rests for 6000 ticks. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A positive second_wind sum is enough, even one coming only from the ichor or lineage
        // bonuses that stat adds.
        if (data == null || Traits.stat(data, "second_wind") <= 0) return;

        // getCompound returns a new empty tag when the key is absent, so the tag is put back below
        // to keep the cooldown; a missing cooldown reads as 0 and lets the first use through.
        CompoundTag t = sp.getPersistentData().getCompound("PlayerPersisted");
        long now = sp.serverLevel().getGameTime();
        if (now < t.getLong(SECOND_WIND_KEY)) return;

        // Stored as an absolute game time: used at 12000, it blocks until 18000.
        t.putLong(SECOND_WIND_KEY, now + 6000L);
        sp.getPersistentData().put("PlayerPersisted", t);
        event.setCanceled(true);
        // Health resets to a tenth of max but at least 2: 20 max gives 2, 60 max gives 6.
        sp.setHealth(Math.max(2, sp.getMaxHealth() * 0.1F));
        // Amplifiers count from zero: Resistance IV for 60 ticks, then Regeneration II for 100
        // ticks.
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 3));
        sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
        sp.serverLevel().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, sp.getX(), sp.getY() + 1, sp.getZ(),
                30, 0.4, 0.8, 0.4, 0.3);
        sp.serverLevel().playSound(null, sp.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS, 0.6F, 1.3F);
        Spell.whisper(sp, "soul_attribute.shadowslave.second_wind.used");
    }

    private static final String SECOND_WIND_KEY = "shadowslave_second_wind";

    /** Night vision in dark places, refreshed every 40 ticks. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the end phase, on the server, when f_19797_ is a multiple of 40.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp) || sp.f_19797_ % 40 != 0) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || Traits.stat(data, "night_vision") <= 0) return;
        if (sp.level().getMaxLocalRawBrightness(sp.blockPosition()) <= 7) {
            // The 300-tick ambient effect outlasts the gap between checks, so it stays up while
            // the player is in the dark and simply runs out after leaving it.
            sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 300, 0, true, false, false));
        }
    }

    // ---- Kill hooks ----

    /** Healing and essence gained on every kill. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Credits the causing entity of the fatal damage, so projectile kills count, and
        // self-kills are excluded.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
                || event.getEntity() == killer) return;
        SoulData data = SoulDataHelper.get(killer).orElse(null);
        if (data == null || data.getTraits().isEmpty()) return;

        float heal = Traits.stat(data, "heal_on_kill");
        if (heal > 0) killer.heal(heal);
        float essence = Traits.stat(data, "essence_on_kill");
        if (essence > 0) Abilities.giveEssence(killer, data, essence);
    }

    @SubscribeEvent
    public static void onXp(PlayerXpEvent.XpChange event) {
        // Only positive XP changes are scaled, so losses pass through unchanged.
        if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || data.getTraits().isEmpty()) return;
        // Rounded to the nearest int: 3 XP with xp_gain 0.5 becomes 4.5 and rounds to 5, while a
        // multiplier of 0 removes the gain.
        event.setAmount(Math.round(event.getAmount() * Traits.multiplier(data, "xp_gain")));
    }

    /** Grants starting Attributes at login to infected souls that hold none yet. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The empty-traits check stops a login from rerolling a soul that already holds traits.
        if (data != null && data.getRank().isInfected() && data.getTraits().isEmpty()) {
            grant(sp);
        }
    }

    /** Rolls the starting Attributes once an awakening is accepted. */
    public static void grant(ServerPlayer sp) {
        // Draws ROLLED distinct non-legacy, non-heritage traits; with nothing loaded the result is
        // empty and the soul is left as it was.
        List<ResourceLocation> rolled = Traits.roll(sp.getRandom(), Traits.ROLLED);
        if (rolled.isEmpty()) return;
        SoulDataHelper.modify(sp, d -> {
            d.clearTraits();
            d.getTraits().addAll(rolled);
        });
        Spell.say(sp, "soul_attribute.shadowslave.gained", Traits.describe(rolled));
        // Fill any rank and legacy slots already owed.
        TraitSlots.fill(sp);
    }

    private TraitEvents() {}
}
