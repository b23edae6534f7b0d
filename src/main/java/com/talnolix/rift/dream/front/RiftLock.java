package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side gate for Rift Wraiths and Tyrants: a spawn or join is cancelled
 * unless the mob carries the ALLOWED tag, or it is inside the Rift region with
 * a non-spectator player of the Rift's minimum rank within 96 blocks.
 * Spawn-egg, command and dispenser spawns are always allowed and get tagged.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class RiftLock {
    private static final String ALLOWED = "ssriftbound_rift_allowed";

    private RiftLock() {}

    static boolean isRiftMob(EntityType<?> type) {
        return type == RiftRegistry.RIFT_WRAITH.get() || type == RiftRegistry.RIFT_TYRANT.get();
    }

    private static boolean transcendentNear(ServerLevel l, Entity m) {
        for (ServerPlayer p : l.m_6907_()) {
            // 96 * 96 is compared with the squared distance, which avoids a square root.
            if (p.m_5833_() || p.m_20280_(m) > 96 * 96) continue;

            // A player with no soul data does not count.
            if (SoulDataHelper.get(p).map(d -> d.getRank().atLeast(FrontRules.minRank(FrontRegion.RIFT)))
                    .orElse(false))
                return true;
        }
        return false;
    }

    private static boolean permitted(ServerLevel l, Entity m) {
        // The tag travels with the entity, so a mob that was let in once passes this check later
        // too.
        if (m.m_19880_().contains(ALLOWED)) return true; // tagged egg/command/dispenser spawns
        // Only the x and z coordinates decide the region.
        if (Regions.at(m.m_20185_(), m.m_20189_()) != FrontRegion.RIFT) return false;
        return transcendentNear(l, m);
    }

    @SubscribeEvent
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn e) {
        if (!isRiftMob(e.getEntity().m_6095_())) return;
        MobSpawnType t = e.getSpawnType();
        // Player-directed spawns skip the rank check and get tagged, so the join check that
        // follows lets them through.
        if (t == MobSpawnType.SPAWN_EGG || t == MobSpawnType.COMMAND || t == MobSpawnType.DISPENSER) {
            e.getEntity().m_20049_(ALLOWED);
            return;
        }
        if (!permitted(e.getLevel().m_6018_(), e.getEntity())) e.setSpawnCancelled(true);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        // Mobs loaded from disk are not checked again, and neither are client-side joins.
        if (e.loadedFromDisk() || e.getLevel().f_46443_ || !isRiftMob(e.getEntity().m_6095_())) return;
        if (e.getLevel() instanceof ServerLevel l && !permitted(l, e.getEntity()))
            e.setCanceled(true);
    }
}
