// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    /** get: the translation with %s/%d arguments filled in (the key itself when none exists). */
    public static String m_118938_(String key, Object... args) {
        String s = Language.m_128107_().m_6834_(key);
        try { return String.format(s, args); } catch (java.util.IllegalFormatException e) { return "Format error: " + s; }
    }
    public static boolean m_118936_(String key) { return Language.m_128107_().m_6722_(key); } // exists
}
