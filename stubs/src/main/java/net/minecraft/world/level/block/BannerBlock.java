// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;

/**
 * Unlike the game's banner, these states carry no rotation property.
 */
public class BannerBlock extends Block {
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor color;
    public BannerBlock(DyeColor color, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); this.color = color; BY_COLOR.put(color, this); }
    @Override protected boolean isFullCube(net.minecraft.world.level.block.state.BlockState state) { return false; }
    public static Block m_49014_(DyeColor color) { Block fallback = Blocks.f_50414_; return BY_COLOR.getOrDefault(color, fallback); } // byColor
}
