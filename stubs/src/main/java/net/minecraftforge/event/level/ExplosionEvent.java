// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Detonate extends net.minecraftforge.event.level.ExplosionEvent {
    }
}
