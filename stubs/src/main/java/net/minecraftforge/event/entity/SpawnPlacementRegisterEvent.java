// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

public class SpawnPlacementRegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {

    public enum Operation {
        REPLACE;
    }
}
