package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.Waygate;
import com.talnolix.dream.steppe.SteppeLayout;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.CinderRegion;
import com.talnolix.rift.dream.court.GateCourt;
import com.talnolix.rift.dream.haven.Haven;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** The gates of the court colonnade (fronts, Havens, extra regions and the cinder gate) and the hub's
 * single entry gate into the court. */
public final class HubGates {
    private HubGates() {}

    /**
     * Every court gate sits at this same height; only x and z change per slot.
     */
    private static final int Y = 81;   // height of the court's gate row; slot positions come from GateCourt
    /** Id of the court gate leading to the cinder region. */
    public static final String CINDER_GATE = "court_cinder";

    private static Waygate entry;
    private static List<Waygate> cache;

    private static Waygate gate(FrontRegion r, int slot) {
        int x = GateCourt.slotX(slot), z = GateCourt.slotZ(slot);
        // The arrival point is half a block in on x and 4.5 blocks along z from the gate block, at
        // the same height.
        return new Waygate(r.hubGateId(), new BlockPos(x, Y, z), true, new Vec3(x + 0.5, Y, z + 4.5), 0,
                r.id(), r.exitGateId(), null);
    }

    /** Regions whose court gates are bound under {@link #courtId} instead of the region's hub gate id. */
    public static List<FrontRegion> extras() {
        // A new list is built on each call; isExtra scans it linearly.
        return List.of(FrontRegion.SCHOOL, FrontRegion.TOMB, FrontRegion.BLIGHT,
                FrontRegion.MIRROR, FrontRegion.LIGHT, FrontRegion.SHADOW, FrontRegion.DIVINE,
                FrontRegion.DEMONIC, FrontRegion.ATLANTIS, FrontRegion.VESPER, FrontRegion.ABYSS,
                FrontRegion.FROST);
    }
    public static boolean isExtra(FrontRegion r) { return extras().contains(r); }
    /** The court gate id of an extra region: {@code court_} plus the region key. */
    public static String courtId(FrontRegion r) { return "court_" + r.key; }

    private static Waygate extra(FrontRegion r, int slot) {
        int x = GateCourt.slotX(slot), z = GateCourt.slotZ(slot);
        return new Waygate(courtId(r), new BlockPos(x, Y, z), true, new Vec3(x + 0.5, Y, z + 4.5), 0,
                r.id(), r.exitGateId(), null);
    }

    /** The cinder gate: leads into the cinder region, linked to its "reliquary_exit" gate. */
    private static Waygate cinder(int slot) {
        int x = GateCourt.slotX(slot), z = GateCourt.slotZ(slot);
        return new Waygate(CINDER_GATE, new BlockPos(x, Y, z), true, new Vec3(x + 0.5, Y, z + 4.5), 0,
                CinderRegion.INSTANCE.id(), "reliquary_exit", null);
    }

    /** A Haven's court gate: uses the Haven's hub gate id and leads to the region named by its key. */
    private static Waygate haven(Haven h, int slot) {
        int x = GateCourt.slotX(slot), z = GateCourt.slotZ(slot);
        return new Waygate(h.hubGate, new BlockPos(x, Y, z), true, new Vec3(x + 0.5, Y, z + 4.5), 0,
                Riftbound.id(h.key), h.exitGateId(), null);
    }

    /** True if {@code hubGateId} is one of the gates in the court colonnade. */
    public static boolean inCourt(String hubGateId) {
        // Goes through courtGates(), so the first call builds and caches the gate list.
        for (var g : courtGates()) if (g.id().equals(hubGateId)) return true;
        return false;
    }

    /** The hub world's single entry gate, at the configured position on the ground, leading into the court. */
    public static synchronized Waygate entry() {
        if (entry == null) {
            int x = RiftConfig.COURT_GATE_X.get();
            int z = RiftConfig.COURT_GATE_Z.get();
            // The ground lookup takes x offset by -4096; the gate stands one block above that
            // ground.
            int y = SteppeLayout.ground(x - 4096, z - 0) + 1;
            entry = new Waygate("gate_court_road", new BlockPos(x, y, z), true,
                    new Vec3(x + 0.5, y, z + 4.5), 0, GateCourt.ID, "gate_court_exit", null);
        }
        return entry;
    }

    public static synchronized List<Waygate> courtGates() {
        // Slots must stay unique and match GateCourt's slot positions; 0–11 are front hub gates,
        // 12–17 Havens, 18–29 the regions in extras(), 30 the cinder gate. Regions that appear
        // here through extra() are bound under courtId, not their hub gate id.
        if (cache == null) cache = List.of(
                gate(FrontRegion.CRUSADE, 0), gate(FrontRegion.RIFT, 1),
                gate(FrontRegion.HIVE, 2), gate(FrontRegion.WILDHUNT, 3), gate(FrontRegion.WORMWOOD, 4),
                gate(FrontRegion.DRAGON, 5), gate(FrontRegion.WILD, 6), gate(FrontRegion.CRYSTAL, 7),
                gate(FrontRegion.STONE, 8), gate(FrontRegion.THRONE, 9), gate(FrontRegion.OASIS, 10),
                gate(FrontRegion.CARAPACE, 11),
                // The Haven gates, slots 12–17.
                haven(Haven.LANTERN_REST, 12), haven(Haven.GILDED_BAZAAR, 13), haven(Haven.HOLLOW_ANVIL, 14),
                haven(Haven.RIME_HOLLOW, 15), haven(Haven.MOSSGATE_MARKET, 16), haven(Haven.AMETHYST_REST, 17),
                extra(FrontRegion.SCHOOL, 18), extra(FrontRegion.TOMB, 19),
                extra(FrontRegion.BLIGHT, 20), extra(FrontRegion.MIRROR, 21), extra(FrontRegion.LIGHT, 22),
                extra(FrontRegion.SHADOW, 23), extra(FrontRegion.DIVINE, 24), extra(FrontRegion.DEMONIC, 25),
                extra(FrontRegion.ATLANTIS, 26), extra(FrontRegion.VESPER, 27), extra(FrontRegion.ABYSS, 28),
                extra(FrontRegion.FROST, 29),
                // The cinder gate takes the last slot.
                cinder(30));
        return cache;
    }

    /**
     * The hub exposes only the single entry gate; the colonnade gates come from courtGates().
     */
    public static List<Waygate> gates() { return List.of(entry()); }
}
