/*
 * Base for water monsters. It installs smooth swimming controls, targets players mostly in or near
 * water, drives its own in-water movement, and decides natural spawns from a deep, wide water
 * column. Subclasses tune it through amphibious, waterBoost and swimSpeed. Amphibious ones swap
 * stored water and ground navigation and move controls when m_20069_ changes. The rest take 1
 * damage every 20 counts of f_19797_ outside the m_20072_ state. playersNear and pull are helpers
 * for subclass attacks.
 */
package com.talnolix.rift.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

//Shared base for deep-water monsters: water pathing, optional amphibious movement, and spawn rules.
public abstract class SeaMonster extends FrontMonster {

    /**
     * MIN_DEPTH sets the blocks of water required straight down and MIN_WIDTH sets the run
     * required across; deepWater reads both.
     */
    public static final int MIN_DEPTH = 8;
    public static final int MIN_WIDTH = 10;
    /**
     * The two navigations and two move controls are built once in the constructor and only swapped
     * in m_8107_, never recreated.
     */
    private PathNavigation waterNav;
    private PathNavigation groundNav;
    private MoveControl swimCtl;
    private MoveControl landCtl;
    /**
     * Starts true to match the water setup the constructor leaves active, so the first swap
     * happens only after m_20069_ turns false.
     */
    private boolean wasWater = true;

