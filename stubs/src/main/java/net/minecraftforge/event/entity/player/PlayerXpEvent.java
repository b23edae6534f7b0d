// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) { super(player); }

    /** The player's experience points are about to change by an amount. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class XpChange extends PlayerXpEvent {
        private int amount;
        public XpChange(Player player, int amount) { super(player); this.amount = amount; }
        public int getAmount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
    }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class LevelChange extends PlayerXpEvent {
        private int levels;
        public LevelChange(Player player, int levels) { super(player); this.levels = levels; }
        public int getLevels() { return levels; }
        public void setLevels(int levels) { this.levels = levels; }
    }
}
