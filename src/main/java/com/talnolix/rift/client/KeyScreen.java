/*
 * A rebinding screen for the skill-tree open key, the weave keys and the active-ability keys, one
 * button per key showing its binding. Clicking a button starts capture. The next key press binds
 * that key with at most one modifier, a mouse click binds that button, and Esc unbinds. Each
 * change is saved through the options file at once. The mouse wheel scrolls the rows, and buttons
 * outside the visible window are hidden and disabled. A nested subscriber adds client commands
 * that open this screen or toggle KeyPoll's debug output.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * In-game rebinding UI, independent of the controls screen:
 * click a key's button, press any key (or Esc to unbind), done. Scrollable, with
 * Reset all + persistence via the options file.
 */
public final class KeyScreen extends Screen {
    /**
     * The screen to return to on close. It is null when opened from a command, so closing then
     * leaves no screen open.
     */
    private final Screen parent;
    /**
     * The mapping waiting for input, or null when nothing is being captured. While it is set, key
     * and mouse events bind it instead of reaching the widgets.
     */
    private KeyMapping listening;
    /**
     * Index of the first visible row. layout clamps it.
     */
    private int scroll;

    /**
     * maps and buttons run in parallel: button i shows mapping i. refresh and layout both depend
     * on this order.
     */
    private final List<KeyMapping> maps = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();

    private static final int ROW = 22;

    public KeyScreen(Screen parent) {
        super(Component.m_237113_("Riftbound Keys"));
        this.parent = parent;
        maps.add(SkillKeys.OPEN);
        maps.addAll(WeaveKeys.all());
        maps.addAll(ActiveKeys.all());
    }

