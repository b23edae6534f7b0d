// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Which criteria of one advancement a player has, each with when it was obtained; done when every requirement group has one. */
public class AdvancementProgress {
    private final Set<String> criteria = new LinkedHashSet<>();
    private final Map<String, Date> completed = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    public void m_8198_(Set<String> criteria, String[][] requirements) {                  // update
        this.criteria.clear(); this.criteria.addAll(criteria); this.completed.keySet().retainAll(criteria);
        this.requirements = requirements;
    }
    public boolean m_8193_() {                                                            // isDone
        if (requirements.length == 0) return false;
        for (String[] group : requirements) if (Arrays.stream(group).noneMatch(completed::containsKey)) return false;
        return true;
    }
    public boolean m_8206_() { return !completed.isEmpty(); }                             // hasProgress
    public boolean m_8196_(String criterion) { return grant(criterion, new Date()); }     // grantProgress
    public boolean m_8209_(String criterion) { return completed.remove(criterion) != null; } // revokeProgress
    /** A criterion obtained at a given time (as read back from the player's save); false when it is not one of this advancement's or already had. */
    public boolean grant(String criterion, Date obtained) { return criteria.contains(criterion) && completed.putIfAbsent(criterion, obtained) == null; }
    public Date obtained(String criterion) { return completed.get(criterion); }
    public Iterable<String> m_8219_() {                                                   // getRemainingCriteria
        List<String> out = new ArrayList<>(criteria);
        out.removeAll(completed.keySet());
        return out;
    }
    public Iterable<String> m_8220_() { return new ArrayList<>(completed.keySet()); }     // getCompletedCriteria
}
