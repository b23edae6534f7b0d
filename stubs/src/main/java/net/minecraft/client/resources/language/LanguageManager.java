// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /**
     * Always en_us here; Minecraft follows the chosen language.
     */
    private String selected = "en_us";
    public String m_264236_() { return selected; } // getSelected
}
