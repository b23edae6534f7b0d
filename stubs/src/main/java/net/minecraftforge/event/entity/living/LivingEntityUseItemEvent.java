// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent extends net.minecraftforge.event.entity.living.LivingEvent {

    public static class Finish extends net.minecraftforge.event.entity.living.LivingEntityUseItemEvent {
    }
}
