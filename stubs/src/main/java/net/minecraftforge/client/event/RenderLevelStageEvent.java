// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Stage {
    }
}
