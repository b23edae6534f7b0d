// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Unlike the game's shovel, using one on grass makes no path.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL, p); }
}
