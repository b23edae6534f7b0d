package com.talnolix.rift.active;

import com.talnolix.rift.RiftRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * One blade of the orbit active: it circles its owner at chest height, cuts the foes it passes
 * through and stops the projectiles others loose at them, then fades when its time is up or the
 * owner is gone. The angle is synced, so the client turns the blade along its path.
 */
public class OrbitShield extends Entity {

    /**
     * The angle is synced to clients so they can draw the blade's turn; position follows from it.
     */
    private static final EntityDataAccessor<Float> ANGLE =
            SynchedEntityData.m_135353_(OrbitShield.class, EntityDataSerializers.f_135029_);

    /** Distance from the owner's centre, in blocks. */
    private static final double RADIUS = 1.8;
    /** Ticks before the same foe can be cut again. */
    private static final int REHIT = 10;

    @Nullable private UUID owner;
    /** Ticks left to live. */
    private int life;
    /** Degrees turned per tick. */
    private float speed;
    private float damage;
    /** The angle at the start of the last tick, for smooth turning between ticks. */
    private float angleO;
    /** Entity id → the tick it was last cut; runtime only. */
    private final Map<Integer, Integer> lastHit = new HashMap<>();

    public OrbitShield(EntityType<? extends OrbitShield> type, Level level) {
        super(type, level);
    }

    /**
     * Sets {@code n} blades circling the player for {@code life} ticks, evenly spaced, each
     * turning {@code speed} degrees a tick and cutting for {@code damage}.
     */
    public static void spawn(ServerPlayer p, int n, int life, float speed, float damage) {
        ServerLevel level = p.m_284548_();
        for (int i = 0; i < n; i++) {
            OrbitShield s = new OrbitShield(RiftRegistry.ORBIT_SHIELD.get(), level);
            s.owner = p.m_20148_();
            s.life = life;
            s.speed = speed;
            s.damage = damage;
            // The blades are evenly spaced: n = 3 gives 0, 120 and 240 degrees. n = 0 spawns
            // nothing.
            s.setAngle(360f * i / n);
            // The blade is placed in its slot before it joins the level, so it first appears
            // beside the owner.
            s.follow(p);
            level.m_7967_(s);
        }
    }

    /** The blade's angle around its owner, in degrees, between the last tick and this one. */
    public float angle(float partial) {
        // This blends linearly from angleO to the synced angle by the partial tick.
        return Mth.m_14189_(partial, angleO, this.f_19804_.m_135370_(ANGLE));
    }

    private void setAngle(float a) {
        this.f_19804_.m_135381_(ANGLE, Mth.m_14177_(a));
    }

    private void follow(Player p) {
        double a = Math.toRadians(this.f_19804_.m_135370_(ANGLE));
        // Chest height is 0.45 of the owner's height, so a 1.8-block player puts it 0.81 above the
        // feet.
        this.m_6034_(p.m_20185_() + Math.cos(a) * RADIUS, p.m_20186_() + p.m_20206_() * 0.45,
                p.m_20189_() + Math.sin(a) * RADIUS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // angleO is captured before turning, so angle(partial) blends from the previous tick's
        // value.
        angleO = this.f_19804_.m_135370_(ANGLE);
        // Only the server moves blades and cuts; the client gets the angle through sync.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Player p = owner == null ? null : level.m_46003_(owner);
        // The blade goes with its owner: dead, gone to another level or out of time ends it.
        if (p == null || !p.m_6084_() || --life < 0) {
            this.m_146870_();
            return;
        }
        setAngle(angleO + speed);
        follow(p);
        // The blade's box is grown by 0.3 on each side to find what it passes through.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(0.3),
                e -> foe(p, e))) {
            Integer last = lastHit.get(e.m_19879_());
            // The tick counter is the blade's own, so REHIT = 10 is half a second. The map is not
            // saved, so after a reload any foe can be cut at once.
            if (last != null && this.f_19797_ - last < REHIT) continue;
            lastHit.put(e.m_19879_(), this.f_19797_);
            // The cut counts as the owner's attack and throws the foe outward.
            e.m_6469_(level.m_269111_().m_269075_(p), damage);
            // The push is horizontal only. The length check skips a foe standing right over the
            // owner, where there is no outward direction.
            Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
            if (away.m_82556_() > 1.0E-4) {
                // Foes are thrown outward at 0.5 blocks a tick and lifted 0.15.
                away = away.m_82541_().m_82490_(0.5);
                e.m_5997_(away.f_82479_, 0.15, away.f_82481_);
            }
        }
        // Projectiles loosed by anyone but the owner are stopped on the blade.
        for (Projectile shot : level.m_6443_(Projectile.class, this.m_20191_().m_82400_(0.4),
                s -> s.m_19749_() != p)) {
            shot.m_146870_();
        }
    }

    /** Living, not the owner or another player, not allied, and an enemy or after the owner. */
    private static boolean foe(Player p, LivingEntity e) {
        // Players are never foes, and a living entity that is not a Mob never is either.
        if (e == p || !e.m_6084_() || e instanceof Player) return false;
        if (e instanceof Mob m) return !m.m_7307_(p) && (m instanceof Enemy || m.m_5448_() == p);
        return false;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ANGLE, 0f);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // With no saved owner the field stays null, and the first tick then removes the blade.
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        life = tag.m_128451_("Life");
        speed = tag.m_128457_("Speed");
        damage = tag.m_128457_("Damage");
        setAngle(tag.m_128457_("Angle"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Life", life);
        tag.m_128350_("Speed", speed);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Angle", this.f_19804_.m_135370_(ANGLE));
    }

    /** A mod entity reaches clients through Forge's spawn packet. */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
