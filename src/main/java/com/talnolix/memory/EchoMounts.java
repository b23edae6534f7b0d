package com.talnolix.memory;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a player ride their own Echoes. Each mountable Echo has a movement technique:
 *
 *   GROUND — runs and leaps under normal gravity.
 *   GLIDER — runs and leaps; while airborne its fall speed is capped so it coasts down.
 *   FLIER  — flies freely once the rider is at least AWAKENED; before that it walks slowly and glides.
 *
 * The rider steers directly: the echo's own movement, look and targeting AI is suspended while ridden.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class EchoMounts {

    /** How an echo moves while ridden. */
    public enum Kind { GROUND, GLIDER, FLIER }

    /** A mountable echo. {@code speed} = riding speed; {@code leap} = jump strength. */
    public record Mount(Kind kind, double speed, double leap) {}

    /**
     * Keys are registry ids of entity types; any type absent here is refused in onInteract and
     * skipped in onMount and onLivingTick. Speed is scaled by speedScale before use, and leap is
     * the upward velocity set on a jump.
     */
    public static final Map<ResourceLocation, Mount> MOUNTS = Map.ofEntries(
            Map.entry(TalnoLix.id("hellhound"),          new Mount(Kind.GROUND, 0.46, 0.65)),
            Map.entry(TalnoLix.id("hellhound_twin"),     new Mount(Kind.GROUND, 0.48, 0.70)),
            Map.entry(TalnoLix.id("hellhound_triple"),   new Mount(Kind.GROUND, 0.50, 0.75)),
            Map.entry(TalnoLix.id("gloam_hound"),        new Mount(Kind.GROUND, 0.50, 0.70)),
            Map.entry(TalnoLix.id("duat_jackal"),        new Mount(Kind.GROUND, 0.52, 0.75)),
            Map.entry(TalnoLix.id("gale_strider"),       new Mount(Kind.GROUND, 0.60, 0.90)),
            Map.entry(TalnoLix.id("horned_beast"),       new Mount(Kind.GROUND, 0.42, 0.50)),
            Map.entry(TalnoLix.id("gate_warden"),        new Mount(Kind.GROUND, 0.42, 0.50)),
            Map.entry(TalnoLix.id("carapace_scavenger"), new Mount(Kind.GROUND, 0.36, 0.55)),
            Map.entry(TalnoLix.id("abyss_crawler"),      new Mount(Kind.GROUND, 0.40, 0.55)),
            Map.entry(TalnoLix.id("cliff_gaunt"),        new Mount(Kind.GLIDER, 0.38, 0.60)),
            Map.entry(TalnoLix.id("rime_owl"),           new Mount(Kind.FLIER,  0.55, 0.60)),
            Map.entry(new ResourceLocation("minecraft", "ravager"), new Mount(Kind.GROUND, 0.42, 0.50)),
            Map.entry(new ResourceLocation("minecraft", "hoglin"),  new Mount(Kind.GROUND, 0.40, 0.55)),
            Map.entry(new ResourceLocation("minecraft", "zoglin"),  new Mount(Kind.GROUND, 0.40, 0.55)),
            Map.entry(new ResourceLocation("minecraft", "spider"),  new Mount(Kind.GROUND, 0.36, 0.55)));

    /**
     * Persistent-data keys that hold the pre-ride step height and gravity flag, removed on
     * dismount so the stored value always comes from the first mount.
     */
    private static final String STEP_KEY = "shadowslave_mount_step";
    private static final String GRAVITY_KEY = "shadowslave_mount_nograv";
    private static final String LEAP_KEY = "shadowslave_mount_leap";
    private static final float RIDDEN_STEP = 1.1F;     // so it walks up blocks while carried
    /**
     * In game ticks: 12 ticks is 0.6 seconds between leaps.
     */
    private static final int LEAP_COOLDOWN = 12;
    private static final double GLIDE_FALL = -0.12;    // fastest a non-ground mount sinks while not flying
    private static final double FLY_CLIMB = 0.30;      // climb speed while the jump key is held in flight
    private static final double WALK_ON_FLIER = 0.30;  // speed cap for a flier whose rider can't fly it yet

    /** LivingEntity.jumping is protected; looked up once by its SRG name. */
    @Nullable
    private static final Field JUMPING = jumpingField();

    /**
     * Runs once during static init. If the lookup fails, JUMPING stays null, jumpHeld always
     * returns false, and no ridden echo can leap or climb.
     */
    @Nullable
    private static Field jumpingField() {
        try {
            return ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20899_");
        } catch (RuntimeException e) {
            TalnoLix.LOGGER.warn("Echo mounts: can't read the jump key ({}); ridden Echoes won't leap", e.toString());
            return null;
        }
    }

    /** The entity's mount data, or null if its type can't be ridden. */
    @Nullable
    public static Mount mountOf(Entity entity) {
        // Returns null when the entity type has no registry key, so unregistered types are treated
        // as not mountable.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? null : MOUNTS.get(id);
    }

    /**
     * True only when the owner is the controlling passenger, not merely one of several riders.
     */
    public static boolean carrying(Mob mob, ServerPlayer owner) {
        return mob.m_146895_() == owner;
    }

    /** Right-click your own echo with an empty main hand (not sneaking, not already riding) to climb on. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Handled on the server only and for the main hand only, so one click is not processed
        // twice.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob)) return;
        if (!mob.m_19880_().contains("shadowslave.echo") || !player.m_20148_().equals(Allies.allyOf(mob))) return;
        if (player.m_6144_() || !player.m_21205_().m_41619_() || player.m_20159_()) return;
        // The event is cancelled from here on, so the click cannot also trigger the mob's own
        // interaction, even when the ride is refused just below.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        Mount mount = mountOf(mob);
        if (mount == null) {
            Spell.whisper(player, "echo.shadowslave.mount.cannot", mob.m_5446_());
            return;
        }
        // Checked after cancellation so clicking an occupied echo still consumes the click
        // silently.
        if (mob.m_20160_()) return;                          // already carrying someone
        // The second argument forces the ride. If it still fails, no particles, sound or message
        // follow.
        if (!player.m_7998_(mob, true)) return;
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
        if (mob.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.7, mob.m_20189_(),
                    10, 0.3D, 0.2D, 0.3D, 0.02D);
        }
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12034_,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        // A flier is still mounted when the rider can't fly it; the message only warns that it
        // will walk.
        if (mount.kind() == Kind.FLIER && !canFly(player)) {
            Spell.whisper(player, "echo.shadowslave.mount.grounded", mob.m_5446_());
        } else {
            Spell.whisper(player, "echo.shadowslave.mount.on", mob.m_5446_());
        }
    }

    /** On mounting, remember the echo's step height and gravity and raise its step height so it
     *  walks up blocks; on dismounting, restore both. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Step height and gravity are changed only on the server side, since the persistent data
        // is kept there.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntityBeingMounted() instanceof Mob mob)
                || !mob.m_19880_().contains("shadowslave.echo")) return;
        Mount mount = mountOf(mob);
        if (mount == null) return;
        CompoundTag tag = mob.getPersistentData();
        if (event.isMounting()) {
            // Saved only if absent, so repeated mount events don't overwrite the true original
            // with the raised step height.
            if (!tag.m_128441_(STEP_KEY)) tag.m_128350_(STEP_KEY, mob.m_274421_());
            if (!tag.m_128441_(GRAVITY_KEY)) tag.m_128379_(GRAVITY_KEY, mob.m_20068_());
            // Max keeps a naturally higher step height instead of lowering it.
            mob.m_274367_(Math.max(RIDDEN_STEP, mob.m_274421_()));
        } else {
            if (tag.m_128441_(STEP_KEY)) mob.m_274367_(tag.m_128457_(STEP_KEY));
            if (tag.m_128441_(GRAVITY_KEY)) mob.m_20242_(tag.m_128471_(GRAVITY_KEY));
            // Keys are removed after restoring so the next mount captures fresh values.
            tag.m_128473_(STEP_KEY);
            tag.m_128473_(GRAVITY_KEY);
            mob.f_21345_.m_25360_(Goal.Flag.MOVE, true);
            mob.f_21345_.m_25360_(Goal.Flag.JUMP, true);
            mob.f_21345_.m_25360_(Goal.Flag.LOOK, true);
            mob.f_21346_.m_25360_(Goal.Flag.TARGET, true);
            // Leaving a glider or flier in mid-air: the rider drifts down with slow falling.
            if (mount.kind() != Kind.GROUND && !mob.m_20096_()
                    && event.getEntityMounting() instanceof ServerPlayer rider) {
                // 120 ticks (6 seconds) of slow falling with particles and icon hidden.
                rider.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 120, 0, false, false));
            }
        }
    }

    /** Each server tick, a ridden echo is steered by its owner; any other rider is made to dismount. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Cheapest tests first; only ridden mobs on the server continue.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_() || !mob.m_20160_()) return;
        if (!(mob.m_146895_() instanceof ServerPlayer rider)
                || !mob.m_19880_().contains("shadowslave.echo")) {
            return;
        }
        UUID allied = Allies.allyOf(mob);
        Mount mount = mountOf(mob);
        // A mountable echo ridden by anyone other than its ally, or an echo whose type is no
        // longer in MOUNTS, throws the rider off.
        if (mount == null || !rider.m_20148_().equals(allied)) {
            rider.m_8127_();
            return;
        }
        steer(mob, rider, mount);
    }

    /** Steer the ridden echo directly from the rider's input. */
    private static void steer(Mob mob, ServerPlayer rider, Mount mount) {
        // Repeated every tick because the AI may pick a new target or path between ticks.
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
        // Suspend the AI's movement, jumping, looking and targeting while ridden.
        mob.f_21345_.m_25360_(Goal.Flag.MOVE, false);
        mob.f_21345_.m_25360_(Goal.Flag.JUMP, false);
        mob.f_21345_.m_25360_(Goal.Flag.LOOK, false);
        mob.f_21346_.m_25360_(Goal.Flag.TARGET, false);
        float yaw = rider.m_146908_();
        mob.m_146922_(yaw);
        // Body and head yaw are set as well, or the model would twist away from the direction of
        // travel.
        mob.f_20883_ = yaw;
        mob.f_20885_ = yaw;
        mob.m_146926_(0.0F);

        // Rider inputs range from -1 to 1. Strafing gets 60% of the speed and backpedalling 40%.
        float f = rider.f_20902_;
        float s = rider.f_20900_ * 0.6F;
        if (f < 0.0F) f *= 0.4F;            // backpedal is slow, like a saddled beast
        boolean up = jumpHeld(rider);
        boolean flying = mount.kind() == Kind.FLIER && canFly(rider);
        // Example: speed 0.46 with its attribute doubled gives 0.92 per tick. A grounded flier is
        // capped at 0.30.
        double sp = mount.speed() * speedScale(mob);
        if (mount.kind() == Kind.FLIER && !flying) sp = Math.min(sp, WALK_ON_FLIER);

        // Input -> world velocity along the look yaw (vanilla rider convention).
        double sin = Math.sin(yaw * Math.PI / 180.0);
        double cos = Math.cos(yaw * Math.PI / 180.0);
        // Input is normalised only when longer than 1, so diagonal input is no faster. Example:
        // f=1, s=0.6 gives len≈1.166, fn≈0.858, sn≈0.515.
        double len = Math.sqrt(f * f + s * s);
        double tx = 0.0;
        double tz = 0.0;
        // Below this length the input counts as none, so the mount keeps no horizontal speed.
        if (len > 1.0E-4) {
            double fn = f / Math.max(1.0, len);
            double sn = s / Math.max(1.0, len);
            tx = (sn * cos - fn * sin) * sp;
            tz = (fn * cos + sn * sin) * sp;
        }

        Vec3 vel = mob.m_20184_();
        // Vertical speed starts from the current velocity so gravity and falls carry over unless
        // overridden below.
        double ty = vel.f_82480_;
        if (flying) {
            mob.m_20242_(true);                                  // flying mounts ignore gravity
            double pitch = rider.m_146909_() * Math.PI / 180.0;  // rider's pitch in radians
            // Minecraft pitch is positive looking down, so the sign is negated. With no forward
            // input a flier hovers at ty 0 rather than sinking.
            ty = f > 0.0F ? -Math.sin(pitch) * f * sp : 0.0;     // forward climbs/dives with the camera
            double cosP = f > 0.0F ? Math.cos(pitch) : 1.0;      // horizontal share of forward motion
            tx *= cosP;
            tz *= cosP;
            // Max keeps a steeper camera climb if it is faster than FLY_CLIMB.
            if (up) ty = Math.max(ty, FLY_CLIMB);                // the jump key climbs
            if (mob.m_9236_() instanceof ServerLevel sl && mob.f_19797_ % 10 == 0 && !mob.m_20096_()) {
                sl.m_8767_(ParticleTypes.f_175821_, mob.m_20185_(), mob.m_20186_() + 0.5D, mob.m_20189_(),
                        2, 0.5D, 0.2D, 0.5D, 0.01D);             // flight trail
            }
        } else {
            // Undoes the no-gravity flag that flight set, in case the rider's rank dropped
            // mid-ride.
            if (mount.kind() == Kind.FLIER) mob.m_20242_(false);   // a flier that can't fly walks under gravity
            if (up && mob.m_20096_() && mount.leap() > 0.0 && JUMPING != null) {
                long gt = mob.m_9236_().m_46467_();
                // A missing key reads as 0, so the first leap is always allowed.
                if (gt >= mob.getPersistentData().m_128454_(LEAP_KEY)) {
                    ty = mount.leap();
                    mob.getPersistentData().m_128356_(LEAP_KEY, gt + LEAP_COOLDOWN);
                    mob.f_19812_ = true;
                }
            }
            // Applies to gliders and grounded fliers: their fall speed is capped at -0.12 per tick
            // while airborne.
            if (mount.kind() != Kind.GROUND && !mob.m_20096_() && ty < GLIDE_FALL) ty = GLIDE_FALL;  // glider coasts down
            // The mount rises only when the water is deeper than its fluid jump threshold, so
            // shallow water does not lift it.
            if (mob.m_20069_() && mob.m_204036_(FluidTags.f_13131_) > mob.m_20204_()) {
                ty = Math.max(ty, 0.08);                         // a submerged mount rises
            }
        }
        // Non-ground mounts never build up fall distance.
        if (mount.kind() != Kind.GROUND) mob.f_19789_ = 0.0F;
        // The velocity is replaced outright each tick. Movement comes only from rider input, and
        // the mob's own momentum is discarded.
        mob.m_20334_(tx, ty, tz);
        mob.f_19812_ = true;
    }

    /** How far the echo's movement speed attribute is modified from its base, clamped to 0.3..2.5. */
    private static double speedScale(Mob mob) {
        // Ratio of current to base movement speed, so slowness or speed effects carry over. A
        // missing attribute or a base of zero or less means no scaling.
        AttributeInstance a = mob.m_21051_(Attributes.f_22279_);
        if (a == null || a.m_22115_() <= 0.0) return 1.0;
        return Math.max(0.3, Math.min(2.5, a.m_22135_() / a.m_22115_()));
    }

    private static boolean jumpHeld(ServerPlayer rider) {
        if (JUMPING == null) return false;
        try {
            return JUMPING.getBoolean(rider);
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /**
     * A player without soul data can never fly a mount.
     */
    private static boolean canFly(ServerPlayer rider) {
        SoulData data = SoulDataHelper.get(rider).orElse(null);
        return data != null && data.getRank().atLeast(Rank.AWAKENED);
    }

    /** An owner riding their own echo takes no fall damage; a ridden echo counts its fall as
     *  three blocks shorter. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only the echo's own ally avoids fall damage. Other riders fall normally.
        if (event.getEntity() instanceof ServerPlayer player && player.m_20202_() instanceof Mob mob) {
            if (mob.m_19880_().contains("shadowslave.echo") && player.m_20148_().equals(Allies.allyOf(mob))) {
                event.setCanceled(true);
            }
        } else if (event.getEntity() instanceof Mob ridden && ridden.m_20160_()
                && ridden.m_19880_().contains("shadowslave.echo")) {
            // Example: a 7-block fall counts as 4. Falls of 3 blocks or less count as 0.
            event.setDistance(Math.max(0.0F, event.getDistance() - 3.0F));
        }
    }

    /** A ridden echo can't be hurt by its own passengers. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Uses the source's causing entity, so arrows shot by a passenger are blocked too.
        if (event.getEntity() instanceof Mob mob && mob.m_20160_()) {
            Entity attacker = event.getSource().m_7639_();
            if (attacker != null && mob.m_20363_(attacker) && mob.m_19880_().contains("shadowslave.echo")) {
                event.setCanceled(true);
            }
        }
    }

    private EchoMounts() {}
}
