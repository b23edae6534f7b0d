// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

public class PlayLevelSoundEvent extends net.minecraftforge.eventbus.api.Event {

    public static class AtPosition extends net.minecraftforge.event.PlayLevelSoundEvent {
    }
}
