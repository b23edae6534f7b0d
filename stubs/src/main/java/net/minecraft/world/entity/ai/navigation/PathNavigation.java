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
 * steps up where the ground rises by no more than its step height, a higher block ends the walk there, and
 * where the ground drops it goes on level (gravity brings it down); it arrives by horizontal distance. A
 * flying or swimming mob's line is straight. As pushing keeps living entities apart, a walk toward one (a
 * living entity where the walk ends) ends where their boxes meet; a walk the ground holds above its end ends there too.
 * Where blocks stop a ground walk, a path is found around them through the cells the mob can stand in (as the game's
 * path finder: a block up by jumping, down by up to 3) to the target's cell, or the nearest one it reaches, and walked
 * cell by cell; it holds while the target keeps its cell.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;
    @Nullable private Vec3 target;
    private double speedModifier;
    private final ArrayDeque<BlockPos> nodes = new ArrayDeque<>(); // the path's cells still to go through, then the target
    @Nullable private BlockPos goal, origin;                         // the target's cell and the mob's the last path was found for

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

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
    public void tick() {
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
        // the living entities where the walk ends: the step stops where the mob's box meets the first of them
        AABB box = this.mob.m_20191_(), end = box.m_82383_(to).m_82400_(1.0E-7);
        double meet = 1.0;
        for (Entity e : this.level.m_6249_(this.mob, end, e -> e instanceof LivingEntity l && l.m_6084_() && !this.mob.m_20365_(l)))
            meet = Math.min(meet, Math.max(0.0, meets(box, move, e.m_20191_())));
        double rise = 0.0;
        boolean jump = false;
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
            BlockPos goal = BlockPos.m_274446_(this.target);
            if (flat < meet && this.nodes.isEmpty() && !(goal.equals(this.goal) && this.mob.m_20183_().equals(this.origin))) {
                this.plan(goal);                                                  // blocks stop it: find the way around them
                if (!this.nodes.isEmpty()) return;
            }
            jump = flat < meet && !this.nodes.isEmpty() && above > up;          // the path's next cell is higher
            meet = Math.min(meet, flat);
        }
        if (jump) { if (this.mob.m_20096_()) this.mob.m_20256_(new Vec3(this.mob.m_20184_().x, 0.42, this.mob.m_20184_().z)); }
        else if (last && !this.nodes.isEmpty()) this.nodes.poll();
        else if (last || meet < 1.0) { this.target = null; this.nodes.clear(); }
        double y = this.mob.m_20186_() + move.y * meet + rise;
        this.mob.m_6478_(MoverType.SELF, move.m_82490_(meet).m_82520_(0.0, rise, 0.0));
        // the ground holds it above the end of the walk, within a step of it: as near as it gets
        if (this.target != null && this.mob.m_20186_() > y + 1.0E-7) {
            Vec3 left = this.target.m_82546_(this.mob.m_20182_());
            if (left.x * left.x + left.z * left.z <= step * step) this.target = null;
        }
    }

    /** The cells from the mob's (its middle first) to the goal, or to the nearest to it of the first 1000 cells it can reach. */
    private void plan(BlockPos goal) {
        BlockPos start = this.origin = this.mob.m_20183_(), best = start;
        this.goal = goal;
        Map<BlockPos, BlockPos> from = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>(Map.of(start, 0.0));
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingDouble(p -> cost.get(p) + Math.sqrt(p.m_123331_(goal))));
        open.add(start);
        for (int looked = 0; !open.isEmpty() && looked < 1000 && !best.equals(goal); looked++) {
            BlockPos p = open.poll();
            if (p.m_123331_(goal) < best.m_123331_(goal)) best = p;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos q = this.next(p, d);
                if (q == null || cost.getOrDefault(q, Double.MAX_VALUE) <= cost.get(p) + 1.0) continue;
                open.remove(q);
                cost.put(q, cost.get(p) + 1.0);
                from.put(q, p);
                open.add(q);
            }
        }
        for (BlockPos p = best; p != null && best != start; p = from.get(p)) this.nodes.addFirst(p);
    }

    /** The cell a mob in cell p gets to toward d: a block up (it jumps, with room above it), level, or down by up to 3. */
    @Nullable
    private BlockPos next(BlockPos p, Direction d) {
        BlockPos q = p.m_121945_(d);
        if (!this.fits(q)) return this.fits(q.m_7494_()) && this.fits(p.m_7494_()) ? q.m_7494_() : null;
        for (int i = 0; i < 4; i++, q = q.m_7495_()) if (!this.open(q.m_7495_())) return q;
        return null;
    }

    /** The mob's height of open cells from p up. */
    private boolean fits(BlockPos p) {
        for (int i = 0; i < Math.max(1, Math.ceil(this.mob.m_20206_())); i++) if (!this.open(p.m_6630_(i))) return false;
        return true;
    }

    /** No block in the cell higher than a half block (a carpet or a slab is walked on). */
    private boolean open(BlockPos p) {
        for (AABB b : this.level.m_8055_(p).m_60812_(this.level, p).m_83299_()) if (b.f_82292_ > 0.5) return false;
        return true;
    }

    /** A ground mob walks level; flying and swimming ones go the straight line. */
    protected boolean walksLevel() { return true; }

    /** The collision boxes of the blocks within the region, but those the mob's box is already in. */
    private List<AABB> blocksIn(AABB region, AABB inside) {
        List<AABB> found = new ArrayList<>();
        for (int bx = (int) Math.floor(region.f_82288_); bx < Math.ceil(region.f_82291_); bx++)
            for (int by = (int) Math.floor(region.f_82289_); by < Math.ceil(region.f_82292_); by++)
                for (int bz = (int) Math.floor(region.f_82290_); bz < Math.ceil(region.f_82293_); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    for (AABB b : this.level.m_8055_(p).m_60812_(this.level, p).m_83299_()) {
                        AABB w = b.m_82386_(bx, by, bz);
                        if (w.m_82381_(region) && !w.m_82381_(inside)) found.add(w);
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
