// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
