/*
 * Declares eleven ALT-modified in-game key bindings in one category: five action keys and six
 * numbered slot keys. They are registered once on the mod event bus and polled at the end of every
 * client tick. Keys that KeyPoll.pressed reports become ClientWeave.send calls carrying an action
 * code and a slot index as text, or open a WheelScreen. Every action waits for mc.f_91080_ to be
 * null, and the whole tick is skipped while mc.f_91074_ is null. The slot, NEXT and PREV keys all
 * work in the index space of ClientWeave.book().
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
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

/**
 * Client-side weave keybinds.
 *
 * <p>All bindings use the {@code ALT} modifier. Dispatching is done by
 * the {@link Tick} listener polling {@link KeyPoll}.
 */
public final class WeaveKeys {
    private WeaveKeys() {}

    private static final String CAT = "key.categories.ssriftbound";

    public static final KeyMapping CAST = new KeyMapping("key.ssriftbound.alt.weave_cast",
            KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
            90, CAT);
    public static final KeyMapping WHEEL = new KeyMapping("key.ssriftbound.alt.weave_wheel",
            KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
            88, CAT);
    public static final KeyMapping BOOK = new KeyMapping("key.ssriftbound.alt.weave_book",
            KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
            66, CAT);
    public static final KeyMapping NEXT = new KeyMapping("key.ssriftbound.alt.weave_next",
            KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
            78, CAT);
    public static final KeyMapping PREV = new KeyMapping("key.ssriftbound.alt.weave_prev",
            KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
            77, CAT);

    /**
     * Six bindings with consecutive key codes 49 through 54, whose translation keys are numbered
     * weave_slot_1 to weave_slot_6 while the array index runs 0 to 5.
     */
    public static final KeyMapping[] SLOT = new KeyMapping[6];
    static {
        for (int i = 0; i < 6; i++) {
            SLOT[i] = new KeyMapping("key.ssriftbound.alt.weave_slot_" + (i + 1),
                    KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM,
                    49 + i, CAT);
        }
    }

    public static List<KeyMapping> all() {
        // List.of gives an immutable list, so it is copied into an ArrayList before the slot keys
        // are appended. List.of also rejects null elements, so this relies on the static block
        // having filled every SLOT entry first. The order is CAST, WHEEL, BOOK, NEXT, PREV, then
        // SLOT[0] to SLOT[5].
        List<KeyMapping> l = new ArrayList<>(List.of(CAST, WHEEL, BOOK, NEXT, PREV));
        l.addAll(List.of(SLOT));
        return l;
    }

    /**
     * Sits on the MOD bus, where RegisterKeyMappingsEvent is posted. Tick below uses the default
     * Forge bus, which carries ClientTickEvent.
     */
    @Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Register {
        private static boolean done;

        /** Registers all weave key mappings; the {@code done} guard stops a second registration. */
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            if (done) return;
            done = true;
            for (KeyMapping k : all()) e.register(k);
        }
    }

    /** Polls every weave key once per client tick via {@link KeyPoll}. */
    @Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
    public static final class Tick {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            Minecraft mc = Minecraft.m_91087_();
            // ClientTickEvent fires in both the START and END phases, so filtering on END keeps
            // each press from being handled twice per tick.
            if (e.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;

            // Sends code 2 with the currently selected index.
            if (KeyPoll.pressed(CAST) && mc.f_91080_ == null) ClientWeave.send(2, String.valueOf(ClientWeave.selected()));
            if (KeyPoll.pressed(WHEEL) && mc.f_91080_ == null) mc.m_91152_(new WheelScreen());
            if (KeyPoll.pressed(BOOK) && mc.f_91080_ == null) ClientWeave.send(6);

            // n is at least 1, so floorMod never divides by zero, and with an empty book NEXT and
            // PREV both send 0. Example: with selected 0 in a book of 4, PREV sends floorMod(-1,
            // 4) = 3, and NEXT from 3 sends 0.
            int n = Math.max(1, ClientWeave.book().size());
            if (KeyPoll.pressed(NEXT) && Minecraft.m_91087_().f_91080_ == null) ClientWeave.send(1, String.valueOf(Math.floorMod(ClientWeave.selected() + 1, n)));
            if (KeyPoll.pressed(PREV) && Minecraft.m_91087_().f_91080_ == null) ClientWeave.send(1, String.valueOf(Math.floorMod(ClientWeave.selected() - 1, n)));
            // A slot key sends code 1 and then code 2 with index i, the same pair WheelScreen
            // sends on a click. The index is not checked against the book size.
            for (int i = 0; i < 6; i++) {
                if (KeyPoll.pressed(SLOT[i]) && Minecraft.m_91087_().f_91080_ == null) {
                    ClientWeave.send(1, String.valueOf(i));
                    ClientWeave.send(2, String.valueOf(i));
                }
            }
        }
    }
}
