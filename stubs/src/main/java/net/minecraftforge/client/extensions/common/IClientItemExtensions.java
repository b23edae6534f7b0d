// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client behaviour an item supplies through Item.initializeClient. */
public interface IClientItemExtensions {

    /** getHumanoidArmorModel: the armour model worn; the vanilla one unless replaced. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) { return original; }
}
