// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent extends net.minecraftforge.eventbus.api.Event {
}
