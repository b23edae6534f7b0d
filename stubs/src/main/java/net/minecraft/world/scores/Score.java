// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.scores;

public class Score {
    private final Scoreboard scoreboard;
    private final Objective objective;
    private final String owner;
    private int count;
    public Score(Scoreboard scoreboard, Objective objective, String owner) { this.scoreboard = scoreboard; this.objective = objective; this.owner = owner; }
    public void m_83393_(int n) { m_83402_(count + n); } // add
    public int m_83400_() { return count; }
    /**
     * Unlike Minecraft's, this stores the count without notifying the scoreboard of the change.
     */
    public void m_83402_(int n) { this.count = n; }
    public Objective m_83404_() { return objective; }
    public String m_83405_() { return owner; }
}
