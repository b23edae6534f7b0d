package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Key polling that reads GLFW directly and tracks press edges itself, backed by raw
 * key press events. Callers use pressed() for one-shot presses.
 */
public final class KeyPoll {
    private KeyPoll() {}

    /**
     * Last polled state per key, used for edge detection. A key with no entry counts as up, so a
     * key already held at its first check fires once.
     */
    private static final Map<KeyMapping, Boolean> PREV = new HashMap<>();

    /** Real-time: is this key's bound input currently held (GLFW direct)? */
    public static boolean down(KeyMapping m) {
        if (m.m_90862_()) return false;
        long w = Minecraft.m_91087_().m_91268_().m_85439_();
        var k = m.getKey();
        boolean d;
        if (k.m_84868_() == InputConstants.Type.KEYSYM) {
            d = InputConstants.m_84830_(w, k.m_84873_());
        } else if (k.m_84868_() == InputConstants.Type.MOUSE) {
            d = GLFW.glfwGetMouseButton(w, k.m_84873_()) == GLFW.GLFW_PRESS;
        } else {
            d = false;  // other input types are not polled
        }
        // A binding with a modifier (Ctrl / Shift / Alt) only counts while that modifier is held too.
        if (d && m.getKeyModifier() != KeyModifier.NONE) {
            d = m.getKeyModifier().isActive(KeyConflictContext.IN_GAME);
        }
        return d;
    }

    // Every key checked through pressed(); the key event below matches presses against these.
    private static final Set<KeyMapping> TRACKED = new LinkedHashSet<>();

    /** Keys whose press event arrived since their last pressed() check. */
    private static final Set<KeyMapping> EVENT = new LinkedHashSet<>();

    /** /riftbound keytest: echo each fired keybind + its current binding to chat. */
    public static boolean debug;

    /** One-shot press: a polled rising edge or a caught press event. */
    public static boolean pressed(KeyMapping m) {
        // Registering here is what lets Events catch this key's presses. A key never passed to
        // pressed() is never matched against raw events.
        TRACKED.add(m);
        boolean now = down(m);
        boolean was = PREV.getOrDefault(m, false);
        PREV.put(m, now);
        // EVENT.remove must run even when the polled edge already fired. Otherwise the queued
        // press would fire again on the next call, counting one press twice.
        boolean fired = ((now && !was) | EVENT.remove(m)); // | not || : both sides run
        if (fired && debug && Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_213846_(Component.m_237113_(
                "[Riftbound] key fired: " + m.m_90860_() + " (" + m.m_90865_() + ")"));
        }
        return fired;
    }

    /**
     * Raw key events for tracked KEYSYM keys. Catch the PRESS, match it ourselves,
     * and check the modifiers ourselves.
     */
    @Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
    public static final class Events {
        /**
         * Events only add to EVENT. A press stays queued until that key's next pressed() call, so
         * a tap released between polls is not lost.
         */
        @SubscribeEvent
        public static void key(InputEvent.Key e) {
            if (e.getAction() != GLFW.GLFW_PRESS) return;
            for (KeyMapping m : TRACKED) {
                if (m.m_90862_()) continue;
                InputConstants.Key k = m.getKey();
                // Mouse bindings are skipped here and rely on polling alone.
                if (k.m_84868_() != InputConstants.Type.KEYSYM
                        || k.m_84873_() != e.getKey()) continue;
                int mods = e.getModifiers();
                // Only the binding's own modifier bit is required. Extra held modifiers do not
                // block, and NONE always matches.
                boolean ok = switch (m.getKeyModifier()) {
                    case CONTROL -> (mods & GLFW.GLFW_MOD_CONTROL) != 0;
                    case SHIFT   -> (mods & GLFW.GLFW_MOD_SHIFT) != 0;
                    case ALT     -> (mods & GLFW.GLFW_MOD_ALT) != 0;
                    default      -> true;
                };
                if (ok) EVENT.add(m);
            }
        }

    }
}
