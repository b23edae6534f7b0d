// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingConversionEvent extends net.minecraftforge.event.entity.living.LivingEvent {

    public static class Pre extends net.minecraftforge.event.entity.living.LivingConversionEvent {
    }
}
