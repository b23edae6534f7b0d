// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Both anvil slots are filled: a non-empty output set here replaces vanilla's; cancelling gives no output. */
@net.minecraftforge.eventbus.api.Cancelable
public class AnvilUpdateEvent extends net.minecraftforge.eventbus.api.Event {
    private final ItemStack left, right;
    private final String name;
    private final Player player;
    private ItemStack output = ItemStack.f_41583_;
    private int cost, materialCost;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, int cost, Player player) {
        this.left = left; this.right = right; this.name = name; this.cost = cost; this.player = player;
    }
    public ItemStack getLeft() { return left; }
    public ItemStack getRight() { return right; }
    public String getName() { return name; }
    public ItemStack getOutput() { return output; }
    public void setOutput(ItemStack output) { this.output = output; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public int getMaterialCost() { return materialCost; }
    public void setMaterialCost(int materialCost) { this.materialCost = materialCost; }
    public Player getPlayer() { return player; }
}
