// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;

/** Keeps a mob's goals by priority; each tick stops, starts and ticks them by their flags. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    /**
     * A goal added twice stays in the set twice here, while Minecraft's goal-based equality drops
     * the second add.
     */
    public void m_25352_(int priority, Goal goal) { this.availableGoals.add(new WrappedGoal(priority, goal)); } // addGoal

    public void m_25363_(Goal goal) {                                   // removeGoal
        this.availableGoals.stream().filter(w -> w.m_26015_() == goal && w.m_7620_()).forEach(WrappedGoal::m_8041_);
        this.availableGoals.removeIf(w -> w.m_26015_() == goal);
    }

    public void m_262460_(Predicate<Goal> filter) {                     // removeAllGoals
        this.availableGoals.stream().filter(w -> filter.test(w.m_26015_()) && w.m_7620_()).forEach(WrappedGoal::m_8041_);
        this.availableGoals.removeIf(w -> filter.test(w.m_26015_()));
    }

    public void m_25360_(Goal.Flag flag, boolean enabled) {             // setControlFlag
        if (enabled) this.disabledFlags.remove(flag); else this.disabledFlags.add(flag);
    }

    private boolean disabled(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) if (this.disabledFlags.contains(f)) return true;
        return false;
    }

    private boolean canReplaceAll(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) {
            WrappedGoal held = this.lockedFlags.get(f);
            if (held != null && held != w && !held.m_26002_(w)) return false;
        }
        return true;
    }

    public void m_25373_() {                                             // tick
        for (WrappedGoal w : List.copyOf(this.availableGoals))
            if (w.m_7620_() && (this.disabled(w) || !w.m_8045_())) w.m_8041_();
        this.lockedFlags.values().removeIf(w -> !w.m_7620_());
        for (WrappedGoal w : List.copyOf(this.availableGoals)) {
            if (w.m_7620_() || this.disabled(w) || !this.canReplaceAll(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal held = this.lockedFlags.put(f, w);
                if (held != null && held != w) held.m_8041_();
            }
            w.m_8056_();
        }
        for (WrappedGoal w : List.copyOf(this.availableGoals)) if (w.m_7620_()) w.m_8037_();
    }

    public Set<WrappedGoal> m_148105_() { return this.availableGoals; }                       // getAvailableGoals
}
