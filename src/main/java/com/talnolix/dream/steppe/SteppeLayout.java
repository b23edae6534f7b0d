package com.talnolix.dream.steppe;

import com.talnolix.dream.region.RegionBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The steppe's geometry: {@link #ground} is the land surface and every
 * feature places itself by it. Rolling noise is shaped around designed
 * forms — the hold's mound, the road cuts, the pass, the river, the barrow
 * domes.
 */
public final class SteppeLayout {

    private SteppeLayout() {}

    /**
     * Centred at x 4096 with half-width 256, so the region spans x 3840..4352 and z -256..256.
     */
    public static final int CX = 4096, CZ = 0, HALF = 256;
    public static final int MIN_X = CX - HALF, MAX_X = CX + HALF;
    public static final int MIN_Z = CZ - HALF, MAX_Z = CZ + HALF;

    /** Rolling-grass noise seed. */
    static final long SHAPE_SEED = 96660895699429L;

    public static final int BASE_Y = 70;
    public static final int BOTTOM_Y = 44;

    // The hold sits up on the flattened mound.
    public static final int HOLD_Y = 84;
    public static final int HOLD_HALF = 20;
    public static final int HOLD_WALL_H = 8;
    public static final int MOUND_R = 34;      // flat top radius
    public static final int MOUND_BLEND = 26;  // sides down to the rolling ground

    // Roads.
    public static final int ROAD_HALF = 2;
    public static final int GATE_DIST = 236;

    // Pass, river and causeways.
    public static final int PASS_FROM = -175, PASS_TO = -120;
    public static final int RIVER_X = 135, RIVER_HALF = 9, RIVER_DEPTH = 8;
    public static final int CAUSEWAY_HALF = 2;

    // The steppe king's great barrow.
    public static final int KING_X = -150, KING_Z = 96;
    public static final int KING_R = 26;
    public static final int KING_H = 13;
    /** The chamber's interior half-width and height. */
    public static final int KING_ROOM_HALF = 10, KING_ROOM_H = 9;

    public static final int BARROW_R = 7; // mound radius
    public static final int BARROW_H = 4;

    public enum Zone { HOLD, ROAD, PASS, RIVER, BARROW, GREAT_BARROW, EDGE, STEPPE }

    public static boolean inRegion(double x, double z) {
        // Upper bounds are exclusive, so MAX_X and MAX_Z themselves lie outside.
        return x >= MIN_X && x < MAX_X && z >= MIN_Z && z < MAX_Z;
    }

    public static Zone zoneAt(int x, int z) {
        // Order matters: the first matching zone wins, so the hold outranks the great barrow,
        // which outranks the edge, roads and the rest.
        int lx = x - CX, lz = z - CZ;
        if (Math.abs(lx) <= HOLD_HALF && Math.abs(lz) <= HOLD_HALF) return Zone.HOLD;
        if (dist(lx, lz, KING_X, KING_Z) <= KING_R + 6) return Zone.GREAT_BARROW;
        if (edgeDistance(lx, lz) < 20) return Zone.EDGE;
        if (onNorthRoad(lx, lz) || onEastRoad(lx, lz)) {
            // The road through the pass counts as the pass.
            return (lz >= PASS_FROM && lz <= PASS_TO && Math.abs(lx) <= CAUSEWAY_HALF + 1)
                    ? Zone.PASS : Zone.ROAD;
        }
        if (lz >= PASS_FROM && lz <= PASS_TO && Math.abs(lx) <= 24) return Zone.PASS;
        // A river column inside the pass or on a road reports as those zones instead.
        if (Math.abs(lx - riverCentre(lz)) <= RIVER_HALF) return Zone.RIVER;
        // The barrow zone reaches seven blocks beyond each mound's radius, fourteen in all.
        for (Barrow b : BARROWS) if (dist(lx, lz, b.lx, b.lz) <= BARROW_R + 7) return Zone.BARROW;
        return Zone.STEPPE;
    }

    /** The hold's safe box. */
    public static boolean inHold(double x, double y, double z) {
        // The 0.5 offset centres the box on block centres; with HOLD_HALF 20 the box spans 18.5
        // each way, inside the wall.
        return Math.abs(x - CX - 0.5) <= HOLD_HALF - 1.5
                && Math.abs(z - CZ - 0.5) <= HOLD_HALF - 1.5 && y >= HOLD_Y - 1;
    }

    static boolean onNorthRoad(int lx, int lz) {
        // Roads start just outside the hold square and run four past the gate distance, to 240.
        return Math.abs(lx) <= ROAD_HALF && lz < -HOLD_HALF && lz >= -(GATE_DIST + 4);
    }
    static boolean onEastRoad(int lx, int lz) {
        return Math.abs(lz) <= ROAD_HALF && lx > HOLD_HALF && lx <= GATE_DIST + 4;
    }

