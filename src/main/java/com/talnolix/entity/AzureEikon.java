package com.talnolix.entity;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.behavior.AzureDragoon;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Azure Eikon, the Azure Dragoon's mount, bound to one rider. It flies where the
 * rider looks, holds its altitude with no input, and climbs on the jump key. It is
 * discarded when unbound or after its rider has been gone for two seconds.
 */
public class AzureEikon extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("hover");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    /** Action animations, triggerable on the "action" controller. */
    private static final RawAnimation BREATH = RawAnimation.begin().thenPlay("breath");
    private static final RawAnimation WINGS = RawAnimation.begin().thenPlay("wings");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("cast");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");
    private static final RawAnimation ZETTAFLARE = RawAnimation.begin().thenPlay("zettaflare");

    /** Minimum vertical speed while the jump key is held. */
    private static final double CLIMB = 0.45;

    /** Passenger riding offset. */
    private static final double SEAT = 0.6;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /** Health bar shown to the bound rider. */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.shadowslave.azure_eikon"),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * The field is looked up once when the class loads. If it is null, climbing on the jump key is
     * off for good.
     */
    @Nullable
    private static final Field JUMPING = jumpingField();

    @Nullable
    private UUID owner;
    private int riderless;
    private double flySpeed = 0.8;
    private double walkSpeed = 0.35;

    public AzureEikon(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 150)
                .m_22268_(Attributes.f_22284_, 10)
                .m_22268_(Attributes.f_22285_, 4)
                .m_22268_(Attributes.f_22278_, 1)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22280_, 0.8)
                .m_22268_(Attributes.f_22277_, 32);
    }

    /** The field behind {@code LivingEntity.jumping} (SRG {@code f_20899_}), or null if it moved. */
    @Nullable
    private static Field jumpingField() {
        try {
            return ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20899_");
        } catch (RuntimeException e) {
            TalnoLix.LOGGER.warn("Azure Eikon: can't read the jump key ({}); it will climb by looking up only",
                    e.toString());
            return null;
        }
    }

    /** Binds it to the rider. */
    public void bindTo(ServerPlayer dragoon, double flySpeed, double walkSpeed) {
        this.owner = dragoon.m_20148_();
        this.flySpeed = flySpeed;
        this.walkSpeed = walkSpeed;
        bar.m_6543_(dragoon);
    }

    @Nullable
    public UUID owner() {
        return this.owner;
    }

    @Nullable
    public ServerPlayer dragoon() {
        Entity rider = m_146895_();
        // Only the bound owner counts as the rider. Any other passenger makes this null, and that
        // passenger counts toward riderless.
        return rider instanceof ServerPlayer sp && sp.m_20148_().equals(owner) ? sp : null;
    }

    // -------------------------------------------------------- Ridden flight --

    @Override
    public void m_8119_() {
        if (!m_9236_().m_5776_()) {
            ServerPlayer sp = dragoon();
            // && binds tighter than ||. A mount with no owner is discarded at once. Otherwise the
            // count rises only while the owner is not riding, so the 41st such tick discards it,
            // about two seconds at 20 ticks per second.
            if (owner == null || sp == null && ++riderless > 40) {
                // Unbound, or without its rider for over two seconds.
                m_146870_();
                return;
            }
            if (sp != null) {
                // The countdown restarts whenever the owner is back in the seat.
                riderless = 0;
                steer(sp);
            }
        }
        super.m_8119_();
    }

    /**
     * Flight toward the rider's view. Gravity is off, so with no input it holds
     * its altitude. While moving forward, pitch gives the vertical speed: look up
     * to climb, look down to dive. The jump key climbs.
     */
    private void steer(ServerPlayer rider) {
        m_6710_(null);
        m_21573_().m_26573_();

        float yaw = rider.m_146908_();
        m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        m_146926_(0);
        // No gravity and no fall distance: it holds the sky on its own.
        m_20242_(true);
        this.f_19789_ = 0;

        // Velocity is zeroed and marked changed, so the mount stops dead even in mid-flight.
        if (AzureDragoon.holding(rider)) {
            // The rider is holding; the mount hangs still.
            m_20334_(0, 0, 0);
            this.f_19812_ = true;
            return;
        }
        float forward = rider.f_20902_;
        float strafe = rider.f_20900_ * 0.6f;
        if (forward < 0) {
            forward *= 0.4f;   // backing is a crawl, as a mount's is
        }
        // Walking pace on the ground unless climbing.
        boolean climb = jumpHeld(rider);
        // Walk speed applies only when on the ground and not climbing. Holding jump on the ground
        // uses fly speed to lift off.
        double speed = (m_20096_() && !climb ? walkSpeed : flySpeed) * AzureDragoon.speedBoost(rider);

        // Horizontal movement relative to the rider's yaw.
        double sin = Math.sin(yaw * Math.PI / 180.0);
        double cos = Math.cos(yaw * Math.PI / 180.0);
        double len = Math.sqrt(forward * forward + strafe * strafe);
        double dx = 0;
        double dz = 0;
        if (len > 1.0E-4) {
            // Input is scaled down only when its length exceeds 1. Forward 1 with strafe 0.6 has
            // length ≈ 1.166 and is scaled to it, while smaller input keeps partial speed.
            double normForward = forward / Math.max(1, len);
            double normStrafe = strafe / Math.max(1, len);
            // Yaw 0 with forward input moves toward +z. Strafe is added at a right angle to that.
            dx = (normStrafe * cos - normForward * sin) * speed;
            dz = (normForward * cos + normStrafe * sin) * speed;
        }

        // Pitch gives vertical speed only while moving forward.
        double pitch = rider.m_146909_() * Math.PI / 180.0;
        // Looking up gives a negative pitch, so −sin makes dy positive. At pitch −30°, forward 1
        // and speed 0.8, dy = 0.4 and flat = 0.866.
        double dy = forward > 0 ? -Math.sin(pitch) * forward * speed : 0;
        // A steeper pitch trades horizontal speed for vertical.
        double flat = forward > 0 ? Math.cos(pitch) : 1;
        dx *= flat;
        dz *= flat;

        if (climb) {
            // A steeper climb from pitch keeps its own speed. Jump only sets a floor of 0.45.
            dy = Math.max(dy, CLIMB);
        }

        m_20334_(dx, dy, dz);
        this.f_19812_ = true;

        if (m_9236_() instanceof ServerLevel sl) {
            // A faint trail while airborne, and a wing flap every so often in flight.
            if (f_19797_ % 4 == 0 && !m_20096_()) {
                sl.m_8767_(ParticleTypes.f_123745_, m_20185_(), m_20186_() + 1.4,
                        m_20189_(), 2, 1.2, 0.4, 1.2, 0.01);
            }
            if (f_19797_ % 22 == 0 && !m_20096_() && len > 0) {
                sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_11893_, m_5720_(), 1.2f, 0.9f);
            }
            // Mobs after the rider turn on the mount instead.
            if (f_19797_ % 10 == 0) {
                // Mobs within 24 blocks that target the rider are switched to the mount every 10
                // ticks.
                for (Mob m : sl.m_6443_(Mob.class, m_20191_().m_82400_(24),
                        other -> other.m_5448_() == rider)) {
                    m.m_6710_(this);
                }
            }
        }
    }

    /** The rider's jump key, read off their entity instance. Should the field ever move
     *  again, the beast loses only its climb on the jump key, not its flight. */
    private static boolean jumpHeld(ServerPlayer rider) {
        if (JUMPING == null) {
            return false;
        }
        try {
            return JUMPING.getBoolean(rider);
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    @Override
    public double m_6048_() {
        return SEAT;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The bar shows health as a fraction from 0 to 1.
        bar.m_142711_(m_21223_() / m_21233_());
    }

    // -------------------------------- its side never harms its own --

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity by = source.m_7639_();
        // Hits from an ally or from the owner are refused outright. Sources with no entity go
        // through.
        if (by != null && (m_20363_(by) || by.m_20148_().equals(owner))) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_9236_().m_5776_()) {
            // This runs on the server only.
            AzureDragoon.eikonFell(this);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The bar is cleared before removal so no player keeps a stale bar.
        bar.m_7706_();
        super.m_142687_(reason);
    }

    // ----------------------- flies, so falls and waits never happen --

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        // No fall handling.
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /** Pushes nothing. */
    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11895_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11894_;
    }

    @Override
    protected float m_6121_() {
        return 2.0f;
    }

    // -------------------------------------------------- Breath geometry --

    /**
     * The origin of the breath for a shot along {@code look}: four blocks out
     * along the aim, raised above the body.
     */
    public Vec3 mouth(Vec3 look) {
        // Facing level along +x gives a point 4 blocks ahead and 2.2 up. Aiming up or down moves
        // it by up to 2 blocks.
        return m_20182_().m_82520_(look.f_82479_ * 4.0, 2.2 + look.f_82480_ * 2.0, look.f_82481_ * 4.0);
    }

    // ------------------------------------------------------ Animation --

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            // This is the horizontal distance moved since the previous tick, summed per axis. The
            // thresholds are 0.05 in the air and 0.01 on the ground.
            double moved = Math.abs(m_20185_() - f_19854_) + Math.abs(m_20189_() - f_19856_);
            if (!m_20096_()) {
                return state.setAndContinue(moved > 0.05 ? FLY : HOVER);
            }
            return state.setAndContinue(moved > 0.01 ? WALK : IDLE);
        }));
        controllers.add(new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                .triggerableAnim("breath", BREATH)
                .triggerableAnim("wings", WINGS)
                .triggerableAnim("cast", CAST)
                .triggerableAnim("roar", ROAR)
                .triggerableAnim("zettaflare", ZETTAFLARE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
