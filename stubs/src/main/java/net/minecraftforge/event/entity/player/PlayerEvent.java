// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final Player player;
    public PlayerEvent(Player player) { super(player); this.player = player; }
    @Override public Player getEntity() { return player; }

    /** Whether the player can harvest the block (drops). */
    public static class HarvestCheck extends PlayerEvent {
        private final BlockState state;
        private boolean success;
        public HarvestCheck(Player player, BlockState state, boolean success) { super(player); this.state = state; this.success = success; }
        public BlockState getTargetBlock() { return state; }
        public boolean canHarvest() { return success; }
        public void setCanHarvest(boolean success) { this.success = success; }
    }

    /** The name shown above the player; starts as the username. */
    public static class NameFormat extends PlayerEvent {
        private final Component username;
        private Component displayname;
        public NameFormat(Player player, Component username) { super(player); this.username = username; this.displayname = username; }
        public Component getUsername() { return username; }
        public Component getDisplayname() { return displayname; }
        public void setDisplayname(Component displayname) { this.displayname = displayname; }
    }

    /** The name in the tab list; null means the default. */
    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;
        public TabListNameFormat(Player player) { super(player); }
        public Component getDisplayName() { return displayName; }
        public void setDisplayName(Component displayName) { this.displayName = displayName; }
    }

    /** A new player object replaces the old one (respawn or return from the End). */
    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;
        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) { super(newPlayer); this.original = oldPlayer; this.wasDeath = wasDeath; }
        public Player getOriginal() { return original; }
        public boolean isWasDeath() { return wasDeath; }
    }

    public static class StartTracking extends PlayerEvent {
        private final Entity target;
        public StartTracking(Player player, Entity target) { super(player); this.target = target; }
        public Entity getTarget() { return target; }
    }
    public static class StopTracking extends PlayerEvent {
        private final Entity target;
        public StopTracking(Player player, Entity target) { super(player); this.target = target; }
        public Entity getTarget() { return target; }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;
        private final Container craftMatrix;
        public ItemCraftedEvent(Player player, ItemStack crafting, Container craftMatrix) { super(player); this.crafting = crafting; this.craftMatrix = craftMatrix; }
        public ItemStack getCrafting() { return crafting; }
        public Container getInventory() { return craftMatrix; }
    }
    public static class ItemSmeltedEvent extends PlayerEvent {
        private final ItemStack smelting;
        public ItemSmeltedEvent(Player player, ItemStack crafting) { super(player); this.smelting = crafting; }
        public ItemStack getSmelting() { return smelting; }
    }
    /** A player picked up (part of) an item entity: what was taken. */
    public static class ItemPickupEvent extends PlayerEvent {
        private final net.minecraft.world.entity.item.ItemEntity originalEntity;
        private final ItemStack stack;
        public ItemPickupEvent(Player player, net.minecraft.world.entity.item.ItemEntity entity, ItemStack stack) { super(player); this.originalEntity = entity; this.stack = stack; }
        public ItemStack getStack() { return stack; }
        public net.minecraft.world.entity.item.ItemEntity getOriginalEntity() { return originalEntity; }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;
        public PlayerRespawnEvent(Player player, boolean endConquered) { super(player); this.endConquered = endConquered; }
        public boolean isEndConquered() { return endConquered; }
    }
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> fromDim, toDim;
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) { super(player); this.fromDim = fromDim; this.toDim = toDim; }
        public ResourceKey<Level> getFrom() { return fromDim; }
        public ResourceKey<Level> getTo() { return toDim; }
    }
}
