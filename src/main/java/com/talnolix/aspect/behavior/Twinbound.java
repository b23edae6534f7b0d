/*
 * Runs the Twinbound aspect's five abilities, its one-time grants and the Forge event hooks that
 * give them effect. use() dispatches an ability slot to a method that marks targets, opens respite
 * fields or buffs echoes. Marks live in the static MARKS map and fields in the static RESPITES
 * list, both shared by every player and read by the damage, death and tick handlers. onHurt scales
 * hits by hunt stacks and marks, onDeath turns slain prey into stacks, onDamage keeps friendly
 * entities inside a field at 1 health, and onServerTick expires fields and old marks. Per-player
 * grant bits and stack counts live in the player's PlayerPersisted tag.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Twinbound aspect: the Covenant Bow, two bound echoes (Gloam Hound and
 * Pale Archer) and hunt stacks.
 *
 *  - Arrow Waltz: dash and loose arrows at nearby hostile mobs.
 *  - Dread: the hound teleports beside the target and attacks it; without the
 *    hound, the target is struck directly. The target is slowed, withered and
 *    weakened.
 *  - Respite: friendly entities inside the field cannot drop below 1 health;
 *    when it ends they heal 30% of their max health.
 *  - Hunter's Mark: marked prey take +35% damage from you and your echoes and
 *    are finished off below 15% health; slain prey add hunt stacks
 *    (+1.5% damage each, up to 50).
 *  - Twin Descent: summon the bound echoes at once, heal and empower all
 *    echoes, and open a respite.
 *
 * Flaw: healing is reduced by heal_penalty (default 30%) while no echo is summoned.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Twinbound implements AspectBehavior {

    /**
     * Id of the memory that tickSecond grants once and then records in bit 1 of the GRANTED mask.
     */
    public static final ResourceLocation BOW = TalnoLix.id("covenant_bow");

    /**
     * Bit values are 1 for the bow, 2 for the hound and 4 for the archer. The mask is stored in
     * the PlayerPersisted tag so each grant happens only once.
     */
    private static final String GRANTED = "shadowslave_twinbound"; // bitmask: bow | hound | archer
    /**
     * Hunt stack count in the PlayerPersisted tag, kept between 0 and MAX_STACKS by onDeath.
     */
    private static final String STACKS = "shadowslave_hunt_stacks";
    public static final int MAX_STACKS = 50;
    /**
     * Added once to the damage multiplier when the target carries a live mark or the owner is
     * transformed.
     */
    private static final float MARK_BONUS = 0.35F;
    /**
     * Damage gained per stack: 50 stacks give 1 + 0.015 × 50 = 1.75, or 2.10 with a mark.
     */
    private static final float STACK_BONUS = 0.015F;
    /**
     * Fraction of max health at or below which a marked hit becomes a finishing blow.
     */
    private static final float CLEAN_END = 0.15F;

    /**
     * until is an absolute game time. prey separates Hunter's Mark (true) from Dread (false); only
     * prey kills add stacks.
     */
    private record Mark(UUID owner, long until, boolean prey) {}
    /**
     * A field with a fixed centre and radius in one dimension that expires at game time until.
     * owner is used for the friendliness checks.
     */
    private record Respite(ResourceLocation dim, Vec3 at, double radius, long until, UUID owner) {}

    /**
     * Keyed by target UUID, so each target holds one mark and a newer mark replaces it, subject to
     * mark()'s rule for prey.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * Filled by respite() and emptied by onServerTick once a field expires or its dimension is
     * gone.
     */
    private static final List<Respite> RESPITES = new ArrayList<>();

    /**
     * Registry id of the hound type, compared with EchoEntry.type and with live entity types.
     */
    public static ResourceLocation hound() {
        return ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.GLOAM_HOUND.get());
    }
    public static ResourceLocation archer() {
        return ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.PALE_ARCHER.get());
    }
    /**
     * True only for the hound and archer ids.
     */
    public static boolean boundEcho(ResourceLocation type) {
        return type.equals(hound()) || type.equals(archer());
    }

    /**
     * False when the player has no soul data.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.TWINBOUND.equals(d.getAspect())).orElse(false);
    }

    /**
     * Slots 0 to 4 map to the five abilities and any other slot returns false. Respite reads its
     * radius (default 8 blocks) and duration (default 100 ticks) here.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        return switch (slot) {
            case 0 -> arrowWaltz(sp, a);
            case 1 -> dread(sp, a);
            case 2 -> respite(sp, a.getFloat("radius", 8f), a.getInt("duration", 100));
            case 3 -> huntersMark(sp, a);
            case 4 -> twinDescent(sp, data, a);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        // Bow: grant the covenant weapon.
        int got = tag.getInt(GRANTED);
        // The bow bit is set when the grant succeeds or the player already owns the memory;
        // otherwise the grant is tried again on the next call.
        if ((got & 1) == 0 && Memories.grant(sp, BOW, true)) got |= 1;
        else if ((got & 1) == 0 && data.ownedMemory(BOW) != null) got |= 1;
        // The bound echoes, once each, freely.
        if ((got & 2) == 0 && giveEcho(sp, hound())) got |= 2;
        if ((got & 4) == 0 && giveEcho(sp, archer())) got |= 4;
        // The mask is written back on every call, even when it is unchanged.
        tag.putInt(GRANTED, got);
        // Bound echoes get resistance and regeneration.
        for (Mob echo : Echoes.findEchoes(sp)) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(echo.getType());
            if (type != null && boundEcho(type)) {
                echo.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, true, false));
                echo.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 0, true, false));
            }
        }
    }

    /** Grant a bound echo once, if there is room (at most 6 echoes). */
    private static boolean giveEcho(ServerPlayer sp, ResourceLocation type) {
        // Without soul data nothing is granted and the caller's bit stays clear for a retry.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return false;
        // An existing entry of this type counts as granted, which prevents duplicates.
        if (data.getEchoes().stream().anyMatch(e -> e.type.equals(type))) return true;
        // Six echoes is the cap. The whisper fires only in the first 20 ticks of each 1200-tick
        // window, so repeated calls do not flood the chat.
        if (data.getEchoes().size() >= 6) {
            if (sp.serverLevel().getGameTime() % 1200 < 20) Spell.whisper(sp, "aspect.shadowslave.twinbound.no_room");
            return false;
        }
        // The new entry starts unsummoned. refresh follows modify so the client sees the added
        // echo.
        SoulDataHelper.modify(sp, d -> d.getEchoes().add(new EchoEntry(type, false, 0)));
        SoulDataHelper.refresh(sp);
        sp.playNotifySound(SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.5F, 0.8F);
        Spell.say(sp, "aspect.shadowslave.twinbound.echo",
                Component.translatable(ForgeRegistries.ENTITY_TYPES.getValue(type).getDescriptionId()));
        Notices.echo(sp, type);
        return true;
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    public static int stacks(ServerPlayer sp) {
        return persisted(sp).getInt(STACKS);
    }

    // ------------------------------------------------------------ abilities

    /** Dash where you're moving (else where you look; reversed while sneaking) and loose arrows. */
    private boolean arrowWaltz(ServerPlayer sp, AspectTuning.Ability a) {
        // Only horizontal movement sets the direction. A squared speed of 0.002 (about 0.045
        // blocks per tick) or less counts as standing still, and the flattened look vector is used
        // instead.
        ServerLevel level = sp.serverLevel();
        Vec3 move = sp.getDeltaMovement().multiply(1, 0, 1);
        Vec3 dir = move.lengthSqr() > 0.002 ? move.normalize() : sp.getLookAngle().multiply(1, 0, 1).normalize();
        if (sp.isShiftKeyDown()) dir = dir.scale(-1);
        double dash = a.getFloat("dash", 1.1F);
        // Replaces the current motion with a dash at speed dash (default 1.1) and a fixed upward
        // 0.25 for a small hop.
        sp.setDeltaMovement(dir.x * dash, 0.25, dir.z * dash);
        sp.f_19864_ = true;
        level.sendParticles(ParticleTypes.END_ROD, sp.getX(), sp.getY() + 0.5, sp.getZ(),
                12, 0.3, 0.3, 0.3, 0.05);
        double range = a.getFloat("range", 16f);
        // inflate searches a box, not a sphere. Targets are then sorted nearest first, so arrows
        // go to the closest valid mobs.
        List<Mob> targets = level.getEntitiesOfClass(Mob.class,
                sp.getBoundingBox().inflate(range),
                mob -> mob.isAlive() && Allies.isHostile(mob) && Allies.isValidTarget(sp, mob) && sp.hasLineOfSight(mob));
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(sp)));
        // One arrow per target up to the arrows setting: with 5 arrows and 3 targets, 3 arrows
        // fly. With no targets, one arrow flies toward a point 20 blocks ahead of the eyes.
        int n = Math.min(a.getInt("arrows", 5), targets.size());
        float damage = a.getFloat("damage", 7f);
        if (n == 0) loose(sp, sp.getEyePosition().add(sp.getLookAngle().scale(20)), damage);
        for (int i = 0; i < n; i++) {
            Mob t = targets.get(i);
            // Aims at 60% of the target's height, around the torso.
            loose(sp, t.position().add(0, t.getBbHeight() * 0.6, 0), damage);
        }
        level.playSound(null, sp.blockPosition(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.4F);
        return true;
    }

    /** Spawn a critical arrow (no pickup) aimed at a point, with the given damage. */
    private static void loose(ServerPlayer sp, Vec3 at, float damage) {
        Arrow arrow = new Arrow(sp.level(), sp);
        Vec3 d = at.subtract(arrow.position());
        // Speed 2.6 with spread 0.5. The aim is raised by 5% of the horizontal distance to offset
        // arrow drop: a target 20 blocks away is aimed 1 block higher.
        arrow.shoot(d.x, d.y + Math.sqrt(d.x * d.x + d.z * d.z) * 0.05, d.z, 2.6F, 0.5F);
        // Vanilla arrow damage scales with speed, so dividing by the launch speed brings a direct
        // hit back to about damage before the critical bonus.
        arrow.setBaseDamage(damage / 2.6);
        arrow.setCritArrow(true);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.addTag("shadowslave.waltz");
        sp.level().addFreshEntity(arrow);
    }

    /** The bite of loyalty: mark a target with dread — the hound or you provide it. */
    private boolean dread(ServerPlayer sp, AspectTuning.Ability a) {
        // Without a target the ability returns false.
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 20f));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.no_target");
            return false;
        }
        ServerLevel level = sp.serverLevel();
        int ticks = a.getInt("duration", 140);
        Mob hound = null;
        // When several hounds are found, the last one in the list is used.
        for (Mob echo : Echoes.findEchoes(sp)) if (echo.getType() == ModEntities.GLOAM_HOUND.get()) hound = echo;
        if (hound != null) {
            // A unit vector from the target back toward the player, scaled to 1.2 blocks, so the
            // hound lands on the player's side of the target.
            Vec3 side = target.position().subtract(sp.position()).normalize().scale(-1.2);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, hound.getX(), hound.getY() + 0.6, hound.getZ(),
                    16, 0.4, 0.4, 0.4, 0.02);
            hound.teleportTo(target.getX() + side.x, target.getY(), target.getZ() + side.z);
            hound.setTarget(target);
            // Strength II and Speed II outlast the debuffs by 60 ticks.
            hound.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ticks + 60, 1));
            hound.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks + 60, 1));
        } else {
            // Without a hound the target takes direct magic damage (default 10) with the player as
            // the source.
            target.hurt(sp.damageSources().indirectMagic(sp, sp), a.getFloat("damage", 10f));
        }
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1), sp);
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, ticks, 1), sp);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0), sp);
        // Not a prey mark, though mark() keeps an existing live prey mark from the same player.
        mark(target, sp, ticks, false);
        level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + 1.0, target.getZ(),
                20, 0.4, 0.6, 0.4, 0.03);
        level.playSound(null, target.blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** Open a field where friendly entities cannot be brought below 1 health. */
    private static boolean respite(ServerPlayer sp, double radius, int ticks) {
        ServerLevel level = sp.serverLevel();
        // The centre is the player's position at cast time, so the field stays put when the player
        // moves.
        RESPITES.add(new Respite(level.dimension().location(), sp.position(), radius, level.getGameTime() + ticks, sp.getUUID()));
        level.playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.5F);
        Spell.whisper(sp, "aspect.shadowslave.twinbound.respite");
        return true;
    }

    /** Mark the things worth hunting: the looked-at foe and the strongest of those around. */
    private boolean huntersMark(ServerPlayer sp, AspectTuning.Ability a) {
        List<LivingEntity> prey = new ArrayList<>();
        // The looked-at target always uses range 32, whatever the tuned range.
        LivingEntity looked = Targeting.lookTarget(sp, 32.0);
        if (looked != null) prey.add(looked);
        // Up to prey (default 3) targets are taken in all, with the strongest by max health
        // filling the slots left after the looked-at target. With prey = 3 and a looked-at target,
        // two more are added. Math.max keeps the limit from going negative.
        sp.serverLevel().getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(a.getFloat("range", 32f)),
                mob -> mob.isAlive() && mob != looked && Allies.isHostile(mob) && Allies.isValidTarget(sp, mob))
                .stream().sorted(Comparator.comparingDouble(LivingEntity::getMaxHealth).reversed())
                .limit(Math.max(0, a.getInt("prey", 3) - prey.size())).forEach(prey::add);
        if (prey.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.twinbound.no_prey");
            return false;
        }
        // Default 1200 ticks, one minute of game time.
        int ticks = a.getInt("duration", 1200);
        for (LivingEntity p : prey) {
            mark(p, sp, ticks, true);
            p.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0), sp);
            sp.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + p.getBbHeight() + 0.4, p.getZ(),
                    20, 0.3, 0.2, 0.3, 0.02);
            Spell.whisper(sp, "aspect.shadowslave.twinbound.marked", p.getDisplayName());
        }
        sp.serverLevel().playSound(null, sp.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.8F, 1.6F);
        return true;
    }

    /** Summon the bound echoes at once, heal and empower all echoes, and open a respite. */
    private boolean twinDescent(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 600);
        long now = sp.serverLevel().getGameTime();
        // Loops by index because Echoes.summon takes the echo's position in the list.
        for (int i = 0; i < data.getEchoes().size(); i++) {
            EchoEntry e = data.getEchoes().get(i);
            if (boundEcho(e.type) && !e.summoned) {
                // Moving reformAt to now or earlier makes a reforming echo available at once; a
                // smaller value is kept.
                e.reformAt = Math.min(e.reformAt, now);   // skip the reform wait
                Echoes.summon(sp, i, true);
            }
        }
        // Every summoned echo, bound or not, is fully healed and gains Strength III, Resistance II
        // and Speed I.
        for (Mob echo : Echoes.findEchoes(sp)) {
            echo.setHealth(echo.getMaxHealth());
            echo.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ticks, 2));
            echo.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, ticks, 1));
            echo.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 0));
        }
        // The field has its own radius (default 12) and length, read from respite (default 140)
        // rather than duration.
        respite(sp, a.getFloat("radius", 12f), a.getInt("respite", 140));
        Spell.whisper(sp, "aspect.shadowslave.twinbound.descent");
        return true;
    }

    // ----------------------------------------------------------------- hooks

    public static void mark(LivingEntity target, ServerPlayer owner, int ticks, boolean prey) {
        // A live prey mark from the same owner is kept: the later expiry wins and prey stays true.
        // A prey mark to tick 1200 followed by a Dread to tick 240 stays a prey mark to 1200. A
        // mark from another owner is simply replaced.
        long until = owner.serverLevel().getGameTime() + ticks;
        Mark old = MARKS.get(target.getUUID());
        boolean keepPrey = old != null && old.prey() && old.owner().equals(owner.getUUID())
                && old.until() > owner.serverLevel().getGameTime();
        MARKS.put(target.getUUID(), new Mark(owner.getUUID(),
                keepPrey ? Math.max(until, old.until()) : until, prey || keepPrey));
    }

    @Nullable
    private static UUID hunterOf(@Nullable Entity attacker) {
        // Damage from a player's own projectiles names the player as the source entity, so those
        // hits count as the player's.
        if (attacker instanceof ServerPlayer sp) return sp.getUUID();
        if (attacker instanceof Mob mob && mob.getTags().contains("shadowslave.echo"))
            return Allies.allyOf(mob);
        return null;
    }

    /** Your marks work, by you or your echoes. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // LOW priority runs this after normal-priority handlers, so the multiplier applies to
        // their adjusted amount.
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        UUID hunter = hunterOf(event.getSource().getEntity());
        if (hunter == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(hunter);
        if (owner == null || !is(owner)) return;
        // Ten stacks give 1.15, and a mark raises that to 1.50, so a 10-damage hit becomes 15.
        float mult = 1.0F + STACK_BONUS * stacks(owner);
        Mark mark = MARKS.get(event.getEntity().getUUID());
        boolean marked = mark != null && mark.owner().equals(hunter) && mark.until() > level.getGameTime();
        // While transformed, every target is treated as marked.
        if (marked || Transformations.active(owner)) mult += MARK_BONUS;
        float amount = event.getAmount() * mult;
        // Finishing blows do not apply to mighty targets.
        LivingEntity target = event.getEntity();
        // Checks predicted health against CLEAN_END. With max 100, health 30 and a 16-damage hit,
        // 14 ≤ 15, so the blow finishes the target unless it is mighty.
        if ((marked || Transformations.active(owner)) && !Hellbreaker.mighty(target)
                && target.getHealth() - amount <= target.getMaxHealth() * CLEAN_END) {
            // Current health plus absorption plus 20, leaving room for reductions applied after
            // this event.
            amount = target.getHealth() + target.getAbsorptionAmount() + 20.0F;
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() / 2,
                    target.getZ(), 16, 0.3, 0.4, 0.3, 0.05);
        }
        event.setAmount(amount);
    }

    /** Hunt stacks: prey killed by you or your echoes adds a stack. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Removed before any early return, so a dead entity's mark is cleared whoever made the
        // kill.
        Mark mark = MARKS.remove(event.getEntity().getUUID());
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        UUID hunter = hunterOf(event.getSource().getEntity());
        if (hunter == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(hunter);
        if (owner == null || !is(owner)) return;
        // Needs a live prey mark owned by the same hunter who made the kill.
        boolean prey = (mark != null && mark.prey() && mark.owner().equals(hunter)
                && mark.until() > level.getGameTime())
                // While transformed, kills of strong hostile mobs always count.
                || (Transformations.active(owner) && event.getEntity() instanceof Mob mob
                    && Allies.isHostile(mob) && event.getEntity().getMaxHealth() >= 40);
        if (!prey) return;
        CompoundTag tag = persisted(owner);
        // Capped at MAX_STACKS. At the cap the count does not change and the method returns
        // without sound or message.
        int now = Math.min(MAX_STACKS, tag.getInt(STACKS) + 1);
        if (now == tag.getInt(STACKS)) return;
        tag.putInt(STACKS, now);
        owner.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6F, 1.6F);
        Spell.say(owner, "aspect.shadowslave.twinbound.stack", now, MAX_STACKS);
    }

    /** Respite: friendly entities inside a field are kept at 1 health or more. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // LOWEST priority sees the amount after all other handlers have changed it.
        if (RESPITES.isEmpty()) return;
        LivingEntity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level)) return;
        // The first live field in the same dimension that contains a friendly entity decides the
        // case, and the loop returns. Expired fields are skipped here until the tick handler
        // removes them.
        for (Respite r : RESPITES) {
            if (r.until() <= level.getGameTime() || !r.dim().equals(level.dimension().location())) continue;
            if (e.position().distanceToSqr(r.at()) > r.radius() * r.radius()) continue;
            if (!Allies.isFriendly(r.owner(), e)) continue;
            float left = e.getHealth() - event.getAmount();
            // Clamps the damage so health ends at exactly 1. With health already below 1, such as
            // 0.5, the damage becomes 0.
            if (left < 1.0F) event.setAmount(Math.max(0.0F, e.getHealth() - 1.0F));
            return;
        }
    }

    /** Tick the mark table and the respite fields. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The server tick count only paces the ring effect and mark pruning; expiry compares each
        // level's game time.
        long tick = server.getTickCount();
        Iterator<Respite> it = RESPITES.iterator();
        while (it.hasNext()) {
            Respite r = it.next();
            ServerLevel level = null;
            for (ServerLevel candidate : server.getAllLevels())
                if (candidate.dimension().location().equals(r.dim())) level = candidate;
            // A field whose dimension is not loaded is dropped without healing anyone.
            if (level == null) { it.remove(); continue; }
            if (level.getGameTime() >= r.until()) {
                // When the field ends, friendly entities inside heal 30% of their max health.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(r.at(), r.at()).inflate(r.radius()),
                        e -> e.isAlive() && Allies.isFriendly(r.owner(), e)
                                && e.position().distanceToSqr(r.at()) <= r.radius() * r.radius())) {
                    // Heals 30% of max health, so 6 for a 20-health player.
                    e.heal(e.getMaxHealth() * 0.3F);
                    level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() + 0.3,
                            e.getZ(), 2, 0.3, 0.1, 0.3, 0.0);
                }
                it.remove();
            } else if (tick % 5 == 0) {
                int n = (int) (r.radius() * 6);
                for (int i = 0; i < n; i++) {
                    double ang = 2 * Math.PI * i / n + tick * 0.02;
                    level.sendParticles(ParticleTypes.END_ROD, r.at().x + Math.cos(ang) * r.radius(),
                            r.at().y + 0.2, r.at().z + Math.sin(ang) * r.radius(), 1, 0, 0.02, 0, 0);
                }
            }
        }
        // Every 200 ticks, marks that expired by overworld game time are pruned.
        if (tick % 200 == 0 && !MARKS.isEmpty()) {
            long now = server.overworld().getGameTime();
            MARKS.values().removeIf(entry -> entry.until() < now);
        }
    }

    /** The flaw: healing is reduced while none of your echoes is summoned. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !is(sp)) return;
        // Missing soul data counts as having an echo summoned, so no penalty applies.
        boolean any = SoulDataHelper.get(sp).map(d -> d.getEchoes().stream().anyMatch(e -> e.summoned)).orElse(true);
        if (any) return;
        AspectTuning.Params flaw = AspectTuningLoader.get(Aspects.TWINBOUND).flaw();
        // The penalty comes from the flaw settings, 0.3 by default: a 4-point heal becomes 2.8.
        event.setAmount(event.getAmount() * (1.0F - (flaw == null ? 0.3F : flaw.getFloat("heal_penalty", 0.3F))));
    }
}