    protected SeaMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21342_ = new SmoothSwimmingMoveControl(this, 85, 10, 0.04F, 0.10F, true);
        this.f_21365_ = new SmoothSwimmingLookControl(this, 10);
        // Captured after the swimming control is installed, so swimCtl holds it; waterNav keeps
        // whatever f_21344_ holds at this point.
        this.waterNav = this.f_21344_;
        this.swimCtl = this.f_21342_;
        this.groundNav = new GroundPathNavigation(this, level);
        this.landCtl = new MoveControl(this);
    }

    /**
     * amphibious is read in goal setup, in the target predicate, in every server-side m_8107_ and
     * in lightning handling, so it should return a constant.
     */
    protected boolean amphibious() {
        return false;
    }

    protected double waterBoost() {
        return 1.0D;
    }

    /**
     * Scales the melee (x1.2) and swimming (x0.8) goal speeds. A value of 1.5 makes them 1.8 and
     * 1.2.
     */
    protected double swimSpeed() {
        return 1.0D;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, this.swimSpeed() * 1.2D, false));
        this.f_21345_.m_25352_(5, new RandomSwimmingGoal(this, this.swimSpeed() * 0.8D, 40));
        if (this.amphibious()) {
            // The land stroll goal is added only for amphibious monsters and shares priority 6
            // with the look goal.
            this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        }
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // A player counts as a target when this monster is amphibious, when m_20072_ is true for
        // that player, or when the player's m_20280_ to this monster is under 144.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            p -> this.amphibious() || p.m_20072_() || p.m_20280_(this) < 144.0D));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6914_(LevelReader level) {
        return level.m_45784_(this);
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public void m_7023_(Vec3 input) {
        // Custom movement runs only when both m_21515_ and m_20069_ hold; otherwise the superclass
        // handles travel.
        if (m_21515_() && m_20069_()) {
            // The m_6113_ speed is scaled by waterBoost, so 0.2 with a boost of 1.5 gives 0.3.
            m_19920_(m_6113_() * (float) this.waterBoost(), input);
            m_6478_(MoverType.SELF, m_20184_());
            // Velocity is multiplied by 0.9 on every call, so 1.0 falls to 0.81 after two calls
            // without new input.
            m_20256_(m_20184_().m_82490_(0.9D));
            if (m_5448_() == null) {
                // With no target, the monster gains -0.005 vertical velocity per call and drifts
                // downward while idle.
                m_20256_(m_20184_().m_82520_(0.0D, -0.005D, 0.0D));
            }
        } else {
            super.m_7023_(input);
        }
    }

    @Override
    public void m_8107_() {
        // The swap and damage logic runs only when f_46443_ is false. The superclass step below
        // runs on both sides, after them.
        if (!m_9236_().f_46443_) {
            if (this.amphibious()) {
                boolean w = m_20069_();
                // Swaps only on a change, so the same navigation and control objects stay in place
                // while the state holds.
                if (w != this.wasWater) {
                    this.wasWater = w;
                    this.f_21344_ = w ? this.waterNav : this.groundNav;
                    this.f_21342_ = w ? this.swimCtl : this.landCtl;
                }
            } else {
                if (!m_20072_() && this.f_19797_ % 20 == 0) {
                    // Non-amphibious monsters take 1.0 from m_269291_().m_269483_() whenever
                    // m_20072_ is false and f_19797_ is a multiple of 20.
                    m_6469_(m_269291_().m_269483_(), 1.0F);
                }
            }
        }
        super.m_8107_();
    }

    @Override
    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        // Amphibious monsters skip the superclass lightning response entirely.
        if (!this.amphibious()) {
            super.m_8038_(level, bolt);
        }
    }

    protected final List<Player> playersNear(double r) {
        // Returns players inside the bounding box grown by r that pass m_6084_ and fail both
        // m_5833_ and m_7500_.
        return m_9236_().m_6443_(Player.class, m_20191_().m_82400_(r),
            p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_());
    }

    protected final void pull(Player player, double strength) {
        Vec3 d = m_20182_().m_82546_(player.m_20182_());
        // len is at least 1, so a player within one block is never pushed harder than strength.
        // With d = (4, 0, 3), len is 5 and strength 0.5 adds (0.4, 0, 0.3) toward the monster; the
        // vertical part is halved.
        double len = Math.max(1.0D, d.m_82553_());
        player.m_20256_(player.m_20184_().m_82520_(
            d.f_82479_ / len * strength,
            d.f_82480_ / len * strength * 0.5D,
            d.f_82481_ / len * strength));
        player.f_19864_ = true;
    }

    public static boolean deepWater(LevelAccessor level, BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The column from pos down through pos.y - 7 must be water throughout; a single gap fails
        // at once.
        for (int d = 0; d < MIN_DEPTH; d++) {
            if (!water(level, p.m_122178_(pos.m_123341_(), pos.m_123342_() - d, pos.m_123343_()))) {
                return false;
            }
        }
        // Width is measured MIN_DEPTH / 2 = 4 blocks below pos, a block the depth loop has already
        // confirmed as water.
        int y = pos.m_123342_() - MIN_DEPTH / 2;
        for (Direction.Axis axis : new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Z }) {
            // run counts the centre block plus the water blocks reached in each direction, up to
            // MIN_WIDTH, stopping at the first non-water block. For example, 4 on one side and 5
            // on the other gives 10 and passes, while 4 and 4 gives 9 and fails. Each axis must
            // reach MIN_WIDTH on its own.
            int run = 1;
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int i = 1; i <= MIN_WIDTH; i++) {
                    int x = pos.m_123341_() + (axis == Direction.Axis.X ? sign * i : 0);
                    int z = pos.m_123343_() + (axis == Direction.Axis.Z ? sign * i : 0);
                    if (!water(level, p.m_122178_(x, y, z))) {
                        break;
                    }
                    run++;
                }
            }
            if (run < MIN_WIDTH) {
                return false;
            }
        }
        return true;
    }

    private static boolean water(LevelAccessor level, BlockPos p) {
        // A block counts only when m_46805_ passes first and its fluid matches FluidTags.f_13131_.
        return level.m_46805_(p) && level.m_6425_(p).m_205070_(FluidTags.f_13131_);
    }

    public static boolean spawnRule(EntityType<? extends SeaMonster> type, ServerLevelAccessor level,
                                    MobSpawnType reason, BlockPos pos, RandomSource rnd) {
        // Peaceful difficulty blocks every spawn reason, spawners and eggs included.
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            return false;
        }
        // Spawners, spawn eggs and commands skip both the water check and the random check.
        if (reason == MobSpawnType.SPAWNER || reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) {
            return true;
        }
        // Any other reason needs deepWater at pos and m_188503_(3) returning 0.
        return deepWater(level, pos) && rnd.m_188503_(3) == 0;
    }
}
