/*
 * Builds and sends the notice cards a player sees for memories, echoes, boss arrivals, payments,
 * research, quests and goals. Each public helper picks a card kind, an icon, and translated title
 * and body lines, then passes them to send, which wraps them in one packet for a single player.
 * Mob-related cards use egg to turn an entity type into a spawn-egg icon, or an empty stack if the
 * mob has none. The last two packet values are a time value and a display length in ticks;
 * boss-soon passes a display length of 0.
 */
package com.talnolix.notice;

import com.talnolix.creature.Research;
import com.talnolix.economy.Currency;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.NoticePacket;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Convenience senders for the common notice cards. */
public final class Notices {

    /**
     * Boss-here cards and goals with a positive deadline use twice this value, 320 ticks.
     */
    private static final int SHOW_TICKS = 160; // 8 seconds

    public static void send(ServerPlayer sp, NoticePacket.Kind kind, ItemStack icon,
                            Component title, Component body, long until, int showTicks) {
        // Every helper goes through here, so this is the one place that builds the packet and
        // addresses it to a single player.
        ModNetwork.sendToPlayer(new NoticePacket(kind, icon, title, body, until, showTicks), sp);
    }

    public static void memory(ServerPlayer sp, MemoryEntry entry, boolean inVault, boolean forged) {
        // A memory stored in the vault shows a fixed vault line instead of its tier and level.
        Component body = inVault
                ? Component.m_237115_("notice.shadowslave.memory.vault")
                : MemoryDef.tierLine(entry.tier, entry.level);
        // A forged memory uses the separate forged title key; both keys take the entry's display
        // name as their argument.
        send(sp, NoticePacket.Kind.MEMORY, MemoryDef.icon(entry),
                Component.m_237110_(forged ? "notice.shadowslave.memory.forged"
                                : "notice.shadowslave.memory", entry.displayName()),
                body, 0L, SHOW_TICKS);
    }

    public static void echo(ServerPlayer sp, ResourceLocation type) {
        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(type);
        // If the id is not registered, the raw id text is used as the name, and egg(null) yields
        // an empty icon.
        Component name = t == null ? Component.m_237113_(type.toString()) : t.m_20676_();
        send(sp, NoticePacket.Kind.ECHO, egg(t),
                Component.m_237110_("notice.shadowslave.echo", name),
                Component.m_237115_("notice.shadowslave.echo.body"),
                0L, SHOW_TICKS);
    }

    public static void bossSoon(ServerPlayer sp, EntityType<?> boss, long arrives) {
        // The arrival time is passed as the packet's time value with a display length of 0, unlike
        // every other card.
        send(sp, NoticePacket.Kind.BOSS_SOON, egg(boss),
                Component.m_237110_("notice.shadowslave.boss.soon", boss.m_20676_()),
                Component.m_237115_("notice.shadowslave.boss.soon.body"),
                arrives, 0);
    }

    public static void bossHere(ServerPlayer sp, EntityType<?> boss, @Nullable String near,
                                int x, int z, long departs) {
        // Without a nearby place name, the body falls back to a coordinates-only key; otherwise
        // the name comes first, then x and z.
        Component body = near == null
                ? Component.m_237110_("notice.shadowslave.boss.here.at", x, z)
                : Component.m_237110_("notice.shadowslave.boss.here.body", near, x, z);
        send(sp, NoticePacket.Kind.BOSS_HERE, egg(boss),
                Component.m_237110_("notice.shadowslave.boss.here", boss.m_20676_()),
                body, departs, SHOW_TICKS * 2);
    }

    public static void payment(ServerPlayer sp, Currency c, long n, Component from) {
        // The icon is the currency's own item, and the amount text comes from the currency's
        // formatting of n.
        send(sp, NoticePacket.Kind.WALLET, new ItemStack(c.item()),
                Component.m_237110_("notice.shadowslave.wallet", c.amount(n)),
                Component.m_237110_("notice.shadowslave.wallet.from", from),
                0L, SHOW_TICKS);
    }

    public static void research(ServerPlayer sp, EntityType<?> type, Research.Level level) {
        // The body key ends with the level's id, so each research level needs its own translation,
        // e.g. id "basic" reads notice.shadowslave.research.basic.
        send(sp, NoticePacket.Kind.RESEARCH, egg(type),
                Component.m_237110_("notice.shadowslave.research", type.m_20676_()),
                Component.m_237115_("notice.shadowslave.research." + level.id()),
                0L, SHOW_TICKS);
    }

    public static void quest(ServerPlayer sp, ItemStack icon, Component title, Component body) {
        send(sp, NoticePacket.Kind.QUEST, icon, title, body, 0L, SHOW_TICKS);
    }

    public static void goal(ServerPlayer sp, ItemStack icon, Component title,
                            Component body, long until) {
        // A positive deadline doubles the display length to 320 ticks; 0 or a negative value keeps
        // 160.
        send(sp, NoticePacket.Kind.GOAL, icon, title, body,
                until, until > 0 ? SHOW_TICKS * 2 : SHOW_TICKS);
    }

    /** Spawn egg when the mob has one, else an empty stack. */
    public static ItemStack egg(@Nullable EntityType<?> type) {
        // A null type skips the lookup, so unregistered mobs and mobs without an egg both end up
        // with the empty stack.
        SpawnEggItem egg = type == null ? null : ForgeSpawnEggItem.fromEntityType(type);
        return egg == null ? ItemStack.f_41583_ : new ItemStack(egg);
    }

    private Notices() {}
}
