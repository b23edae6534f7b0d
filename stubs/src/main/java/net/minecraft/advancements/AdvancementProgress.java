// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has; done when every requirement group has one. */
public class AdvancementProgress {
    private final Set<String> criteria = new LinkedHashSet<>();
    private final Set<String> completed = new LinkedHashSet<>();
    private String[][] requirements = new String[0][];

    public void m_8198_(Set<String> criteria, String[][] requirements) {                  // update
        this.criteria.clear(); this.criteria.addAll(criteria); this.completed.retainAll(criteria);
        this.requirements = requirements;
    }
    public boolean m_8193_() {                                                            // isDone
        if (requirements.length == 0) return false;
        for (String[] group : requirements) if (Arrays.stream(group).noneMatch(completed::contains)) return false;
        return true;
    }
    public boolean m_8206_() { return !completed.isEmpty(); }                             // hasProgress
    public boolean m_8196_(String criterion) { return criteria.contains(criterion) && completed.add(criterion); } // grantProgress
    public boolean m_8209_(String criterion) { return completed.remove(criterion); }      // revokeProgress
    public Iterable<String> m_8219_() {                                                   // getRemainingCriteria
        List<String> out = new ArrayList<>(criteria);
        out.removeAll(completed);
        return out;
    }
    public Iterable<String> m_8220_() { return new ArrayList<>(completed); }              // getCompletedCriteria
}