    @Override
    protected void m_7856_() {
        buttons.clear();
        // Buttons start at y 0, and layout then moves them to their rows based on scroll.
        int x = this.f_96543_ / 2 + 10;
        for (KeyMapping m : maps) {
            Button b = Button.m_253074_(label(m), btn -> {
                listening = m;
                refresh();
            }).m_252987_(x, 0, 110, 20).m_253136_();
            buttons.add(this.m_142416_(b));
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset all"), b -> {
            for (KeyMapping m : maps) m.m_90848_(m.m_90861_());
            // The default modifier is restored as well as the key, then save makes the defaults
            // persist.
            for (KeyMapping m : maps) m.setKeyModifierAndCode(m.getDefaultKeyModifier(), m.m_90861_());
            save();
            refresh();
        }).m_252987_(this.f_96543_ / 2 - 105, this.f_96544_ - 28, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ - 28, 100, 20).m_253136_());
        layout();
    }

    private Component label(KeyMapping m) {
        // The button being captured shows a prompt instead of its binding.
        if (m == listening) return Component.m_237113_("> press a key <");
        return m.m_90862_() ? Component.m_237113_("Not bound") : m.m_90863_();
    }

    private void refresh() {
        for (int i = 0; i < maps.size(); i++) buttons.get(i).m_93666_(label(maps.get(i)));
    }

    private int visible() {
        // The rows fill the height minus 70 pixels of header and footer, and there is always at
        // least 1. For example, a height of 240 gives (240-70)/22 = 7 rows.
        return Math.max(1, (this.f_96544_ - 70) / ROW);
    }

    private void layout() {
        // Keeps scroll between 0 and maps.size() - visible(). For example, 12 maps with 7 visible
        // rows allows 0 to 5. With fewer maps than rows, scroll stays 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, maps.size() - visible())));
        for (int i = 0; i < buttons.size(); i++) {
            int row = i - scroll;
            // Buttons outside the window are hidden and made inactive so they can't be clicked,
            // but they still get a y position.
            boolean on = row >= 0 && row < visible();
            buttons.get(i).f_93624_ = on;
            buttons.get(i).f_93623_ = on;
            buttons.get(i).m_253211_(36 + row * ROW);
        }
    }

    /**
     * Runs after every binding change so the new binding is kept in the options file.
     */
    private void save() {
        KeyMapping.m_90854_();
        Minecraft.m_91087_().f_91066_.m_92169_();
    }

    private void bind(KeyMapping m, InputConstants.Key key, KeyModifier mod) {
        m.setKeyModifierAndCode(mod, key);
        save();
        // Clearing listening ends capture, and refresh then shows the new binding on its button.
        listening = null;
        refresh();
    }

    @Override
    public boolean m_7933_(int code, int scan, int mods) {
        if (listening != null) {
            if (code == GLFW.GLFW_KEY_ESCAPE) {                  // Esc = unbind
                bind(listening, InputConstants.f_84822_, KeyModifier.NONE);
                return true;
            }
            // Bare modifier keys are swallowed; keep listening for the real key.
            if (code == GLFW.GLFW_KEY_LEFT_SHIFT || code == GLFW.GLFW_KEY_RIGHT_SHIFT
                    || code == GLFW.GLFW_KEY_LEFT_CONTROL || code == GLFW.GLFW_KEY_RIGHT_CONTROL
                    || code == GLFW.GLFW_KEY_LEFT_ALT || code == GLFW.GLFW_KEY_RIGHT_ALT) {
                return true;
            }
            // Only one modifier is kept, checked in the order Alt, Control, Shift. For example,
            // Ctrl+Shift+K binds Control+K.
            KeyModifier mod = (mods & GLFW.GLFW_MOD_ALT) != 0 ? KeyModifier.ALT
                    : (mods & GLFW.GLFW_MOD_CONTROL) != 0 ? KeyModifier.CONTROL
                    : (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? KeyModifier.SHIFT : KeyModifier.NONE;
            bind(listening, InputConstants.m_84827_(code, scan), mod);
            return true;
        }
        return super.m_7933_(code, scan, mods);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (listening != null) {
            // Any mouse button pressed during capture, the left one included, becomes the binding
            // with no modifier. The click is consumed, so it never reaches a button.
            bind(listening, InputConstants.Type.MOUSE.m_84895_(button), KeyModifier.NONE);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Each wheel step moves one row. A positive delta (scrolling up) lowers scroll, and layout
        // clamps the result.
        scroll -= (int) Math.signum(d);
        layout();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_("Click a key, then press the new one. Esc unbinds. Scroll for more."),
                this.f_96543_ / 2, 24, 0xA0A0A0);
        // Name labels are drawn only for visible rows, on the same row as their button and 6
        // pixels lower, to sit beside the 20-pixel button.
        for (int i = 0; i < maps.size(); i++) {
            int row = i - scroll;
            if (row < 0 || row >= visible()) continue;
            g.m_280430_(this.f_96547_, Component.m_237115_(maps.get(i).m_90860_()),
                    this.f_96543_ / 2 - 150, 36 + row * ROW + 6, 0xFFFFFF);
        }
        // super draws the buttons after the background and labels.
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // Returns to the parent screen instead of simply closing.
        this.f_96541_.m_91152_(parent);
    }

    /** Client commands: /riftbound keytest toggles key debugging; /riftkeys and /riftbound keys open the screen. */
    @Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
    public static final class Cmd {
        @SubscribeEvent
        public static void cmds(RegisterClientCommandsEvent e) {
            // The screen is opened in a task handed to the client's executor, not directly inside
            // the command handler.
            Runnable open = () -> {
                var mc = Minecraft.m_91087_();
                mc.m_6937_(() -> mc.m_91152_(new KeyScreen(null)));
            };
            e.getDispatcher().register(Commands.m_82127_("riftbound")
                    .then(Commands.m_82127_("keytest")
                            .executes(c -> {
                                // Toggles the flag read by KeyPoll.pressed. While it is on, each
                                // fired key prints its name and binding in chat.
                                KeyPoll.debug = !KeyPoll.debug;
                                var mc = Minecraft.m_91087_();
                                mc.f_91074_.m_213846_(Component.m_237113_("[Riftbound] key test "
                                        + (KeyPoll.debug ? "ON: press your keys, each one should print a line. Bindings:" : "OFF")));
                                if (KeyPoll.debug) {
                                    // This is the same mapping list as in the screen's
                                    // constructor, printed once so each fired key can be matched
                                    // to its binding.
                                    List<KeyMapping> all = new ArrayList<>();
                                    all.add(SkillKeys.OPEN);
                                    all.addAll(WeaveKeys.all());
                                    all.addAll(ActiveKeys.all());
                                    for (KeyMapping m : all) {
                                        mc.f_91074_.m_213846_(Component.m_237113_("  " + m.m_90860_() + " = " + m.m_90865_()));
                                    }
                                }
                                return 1;
                            })));
            e.getDispatcher().register(Commands.m_82127_("riftkeys")
                    .executes(c -> { open.run(); return 1; }));
            // Registering the riftbound literal a second time adds the keys child next to keytest
            // under the same command node.
            e.getDispatcher().register(Commands.m_82127_("riftbound")
                    .then(Commands.m_82127_("keys")
                            .executes(c -> { open.run(); return 1; })));
        }
    }
}
