// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

/** Work scheduled on the server, tagged with the tick it was scheduled at. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) { this.tick = tick; this.runnable = runnable; }
    public int m_136254_() { return tick; }                                               // getTick
    @Override public void run() { runnable.run(); }
}
