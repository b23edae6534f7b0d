// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * The stand-in's path is the line to the target: each tick the mob moves along it by its
 * movement speed times the speed modifier, until it arrives or is stopped. A ground mob's line is level: it
 * steps up where the ground rises by no more than its step height, a higher block stops it (below), and
 * where the ground drops it goes on level (gravity brings it down); it arrives by horizontal distance. A
 * flying or swimming mob's line is straight. As pushing keeps living entities apart, a walk toward one (a
 * living entity where the walk ends) ends where their boxes meet; a walk the ground holds above its end ends there too.
 * Where blocks stop a ground walk, a path is found around them, from where the mob stands, through the cells where its
 * own box fits (as the game's path finder: a block up by jumping, down by up to 3) to the target's cell, or the nearest
 * one it reaches, and walked cell by cell; it holds while the target keeps its cell. A step that blocks still stop (no
 * step up, no jump) finds the path again and slides along them (the free part of the move); the walk ends when no part moves.
 * A navigation that may float (setCanFloat) also plans over water, afloat at its surface, and from there a block up onto
 * the bank: in a fluid, a step the bank stops lifts the mob (0.3 up) where its box half a block higher is out of the
 * fluid, as the game's travel in a fluid does against a wall.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;
    @Nullable private Vec3 target;
    private double speedModifier;
    private final ArrayDeque<BlockPos> nodes = new ArrayDeque<>(); // the path's cells still to go through, then the target
    @Nullable private BlockPos goal;                                 // the target's cell the last path was found for

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Minecraft returns false when it finds no path; this stub never does.
     */
    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo: the straight path is always found
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        if (!BlockPos.m_274561_(x, y, z).equals(this.goal)) this.nodes.clear();
        return true;
    }
    public boolean m_5624_(Entity entity, double speed) { return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); } // moveTo(entity): to where it stands now
    public boolean m_26571_() { return this.target == null; }                            // isDone
    public void m_26573_() { this.target = null; this.nodes.clear(); }                     // stop
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }                    // setCanFloat

    /** Host side of the mob's AI step: one step along the line, facing the way it goes; done on arrival. */
    public void tick() { this.step(true); }

    /** One step; blocks in its way (no step up, no jump) find the path again once (mayPlan), then it slides along them. */
    private void step(boolean mayPlan) {
        if (this.target == null) return;
        Vec3 to = (this.nodes.isEmpty() ? this.target : Vec3.m_82539_(this.nodes.peek())).m_82546_(this.mob.m_20182_());
        double above = to.y;
        boolean walks = this.walksLevel();
        if (walks) to = new Vec3(to.x, 0.0, to.z);
        double dist = to.m_82553_(), step = this.mob.m_21133_(Attributes.f_22279_) * this.speedModifier;
        boolean last = dist <= Math.max(step, 1.0E-4);
        if (!last && step <= 0.0) return;
        Vec3 move = last ? to : to.m_82490_(step / dist);
        if (!last) {
            this.mob.m_146922_((float) (Math.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F);
            this.mob.m_5618_(this.mob.m_146908_());
        }
        // the living entities where the walk ends: the step stops where the mob's box meets the first of them (one other
        // than its target that it is already in, pressed against it, stops it no more than the game's push does)
        AABB box = this.mob.m_20191_(), end = box.m_82383_(to).m_82400_(1.0E-7);
        double meet = 1.0;
        for (Entity e : this.level.m_6249_(this.mob, end, e -> e instanceof LivingEntity l && l.m_6084_() && !this.mob.m_20365_(l))) {
            double part = meets(box, move, e.m_20191_());
            if (part >= 0.0 || e == this.mob.m_5448_()) meet = Math.min(meet, Math.max(0.0, part));
        }
        double rise = 0.0;
        boolean jump = false, slide = false;
        if (walks) {
            // blocks in the way stop the step, unless a step height higher it gets further: then it steps up onto them
            AttributeInstance add = this.mob.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
            double up = Math.max(0.0, this.mob.m_274421_() + (add != null ? add.m_22135_() : 0.0)); // Forge's step height
            List<AABB> blocks = blocksIn(box.m_82369_(move).m_82369_(new Vec3(0.0, up, 0.0)), box.m_82406_(1.0E-7));
            double flat = blocked(box, move, blocks);
            double raised = flat < meet && up > 0.0 ? blocked(box.m_82386_(0.0, up, 0.0), move, blocks) : 0.0;
            if (raised > flat) {
                AABB at = box.m_82383_(move.m_82490_(flat = Math.min(meet, raised))).m_82406_(1.0E-7);
                for (AABB b : blocks) if (b.m_82381_(at)) rise = Math.max(rise, b.f_82292_ - box.f_82289_);
            }
            jump = flat < meet && !this.nodes.isEmpty() && above > up;          // the path's next cell is higher
            if (flat < meet && !jump && mayPlan) {                              // blocks stop it: find the way around them
                this.plan(BlockPos.m_274446_(this.target));
                this.step(false);
                return;
            }
            slide = flat < meet && !jump;                                       // the move slides along them (Entity's move)
            if (!slide) meet = Math.min(meet, flat);
        }
        if (jump) {
            Vec3 v = this.mob.m_20184_();
            if (this.mob.m_20096_()) this.mob.m_20256_(new Vec3(v.x, 0.42, v.z));
            else if ((this.mob.m_20069_() || this.mob.m_20077_()) && this.dry(box.m_82386_(0.0, 0.6, 0.0)))
                this.mob.m_20256_(new Vec3(v.x, 0.3, v.z));                     // in a fluid, against a bank it can rise out of: it climbs
        }
        else if (last && !this.nodes.isEmpty()) this.nodes.poll();
        else if (last || meet < 1.0) { this.target = null; this.nodes.clear(); }
        Vec3 was = this.mob.m_20182_();
        double y = this.mob.m_20186_() + move.y * meet + rise;
        this.mob.m_6478_(MoverType.SELF, move.m_82490_(meet).m_82520_(0.0, rise, 0.0));
        Vec3 moved = this.mob.m_20182_().m_82546_(was);
        if (slide && moved.x * moved.x + moved.z * moved.z < 1.0E-12) { this.target = null; this.nodes.clear(); } // no part moves
        // the ground holds it above the end of the walk, within a step of it: as near as it gets
        if (this.target != null && this.mob.m_20186_() > y + 1.0E-7) {
            Vec3 left = this.target.m_82546_(this.mob.m_20182_());
            if (left.x * left.x + left.z * left.z <= step * step) this.target = null;
        }
    }

    /** The cells after the mob's (where it stands; afloat in water, at the surface) to the goal, or to the nearest to it of the first 1000 cells it can reach. */
    private void plan(BlockPos goal) {
        BlockPos start = this.mob.m_20183_();
        if (this.canFloat && this.mob.m_20069_()) while (this.water(start) && start.m_123342_() < this.level.m_151558_()) start = start.m_7494_();
        BlockPos best = start;
        this.goal = goal;
        this.nodes.clear();
        Map<BlockPos, BlockPos> from = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>(Map.of(start, 0.0));
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingDouble(p -> cost.get(p) + Math.sqrt(p.m_123331_(goal))));
        open.add(start);
        // Looks at up to 1000 cells; Minecraft's path finder caps its search at the follow range
        // times 16.
        for (int looked = 0; !open.isEmpty() && looked < 1000 && !best.equals(goal); looked++) {
            BlockPos p = open.poll();
            if (p.m_123331_(goal) < best.m_123331_(goal)) best = p;
            // Only the four straight neighbours; Minecraft's walk evaluator also takes diagonal
            // steps.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos q = this.next(p, d);
                if (q == null || cost.getOrDefault(q, Double.MAX_VALUE) <= cost.get(p) + 1.0) continue;
                open.remove(q);
                cost.put(q, cost.get(p) + 1.0);
                from.put(q, p);
                open.add(q);
            }
        }
        for (BlockPos p = best; !p.equals(start); p = from.get(p)) this.nodes.addFirst(p);
    }

    /** The cell a mob in cell p gets to toward d: a block up (it jumps, with room above it), level, or down by up to 3. */
    @Nullable
    private BlockPos next(BlockPos p, Direction d) {
        BlockPos q = p.m_121945_(d);
        if (!this.fits(q)) return this.fits(q.m_7494_()) && this.fits(p.m_7494_()) && this.holds(q.m_7494_()) ? q.m_7494_() : null;
        // Drops at most 3 blocks; Minecraft allows more while the mob has a target and health to
        // spare.
        for (int i = 0; i < 4; i++, q = q.m_7495_()) if (this.holds(q)) return q;
        return null;
    }

    /** The mob can be in cell p: standing on a block, or, where its navigation may float, afloat on water (p just above its surface). */
    private boolean holds(BlockPos p) { return this.stands(p) || this.canFloat && !this.water(p) && this.water(p.m_7495_()); }

    private boolean water(BlockPos p) { return this.level.m_6425_(p).m_205070_(FluidTags.f_13131_); }

    /** No fluid in the box. */
    private boolean dry(AABB a) {
        for (int bx = (int) Math.floor(a.f_82288_); bx < Math.ceil(a.f_82291_); bx++)
            for (int by = (int) Math.floor(a.f_82289_); by < Math.ceil(a.f_82292_); by++)
                for (int bz = (int) Math.floor(a.f_82290_); bz < Math.ceil(a.f_82293_); bz++)
                    if (!this.level.m_6425_(new BlockPos(bx, by, bz)).m_76178_()) return false;
        return true;
    }

    /** The mob's box, centred on cell p, meets no block above p's half height (a carpet or a slab there is walked on). */
    private boolean fits(BlockPos p) { return this.blocksIn(this.at(p, 0.5, Math.max(1.0, this.mob.m_20206_())), null).isEmpty(); }

    /** A block holds the mob's box up in cell p: one within a half block of its feet. */
    private boolean stands(BlockPos p) { return !this.blocksIn(this.at(p, -0.5, 0.5), null).isEmpty(); }

    /** The mob's width centred on cell p, from p's floor plus lo to plus hi. */
    private AABB at(BlockPos p, double lo, double hi) {
        double r = this.mob.m_20205_() / 2.0, x = p.m_123341_() + 0.5, z = p.m_123343_() + 0.5;
        return new AABB(x - r, p.m_123342_() + lo, z - r, x + r, p.m_123342_() + hi, z + r);
    }

    /** A ground mob walks level; flying and swimming ones go the straight line. */
    protected boolean walksLevel() { return true; }

    /** The collision boxes of the blocks within the region, but those the mob's box is already in (if given). */
    private List<AABB> blocksIn(AABB region, @Nullable AABB inside) {
        List<AABB> found = new ArrayList<>();
        for (int bx = (int) Math.floor(region.f_82288_); bx < Math.ceil(region.f_82291_); bx++)
            for (int by = (int) Math.floor(region.f_82289_); by < Math.ceil(region.f_82292_); by++)
                for (int bz = (int) Math.floor(region.f_82290_); bz < Math.ceil(region.f_82293_); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    for (AABB b : this.level.m_8055_(p).m_60812_(this.level, p).m_83299_()) {
                        AABB w = b.m_82386_(bx, by, bz);
                        if (w.m_82381_(region) && (inside == null || !w.m_82381_(inside))) found.add(w);
                    }
                }
        return found;
    }

    /** The part of the move box a makes before the first of the blocks stops it (1: none does). */
    private static double blocked(AABB a, Vec3 move, List<AABB> blocks) {
        double part = 1.0;
        for (AABB b : blocks) part = Math.min(part, Math.max(0.0, meets(a.m_82406_(1.0E-7), move, b)));
        return part;
    }

    /** The part of the move after which box a, moved along it, first touches box b (1 or more: not within the move, or only behind it). */
    private static double meets(AABB a, Vec3 move, AABB b) {
        double[] lo = {a.f_82288_, a.f_82289_, a.f_82290_}, hi = {a.f_82291_, a.f_82292_, a.f_82293_};
        double[] olo = {b.f_82288_, b.f_82289_, b.f_82290_}, ohi = {b.f_82291_, b.f_82292_, b.f_82293_};
        double[] d = {move.x, move.y, move.z};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (hi[i] <= olo[i] || lo[i] >= ohi[i]) return 1.0;
                continue;
            }
            double t1 = (olo[i] - hi[i]) / d[i], t2 = (ohi[i] - lo[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter < exit && exit > 0.0 ? enter : 1.0;
    }
}
