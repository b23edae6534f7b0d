// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts shown at the top right, each with the client tick it was added at. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Integer> addedAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft m_94929_() { return minecraft; } // getMinecraft
    /**
     * Toasts show at once with no limit here; Minecraft queues them until a free slot opens.
     */
    public void m_94922_(Toast toast) { toasts.add(toast); addedAt.add(minecraft.getTickCount()); } // addToast
    /** getToken-matched toast of that class, or null. */
    public <T extends Toast> T m_94926_(Class<? extends T> type, Object token) {
        for (Toast t : toasts) if (type.isInstance(t) && token.equals(t.m_7283_())) return type.cast(t);
        return null;
    }

    /** Stand-in host: draws every toast (time runs with client ticks, 50 ms each); hidden ones are dropped. */
    public void render(GuiGraphics g) {
        for (int i = 0; i < toasts.size(); i++) {
            long ms = (minecraft.getTickCount() - addedAt.get(i)) * 50L;
            if (toasts.get(i).m_7172_(g, this, ms) == Toast.Visibility.HIDE) { toasts.remove(i); addedAt.remove(i); i--; }
        }
    }
}
