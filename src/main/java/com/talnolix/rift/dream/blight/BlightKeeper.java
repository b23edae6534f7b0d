/*
 * On a timer, checks both camp posts near each player in the Blight region. It spawns the warden
 * or herbalist when none stands there and removes any extras. Posts are placed relative to the
 * layout's cx. Posts in unloaded chunks are skipped until a later pass.
 */
package com.talnolix.rift.dream.blight;

import net.minecraft.server.level.ServerPlayer;

/** Keeps one Blight folk of each kind at its camp post while a player is in the Blight:
 *  every 100 ticks, a missing folk is spawned and any duplicates are removed. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "shadowslave")
public final class BlightKeeper {
    private BlightKeeper() {}

    /** {kind, x offset from the layout's cx, z, yaw} */
    private static final Object[][] POSTS = {
            {BlightKind.WARDEN, -7, 146, 180f},
            {BlightKind.HERBALIST, 7, 146, 180f},
    };

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        // Runs only at the END phase of every 100th server tick.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END
                || e.getServer().m_129921_() % 100 != 0) return;
        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            // Posts are checked once per player in the region, so several players repeat the same
            // check; after the first spawn, later checks find the folk.
            if (com.talnolix.dream.region.Regions.of(p)
                    != com.talnolix.rift.dream.front.FrontRegion.BLIGHT) continue;
            net.minecraft.server.level.ServerLevel level = p.m_284548_();
            int cx = com.talnolix.rift.dream.front.BlightLayout.I.cx;
            for (Object[] post : POSTS) {
                BlightKind kind = (BlightKind) post[0];
                // For example, with cx 200 the warden stands at x 193 and the herbalist at x 207,
                // both at z 146.
                int x = cx + (int) post[1], z = (int) post[2];
                // A post whose chunk is not loaded is skipped, so folk are never created in
                // unloaded ground.
                if (!level.m_46805_(new net.minecraft.core.BlockPos(x, 72, z))) continue;
                // The search box spans seven blocks on each horizontal axis and y 70 to 76, and
                // matches only folk of this post's kind.
                java.util.List<BlightFolk> here = level.m_6443_(BlightFolk.class,
                        new net.minecraft.world.phys.AABB(x - 3, 70, z - 3, x + 4, 76, z + 4),
                        n -> n.kind() == kind);
                if (!here.isEmpty()) {
                    // Keeps the first match and discards the others.
                    for (int i = 1; i < here.size(); i++) here.get(i).m_146870_();
                    continue;
                }
                BlightFolk npc = com.talnolix.rift.RiftRegistry.BLIGHT_FOLK.get(kind).get().m_20615_(level);
                if (npc == null) continue;
                float yaw = (float) post[3];
                // The new folk is centred on the block at y 73, with the post's yaw set on the
                // body and head.
                npc.m_7678_(x + .5, 73, z + .5, yaw, 0f);
                npc.m_5616_(yaw);
                npc.m_5618_(yaw);
                npc.m_6518_(level, level.m_6436_(npc.m_20183_()),
                        net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
                level.m_7967_(npc);
            }
        }
    }
}
