// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityMountEvent;

/**
 * Position, motion, rotation, box, tags, Forge persistent data, name, riding and removal of
 * anything in a level. No collision but the ground under the feet: motion moves an entity straight.
 */
public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();          // random
    protected final SynchedEntityData f_19804_;                                  // entityData

    public int f_19797_;                                                         // tickCount
    public float f_19789_;                                                       // fallDistance
    public double f_19790_, f_19791_, f_19792_;                                  // xOld, yOld, zOld
    public double f_19854_, f_19855_, f_19856_;                                 // xo, yo, zo
    public float f_19859_, f_19860_;                                             // yRotO, xRotO
    public int f_19802_;                                                         // invulnerableTime
    public boolean f_19812_;                                                     // hasImpulse
    public boolean f_19862_, f_19863_;                                           // horizontalCollision, verticalCollision
    public boolean f_19864_;                                                     // hurtMarked
    public boolean f_146808_;                                                    // isInPowderSnow

    private double x, y, z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean onGround, wasTouchingWater, wasEyeInWater, wasInLava;
    private boolean sprinting, shiftKeyDown, invisible, glowing, silent, noGravity, invulnerable;
    private boolean customNameVisible;
    private float maxUpStep;
    @Nullable private Component customName;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int ticksFrozen;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Collection<ItemEntity> captureDrops;
    protected Vec3 stuckSpeedMultiplier = Vec3.f_82478_;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
        this.gatherCapabilities();
    }

    // ---------------------------------------------------------------- identity and level

    public int m_19879_() { return id; }                                        // getId
    public void m_20234_(int id) { this.id = id; }                              // setId: the client's copy takes the server's id
    public UUID m_20148_() { return uuid; }                                      // getUUID
    public UUID getUUID() { return m_20148_(); }
    public String m_20149_() { return stringUUID; }                              // getStringUUID
    public void m_20084_(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); } // setUUID
    public EntityType<?> m_6095_() { return type; }                              // getType
    public EntityType<?> getType() { return m_6095_(); }
    public Level m_9236_() { return level; }                                     // level
    public Level level() { return m_9236_(); }
    /** Moves the entity into another level (the level keeps its own entity list). */
    protected void m_284535_(Level level) { this.level = level; }               // setLevel
    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer
    @Nullable public MinecraftServer getServer() { return m_20194_(); }
    public RandomSource m_217043_() { return f_19796_; }                         // getRandom
    public RandomSource getRandom() { return m_217043_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }               // damageSources
    public DamageSources damageSources() { return m_269291_(); }

    /** Forge: data kept with the entity for mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }


    // ---------------------------------------------------------------- tags

    public Set<String> m_19880_() { return tags; }                               // getTags
    public Set<String> getTags() { return m_19880_(); }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); } // addTag
    public boolean addTag(String tag) { return m_20049_(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }             // removeTag

    // ---------------------------------------------------------------- position

    public final double m_20185_() { return x; }                                 // getX
    public final double getX() { return m_20185_(); }
    public final double m_20186_() { return y; }                                 // getY
    public final double getY() { return m_20186_(); }
    public final double m_20189_() { return z; }                                 // getZ
    public final double getZ() { return m_20189_(); }
    public double m_20165_(double scale) { return x + m_20205_() * scale; }      // getX(scale)
    public double m_20227_(double scale) { return y + m_20206_() * scale; }      // getY(scale)
    public double m_20246_(double scale) { return z + m_20205_() * scale; }      // getZ(scale)
    public double m_20208_(double scale) { return m_20165_((2.0 * f_19796_.m_188500_() - 1.0) * scale); } // getRandomX
    public double m_20187_() { return m_20227_(f_19796_.m_188500_()); }          // getRandomY
    public double m_20262_(double scale) { return m_20246_((2.0 * f_19796_.m_188500_() - 1.0) * scale); } // getRandomZ
    public double m_20188_() { return y + eyeHeight; }                           // getEyeY
    public final Vec3 m_20182_() { return new Vec3(x, y, z); }                   // position
    public final Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }           // blockPosition
    public BlockPos blockPosition() { return m_20183_(); }
    public int m_146903_() { return (int) Math.floor(x); }                       // getBlockX
    public int m_146904_() { return (int) Math.floor(y); }                       // getBlockY
    public int m_146907_() { return (int) Math.floor(z); }                       // getBlockZ
    public BlockPos m_20097_() { return BlockPos.m_274561_(x, y - 0.2, z); }     // getOnPos
    public Vec3 m_20318_(float partial) {                                        // getPosition(partial)
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial);
    }

    public final void m_20343_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; } // setPosRaw
    public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); m_20011_(makeBoundingBox()); } // setPos
    public void m_146867_() { f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z; f_19859_ = yRot; f_19860_ = xRot; } // setOldPosAndRot

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {  // moveTo
        m_20343_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
        m_20011_(makeBoundingBox());
    }
    public void m_19890_(double x, double y, double z, float yRot, float xRot) { // absMoveTo
        m_20343_(x, y, z);
        m_146922_(yRot % 360.0F);
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        m_146867_();
        m_20011_(makeBoundingBox());
    }
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); } // moveTo
    public void m_20219_(Vec3 pos) { m_6027_(pos.x, pos.y, pos.z); }            // moveTo(Vec3)
    /**
     * The game also moves the passengers along after the move; here they stay put until their next
     * tick places them.
     */
    public void m_6021_(double x, double y, double z) { if (level instanceof ServerLevel) m_7678_(x, y, z, yRot, xRot); } // teleportTo
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }

    /** Forge: moves to another level as a new entity of the same type made there; this one is removed. */
    @Nullable
    public Entity changeDimension(ServerLevel dest, net.minecraftforge.common.util.ITeleporter teleporter) {
        if (!(level instanceof ServerLevel current) || m_213877_()) return null;
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, dest.m_46472_()))) return null;
        m_8127_();
        m_20153_();
        Entity moved = teleporter.placeEntity(this, current, dest, yRot, portal -> {
            Entity copy = type.m_20615_(dest);
            if (copy == null) return null;
            copy.m_20361_(this);
            copy.m_7678_(x, y, z, yRot, xRot);
            dest.m_143334_(copy);
            return copy;
        });
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }

    /** Takes over the other entity's state: its identity, tags, data and what it saves. */
    public void m_20361_(Entity other) {                                         // restoreFrom
        CompoundTag saved = new CompoundTag();
        // The game restores from the whole saveWithoutId tag through load; here only the
        // additional data and the fields below come across, so position and capabilities stay as
        // they were.
        other.m_7380_(saved);
        m_7378_(saved);
        m_20084_(other.uuid);
        tags.clear();
        tags.addAll(other.tags);
        if (other.persistentData != null) persistentData = other.persistentData.m_6426_();
        customName = other.customName;
        customNameVisible = other.customNameVisible;
        invulnerable = other.invulnerable; silent = other.silent; noGravity = other.noGravity; glowing = other.glowing;
        remainingFireTicks = other.remainingFireTicks; airSupply = other.airSupply; ticksFrozen = other.ticksFrozen;
        f_19789_ = other.f_19789_;
        deltaMovement = other.deltaMovement;
        yRot = other.yRot; xRot = other.xRot;
    }

    /**
     * What the game saves of an entity (without its type id): position, motion, rotation, fall distance, fire, air,
     * flags, UUID, custom name, tags, Forge's persistent data (ForgeData) and capabilities (ForgeCaps), then its own additional data.
     */
    public CompoundTag m_20240_(CompoundTag tag) {                               // saveWithoutId
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", net.minecraft.network.chat.Component.Serializer.m_130703_(customName)); // as its JSON text
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (ticksFrozen > 0) tag.m_128405_("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        // The game also saves the portal cooldown and each passenger under Passengers; here riders
        // aren't written and so don't come back on load.
        m_7380_(tag);
        return tag;
    }
    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        return list;
    }

    /** Reads back what {@link #m_20240_} wrote. */
    public void m_20258_(CompoundTag tag) {                                      // load
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rotation = tag.m_128437_("Rotation", 5);
        // The game zeroes any motion component larger than 10 in size and rejects a non-finite
        // position or rotation; here all are taken as saved.
        deltaMovement = new Vec3(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), rotation.m_128775_(0), rotation.m_128775_(1));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128448_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) m_20084_(tag.m_128342_("UUID"));
        if (tag.m_128425_("CustomName", 8)) m_6593_(net.minecraft.network.chat.Component.Serializer.m_130701_(tag.m_128461_("CustomName")));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        tags.clear();
        net.minecraft.nbt.ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    protected AABB makeBoundingBox() { return dimensions.m_20384_(x, y, z); }
    public final AABB m_20191_() { return bb; }                                  // getBoundingBox
    public final AABB getBoundingBox() { return m_20191_(); }
    public final void m_20011_(AABB bb) { this.bb = bb; }                        // setBoundingBox
    public AABB m_6921_() { return bb; }                                         // getBoundingBoxForCulling
    public float m_20205_() { return dimensions.width; }                         // getBbWidth
    public float m_20206_() { return dimensions.height; }                        // getBbHeight
    public float getBbHeight() { return m_20206_(); }
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }      // getDimensions
    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.height * 0.85F; } // getEyeHeight(pose, dims)
    public float m_20192_() { return eyeHeight; }                                // getEyeHeight
    public void m_6210_() {                                                      // refreshDimensions
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6380_(pose, dimensions);
        m_20011_(makeBoundingBox());
    }
    public Pose m_20089_() { return pose; }                                      // getPose
    public void m_20124_(Pose pose) { this.pose = pose; }                        // setPose

    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }         // distanceToSqr
    public double m_20275_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double m_20238_(Vec3 v) { return m_20275_(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return m_20280_(e); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }   // distanceTo

    // ---------------------------------------------------------------- motion

    public Vec3 m_20184_() { return deltaMovement; }                             // getDeltaMovement
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }                     // setDeltaMovement
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }
    /**
     * The game's push also sets hasImpulse (f_19812_); this one only adds to the motion.
     */
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); } // push
    public void m_5834_() { f_19864_ = true; }                                   // markHurt

    /**
     * Moves by the vector as far as the blocks' collision boxes let it (see collide): on the ground after it when the
     * block under the feet has a collision and the move isn't upwards, where the downward motion stops; fall distance
     * counted, then each block the box is in told so.
     */
    public void m_6478_(MoverType type, Vec3 by) {                              // move
        if (stuckSpeedMultiplier.m_82556_() > 1.0E-7) {
            by = by.m_82542_(stuckSpeedMultiplier.x, stuckSpeedMultiplier.y, stuckSpeedMultiplier.z);
            stuckSpeedMultiplier = Vec3.f_82478_;
            m_20256_(Vec3.f_82478_);
        }
        by = collide(by);
        m_6034_(x + by.x, y + by.y, z + by.z);
        // The game takes onGround from a downward move being cut short, sets the collision flags
        // and zeroes motion along a blocked x or z; here onGround tests the thin slab under the
        // box, and those flags and motions stay as they were.
        m_6853_(by.y <= 0.0 && !level.m_45772_(new AABB(bb.f_82288_, bb.f_82289_ - 1.0E-3, bb.f_82290_, bb.f_82291_, bb.f_82289_, bb.f_82293_)));
        if (onGround && deltaMovement.y < 0.0) deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
        m_7840_(by.y, onGround, level.m_8055_(m_20097_()), m_20097_());
        m_20101_();
    }

    /**
     * The move clipped by the collision boxes of the blocks on its way, as the game's collision: up or down first, then
     * along the longer of x and z, then the other; a box the entity's box already overlaps doesn't stop it.
     */
    private Vec3 collide(Vec3 by) {
        AABB region = bb.m_82369_(by);
        List<AABB> blocks = new ArrayList<>();
        for (int bx = (int) Math.floor(region.f_82288_); bx < Math.ceil(region.f_82291_); bx++)
            for (int by_ = (int) Math.floor(region.f_82289_); by_ < Math.ceil(region.f_82292_); by_++)
                for (int bz = (int) Math.floor(region.f_82290_); bz < Math.ceil(region.f_82293_); bz++) {
                    BlockPos p = new BlockPos(bx, by_, bz);
                    for (AABB box : level.m_8055_(p).m_60812_(level, p).m_83299_()) blocks.add(box.m_82386_(bx, by_, bz));
                }
        if (blocks.isEmpty()) return by;
        double[] d = {by.x, by.y, by.z};
        AABB at = bb;
        for (int axis : Math.abs(by.x) < Math.abs(by.z) ? new int[] {1, 2, 0} : new int[] {1, 0, 2}) {
            for (AABB b : blocks) d[axis] = clip(axis, d[axis], at, b);
            at = at.m_82386_(axis == 0 ? d[0] : 0.0, axis == 1 ? d[1] : 0.0, axis == 2 ? d[2] : 0.0);
        }
        return new Vec3(d[0], d[1], d[2]);
    }

    /** The move along the axis (0 x, 1 y, 2 z) that box a makes before block box b stops it. */
    private static double clip(int axis, double move, AABB a, AABB b) {
        double[] lo = {a.f_82288_, a.f_82289_, a.f_82290_}, hi = {a.f_82291_, a.f_82292_, a.f_82293_};
        double[] blo = {b.f_82288_, b.f_82289_, b.f_82290_}, bhi = {b.f_82291_, b.f_82292_, b.f_82293_};
        for (int i = 0; i < 3; i++) if (i != axis && (bhi[i] <= lo[i] + 1.0E-7 || blo[i] >= hi[i] - 1.0E-7)) return move;
        if (move > 0.0 && blo[axis] >= hi[axis] - 1.0E-7) return Math.min(move, Math.max(0.0, blo[axis] - hi[axis]));
        if (move < 0.0 && bhi[axis] <= lo[axis] + 1.0E-7) return Math.max(move, Math.min(0.0, bhi[axis] - lo[axis]));
        return move;
    }

    protected void m_20101_() {                                                  // checkInsideBlocks
        AABB box = bb.m_82406_(1.0E-7);
        Level at = level;
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by <= (int) Math.floor(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_); bz++) {
                    if (m_213877_() || level != at) return;
                    BlockPos p = new BlockPos(bx, by, bz);
                    at.m_8055_(p).m_60682_(at, p, this);
                }
    }

    public void m_19920_(float speed, Vec3 input) {                              // moveRelative
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(yRot * Math.PI / 180.0), cos = Math.cos(yRot * Math.PI / 180.0);
        m_20256_(deltaMovement.m_82520_(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    /** Pushes this and the other apart, as entities that overlap do. */
    public void m_7334_(Entity other) {                                          // push(Entity)
        if (m_20365_(other)) return;
        double dx = other.x - x, dz = other.z - z, d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d; dz /= d;
        double f = Math.min(1.0, 1.0 / d) * 0.05;
        dx *= f; dz *= f;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0, -dz);
        if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0, dz);
    }

    public void m_7601_(BlockState state, Vec3 multiplier) { m_183634_(); stuckSpeedMultiplier = multiplier; } // makeStuckInBlock

    public float m_274421_() { return maxUpStep; }                               // maxUpStep
    public void m_274367_(float step) { maxUpStep = step; }                      // setMaxUpStep

    public boolean m_20096_() { return onGround; }                               // onGround
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }          // setOnGround
    public void m_183634_() { f_19789_ = 0.0F; }                                 // resetFallDistance
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; } // causeFallDamage

    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) { // checkFallDamage
        if (onGround) {
            // The game hands the landing to the block's fallOn, which lets blocks such as hay or
            // slime change the damage; here causeFallDamage is called directly with multiplier 1.
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().fall());
            m_183634_();
        } else if (dy < 0.0) {
            f_19789_ -= (float) dy;
        }
    }

    // ---------------------------------------------------------------- rotation

    public float m_146908_() { return yRot; }                                    // getYRot
    public float m_146909_() { return xRot; }                                    // getXRot
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; } // setYRot
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; } // setXRot
    public float m_6080_() { return 0.0F; }                                      // getYHeadRot
    public void m_5616_(float yHeadRot) { }                                      // setYHeadRot
    public void m_5618_(float yBodyRot) { }                                      // setYBodyRot
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; } // getViewYRot
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial; } // getViewXRot

    protected final Vec3 m_20171_(float xRot, float yRot) {                      // calculateViewVector
        double xr = xRot * Math.PI / 180.0, yr = -yRot * Math.PI / 180.0;
        double cy = Math.cos(yr), sy = Math.sin(yr), cx = Math.cos(xr), sx = Math.sin(xr);
        return new Vec3(sy * cx, -sx, cy * cx);
    }
    public Vec3 m_20252_(float partial) { return m_20171_(m_5686_(partial), m_5675_(partial)); } // getViewVector
    public Vec3 m_20154_() { return m_20252_(1.0F); }                            // getLookAngle
    public Vec3 getLookAngle() { return m_20154_(); }
    public final Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }         // getEyePosition
    public final Vec3 getEyePosition() { return m_146892_(); }
    public Direction m_6350_() { return Direction.m_122364_(yRot); }            // getDirection

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {      // lookAt
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) Math.toDegrees(-Math.atan2(dy, h)));
        // Unlike the game, the yaw isn't wrapped into -180 to 180 degrees: looking from the origin
        // at x -1, z -0.01 gives about -269.4 here, where the game stores about 90.6.
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(yRot);
        f_19860_ = xRot;
        f_19859_ = yRot;
    }

    // ---------------------------------------------------------------- state flags

    public boolean m_20142_() { return sprinting; }                              // isSprinting
    public void m_6858_(boolean v) { sprinting = v; }                            // setSprinting
    public boolean m_6144_() { return shiftKeyDown; }                            // isShiftKeyDown
    public boolean isShiftKeyDown() { return m_6144_(); }
    public void m_20260_(boolean v) { shiftKeyDown = v; }                        // setShiftKeyDown
    public boolean m_6047_() { return pose == Pose.CROUCHING; }                  // isCrouching
    public boolean m_20145_() { return invisible; }                              // isInvisible
    public void m_6842_(boolean v) { invisible = v; }                            // setInvisible
    public boolean m_20177_(Player viewer) { return !viewer.m_5833_() && m_20145_(); } // isInvisibleTo
    public void m_146915_(boolean v) { glowing = v; }                            // setGlowingTag
    public boolean m_20067_() { return silent; }                                 // isSilent
    public void m_20225_(boolean v) { silent = v; }                              // setSilent
    public boolean m_20068_() { return noGravity; }                              // isNoGravity
    public void m_20242_(boolean v) { noGravity = v; }                           // setNoGravity
    public boolean m_20147_() { return invulnerable; }                           // isInvulnerable
    public void m_20331_(boolean v) { invulnerable = v; }                        // setInvulnerable
    public boolean m_5833_() { return false; }                                   // isSpectator
    public net.minecraft.world.InteractionResult m_6096_(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; } // interact
    public boolean m_6097_() { return true; }                                    // isAttackable
    public boolean m_142066_() { return !m_20147_(); }                           // canBeSeenAsEnemy
    public boolean m_6087_() { return false; }                                   // isPickable
    public boolean m_6094_() { return false; }                                   // isPushable
    public boolean m_6063_() { return true; }                                    // isPushedByFluid
    public boolean m_6072_() { return true; }                                    // canChangeDimensions
    public boolean m_142391_() { return true; }                                  // shouldBeSaved
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; } // getAddEntityPacket: no client connection to spawn on
    public boolean m_5825_() { return type.m_20672_(); }                         // fireImmune
    public boolean m_142079_() { return true; }                                  // canFreeze
    public boolean m_6052_() { return m_20151_() && m_8077_(); }                 // shouldShowName
    public boolean m_7307_(Entity other) { return false; }                       // isAlliedTo: no teams in the stand-in
    public boolean m_6109_() { return !level.f_46443_; }                         // isControlledByLocalInstance

    public boolean m_6673_(DamageSource source) {                                // isInvulnerableTo
        // The game also makes a fire-immune entity invulnerable to fire damage here; this stub
        // leaves that out.
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_) && !source.m_19390_();
    }

    // ---------------------------------------------------------------- fluids, fire, air, freezing

    public boolean m_20069_() { return wasTouchingWater; }                       // isInWater
    public boolean m_20070_() { return wasTouchingWater || level.m_46758_(m_20183_()); } // isInWaterOrRain
    /**
     * The game counts bubble columns in this test and in isInWaterOrBubble; here neither does, so
     * each reduces to the water or rain checks.
     */
    public boolean m_20071_() { return m_20070_(); }                             // isInWaterRainOrBubble
    public boolean m_20072_() { return wasTouchingWater; }                       // isInWaterOrBubble
    public boolean m_5842_() { return wasEyeInWater; }                           // isUnderWater
    public boolean m_20077_() { return wasInLava; }                              // isInLava
    public boolean m_204029_(TagKey<Fluid> fluid) {                              // isEyeInFluid
        return level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(fluid);
    }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return m_204029_(fluid); }
    public double m_20204_() { return eyeHeight < 0.4 ? 0.0 : 0.4; }            // getFluidJumpThreshold

    /** Depth of the fluid above the feet, counted in whole blocks of it. */
    public double m_204036_(TagKey<Fluid> fluid) {                              // getFluidHeight
        BlockPos feet = m_20183_();
        if (!level.m_6425_(feet).m_205070_(fluid)) return 0.0;
        int top = feet.m_123342_();
        while (top - feet.m_123342_() < 64 && level.m_6425_(new BlockPos(feet.m_123341_(), top + 1, feet.m_123343_())).m_205070_(fluid)) top++;
        // The game measures the fluid's real surface height; here whole blocks are counted, so
        // feet at y 10.3 in water filling blocks 10 to 12 give 13 - 10.3 = 2.7, and at most 65
        // blocks are looked at.
        return top + 1 - y;
    }

    protected void updateFluidState() {
        if (level == null) return;
        wasTouchingWater = level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
        wasInLava = level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13132_);
        // The game checks every block the box overlaps, tests a point a little below the eyes and
        // lets the current push the entity; here only the feet and eye blocks are read and nothing
        // is pushed.
        wasEyeInWater = level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(FluidTags.f_13131_);
    }

    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }   // isOnFire
    /**
     * The game first reduces the ticks for a living entity by its fire-protection enchantments;
     * here every entity gets the full seconds times 20.
     */
    public void m_20254_(int seconds) { int t = seconds * 20; if (remainingFireTicks < t) m_7311_(t); } // setSecondsOnFire
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }              // setRemainingFireTicks
    public int m_20094_() { return remainingFireTicks; }                         // getRemainingFireTicks
    public void m_20095_() { m_7311_(0); }                                       // clearFire
    public void clearFire() { m_20095_(); }

    public int m_6062_() { return 300; }                                         // getMaxAirSupply
    public int m_20146_() { return airSupply; }                                  // getAirSupply
    public void m_20301_(int air) { airSupply = air; }                           // setAirSupply

    public int m_146888_() { return ticksFrozen; }                               // getTicksFrozen
    public void m_146917_(int ticks) { ticksFrozen = ticks; }                    // setTicksFrozen
    public int m_146891_() { return 140; }                                       // getTicksRequiredToFreeze
    public boolean m_146890_() { return ticksFrozen >= m_146891_(); }            // isFullyFrozen
    public void setTicksFrozen(int ticks) { m_146917_(ticks); }

    public void m_8038_(ServerLevel level, LightningBolt bolt) {                 // thunderHit
        m_7311_(remainingFireTicks + 1);
        if (remainingFireTicks == 0) m_20254_(8);
        m_6469_(m_269291_().m_269548_(), 5.0F);
    }

    // ---------------------------------------------------------------- names and messages

    protected Component m_5677_() { return type.m_20676_(); }                    // getTypeName
    public Component m_7755_() { return customName != null ? customName : m_5677_(); } // getName
    public Component m_5446_() { return m_7755_(); }                             // getDisplayName
    public Component getDisplayName() { return m_5446_(); }
    @Nullable public Component m_7770_() { return customName; }                  // getCustomName
    public boolean m_8077_() { return customName != null; }                      // hasCustomName
    public void m_6593_(@Nullable Component name) { customName = name; }         // setCustomName
    public boolean m_20151_() { return customNameVisible; }                      // isCustomNameVisible
    public void m_20340_(boolean v) { customNameVisible = v; }                   // setCustomNameVisible
    /**
     * In the game a non-player entity's scoreboard name is its UUID string; here it is the
     * displayed name.
     */
    public String m_6302_() { return m_7755_().getString(); }                    // getScoreboardName

    @Override public void m_213846_(Component message) { }                      // sendSystemMessage
    /**
     * In the game an entity as command source accepts success messages when the
     * sendCommandFeedback game rule is on and always accepts failures; here both are refused.
     */
    @Override public boolean m_6999_() { return false; }                         // acceptsSuccess
    @Override public boolean m_7028_() { return false; }                         // acceptsFailure
    @Override public boolean m_6102_() { return true; }                          // shouldInformAdmins

    protected int m_8088_() { return 0; }                                        // getPermissionLevel
    public boolean m_20310_(int level) { return m_8088_() >= level; }            // hasPermissions

    public CommandSourceStack m_20203_() {                                       // createCommandSourceStack
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel sl ? sl : null, m_8088_(),
                m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    // ---------------------------------------------------------------- sounds: none in the stand-in

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; } // getSoundSource

    public void m_5496_(SoundEvent sound, float volume, float pitch) { if (!silent) level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch); } // playSound
    protected void m_7355_(BlockPos pos, BlockState state) { }                   // playStepSound

    // ---------------------------------------------------------------- riding

    @Nullable public Entity m_20202_() { return vehicle; }                       // getVehicle
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; } // getRootVehicle
    public boolean m_20159_() { return vehicle != null; }                        // isPassenger
    public boolean m_20160_() { return !passengers.isEmpty(); }                  // isVehicle
    public List<Entity> m_20197_() { return List.copyOf(passengers); }           // getPassengers
    @Nullable public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); } // getFirstPassenger
    public boolean m_20363_(Entity e) { return passengers.contains(e); }         // hasPassenger
    public boolean m_20365_(Entity e) { return m_20201_() == e.m_20201_(); }     // isPassengerOfSameVehicle
    public double m_6048_() { return dimensions.height * 0.75; }                 // getPassengersRidingOffset
    public double m_6049_() { return 0.0; }                                     // getMyRidingOffset

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); } // startRiding
    /**
     * The game refuses a vehicle that already holds its most passengers (one by default) or that
     * this entity can't ride, unless force is set; here force is ignored and any number may ride.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {                     // startRiding(force)
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) if (e.vehicle == this) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        if (m_20159_()) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public void m_8127_() {                                                      // stopRiding
        if (vehicle == null) return;
        Entity old = vehicle;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) return;
        vehicle = null;
        old.passengers.remove(this);
    }
    public void m_20153_() { for (Entity e : m_20197_()) e.m_8127_(); }          // ejectPassengers
    public void m_7332_(Entity passenger) {                                      // positionRider
        passenger.m_6034_(x, y + m_6048_() + passenger.m_6049_(), z);
    }

    public void m_6123_(Player player) { }                                       // playerTouch
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { }      // stopSeenByPlayer
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { }      // startSeenByPlayer
    public boolean m_6459_(net.minecraft.server.level.ServerPlayer player) { return true; } // broadcastToPlayer

    /** What the entity looks at within the distance: a block, or a miss. */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partial, boolean fluids) { // pick
        Vec3 from = new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial + eyeHeight, f_19856_ + (z - f_19856_) * partial);
        Vec3 to = from.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // ---------------------------------------------------------------- drops

    @Nullable public ItemEntity m_19998_(ItemLike item) { return m_19983_(new ItemStack(item)); } // spawnAtLocation
    @Nullable public ItemEntity m_19983_(ItemStack stack) { return m_19984_(stack, 0.0F); }
    @Nullable public ItemEntity m_19984_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32060_();
        if (captureDrops != null) captureDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    /** Forge: while set, spawned drops are collected instead of added to the level. */
    @Nullable public Collection<ItemEntity> captureDrops() { return captureDrops; }
    @Nullable public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    // ---------------------------------------------------------------- damage and removal

    public boolean m_6469_(DamageSource source, float amount) {                  // hurt
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    public void m_6074_() { m_142687_(RemovalReason.KILLED); }                   // kill
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }              // discard
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }          // remove
    public void m_142467_(RemovalReason reason) {                               // setRemoved
        if (removalReason == null) removalReason = reason;
        if (removalReason.m_146965_()) m_8127_();
        m_20153_();
    }
    public boolean m_213877_() { return removalReason != null; }                 // isRemoved
    @Nullable public RemovalReason m_146911_() { return removalReason; }         // getRemovalReason
    public boolean m_6084_() { return !m_213877_(); }                            // isAlive
    public boolean isAlive() { return m_6084_(); }

    // ---------------------------------------------------------------- ticking

    /** One tick, driven by the host; advances tickCount. */
    public void m_8119_() { m_6075_(); }                                         // tick

    /** Fallen 64 blocks below the world: gone (a living entity is hurt instead). */
    protected void belowWorld() { m_146870_(); }                                // onBelowWorld

    public void m_6075_() {                                                      // baseTick
        m_146867_();
        // The game counts tickCount and sets the old position in the level before calling tick;
        // here baseTick does both, so a tick override that never reaches baseTick stops the count.
        f_19797_++;
        // The game places a rider from the level after the rider's own tick, with its motion
        // zeroed first; here it is placed at the start of baseTick and keeps its motion.
        if (vehicle != null) {
            if (vehicle.m_213877_()) m_8127_();
            else vehicle.m_7332_(this);
        }
        if (level != null && y < level.m_141937_() - 64) belowWorld();         // checkBelowWorld
        updateFluidState();
        if (wasTouchingWater) { m_183634_(); if (remainingFireTicks > 0) m_20095_(); }
        if (level != null && !level.f_46443_) {
            if (remainingFireTicks > 0) {
                if (m_5825_()) {
                    m_7311_(Math.max(0, remainingFireTicks - 4));
                } else {
                    if (remainingFireTicks % 20 == 0 && !wasInLava) m_6469_(m_269291_().m_269549_(), 1.0F);
                    m_7311_(remainingFireTicks - 1);
                }
            }
            // The game spares a fire-immune entity the burning and damage of lava and halves its
            // fall distance; here it burns and is hurt regardless, and the fall distance is kept.
            if (wasInLava) { m_20254_(15); m_6469_(m_269291_().lava(), 4.0F); }
            // The game counts freezing only for living entities, in their movement step, and a
            // burning entity thaws to 0 at once; here every entity that can freeze counts each
            // server tick, and fire doesn't thaw it.
            if (m_142079_()) m_146917_(f_146808_ ? Math.min(m_146891_(), ticksFrozen + 1) : Math.max(0, ticksFrozen - 2));
        }
    }

    // ---------------------------------------------------------------- synched data and saving

    protected void m_8097_() { }                                                 // defineSynchedData
    public void m_7350_(EntityDataAccessor<?> key) { }                           // onSyncedDataUpdated
    protected void m_7380_(CompoundTag tag) { }                                  // addAdditionalSaveData
    protected void m_7378_(CompoundTag tag) { }                                  // readAdditionalSaveData

    /** The entity as its level saves it: its type id, then saveWithoutId; nothing (false) for a player or an entity removed for good. */
    public boolean m_20223_(CompoundTag tag) {                                   // save
        // The game saves a passenger only inside its vehicle and gives no id to a type that can't
        // be serialized; here passengers are saved on their own and only players are left out.
        if (this instanceof Player || removalReason != null && !removalReason.m_146966_()) return false;
        tag.m_128359_("id", EntityType.m_20613_(type).toString());
        m_20240_(tag);
        return true;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean m_146965_() { return destroy; }                           // shouldDestroy
        public boolean m_146966_() { return save; }                              // shouldSave
    }
}
