// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player took the result out of an anvil. */
public class AnvilRepairEvent extends PlayerEvent {
    private final ItemStack left, right, output;
    private float breakChance = 0.12f;
    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output) {
        super(player);
        this.left = left; this.right = right; this.output = output;
    }
    public ItemStack getOutput() { return output; }
    public ItemStack getLeft() { return left; }
    public ItemStack getRight() { return right; }
    public float getBreakChance() { return breakChance; }
    public void setBreakChance(float breakChance) { this.breakChance = breakChance; }
}
