// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event.Result;

public class ForgeEventFactory {
    public static void firePlayerCraftingEvent(Player player, ItemStack crafted, Container craftMatrix) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, craftMatrix));
    }
    public static void firePlayerSmeltedEvent(Player player, ItemStack smelted) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player, smelted));
    }
    /** Whether the entity may grief: the event's ALLOW/DENY, else the mobGriefing game rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        if (entity == null) return level.m_46469_().m_46207_(GameRules.f_46132_);
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Result result = event.getResult();
        return result == Result.DEFAULT ? level.m_46469_().m_46207_(GameRules.f_46132_) : result == Result.ALLOW;
    }
}
