/*
 * Each in-game week one front region is picked from a seeded Random, and three event handlers use
 * that pick. When a realm boss in the picked region joins a level, it gets extra health and damage
 * and a purple display name. Roughly every 200 server ticks the week number is rechecked, and a
 * broadcast goes out when it changes. When a boss in the picked region dies, nearby players
 * receive Mythic Shards.
 */
package com.talnolix.rift.relic;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.entity.RealmBoss;

import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each in-game week one randomly chosen FRONT region turns Mythic (tougher realm bosses).
 * Deterministic from the week seed so all players agree. Slain Mythic bosses give Mythic Shards
 * to nearby players.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MythicFront {
    private MythicFront() {
    }

    /**
     * Fixed modifier ids let joined detect a modifier it already applied, so a boss that rejoins
     * is not boosted twice.
     */
    private static final UUID HP = UUID.fromString("7a3c1d00-5e11-4c2a-9a00-00000000b001");
    private static final UUID DMG = UUID.fromString("7a3c1d00-5e11-4c2a-9a00-00000000b002");

    /**
     * Divides the overworld's time counter by 24000 ticks per day and then by 7, so ticks 0 to
     * 167999 are week 0.
     */
    public static long week(MinecraftServer s) {
        return s.m_129783_().m_46467_() / 24000L / 7L;
    }

    public static FrontRegion current(MinecraftServer s) {
        if (!RiftConfig.MYTHIC_FRONTS.get()) return null;
        // The seed depends only on the week, so every call in the same week picks the same region;
        // week 0 seeds 17 and week 1 seeds 2654435778. FrontRegion.ALL must be non-empty because
        // nextInt(0) throws.
        Random r = new Random(week(s) * 2654435761L + 17L);
        return FrontRegion.ALL.get(r.nextInt(FrontRegion.ALL.size()));
    }

    public static boolean isMythic(RealmBoss b) {
        if (!(b.m_9236_() instanceof ServerLevel sl)) return false;
        // Returns false when the toggle is off, since current then gives null; region identity is
        // checked with ==.
        FrontRegion f = current(sl.m_7654_());
        return f != null && Regions.of(b) == f;
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof RealmBoss b) || !isMythic(b)) return;
        // Health gets +100% of base (base 100 becomes 200) and damage gets +40% (base 10 becomes
        // 14), not counting other modifiers.
        var hp = b.m_21051_(Attributes.f_22276_);
        var dm = b.m_21051_(Attributes.f_22281_);
        // Mythic bosses get +100% base health and +40% base damage, applied only once.
        if (hp != null && hp.m_22111_(HP) == null)
            hp.m_22118_(new AttributeModifier(HP, "Mythic health", 1.0, AttributeModifier.Operation.MULTIPLY_BASE));
        if (dm != null && dm.m_22111_(DMG) == null)
            dm.m_22118_(new AttributeModifier(DMG, "Mythic damage", 0.4, AttributeModifier.Operation.MULTIPLY_BASE));
        // Fill the raised health pool on first spawn only, not on every re-join.
        if (!e.loadedFromDisk()) b.m_21153_(b.m_21233_());
        // Only when this check is false does the boss get a name built from the mythic translation
        // key, a space and its type's description component.
        if (!b.m_8077_()) b.m_6593_(Component.m_237115_("ssriftbound.mythic.boss").m_130946_(" ")
                .m_7220_(b.m_6095_().m_20676_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Long.MIN_VALUE marks "not seen yet", so the first check after startup only records the week
     * and announces nothing.
     */
    private static long lastWeek = Long.MIN_VALUE;

    @SubscribeEvent
    public static void rollover(TickEvent.ServerTickEvent e) {
        // Runs only in the END phase on ticks where the counter modulo 200 equals 3, which is once
        // every 200 ticks.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 200 != 3) return;
        long w = week(e.getServer());
        boolean changed = lastWeek != Long.MIN_VALUE && w != lastWeek;
        lastWeek = w;
        FrontRegion f = current(e.getServer());
        if (changed && f != null)
            e.getServer().m_6846_().m_240416_(
                    Component.m_237110_("ssriftbound.mythic.new", Component.m_237115_("region.ssriftbound." + f.key))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        // Skips levels where f_46443_ is set, and bosses outside the current mythic region.
        if (!(e.getEntity() instanceof RealmBoss b) || b.m_9236_().f_46443_ || !isMythic(b)) return;
        // Searches the boss's bounding box grown by 48 blocks for players that pass the filter.
        for (ServerPlayer p : b.m_9236_().m_6443_(ServerPlayer.class, b.m_20191_().m_82400_(48),
                x -> x.m_6084_() && !x.m_5833_())) {
            // Each living, non-spectating player nearby gets 2 to 4 shards.
            int n = 2 + p.m_217043_().m_188503_(3);
            p.m_150109_().m_150079_(new ItemStack(Relics.MYTHIC_SHARD.get(), n));
            p.m_213846_(Component.m_237110_("ssriftbound.mythic.reward", n)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
