// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_HOE, p); }
}
