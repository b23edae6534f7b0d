// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
}