    /** The river's centre line, winding with z. */
    public static int riverCentre(int lz) {
        // Swings 18 blocks either side of x 135 with a period of about 295 blocks of z (2π × 47).
        return RIVER_X + (int) Math.round(18.0 * Math.sin(lz / 47.0));
    }

    public static int edgeDistance(int lx, int lz) {
        // Distance to the nearer side of the square region; negative outside it.
        return Math.min(HALF - Math.abs(lx), HALF - Math.abs(lz));
    }

    /** The plain rolling country, before any designed form is applied. */
    static double rolling(int lx, int lz) {
        return BASE_Y + 13.0 * RegionBuilder.fractal(SHAPE_SEED, lx, lz, 88.0, 3, 1) - 4.0;
    }

    /** The surface height: the mound, road cuts, the pass's banks, the river,
     *  the king's dome, the smaller domes, then the drop at the edges. */
    public static int ground(int lx, int lz) {
        double h = rolling(lx, lz);
        // Chebyshev distance, so the mound's flat top and blend are square rather than round.
        double r = Math.max(Math.abs(lx), Math.abs(lz)); // square flat top

        // The hold's mound.
        if (r <= MOUND_R) h = HOLD_Y;
        else if (r <= MOUND_R + MOUND_BLEND) h = lerp(HOLD_Y, h, smooth((r - MOUND_R) / MOUND_BLEND));

        // Road corridors, blended into the land at their shoulders.
        if (Math.abs(lx) <= ROAD_HALF + 2 && lz < -MOUND_R && lz >= -(GATE_DIST + 12)) {
            // The weight runs 0 on the deck to 1 two blocks out, so the shoulders blend over two
            // columns.
            double w = Math.max(0, Math.abs(lx) - ROAD_HALF) / 2.0;
            h = lerp(roadHeight(lz, true), h, w);
        }
        if (Math.abs(lz) <= ROAD_HALF + 2 && lx > MOUND_R && lx <= GATE_DIST + 12) {
            double w = Math.max(0, Math.abs(lz) - ROAD_HALF) / 2.0;
            h = lerp(roadHeight(lx, false), h, w);
        }

        // The pass: banks rising either side of the road.
        if (lz >= PASS_FROM - 10 && lz <= PASS_TO + 10 && Math.abs(lx) > CAUSEWAY_HALF + 1
                && Math.abs(lx) <= KING_R) {
            // Full height over PASS_FROM..PASS_TO, easing to zero over ten blocks at either end.
            double along = smooth(1.0 - Math.max(0, Math.max(PASS_FROM - lz, lz - PASS_TO)) / 10.0);
            // One sine arch from the causeway edge out to KING_R, peaking at about 15 blocks of
            // extra height midway.
            double across = Math.sin(Math.PI * (Math.abs(lx) - CAUSEWAY_HALF - 1)
                    / (double) (KING_R - CAUSEWAY_HALF - 1));
            h += 15.0 * along * across;
        }
        double fromRiver = Math.abs(lx - riverCentre(lz));
        if (fromRiver <= RIVER_HALF + 3) {
            double t = fromRiver <= RIVER_HALF ? 1.0 : 1.0 - (fromRiver - RIVER_HALF) / 3.0;
            // The full eight-block cut across the channel, fading over three blocks of bank.
            h -= RIVER_DEPTH * smooth(t);
        }

        // The steppe king's dome.
        double dk = dist(lx, lz, KING_X, KING_Z);
        if (dk <= KING_R) {
            // A half-ellipsoid on the fixed ground level at its centre, raised by KING_H; max
            // keeps any higher land.
            h = Math.max(h, groundUnderKing() + 13.0 * Math.sqrt(1.0 - (dk / KING_R) * (dk / KING_R)));
        }

        // The smaller domes.
        for (Barrow b : BARROWS) {
            double d = dist(lx, lz, b.lx, b.lz);
            if (d <= BARROW_R) {
                // Each dome sits on the rolling height at its own centre, so the whole mound is
                // one even shape.
                h = Math.max(h, rolling(b.lx, b.lz) + 4.0 * Math.sqrt(
                        1.0 - (d / BARROW_R) * (d / BARROW_R)));
            }
        }

        // The land falls away towards the edges.
        int e = edgeDistance(lx, lz);
        // Quadratic drop over the last fourteen blocks: at the very edge that is 14 × 14 × 0.35,
        // about 69 blocks.
        if (e < 14) h -= (14 - e) * (14 - e) * 0.35;

        return (int) Math.round(h);
    }

