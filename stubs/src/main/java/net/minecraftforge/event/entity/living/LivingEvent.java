// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {

    public static class LivingTickEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    }

    public static class LivingVisibilityEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    }
}
