// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components.events;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;

/** Passes mouse and key input on to its children; the clicked child takes the focus. */
public abstract class AbstractContainerEventHandler {
    private AbstractWidget focused;
    private boolean dragging;

    public abstract List<? extends AbstractWidget> m_6702_(); // children
    public AbstractWidget m_7222_() { return focused; }       // getFocused
    /** setFocused */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    public boolean m_6375_(double mx, double my, int button) { return mouseClicked(mx, my, button); } // mouseClicked
    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mx, my, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }
    /** mouseReleased */
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 0) dragging = false;
        // In this stub the release goes to the focused widget. Minecraft gives it instead to the
        // child under the mouse.
        return focused != null && focused.m_6348_(mx, my, button);
    }
    /** mouseDragged */
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
    }
    public boolean m_6050_(double mx, double my, double delta) { return mouseScrolled(mx, my, delta); } // mouseScrolled
    public boolean mouseScrolled(double mx, double my, double delta) {
        for (AbstractWidget child : List.copyOf(m_6702_())) if (child.m_5953_(mx, my) && child.m_6050_(mx, my, delta)) return true;
        return false;
    }
    public boolean m_7933_(int key, int scan, int modifiers) { return focused != null && focused.m_7933_(key, scan, modifiers); } // keyPressed
    public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }                    // charTyped
}
