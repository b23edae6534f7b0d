// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;

public interface BakedModel {
    ItemOverrides m_7343_(); // getOverrides
}
