// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface Toast {
    Object f_94894_ = new Object(); // NO_TOKEN
    ResourceLocation f_94893_ = new ResourceLocation("textures/gui/toasts.png"); // TEXTURE

    /** render: draws the toast; HIDE removes it. */
    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible);
    default Object m_7283_() { return f_94894_; } // getToken
    default int m_7828_() { return 160; }         // width
    default int m_94899_() { return 32; }         // height

    public enum Visibility {
        SHOW, HIDE;
    }
}
