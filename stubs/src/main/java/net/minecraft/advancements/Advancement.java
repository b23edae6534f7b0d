// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** An advancement: its id, its criteria, and the requirement groups (one criterion of each group is needed). */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;
    private final String[][] requirements;

    public Advancement(ResourceLocation id, Set<String> criteria, String[][] requirements) {
        this.id = id; this.criteria = criteria; this.requirements = requirements;
    }
    public ResourceLocation m_138327_() { return id; }                                    // getId
    public Set<String> criteriaNames() { return criteria; }
    public String[][] m_138329_() { return requirements; }                                // getRequirements
    @Override public String toString() { return "SimpleAdvancement{id=" + id + "}"; }
}
