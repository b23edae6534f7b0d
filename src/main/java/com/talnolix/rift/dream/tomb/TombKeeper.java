package com.talnolix.rift.dream.tomb;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.TombLayout;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the tomb's folk present without saved state: every 100 server ticks, for
 * every player in the tomb region, ensure exactly one of each posted kind stands
 * at its post, and top up the wandering attendants to a fixed count near the player.
 *
 * The roster is found by scanning for the entities themselves; extra copies found
 * at a post are discarded.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class TombKeeper {

    /** Posts: kind, x offset from the courtyard centre, absolute z, yaw. */
    private static final Object[][] POSTS = {
            { TombKind.SENESCHAL, -6, 143, 180f },
            { TombKind.RELIQUARIAN, 38, 88, 90f },
            { TombKind.FORGEWRIGHT, 38, 100, 90f },
    };

    /**
     * Target number of attendants within 48 blocks of each player.
     */
    private static final int ATTENDANTS = 5;

    private TombKeeper() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once every 100 ticks, at tick end.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 100 != 0) return;

        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            if (Regions.of(p) != FrontRegion.TOMB) continue;
            ServerLevel level = p.m_284548_();
            int cx = TombLayout.I.cx;

            // Exactly one of each posted kind at its post.
            for (Object[] post : POSTS) {
                TombKind kind = (TombKind) post[0];
                int x = cx + (Integer) post[1];
                int z = (Integer) post[2];
                // Posts in unloaded chunks are skipped this round.
                if (!level.m_46805_(new BlockPos(x, 74, z))) continue; // not yet loaded
                // Box around the post from y 72 to 78; a duplicate outside it is not seen.
                AABB box = new AABB(x - 3, 72.0, z - 3, x + 4, 78.0, z + 4);
                List<TombFolk> here = level.m_6443_(TombFolk.class, box, f -> f.kind() == kind);
                if (here.isEmpty()) {
                    spawn(level, kind, x + 0.5, 75.0, z + 0.5, (Float) post[3]);
                } else if (here.size() > 1) {
                    // Keeps the first found and discards the rest.
                    for (int i = 1; i < here.size(); i++) here.get(i).m_146870_();
                }
            }

            // The attendants: a handful wandering the courts near the player.
            AABB around = p.m_20191_().m_82400_(48);
            // Attendants near other players in range count too, so close players share one pool.
            int attendants = level.m_6443_(TombFolk.class, around, f -> f.kind() == TombKind.ATTENDANT).size();
            if (attendants >= ATTENDANTS) continue;
            TombKind want = TombKind.ATTENDANT;
            // At most one attendant per player per pass; up to six tries to find a spot 12 to 36
            // blocks off.
            for (int tries = 0; tries < 6; tries++) { // a few random spots around the player
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double dist = 12 + level.f_46441_.m_188500_() * 24;
                int x = (int) (p.m_20185_() + Math.cos(a) * dist);
                int z = (int) (p.m_20189_() + Math.sin(a) * dist);
                if (!TombLayout.I.inCourt(x, z) || !level.m_46805_(new BlockPos(x, 74, z))) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Only ground within three blocks of the courtyard level y 74.
                if (Math.abs(y - 74) > 3) continue;
                spawn(level, want, x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360f);
                break;
            }
        }
    }

    private static void spawn(ServerLevel level, TombKind kind, double x, double y, double z, float yaw) {
        TombFolk npc = RiftRegistry.TOMB_FOLK.get(kind).get().m_20615_(level);
        // Entity creation can yield null; then nothing is placed.
        if (npc == null) return;
        npc.m_7678_(x, y, z, yaw, 0);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        // COMMAND spawn type; finalizeSpawn runs before the entity joins the level.
        npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(npc);
    }
}
