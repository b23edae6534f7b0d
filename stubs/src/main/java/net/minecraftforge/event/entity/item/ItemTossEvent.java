// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class ItemTossEvent extends ItemEvent {
    private final Player player;
    public ItemTossEvent(net.minecraft.world.entity.item.ItemEntity entityItem, Player player) { super(entityItem); this.player = player; }
    public Player getPlayer() { return player; }
}
