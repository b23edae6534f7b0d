// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** A player is about to pick up an item entity; cancelling or DENY leaves it, ALLOW or DEFAULT takes what fits. */
@net.minecraftforge.eventbus.api.Cancelable
@net.minecraftforge.eventbus.api.HasResult
public class EntityItemPickupEvent extends PlayerEvent {
    private final ItemEntity item;
    public EntityItemPickupEvent(Player player, ItemEntity item) { super(player); this.item = item; }
    public ItemEntity getItem() { return item; }
}