    /** A road's deck: the rolling surface averaged along the road, blended
     *  up to the hold's level over the mound. */
    static double roadHeight(int along, boolean north) {
        double sum = 0; int n = 0;
        // Averages five samples at offsets -8, -4, 0, 4 and 8 to smooth the deck.
        for (int k = -8; k <= 8; k += 4) {
            int a = along + k;
            sum += north ? rawRoad(0, a) : rawRoad(a, 0);
            n++;
        }
        double h = sum / n;
        int d = Math.abs(along);
        // Over the mound the deck rises to HOLD_Y, using the same blend distance as the mound
        // itself.
        if (d <= MOUND_R + MOUND_BLEND) h = lerp(HOLD_Y, h, smooth(Math.max(0, d - MOUND_R) / (double) MOUND_BLEND));
        return h;
    }

    /** The uncut rolling surface a road averages for its deck. */
    private static double rawRoad(int lx, int lz) {
        return rolling(lx, lz);
    }

    /** The rolling ground at the king's barrow centre. */
    public static int groundUnderKing() {
        return (int) Math.round(rolling(KING_X, KING_Z));
    }

    /** The floor level of the king's chamber. */
    public static int kingFloor() {
        // The chamber floor equals the uncut ground at the barrow centre, so the room is dug below
        // the dome.
        return groundUnderKing();
    }

    // ---- Named positions ----

    /** The road deck height at a road column. */
    public static int roadY(int lx, int lz) {
        // Columns within the north road's width read the north deck; all others read the east deck
        // by lx.
        return (int) Math.round(Math.abs(lx) <= ROAD_HALF
                ? roadHeight(lz, true) : roadHeight(lx, false));
    }

    public static Vec3 arrival() {
        // Arrival is 6.5 blocks short of the hold's south wall, one block above the hold floor.
        return new Vec3(CX + 0.5, HOLD_Y + 1.0, CZ + HOLD_HALF - 6.5);
    }

    public static Vec3 lantern() { return new Vec3(CX + 0.5, HOLD_Y + 1.0, CZ + 0.5); }

    public static int northGateY() { return (int) Math.round(roadHeight(-GATE_DIST, true)); }
    public static int eastGateY() { return (int) Math.round(roadHeight(GATE_DIST, false)); }

    public static Vec3 kingArena() {
        return new Vec3(CX + KING_X + 0.5, kingFloor() + 1.0, CZ + KING_Z + 0.5);
    }

    public static Vec3 kingThrone() {
        return new Vec3(CX + KING_X + 0.5, kingFloor() + 1.0, CZ + KING_Z - 6.5);
    }

    // ---- The scattered barrows ----

    public record Barrow(int lx, int lz, int facing) {
        public int x() { return CX + lx; }
        public int z() { return CZ + lz; }
    }

    /**
     * Computed once at class load; ground and zoneAt read it, so changing the scatter rules moves
     * terrain.
     */
    public static final List<Barrow> BARROWS = barrows();

    /** Seeded scatter on a jittered grid, so every build places the barrows alike. */
    private static List<Barrow> barrows() {
        List<Barrow> out = new ArrayList<>();
        int pitch = 56;
        for (int i = -4; i <= 4; i++) for (int j = -4; j <= 4; j++) {
            long h = RegionBuilder.hash(SHAPE_SEED, i, j, 7);
            // Roughly 45 in 100 grid cells get a barrow.
            if (Math.floorMod(h, 100L) >= 45L) continue;
            // Jitter of -12..12 around a grid spacing of 56 keeps neighbouring barrows well apart.
            int lx = i * pitch + (int) Math.floorMod(h >>> 8, 25L) - 12;
            int lz = j * pitch + (int) Math.floorMod(h >>> 16, 25L) - 12;
            if (Math.max(Math.abs(lx), Math.abs(lz)) < 72) continue;                         // give the hold room
            if (Math.abs(lx) < 16 || Math.abs(lz) < 16) continue;                             // keep off the roads
            if (edgeDistance(lx, lz) < 34) continue;
            if (dist(lx, lz, KING_X, KING_Z) < KING_R + 30) continue;                       // clear of the king's barrow
            if (lz >= PASS_FROM - 20 && lz <= PASS_TO + 20 && Math.abs(lx) < 40) continue;  // the pass
            if (Math.abs(lx - riverCentre(lz)) < 23) continue;                                // out of the water
            // Facing is 0..3, pointing roughly back toward the hold along the dominant axis.
            int facing = Math.abs(lx) > Math.abs(lz) ? (lx > 0 ? 3 : 1) : (lz > 0 ? 0 : 2);
            out.add(new Barrow(lx, lz, facing));
        }
        return List.copyOf(out);
    }

    // ---- helpers ----

    static double dist(int ax, int az, int bx, int bz) {
        double dx = ax - bx, dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }
    /**
     * t is clamped to 0..1, so callers may pass values past either end.
     */
    static double lerp(double a, double b, double t) { return a + (b - a) * Math.max(0, Math.min(1, t)); }
    static double smooth(double t) {
        // Smoothstep: 0 and 1 at the ends with zero slope there; t = 0.5 gives 0.5.
        t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t);
    }
}
