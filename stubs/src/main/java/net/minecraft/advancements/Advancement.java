// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An advancement: its id, its criteria, the requirement groups (one criterion of each group is needed), and for one
 * whose display announces to chat, its title and frame (task, goal or challenge).
 */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;
    private final String[][] requirements;
    @Nullable private final Component announcedTitle;
    private final String frame;

    public Advancement(ResourceLocation id, Set<String> criteria, String[][] requirements, @Nullable Component announcedTitle, String frame) {
        this.id = id; this.criteria = criteria; this.requirements = requirements; this.announcedTitle = announcedTitle; this.frame = frame;
    }
    /** The chat line sent when a player completes it (null when it does not announce): the player and the title in brackets. */
    @Nullable public Component announcement(Component playerName) {
        if (announcedTitle == null) return null;
        // The bracketed title has no hover text here. Minecraft's shows the title and description
        // on hover.
        Component title = Component.m_237110_("chat.square_brackets", announcedTitle).m_130940_(frame.equals("challenge") ? ChatFormatting.DARK_PURPLE : ChatFormatting.GREEN);
        return Component.m_237110_("chat.type.advancement." + frame, playerName, title);
    }
    public ResourceLocation m_138327_() { return id; }                                    // getId
    public Set<String> criteriaNames() { return criteria; }
    public String[][] m_138329_() { return requirements; }                                // getRequirements
    @Override public String toString() { return "SimpleAdvancement{id=" + id + "}"; }
}
