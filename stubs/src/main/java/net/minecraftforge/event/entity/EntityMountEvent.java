// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityMountEvent extends net.minecraftforge.event.entity.EntityEvent {
}
