// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class ModelEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {

    public static class ModifyBakingResult extends net.minecraftforge.client.event.ModelEvent {
    }

    public static class RegisterAdditional extends net.minecraftforge.client.event.ModelEvent {
    }
}
