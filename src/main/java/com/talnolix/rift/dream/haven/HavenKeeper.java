package com.talnolix.rift.dream.haven;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Haven upkeep: every 100 ticks, for each player inside a haven, ensure
 * exactly one {@link HavenNpc} per role stands at each loaded, built stall —
 * spawning one if there is none, discarding extras, and putting a keeper that
 * strayed back at its post.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class HavenKeeper {
    private HavenKeeper() {
    }

    /** The stall is standing: planks under the keeper's post and two free blocks to stand in. */
    static boolean shopBuilt(ServerLevel level, BlockPos post, Haven h) {
        // Matches the builder: floor planks at 80 under the post, and y 81-82 kept clear of
        // collision.
        return level.m_8055_(post.m_7495_()).m_60713_(h.planks)
                && level.m_8055_(post).m_60812_(level, post).m_83281_()
                && level.m_8055_(post.m_7494_()).m_60812_(level, post.m_7494_()).m_83281_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 100 != 0) {
            return;
        }
        // Runs per player, so a haven with two players is checked twice per cycle; the second pass
        // finds the keeper and changes nothing.
        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            if (!(Regions.of(p) instanceof HavenRegion region)) continue;
            ServerLevel level = p.m_284548_();
            Haven h = region.haven;
            for (int i = 0; i < h.roles.size(); i++) {
                Role role = h.roles.get(i);
                double[] post = HavenLayout.post(h.cx(), i);
                BlockPos at = BlockPos.m_274561_(post[0], post[1], post[2]);
                // only staff a loaded stall that is still built
                if (!level.m_46805_(at) || !shopBuilt(level, at, h)) continue;
                // Boxes span ±3 horizontally around the post; slots lie at least 26 apart, so one
                // box never reaches a neighbouring stall.
                AABB box = new AABB(post[0] - 3, level.m_141937_(), post[2] - 3,
                        post[0] + 3, post[1] + 3, post[2] + 3);
                List<HavenNpc> here = level.m_6443_(HavenNpc.class, box,
                        n -> n.role() == role);
                if (!here.isEmpty()) {
                    // Keeps the first match and discards the rest, leaving one keeper per slot.
                    for (int k = 1; k < here.size(); k++) {
                        here.get(k).m_146870_();
                    }
                    HavenNpc keeper = here.get(0);
                    float yaw = HavenLayout.yaw(i);
                    // Repositions only past the 0.5 threshold; it also zeroes motion and the field
                    // after it.
                    if (keeper.m_20275_(post[0], post[1], post[2]) > 0.5) {
                        keeper.m_7678_(post[0], post[1], post[2], yaw, 0.0F);
                        keeper.m_5616_(yaw);
                        keeper.m_5618_(yaw);
                        keeper.m_20256_(Vec3.f_82478_);
                        keeper.f_19789_ = 0.0F;
                    }
                    continue;
                }
                HavenNpc npc = RiftRegistry.HAVEN_NPCS.get(role).get().m_20615_(level);
                // A failed creation is retried on the next 100-tick cycle.
                if (npc == null) continue;
                float yaw = HavenLayout.yaw(i);
                npc.m_7678_(post[0], post[1], post[2], yaw, 0.0F);
                npc.m_5616_(yaw);
                npc.m_5618_(yaw);
                npc.m_6518_(level, level.m_6436_(npc.m_20183_()),
                        MobSpawnType.COMMAND, null, null);
                level.m_7967_(npc);
            }
        }
    }
}
