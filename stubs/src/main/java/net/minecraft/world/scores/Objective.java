// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        this.scoreboard = scoreboard; this.name = name; this.criteria = criteria; this.displayName = displayName; this.renderType = renderType;
    }
    public Scoreboard m_83313_() { return scoreboard; }
    public String m_83320_() { return name; }
    public ObjectiveCriteria m_83321_() { return criteria; }
    public Component m_83322_() { return displayName; }
    /**
     * This setter and the render-type one below only store the value, whereas Minecraft's setters
     * also notify the scoreboard of the change.
     */
    public void m_83316_(Component c) { this.displayName = c; }
    public ObjectiveCriteria.RenderType m_83324_() { return renderType; }
    public void m_83314_(ObjectiveCriteria.RenderType t) { this.renderType = t; }
}
