package com.talnolix.rift.dream;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.dream.court.GateCourtBuilder;
import com.talnolix.rift.dream.court.GateCourtRegion;
import com.talnolix.rift.dream.front.HubGates;
import com.talnolix.rift.dream.haven.HavenRegion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Walled courtyards raised around each realm's arrival point and gate exits,
 * built once each the first time a player comes near. Finished sites are
 * recorded in saved data so they are never rebuilt.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Courtyards {

    /**
     * These size constants are not read by build(), which uses its own literals of radius 14 and
     * heights 12 and 16.
     */
    public static final int R = 12;
    public static final int WALL = 2;
    public static final int HEIGHT = 12;
    public static final int TOWER = 16;
    public static final int KEEP_CLEAR = 7;
    public static final String ENTRY_KEY = "gate_court_entry_v2";

    private Courtyards() {
    }

    public record Site(String key, BlockPos centre, List<BlockPos> portals) {
    }

    private static List<Site> cache;

    /**
     * One site per distinct arrival/exit point of each Riftbound realm, plus the
     * hub's entry gate.
     */
    public static synchronized List<Site> sites() {
        // The result is cached for the life of the process. Regions and waygates must be final
        // before the first call, or later changes are never seen.
        if (cache != null) return cache;
        List<Site> out = new ArrayList<>();
        for (Region r : Regions.ALL) {
            if (r instanceof HavenRegion
                    || r instanceof GateCourtRegion)
                continue;                                       // the haven and the gate court get no courtyards
            // Realms from other namespaces get no courtyards.
            if (!"ssriftbound".equals(r.id().m_135827_())) continue;  // only this mod's realms
            // the realm's portals, kept clear by the build
            List<BlockPos> portals = new ArrayList<>();
            for (Waygate g : r.waygates()) portals.add(g.portal());
            // candidate centres: the arrival point and every gate exit, one block down
            List<Vec3> pts = new ArrayList<>();
            pts.add(r.arrival());
            for (Waygate g : r.waygates()) pts.add(g.exit());
            for (Vec3 v : pts) {
                // The centre is one block below the arrival point, so the courtyard floor sits
                // under the player's feet.
                BlockPos c = BlockPos.m_274561_(v.f_82479_, v.f_82480_ - 1, v.f_82481_);
                boolean dup = false;
                for (Site s : out) {
                    // A point within 12 blocks on both axes of an existing site is merged into it,
                    // so close arrival and exit points share one courtyard. The check looks at
                    // sites from every realm, not only the current one.
                    if (Math.abs(s.centre.m_123341_() - c.m_123341_()) <= 12
                            && Math.abs(s.centre.m_123343_() - c.m_123343_()) <= 12) { dup = true; break; }
                }
                // The key joins the realm id with the centre's x,z. Moving a gate therefore makes
                // a new key and a new build, while the old key stays in saved data.
                if (!dup) out.add(new Site(r.id() + "@" + c.m_123341_() + "," + c.m_123343_(), c, portals));
            }
        }
        Waygate entry = HubGates.entry();
        Vec3 ev = entry.exit();
        // The entry site has no portals, so nearPortal never skips any blocks for it.
        out.add(new Site(ENTRY_KEY, BlockPos.m_274561_(ev.f_82479_, ev.f_82480_ - 1, ev.f_82481_),
                List.of()));                            // the hub's entry gate
        cache = out;
        return out;
    }

    /** True within 15 blocks (on both axes) of any site's centre. */
    public static boolean inside(double x, double z) {
        for (Site s : sites()) {
            if (Math.abs(x - s.centre.m_123341_()) <= 15
                    && Math.abs(z - s.centre.m_123343_()) <= 15) return true;
        }
        return false;
    }

    /* ============================ PERSISTENCE ============================ */

    static final class Done extends SavedData {
        final Set<String> keys = new HashSet<>();

        static Done load(CompoundTag t) {
            Done d = new Done();
            // Tag type 8 is a string tag, so only string entries are read back.
            ListTag list = t.m_128437_("k", 8);
            for (int i = 0; i < list.size(); i++) d.keys.add(list.m_128778_(i));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            ListTag list = new ListTag();
            for (String k : keys) list.add(StringTag.m_129297_(k));
            t.m_128365_("k", list);
            return t;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Sweeps run once every 40 ticks (about 2 seconds), at tick offset 7.
        if (e.getServer().m_129921_() % 40 != 7) return;
        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            Region reg = Regions.of(p);
            if (reg instanceof GateCourtRegion) {
                courtRow(p, reg);
                continue;
            }
            // no courtyards are raised from the haven
            if (reg == null || reg instanceof HavenRegion) continue;
            ServerLevel level = p.m_284548_();
            // The done set is per level, under the name "ssr_courtyards", and is shared with
            // courtRow.
            Done done = level.m_8895_().m_164861_(
                    Done::load, Done::new, "ssr_courtyards");
            for (Site s : sites()) {
                if (done.keys.contains(s.key)) continue;
                boolean entry = ENTRY_KEY.equals(s.key);
                // the entry site is handled only from the Pale Steppe, once its ground is built
                if (entry && reg != Regions.PALE_STEPPE) continue;
                if (entry && !RegionWorld.get(
                        level, reg).isBuiltAt(s.centre.m_123341_(), s.centre.m_123343_())) continue;
                // A site is built only when a player is within 64 blocks on both axes.
                if (Math.abs(p.m_20185_() - s.centre.m_123341_()) > 64
                        || Math.abs(p.m_20189_() - s.centre.m_123343_()) > 64) continue;
                int span = 15;  // the court reach plus margin
                int cx = s.centre.m_123341_(), cz = s.centre.m_123343_(), y = s.centre.m_123342_();
                boolean loaded = true;
                // Nine points spread across ±15 blocks must be loaded, so the build never forces
                // chunk loading or leaves a wall half-built at a chunk edge.
                for (int dx : new int[]{-span, 0, span})
                    for (int dz : new int[]{-span, 0, span})
                        loaded &= level.m_46805_(new BlockPos(cx + dx, y, cz + dz));
                if (!loaded) continue;                      // retry next sweep
                if (!entry) build(level, s);
                if (entry) {
                    // the entry site rebuilds the hub's entry gate instead of a courtyard
                    RegionWorld w = RegionWorld.get(level, reg);
                    reg.builder(level, w).rebuildGate(HubGates.entry());
                }
                // The key is marked and the data flagged dirty right after building, so the site
                // is never rebuilt after a restart.
                done.keys.add(s.key);
                done.m_77762_();
                // This return ends the whole sweep, including for any remaining players, which
                // spreads heavy builds across sweeps.
                return;                                      // at most one build per sweep
            }
        }
    }

    /** Rebuilds the court gates in two batches on separate sweeps: from index 15, then from index 18. */
    private static void courtRow(ServerPlayer p, Region reg) {
        ServerLevel level = p.m_284548_();
        Done done = level.m_8895_().m_164861_(
                Done::load, Done::new, "ssr_courtyards");
        // Only one batch runs per sweep. The second batch waits until the first key is recorded.
        if (!done.keys.contains("court_row4")) {
            courtRow(level, reg, done, 15, "court_row4");
        } else if (!done.keys.contains("court_row5")) {
            courtRow(level, reg, done, 18, "court_row5");
        }
    }

    private static void courtRow(ServerLevel level, Region reg, Done done, int from, String key) {
        RegionWorld world = RegionWorld.get(level, reg);
        List<Waygate> gates = HubGates.courtGates();
        // Chunks are loaded up front so the gate rebuilds below write into loaded terrain. Fewer
        // than 16 or 19 gates makes the loop empty, but the key is still recorded.
        for (int i = from; i < gates.size(); i++) {       // load the gates' chunks first
            Waygate g = gates.get(i);
            level.m_6325_(g.portal().m_123341_() >> 4, g.portal().m_123343_() >> 4);
        }
        for (int i = from; i < gates.size(); i++) {
            reg.builder(level, world).rebuildGate(gates.get(i));
            GateCourtBuilder.dressLive(level, gates.get(i));
        }
        done.keys.add(key);
        done.m_77762_();
    }

    /** True within 7 blocks (on both axes) of any of the site's portals. */
    private static boolean nearPortal(Site s, int x, int z) {
        for (BlockPos q : s.portals)
            if (Math.abs(q.m_123341_() - x) <= 7 && Math.abs(q.m_123343_() - z) <= 7) return true;
        return false;
    }

    /** Sets a block with flag 2: clients are told, neighbours get no updates. */
    private static void put(ServerLevel level, int x, int y, int z, BlockState st) {
        level.m_7731_(new BlockPos(x, y, z), st, 2);
    }

    /** Block palette for a courtyard, picked by keywords in the site key. */
    private record Style(Block brick,
                         Block accent,
                         Block floor,
                         Block glow,
                         Block wall,
                         boolean soul) {
    }

    private static Style style(String key) {
        String k = key.toLowerCase();
        if (has(k, "frost", "ice", "stonebound", "glacier", "sunken", "meridian", "looking"))
            return new Style(Blocks.f_50354_,
                    Blocks.f_50127_,
                    Blocks.f_50472_,
                    Blocks.f_50386_,
                    Blocks.f_50615_, false);
        if (has(k, "oasis", "dragon", "radiant", "celestial", "sun", "bazaar", "vesper"))
            return new Style(Blocks.f_50062_,
                    Blocks.f_50064_,
                    Blocks.f_50471_,
                    Blocks.f_50141_,
                    Blocks.f_50613_, false);
        if (has(k, "cinder", "infernal", "anvil", "ironfall", "forge", "maw", "throne"))
            return new Style(Blocks.f_50730_,
                    Blocks.f_50735_,
                    Blocks.f_50734_,
                    Blocks.f_50701_,
                    Blocks.f_50732_, false);
        if (has(k, "umbra", "umbral", "rotwake", "sepulchre", "wormwood", "abyss", "hive", "carapace"))
            return new Style(Blocks.f_152589_,
                    Blocks.f_152594_,
                    Blocks.f_152555_,
                    Blocks.f_50386_,
                    Blocks.f_152592_, true);
        return new Style(Blocks.f_50222_,
                Blocks.f_50223_,
                Blocks.f_50387_,
                Blocks.f_50141_,
                Blocks.f_50609_, false);
    }

    private static boolean has(String k, String... parts) {
        for (String p : parts) if (k.contains(p)) return true;
        return false;
    }

    private static void build(ServerLevel level, Site s) {
        int cx = s.centre.m_123341_(), cz = s.centre.m_123343_(), fy = s.centre.m_123342_();
        Style sty = style(s.key);
        var brick = sty.brick.m_49966_();
        var mossy = sty.accent.m_49966_();
        var floor = sty.floor.m_49966_();
        var air = Blocks.f_50016_.m_49966_();
        var lantern = sty.soul
                ? Blocks.f_50682_.m_49966_()
                : Blocks.f_50681_.m_49966_();
        // Walls fill ring distances 13 and 14, and towers fill the 4-block corner squares out to
        // 15.
        final int outer = 14;                              // outer wall ring radius (interior is cx±12)
        for (int dx = -outer - 1; dx <= outer + 1; dx++) {
            for (int dz = -outer - 1; dz <= outer + 1; dz++) {
                int x = cx + dx, z = cz + dz;
                int d = Math.max(Math.abs(dx), Math.abs(dz)); // ring distance
                boolean tower = Math.abs(dx) >= outer - 3 && Math.abs(dz) >= outer - 3
                        && d <= outer + 1;                  // the four corner towers
                // Interior blocks lie within ring distance 12. They are skipped near portals so
                // the gate frame is never overwritten.
                if (d < 13 && !tower) {
                    // the enclosed square interior: floor + an open box of air.
                    if (nearPortal(s, x, z)) continue;
                    // Brick is laid where dx + dz is a multiple of 4, giving a diagonal pattern.
                    put(level, x, fy, z, (dx + dz & 3) == 0 ? brick : floor);
                    for (int y = 1; y <= 10; y++) put(level, x, fy + y, z, air);
                    // Only air or fluid in the three blocks under the floor is filled, so existing
                    // solid ground is kept.
                    for (int y = fy - 3; y < fy; y++)
                        if (level.m_8055_(new BlockPos(x, y, z)).m_60795_()
                                || !level.m_8055_(new BlockPos(x, y, z))
                                .m_60819_().m_76178_())   // fill air and fluids under the floor
                            put(level, x, y, z, brick);
                    continue;
                }
                if (nearPortal(s, x, z)) continue;           // never build on the portal
                int top = tower ? 16 : 12;
                // an arched opening, 5 wide and 5 high, in the middle of each wall
                boolean gate = !tower
                        && ((Math.abs(dx) <= 2 && Math.abs(dz) >= 13)
                            || (Math.abs(dz) <= 2 && Math.abs(dx) >= 13));
                int h = top;
                // Wall and tower foundations reach 6 blocks below the floor, replacing whatever is
                // there.
                for (int y = fy - 6; y <= fy; y++) put(level, x, y, z, brick);   // foundation
                for (int y = 1; y <= h; y++) {
                    // This can be negative for negative x or z, so only cells giving exactly 0 get
                    // the accent block.
                    var st = (x * 31 + z * 17 + y) % 9 == 0 ? mossy : brick; // aged
                    if (gate && y <= 5) st = air;             // the arch opening
                    put(level, x, fy + y, z, st);
                }
                if (gate) {
                    put(level, x, fy, z, floor);              // gate threshold
                } else {
                    // battlements: alternating blocks along the tower rims and
                    // the two inner wall rings.
                    boolean edge = tower ? (Math.abs(dx) >= outer || Math.abs(dz) >= outer
                                    || Math.abs(dx) == outer - 3 || Math.abs(dz) == outer - 3)
                            : (d == outer || d == outer - 1);
                    if (edge && (x + z & 1) == 0)
                        put(level, x, fy + top + 1, z, brick);
                    if (tower && Math.abs(dx) == outer - 1 && Math.abs(dz) == outer - 1) {
                        // glow block topped by a lantern on each tower
                        put(level, x, fy + top + 1, z, sty.glow.m_49966_());
                        put(level, x, fy + top + 2, z, lantern);
                    } else if (!tower && d == outer - 1 && (dx + dz) % 6 == 0
                            && Math.abs(dx) < outer - 2 && Math.abs(dz) < outer - 2) {
                        // lanterns spaced along the innermost wall ring
                        put(level, x, fy + top + 1, z, lantern);
                    }
                }
            }
        }
        // lamp posts at the four inner corners
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                int x = cx + sx * 11, z = cz + sz * 11;    // interior corner, clear of centre
                if (nearPortal(s, x, z)) continue;         // never shroud a portal
                for (int y = 1; y <= 3; y++) put(level, x, fy + y, z, sty.wall.m_49966_()); // post
                // If the lantern has the hanging property, a fresh default state is used in its
                // place. That keeps the post-top lantern in its default state.
                var le = lantern.m_61138_(LanternBlock.f_153459_)
                        ? (sty.soul
                                ? Blocks.f_50682_.m_49966_()
                                : Blocks.f_50681_.m_49966_())
                        : lantern;
                put(level, x, fy + 4, z, le);
            }
        }
    }
}
