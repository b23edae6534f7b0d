package com.talnolix.clan;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.Creatures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps nightmare creatures out of warded zones in the overworld: the spawn village (when enabled
 * in the config) and warded bases. New nightmare mobs joining inside a zone are cancelled, and any
 * found inside a zone are regularly pushed back out.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KeepOut {

    private KeepOut() {
    }

    /** A square zone around a center; half is half its side length in blocks. */
    public record Zone(BlockPos center, int half) {

        boolean inside(double x, double z) {
            // Offsets are taken from the block center, so a half of 82 covers 82 blocks each way
            // from the middle of the center block.
            return Math.abs(x - center.m_123341_() - 0.5) <= half && Math.abs(z - center.m_123343_() - 0.5) <= half;
        }
    }

    /** Which mobs this concerns: hostile or known creatures from this mod or ssriftbound, except echoes and allies. */
    public static boolean nightmare(Entity e) {
        if (!(e instanceof Mob mob)) return false;
        // Tagged echoes and mobs with an ally owner are never treated as nightmare creatures.
        if (mob.m_19880_().contains("shadowslave.echo") || Allies.allyOf(mob) != null) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null) return false;
        boolean ours = id.m_135827_().equals("shadowslave") || id.m_135827_().equals("ssriftbound");
        if (!ours) return false;
        return mob instanceof Enemy || Creatures.def(mob) != null;
    }

    /** The warded zones, read fresh each time. */
    public static List<Zone> zones(MinecraftServer server) {
        List<Zone> out = new ArrayList<>();
        if (SoulConfig.KEEP_OUT_OF_SPAWN.get() && SpawnVillage.active(server))
            out.add(new Zone(server.m_129783_().m_220360_(), 82));
        out.addAll(Bases.wardedZones(server));
        return out;
    }

    public static boolean inZone(MinecraftServer server, double x, double z) {
        for (Zone zn : zones(server)) if (zn.inside(x, z)) return true;
        return false;
    }

    /** Cancels nightmare mobs newly joining the overworld inside a zone; mobs loaded from disk are left alone. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Only the overworld is warded; mobs loaded from disk are handled by the tick sweep rather
        // than cancelled.
        if (event.getLevel().m_46472_() != Level.f_46428_ || event.loadedFromDisk()) return;
        Entity e = event.getEntity();
        if (!nightmare(e)) return;
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) return;
        if (inZone(server, e.m_20185_(), e.m_20189_())) event.setCanceled(true);
    }

    /** Every ten ticks, pushes nightmare mobs that are inside a zone back out. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Runs on ticks where the count ends in 4, once per ten ticks, spreading the load away
        // from other periodic work.
        if (event.getServer().m_129921_() % 10 != 4) return;
        ServerLevel level = event.getServer().m_129783_();
        for (Zone zn : zones(event.getServer())) {
            // The box reaches one block past the zone edge sideways and 256 blocks up and down;
            // the inside test then keeps only mobs truly in the zone.
            AABB box = new AABB(zn.center()).m_82377_(zn.half() + 1, 256, zn.half() + 1);
            for (Mob m : level.m_6443_(Mob.class, box,
                    candidate -> candidate.m_6084_() && nightmare(candidate)
                            && zn.inside(candidate.m_20185_(), candidate.m_20189_())))
                pushOut(level, zn, m);
        }
    }

    /** Moves the mob onto the ground eight blocks past the zone's edge, away from the center. */
    static void pushOut(ServerLevel level, Zone zn, Mob m) {
        double dx = m.m_20185_() - zn.center().m_123341_() - 0.5;
        double dz = m.m_20189_() - zn.center().m_123343_() - 0.5;
        // A mob standing on the center gets a default direction of +x so the scale below does not
        // divide by zero.
        if (Math.abs(dx) < 0.01 && Math.abs(dz) < 0.01) dx = 1;
        // Scales by the larger axis so the target lands on the square 8 blocks past the edge: at
        // dx=10, dz=5 and half 82 the scale is 9, giving an offset of (90, 45).
        double scale = (zn.half() + 8) / Math.max(Math.abs(dx), Math.abs(dz));
        int x = (int) Math.floor(zn.center().m_123341_() + 0.5 + dx * scale);
        int z = (int) Math.floor(zn.center().m_123343_() + 0.5 + dz * scale);
        // Load the chunk so the heightmap is real before placing the mob on it.
        level.m_6325_(x >> 4, z >> 4);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Stops the path and clears the target so the mob does not walk straight back in.
        m.m_21573_().m_26573_();
        m.m_6710_(null);
        m.m_6021_(x + 0.5, y, z + 0.5);
    }
}
