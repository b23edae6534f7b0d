// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.scores;

import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

// Objectives, per-player scores and display slots.
public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new HashMap<>();
    private final Map<String, Map<Objective, Score>> playerScores = new HashMap<>();
    private final Objective[] displayObjectives = new Objective[19];

    public boolean m_83459_(String name) { return objectivesByName.containsKey(name); }
    @Nullable public Objective m_83477_(@Nullable String name) { return objectivesByName.get(name); }
    /**
     * Unlike Minecraft, which also indexes the new objective by its criteria and calls its added
     * hook, this only stores it by name.
     */
    public Objective m_83436_(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType type) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, criteria, displayName, type);
        objectivesByName.put(name, o);
        return o;
    }
    public Collection<Objective> m_83466_() { return objectivesByName.values(); }
    /**
     * Unlike Minecraft, no removal hook is called here, and there is no criteria index to update.
     */
    public void m_83502_(Objective o) { // remove objective
        objectivesByName.remove(o.m_83320_());
        for (int i = 0; i < displayObjectives.length; i++) if (displayObjectives[i] == o) displayObjectives[i] = null;
        for (Map<Objective, Score> m : playerScores.values()) m.remove(o);
    }
    public boolean m_83461_(String player, Objective o) { Map<Objective, Score> m = playerScores.get(player); return m != null && m.containsKey(o); }
    public Score m_83471_(String player, Objective o) {
        return playerScores.computeIfAbsent(player, k -> new HashMap<>()).computeIfAbsent(o, k -> new Score(this, o, player));
    }
    public void m_83479_(String player, @Nullable Objective o) {
        if (o == null) { playerScores.remove(player); return; }
        Map<Objective, Score> m = playerScores.get(player);
        if (m != null) { m.remove(o); if (m.isEmpty()) playerScores.remove(player); }
    }
    public Map<Objective, Score> m_83483_(String player) { return playerScores.getOrDefault(player, new HashMap<>()); }
    public void m_7136_(int slot, @Nullable Objective o) { displayObjectives[slot] = o; }
    @Nullable public Objective m_83416_(int slot) { return displayObjectives[slot]; }
}
