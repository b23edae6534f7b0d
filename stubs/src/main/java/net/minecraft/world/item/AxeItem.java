// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    /**
     * Lacks Minecraft's use on blocks that strips logs.
     */
    public AxeItem(Tier tier, float damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, p); }
}
