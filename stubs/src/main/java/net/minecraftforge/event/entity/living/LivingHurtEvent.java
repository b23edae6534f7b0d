// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
