package com.talnolix.rift.dream.school;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.SchoolLayout;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The school's small standing population ({@link SchoolFolk}): a caretaker, librarian, professor and
 * groundskeeper at fixed posts, plus students and prefects topped up around each player in the school
 * region.
 *
 * <p>Runs every 100 server ticks and only touches loaded chunks. Counts are re-derived from loaded
 * entities by kind, so nothing is saved. Wanderers are not spawned near the arena.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SchoolKeeper {

    /**
     * Named posts (world x = SchoolLayout.cx + dx, z absolute), each with its facing.
     * Each stands on the floor at y=76.
     */
    private static final Object[][] POSTS = {
            {SchoolKind.CARETAKER, -6, 143, 180f},
            {SchoolKind.LIBRARIAN, -22, 80, 270f},
            {SchoolKind.PROFESSOR, -22, 30, 270f},
            {SchoolKind.GROUNDSKEEPER, -22, -19, 270f},
    };

    /**
     * Targets count per player within 48 blocks, so two players apart each keep their own six.
     */
    private static final int STUDENTS = 6;
    /**
     * A prefect is spawned only once the student count is full.
     */
    private static final int PREFECTS = 2;   // top up students first, then prefects

    private SchoolKeeper() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every hundredth server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Only players in the school region drive spawning; elsewhere nothing is checked.
            if (Regions.of(player) != FrontRegion.SCHOOL) continue;
            ServerLevel level = player.m_284548_();
            // Posts store x as an offset from the layout's centre column; z is absolute.
            int cx = SchoolLayout.I.cx;

            for (Object[] post : POSTS) {
                SchoolKind kind = (SchoolKind) post[0];
                int x = cx + (Integer) post[1];
                int z = (Integer) post[2];
                // Only fill posts whose chunk is loaded.
                if (!level.m_46805_(new BlockPos(x, 76, z))) continue;
                // A 7 by 7 box around the post from y 74 to 80; any holder of that kind inside it
                // counts.
                AABB box = new AABB(x - 3, 74, z - 3, x + 4, 80, z + 4);
                List<SchoolFolk> here = level.m_6443_(SchoolFolk.class, box, n -> n.kind() == kind);
                // When the post is held, extras beyond the first are removed and no spawn happens.
                if (!here.isEmpty()) {
                    // keep one post-holder; cull the extras
                    for (int i = 1; i < here.size(); i++) here.get(i).m_146870_();
                    continue;
                }
                // Spawns one block above the floor at 76, centred in the block.
                spawn(level, kind, x + 0.5, 77, z + 0.5, (Float) post[3]);
            }

            // Students and prefects are topped up within 48 blocks of the player.
            AABB around = player.m_20191_().m_82400_(48);
            int students = level.m_6443_(SchoolFolk.class, around, n -> n.kind() == SchoolKind.STUDENT).size();
            int prefects = level.m_6443_(SchoolFolk.class, around, n -> n.kind() == SchoolKind.PREFECT).size();
            // At most one NPC per player per run, so filling up six students takes six runs.
            SchoolKind want = students < STUDENTS ? SchoolKind.STUDENT
                    : prefects < PREFECTS ? SchoolKind.PREFECT : null;
            if (want == null) continue;
            // Up to six random spots; if none fits, it waits for the next run.
            for (int tries = 0; tries < 6; tries++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                // Distance of 12 to 36 blocks: never right beside the player and within the
                // 48-block counting box.
                double dist = 12 + level.f_46441_.m_188500_() * 24;
                int x = (int) (player.m_20185_() + Math.cos(angle) * dist);
                int z = (int) (player.m_20189_() + Math.sin(angle) * dist);
                // Spots off campus or within 40 blocks of the arena are rejected.
                if (!SchoolLayout.I.onCampus(x, z) || SchoolLayout.I.arenaDist(x, z) < 40) continue;
                if (!level.m_46805_(new BlockPos(x, 76, z))) continue;   // chunk not loaded: retry later
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Keeps spawns to ground within three blocks of the floor at 76, skipping roofs
                // and pits.
                if (Math.abs(y - 76) > 3) continue;   // too far from the floor level
                spawn(level, want, x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360f);
                break;
            }
        }
    }

    private static void spawn(ServerLevel level, SchoolKind kind, double x, double y, double z, float yaw) {
        // The entity type is registered per kind; create can return null, which is skipped.
        SchoolFolk npc = RiftRegistry.SCHOOL_FOLK.get(kind).get().m_20615_(level);
        if (npc == null) return;
        npc.m_7678_(x, y, z, yaw, 0f);
        // Head and body are set to the same yaw so a posted NPC faces its post direction straight
        // away.
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        // Finalised as a command spawn with no spawn data or tag.
        npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(npc);
    }
}
