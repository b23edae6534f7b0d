// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Where a curio sits: slot type id, wearer and index. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
