// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Picks the model variant for a stack; with no overrides the model stays as it is. */
public class ItemOverrides {
    public ItemOverrides() {}
    /** resolve */
    public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return model; }
}
