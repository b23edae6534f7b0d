// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.event;

public class DropRulesEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
