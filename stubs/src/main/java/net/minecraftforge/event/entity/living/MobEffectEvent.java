// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent extends net.minecraftforge.event.entity.living.LivingEvent {

    public static class Applicable extends net.minecraftforge.event.entity.living.MobEffectEvent {
    }
}
