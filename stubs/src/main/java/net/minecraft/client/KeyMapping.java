// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    /** Every mapping made, by name (as Minecraft keeps them). */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name, category;
    private final InputConstants.Key defaultKey;
    private final KeyModifier defaultModifier;
    private final IKeyConflictContext context;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, keyCode, category);
    }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) {
        this.name = name; this.category = category; this.context = context;
        this.defaultKey = this.key = type.m_84895_(keyCode);
        this.defaultModifier = this.modifier = modifier;
        ALL.put(name, this);
    }

    /** consumeClick: true once per press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean m_90857_() { return isDown && context.isActive() && modifier.isActive(context); } // isDown
    public boolean isDown() { return m_90857_(); }
    public void m_7249_(boolean down) { isDown = down; } // setDown
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key m_90861_() { return defaultKey; } // getDefaultKey
    public void m_90848_(InputConstants.Key key) { this.key = key; } // setKey
    public KeyModifier getKeyModifier() { return modifier; }
    public KeyModifier getDefaultKeyModifier() { return defaultModifier; }
    public IKeyConflictContext getKeyConflictContext() { return context; }
    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) { this.modifier = modifier; this.key = key; }
    public boolean m_90862_() { return key.equals(InputConstants.f_84822_); } // isUnbound
    public String m_90860_() { return name; }     // getName
    public String m_90858_() { return category; } // getCategory
    public String m_90865_() { return key.m_84874_(); } // saveString
    /** getTranslatedKeyMessage: the bound key, with its modifier in front. */
    public Component m_90863_() {
        Component k = key.m_84875_();
        // The prefix here is the enum constant's name, such as "CONTROL + ", whereas Forge builds
        // this text through KeyModifier.getCombinedName from a translated modifier name.
        return modifier == KeyModifier.NONE ? k : Component.m_237113_(modifier.name() + " + ").m_7220_(k);
    }
    /** matches(keyCode, scanCode) */
    public boolean m_90832_(int keyCode, int scanCode) {
        // The scan code is ignored, and a keyCode of -1 gives false, whereas Minecraft then
        // compares the scan code against a scan-code binding.
        return keyCode != -1 && key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }
    /** resetMapping: Minecraft rebuilds its key lookup; the stand-in looks keys up directly. */
    public static void m_90854_() {}

    // ---- stand-in host: pressing keys without a keyboard ----
    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }
    public static KeyMapping byName(String name) { return ALL.get(name); }
    /** Presses this mapping: one click to consume, held down, its key (and modifier key) held for polling. */
    public void press() {
        clickCount++;
        isDown = true;
        if (key.m_84868_() == InputConstants.Type.KEYSYM) InputConstants.HELD.add(key.m_84873_());
        if (key.m_84868_() == InputConstants.Type.MOUSE) InputConstants.MOUSE_HELD.add(key.m_84873_());
        if (modifier.keyCode() >= 0) InputConstants.HELD.add(modifier.keyCode());
    }
    public static void releaseAll() { for (KeyMapping m : ALL.values()) m.release(); }
    public void release() {
        isDown = false;
        if (key.m_84868_() == InputConstants.Type.KEYSYM) InputConstants.HELD.remove(key.m_84873_());
        if (key.m_84868_() == InputConstants.Type.MOUSE) InputConstants.MOUSE_HELD.remove(key.m_84873_());
        if (modifier.keyCode() >= 0) InputConstants.HELD.remove(modifier.keyCode());
    }
    /** Presses the mapping with this name; false when none has it. */
    public static boolean press(String name) {
        KeyMapping m = ALL.get(name);
        if (m == null) return false;
        m.press();
        return true;
    }
}
