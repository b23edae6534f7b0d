// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent extends net.minecraftforge.event.entity.item.ItemEvent {
}
