/*
 * Client key handling. Nine Alt-modified key mappings share one category and are registered once
 * when the mod bus asks for mappings. They are then polled at the end of each client tick while a
 * player exists. With no screen open, the skill-wheel key opens SkillWheelScreen if any active
 * skills are known, and every other key sends the server an ActiveKeyPacket with its own action
 * code from 0 to 7.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.talnolix.rift.net.ActiveKeyPacket;
import com.talnolix.rift.net.RiftNet;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

public final class ActiveKeys {
    private ActiveKeys() {}
    /**
     * Translation key of the controls category that every mapping below is listed under.
     */
    private static final String CAT = "key.categories.ssriftbound";

    /** All mod key mappings. */
    public static List<KeyMapping> all() {
        // Returns an immutable list of the same nine mappings that Register adds, in the same
        // order.
        return List.of(SKILL_WHEEL, CRAFT, SKILL_USE, SKILL_NEXT, USE, NEXT, PREV, SECOND_CAST, SECOND_NEXT);
    }

    // Memory keys.
    public static final KeyMapping USE = new KeyMapping("key.ssriftbound.alt.memory_use", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CAT);
    /**
     * Every mapping is in-game only and carries an Alt modifier. The defaults are Alt+V for USE
     * (code 0), Alt+R for NEXT (code 1) and Alt+Y for PREV (code 2).
     */
    public static final KeyMapping NEXT = new KeyMapping("key.ssriftbound.alt.memory_next", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CAT);
    public static final KeyMapping PREV = new KeyMapping("key.ssriftbound.alt.memory_prev", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CAT);
    /**
     * Listed with the memory keys but sends code 7; the default is Alt+F.
     */
    public static final KeyMapping CRAFT = new KeyMapping("key.ssriftbound.alt.memory_craft", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, CAT);

    // Skill keys.
    public static final KeyMapping SKILL_USE = new KeyMapping("key.ssriftbound.alt.skill_use", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CAT);
    /**
     * Alt+Q by default. It is the only key that sends no packet; it opens the wheel screen on the
     * client instead.
     */
    public static final KeyMapping SKILL_WHEEL = new KeyMapping("key.ssriftbound.alt.skill_wheel", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, CAT);
    /**
     * SKILL_USE (Alt+C) sends code 5, and this one (Alt+T) sends code 6.
     */
    public static final KeyMapping SKILL_NEXT = new KeyMapping("key.ssriftbound.alt.skill_next", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_T, CAT);

    // Second cast keys.
    public static final KeyMapping SECOND_CAST = new KeyMapping("key.ssriftbound.alt.second_cast", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CAT);
    /**
     * SECOND_CAST (Alt+G) sends code 3, and this one (Alt+H) sends code 4.
     */
    public static final KeyMapping SECOND_NEXT = new KeyMapping("key.ssriftbound.alt.second_next", KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CAT);

    @Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        /**
         * Static guard, never reset, so the mappings are added only on the first registration
         * event.
         */
        private static boolean done;
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) {
            if (done) return; done = true;
            e.register(SKILL_WHEEL); e.register(CRAFT); e.register(SKILL_USE); e.register(SKILL_NEXT);
            e.register(USE); e.register(NEXT); e.register(PREV);
            e.register(SECOND_CAST); e.register(SECOND_NEXT);
        }
    }

    /**
     * No bus is given, so this listens on the default Forge event bus, where client tick events
     * are posted.
     */
    @Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
    public static final class Tick {
        @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
            // Keeping only the END phase runs the checks once per tick. A null player, as before a
            // world is joined, skips everything.
            if (e.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) return;
            // Open the skill wheel only when no screen is open.
            if (KeyPoll.pressed(SKILL_WHEEL) && Minecraft.m_91087_().f_91080_ == null && !ClientSkills.actives().isEmpty())
                Minecraft.m_91087_().m_91152_(new SkillWheelScreen());
            // Setting the wheel screen above makes the screen non-null, so in that same tick the
            // later checks see an open screen and send nothing.
            if (KeyPoll.pressed(CRAFT) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(7));
            // The checks are independent, so several keys pressed in one tick send several
            // packets, in this order.
            if (KeyPoll.pressed(SKILL_USE) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(5));
            if (KeyPoll.pressed(SKILL_NEXT) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(6));
            if (KeyPoll.pressed(USE) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(0));
            if (KeyPoll.pressed(NEXT) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(1));
            if (KeyPoll.pressed(PREV) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(2));
            if (KeyPoll.pressed(SECOND_CAST) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(3));
            if (KeyPoll.pressed(SECOND_NEXT) && Minecraft.m_91087_().f_91080_ == null)
                RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(4));
        }
    }
}
