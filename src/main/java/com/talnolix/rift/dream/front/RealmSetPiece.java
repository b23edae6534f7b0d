package com.talnolix.rift.dream.front;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Landmark pieces placed into the realm: a bastion with towers and a keep, a spire, a sunken sanctum,
 * a stone circle around a tree and a colossus. Each piece tries a fixed list of sites, takes the first
 * one on open, level ground, prepares the ground it stands on and builds with its gate toward the centre.
 */
final class RealmSetPiece {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Candidate site offsets, x relative to the centre column, tried in order. */
    private static final int[][] SITES = {{-72, 96}, {80, 96}, {-110, -100}, {110, -100}, {-72, -110}, {-115, 40}, {115, 40}};

    private static final int HALF = 16;
    private final Ctx c;
    private final int kind;
    private int sx, sz, base, gate;

    private RealmSetPiece(Ctx c, int kind) {
        this.c = c;
        this.kind = kind;
    }

    static void place(Ctx c, int kind) {
        RealmSetPiece p = new RealmSetPiece(c, kind);
        if (!p.chooseSite()) return;
        // The piece is built only when overlaps reports true for the footprint plus a two-block
        // margin; a false result skips the piece entirely.
        if (!c.overlaps(p.sx - HALF - 2, p.sz - HALF - 2, p.sx + HALF + 2, p.sz + HALF + 2)) return;

        // Clear height depends on kind: 36 for spires (the pinnacle lamp sits at 34), 26 for the
        // circle and the colossus (leaves reach 21, the head lamp 22), 22 otherwise.
        p.prep(HALF, kind == 7 || kind == 10 || kind == 14 ? 36 : kind == 9 ? 26
                : kind == 11 || kind == 13 ? 26 : 22);
        // Kinds not listed here, including any unexpected value, fall through to the bastion.
        switch (kind) {
            case 7, 10, 14 -> p.spire();
            case 11, 13 -> p.colossus();
            case 4, 6 -> p.sanctum();
            case 9 -> p.circle();
            default -> p.bastion();
        }
    }

    /** The first slot that sits on level, open ground is the one the piece takes. */
    private boolean chooseSite() {
        int cx = c.cx();
        for (int[] s : SITES) {
            // Only x is shifted by the centre column; z is taken from the table as an absolute
            // coordinate.
            int x = cx + s[0], z = s[1];
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
            boolean ok = true;
            // Samples a 5 by 5 grid at 8-block spacing across the footprint, so terrain between
            // samples is not checked.
            for (int dx = -HALF; dx <= HALF && ok; dx += 8) {
                for (int dz = -HALF; dz <= HALF; dz += 8) {
                    // A closed sample rejects the whole site; the break leaves the inner loop, and
                    // the outer loop stops through ok.
                    if (!c.open(x + dx, z + dz)) { ok = false; break; }
                    int g = c.ground(x + dx, z + dz);
                    lo = Math.min(lo, g);
                    hi = Math.max(hi, g);
                }
            }
            // A site is accepted when the sampled ground varies by at most 8 blocks, for example
            // heights 60 to 68.
            if (ok && hi - lo <= 8) {
                this.sx = x;
                this.sz = z;
                // The base is the ground at the centre column, not the lowest or highest sample,
                // so prep may fill up or cut down around it.
                this.base = c.ground(x, z);
                // A site left of the centre gets gate 1, which puts the gate on the +x face and
                // toward the centre; a site on or right of it gets -1.
                this.gate = x < cx ? 1 : -1; // open toward the centre
                return true;
            }
        }
        return false;
    }

    // ---- building primitives, all in local coordinates ---------------------------------------------

    private void put(int dx, int y, int dz, BlockState s) {
        c.put(sx + dx, base + y, sz + dz, s);
    }

    private void wall(int dx, int y, int dz) {
        c.put(sx + dx, base + y, sz + dz, c.wall(sx + dx, base + y, sz + dz));
    }

    /** Levels the field under the piece and clears what was standing there. */
    private void prep(int half, int h) {
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = sx + dx, z = sz + dz;
                // Columns outside the context are skipped, so a piece near the edge is prepared
                // only partly.
                if (!c.contains(x, z)) continue;
                int g = c.ground(x, z);
                // Fills from the local ground up to the base so lower columns become solid up to
                // the level floor.
                for (int y = g + 1; y <= base; y++) c.put(x, y, z, c.wall(x, y, z));
                // Clears from just above the base up to h above the higher of ground and base, so
                // cut-down columns lose their original surface as well.
                for (int y = base + 1; y <= Math.max(g, base) + h; y++) c.put(x, y, z, AIR);
                // Rewrites the floor block last, so a column whose ground was above the base gets
                // a solid floor again.
                c.put(x, base, z, c.wall(x, base, z));
            }
        }
    }

    private static int cheb(int dx, int dz) {
        return Math.max(Math.abs(dx), Math.abs(dz));
    }

    private static double rad(int dx, int dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- bastion: crenelated wall, four towers, gatehouse ------------------------------------------

    private void bastion() {
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // Every fourth diagonal gets a crown paving stone, giving a striped yard floor.
                if (((dx + dz) & 3) == 0) put(dx, 0, dz, c.crown(dx + dz));
                if (cheb(dx, dz) != HALF) continue;
                // The gate is a 5-block-wide gap in the wall face on the gate side; its cells keep
                // wall only above y 4, forming a lintel.
                boolean gateCell = dx == gate * HALF && Math.abs(dz) <= 2;
                for (int y = 1; y <= 6; y++) if (!gateCell || y > 4) wall(dx, y, dz);
                // Alternate cells on the wall top form the crenelation.
                if (((dx + dz) & 1) == 0) wall(dx, 7, dz);
            }
        }
        for (int sgx : new int[]{-1, 1}) for (int sgz : new int[]{-1, 1}) tower(sgx * 14, sgz * 14);
        // The keep is centred four blocks toward the side away from the gate; at ±6 from its
        // centre it ends two blocks short of the corner towers.
        keep(-gate * 4); // the keep sits on the side away from the gate
        // Lamp posts are mirrored by gate, so they always stand on the gate side of the yard.
        for (int[] p : new int[][]{{8, 5}, {8, -5}, {12, 9}, {12, -9}, {5, 12}, {5, -12}}) {
            for (int y = 1; y <= 3; y++) put(gate * p[0], y, p[1], c.pillar());
            put(gate * p[0], 4, p[1], c.lamp());
        }
    }

    private void tower(int tx, int tz) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean shell = cheb(dx, dz) == 2;
                for (int y = 1; y <= 12; y++) {
                    if (shell) {
                        boolean slit = (y == 6 || y == 7) && (dx == 0 || dz == 0);
                        if (slit) put(tx + dx, y, tz + dz, AIR); else wall(tx + dx, y, tz + dz);
                    } else put(tx + dx, y, tz + dz, AIR);
                }
                wall(tx + dx, 13, tz + dz);
                if (shell && ((dx + dz) & 1) == 0) wall(tx + dx, 14, tz + dz);
            }
        }
        // Doors facing the yard, a lamp on the roof and a barrel at the base.
        int doorX = tx > 0 ? -2 : 2, doorZ = tz > 0 ? -2 : 2;
        for (int y = 1; y <= 3; y++) { put(tx + doorX, y, tz, AIR); put(tx, y, tz + doorZ, AIR); }
        put(tx, 14, tz, c.lamp());
        // tx * 7 + tz gives each corner tower a different salt, for example -98 - 14 = -112 and 98
        // + 14 = 112.
        c.barrel(sx + tx, base + 1, sz + tz, false, tx * 7 + tz);
    }

    private void keep(int kx) {
        // Four walls with slits and a parapet line; a gap in the gate wall is the door.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                int x = kx + dx;
                boolean shell = cheb(dx, dz) == 6;
                for (int y = 1; y <= 9; y++) {
                    if (shell) {
                        boolean slit = (y == 5 || y == 6) && ((dx == 0 && Math.abs(dz) == 6)
                                || (dz == 0 && Math.abs(dx) == 6) || (Math.abs(dz) == 6 && Math.abs(dx) == 3));
                        if (slit) put(x, y, dz, AIR); else wall(x, y, dz);
                    } else put(x, y, dz, AIR);
                }
                wall(x, 10, dz);
                if (shell && ((dx + dz) & 1) == 0) wall(x, 11, dz);
            }
        }
        // The door cuts three columns by four high through the keep wall on the gate side.
        for (int y = 1; y <= 4; y++) for (int dz = -1; dz <= 1; dz++) put(kx + gate * 6, y, dz, AIR);
        for (int sgx : new int[]{-1, 1}) for (int sgz : new int[]{-1, 1}) {
            for (int y = 1; y <= 9; y++) put(kx + sgx * 3, y, sgz * 3, c.pillar());
            put(kx + sgx * 2, 1, sgz * 3, c.lamp());
        }
        // A floor strip, a dais at the back and three barrels on it.
        for (int dx = -5; dx <= 5; dx++) put(kx + dx, 0, 0, c.crown(dx));
        // The dais is built on the far side from the door, three to five blocks back.
        for (int dx = 3; dx <= 5; dx++) for (int dz = -1; dz <= 1; dz++) put(kx - gate * dx, 1, dz, c.crown(dx + dz));
        c.barrel(sx + kx - gate * 5, base + 2, sz, true, 11);
        c.barrel(sx + kx - gate * 5, base + 1, sz + 3, false, 12);
        c.barrel(sx + kx - gate * 5, base + 1, sz - 3, false, 13);
        put(kx - gate * 5, 3, 0, c.lamp());
    }

    // ---- spire: a drum with a ladder bore, two landings, a crown and a pinnacle ----------------------

    private void spire() {
        // A ring of paving and an outer ring of posts.
        for (int dx = -HALF; dx <= HALF; dx++) for (int dz = -HALF; dz <= HALF; dz++) {
            double r = rad(dx, dz);
            // The r <= 14 test is redundant next to r <= 12, so the paving is the band from 10.5
            // to 12.
            if (r <= 14 && r >= 10.5 && r <= 12) put(dx, 0, dz, c.crown(dx + dz));
            else if (r > 14 && r <= HALF && ((dx + dz) & 1) == 0) put(dx, 1, dz, c.pillar());
        }
        // Flanking spires of varying height.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            // The eight posts at radius 12 land on offsets such as (12,0) and (8,8), since
            // cos(π/4)·12 ≈ 8.49 rounds to 8.
            int px = (int) Math.round(Math.cos(a) * 12), pz = (int) Math.round(Math.sin(a) * 12);
            // Heights cycle 8, 11, 14; the lower third is 3 wide, and the top two blocks take the
            // crown material.
            int h = 8 + (i % 3) * 3;
            for (int y = 1; y <= h; y++) {
                int r = y < h / 3 ? 1 : 0;
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                    put(px + dx, y, pz + dz, y > h - 2 ? c.crown(i) : c.pillar());
            }
        }
        // Drum with a hollow bore, banded every four storeys.
        for (int y = 1; y <= 28; y++) {
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                double r = rad(dx, dz);
                if (r > 4.2) continue;
                // The bore is radius 2.2, and the drum shell runs from there to 4.2.
                if (r <= 2.2) { put(dx, y, dz, AIR); continue; }
                // y / 4 alternates material every four storeys: pillar for y 1 to 3, wall for 4 to
                // 7, and so on.
                put(dx, y, dz, ((y / 4) % 2 == 0) ? c.pillar() : c.wall(sx + dx, base + y, sz + dz));
            }
        }
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST);
        // The ladder sits at dx 2 on the bore's edge, facing west; the landings and crown skip
        // this cell so the shaft stays open.
        for (int y = 1; y <= 28; y++) put(2, y, 0, ladder);
        for (int y : new int[]{9, 18}) {
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (rad(dx, dz) <= 2.2 && !(dx == 2 && dz == 0)) put(dx, y, dz, c.wall(sx + dx, base + y, sz + dz));
        }
        // The doorway clears both shell rings on the gate side at dx ±3 and ±4, three wide and
        // three high.
        for (int y = 1; y <= 3; y++) for (int dz = -1; dz <= 1; dz++) { put(gate * 4, y, dz, AIR); put(gate * 3, y, dz, AIR); }
        // Crown, parapet and a light at the top.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            double r = rad(dx, dz);
            if (r > 6.2) continue;
            if (!(dx == 2 && dz == 0)) put(dx, 28, dz, r > 5 ? c.crown(dx + dz) : c.wall(sx + dx, base + 28, sz + dz));
            if (r > 5 && r <= 6.2 && ((dx + dz) & 1) == 0) put(dx, 29, dz, c.pillar());
        }
        for (int y = 29; y <= 34; y++) put(0, y, 0, y == 34 ? c.lamp() : c.pillar());
        c.barrel(sx + 3, base + 29, sz + 3, true, 21);
        c.barrel(sx - 3, base + 29, sz - 3, false, 22);
        // This barrel stands on the first landing at y 9.
        c.barrel(sx - 2, base + 10, sz, false, 23);
        for (int[] p : new int[][]{{5, 0}, {-5, 0}, {0, 5}, {0, -5}}) put(p[0], 29, p[1], c.lamp());
    }

    private Block stairs() {
        // Kind 4 and kind 6 sanctums use different stair blocks.
        return kind == 4 ? Blocks.f_50381_ : Blocks.f_50739_;
    }

    // ---- sanctum: ringed columns, an inset floor, a sunken relic chamber and a drawn stair ---------

    private void sanctum() {
        // A single ring of columns, each capped with a lamp.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            int px = (int) Math.round(Math.cos(a) * 14), pz = (int) Math.round(Math.sin(a) * 14);
            for (int y = 1; y <= 7; y++) put(px, y, pz, y == 1 || y == 7 ? c.crown(i) : c.pillar());
            put(px, 8, pz, c.lamp());
        }
        for (int dx = -HALF; dx <= HALF; dx++) for (int dz = -HALF; dz <= HALF; dz++) {
            double r = rad(dx, dz);
            if (r > 13.4 && r < 14.6) wall(dx, 7, dz);
            if (r > 9.5 && r < 11 && ((dx + dz) & 1) == 0) put(dx, 1, dz, c.crown(dx));
        }
        // The sunken chamber: a descent, a floor ring, and the relic itself on a plinth.
        int depth = 9;
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
            boolean rim = cheb(dx, dz) == 8;
            // The pit runs from the floor down to -depth; its rim is solid, the inside is cleared,
            // and the bottom layer is wall.
            for (int y = -depth; y <= 0; y++) {
                if (rim) wall(dx, y, dz);
                else put(dx, y, dz, y == -depth ? c.wall(sx + dx, base - depth, sz + dz) : AIR);
            }
            if (rim) wall(dx, 1, dz);
        }
        BlockState st = stairs().m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        for (int i = 0; i < depth; i++) {
            // Each step moves one block south and one block down, so step i sits at dz -7 + i and
            // y -i, ending at dz 1 and y -8.
            int dz = -7 + i, y = -i;
            for (int dx = 6; dx <= 7; dx++) {
                // Fills under each stair tread down to the pit floor so the flight rests on solid
                // fill.
                for (int yy = -depth + 1; yy < y; yy++) wall(dx, yy, dz);
                put(dx, y, dz, st);
            }
        }
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            put(dx, -depth + 1, dz, c.crown(dx + dz));
        // The relic plinth sits one block above the paved pad; the large barrel goes one above it
        // at -depth + 3.
        put(0, -depth + 2, 0, c.crown(1));
        for (int[] p : new int[][]{{-5, -5}, {5, -5}, {-5, 5}, {-5, 0}}) {
            for (int y = -depth + 1; y <= -depth + 3; y++) put(p[0], y, p[1], c.pillar());
            put(p[0], -depth + 4, p[1], c.lamp());
        }
        c.barrel(sx, base - depth + 3, sz, true, 31);
        c.barrel(sx + 3, base - depth + 1, sz - 3, false, 32);
        c.barrel(sx - 3, base - depth + 1, sz + 3, false, 33);
    }

    // ---- circle: standing stones with lintels around a tree -----------------------------------------

    private void circle() {
        // A paved centre and a dotted ring of paving.
        for (int dx = -HALF; dx <= HALF; dx++) for (int dz = -HALF; dz <= HALF; dz++) {
            double r = rad(dx, dz);
            if (r <= 4.5) put(dx, 0, dz, c.crown(dx + dz));
            else if (r > 11 && r < 13.2 && ((dx + dz) & 1) == 0) put(dx, 0, dz, c.crown(dx));
        }
        int[][] stones = new int[12][];
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * i / 6;
            int px = (int) Math.round(Math.cos(a) * 12), pz = (int) Math.round(Math.sin(a) * 12);
            stones[i] = new int[]{px, pz};
            int h = 6 + (i % 4) * 2;
            for (int y = 1; y <= h; y++) for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) wall(px + dx, y, pz + dz);
            if (i % 4 == 0) put(px, h + 1, pz, c.lamp());
        }
        // Lintels between the stones, so it reads as a ring of arches rather than pillars dotted in.
        for (int i = 0; i < 12; i += 2) {
            int[] a = stones[i], b = stones[i + 1];
            // A lintel sits one block above the shorter stone of the pair, so it rests on that
            // stone.
            int top = 6 + (Math.min(i % 4, (i + 1) % 4)) * 2 + 1;
            // Steps follow the larger axis gap between the stones; the integer division walks a
            // stepped line from a to b.
            int steps = Math.max(Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1]));
            for (int s = 0; s <= steps; s++) {
                // The Math.max guard avoids division by zero if two stones round to the same spot.
                int x = a[0] + (b[0] - a[0]) * s / Math.max(1, steps);
                int z = a[1] + (b[1] - a[1]) * s / Math.max(1, steps);
                for (int dy = 0; dy <= 1; dy++) wall(x, top + dy, z);
            }
        }
        // A trunk at the centre and a crown of leaves scattered with lamps.
        for (int y = 1; y <= 18; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            put(dx, y, dz, c.pillar());
        BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        for (int dx = -6; dx <= 6; dx++) for (int dy = -4; dy <= 5; dy++) for (int dz = -6; dz <= 6; dz++) {
            // The vertical axis is weighted by 1.4, which flattens the canopy.
            double r = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.4);
            // Leaves leave out the 3 by 3 trunk column below dy 3, so the trunk shows through the
            // lower canopy.
            if (r > 5.8 || (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && dy < 3)) continue;
            // Roughly one cell in eleven becomes a lamp, chosen by a fixed hash of the offset, so
            // the pattern is the same every time.
            put(dx, 16 + dy, dz, (dx * 31 + dy * 17 + dz * 13) % 11 == 0 ? c.lamp() : leaves);
        }
        // Three barrels around the trunk.
        c.barrel(sx + 3, base + 1, sz, true, 41);
        c.barrel(sx - 3, base + 1, sz, false, 42);
        c.barrel(sx, base + 1, sz + 3, false, 43);
    }

    // ---- colossus: a figure on two legs with arms and a head, one leg a climbable shaft -------------

    private void colossus() {
        // A dotted ring of posts around the forecourt.
        for (int dx = -HALF; dx <= HALF; dx++) for (int dz = -HALF; dz <= HALF; dz++)
            if (cheb(dx, dz) >= 14 && ((dx + dz) & 1) == 0) put(dx, 1, dz, c.pillar());

        // The legs: two columns, the left one hollow.
        for (int leg = -1; leg <= 1; leg += 2) {
            int lx = leg * 4;
            for (int y = 1; y <= 8; y++) {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    // The left leg keeps only its outer ring, leaving a 3 by 3 shaft.
                    boolean hollow = leg < 0 && cheb(dx, dz) <= 1; // one leg is a shaft you can climb
                    if (hollow) put(lx + dx, y, dz, AIR); else wall(lx + dx, y, dz);
                }
            }
        }
        // A ladder up the hollow leg and a doorway into it.
        BlockState ladder = Blocks.f_50155_.m_49966_()
                .m_61124_(LadderBlock.f_54337_, Direction.EAST);
        // The ladder runs from y 1 to 12 at x -5 against the shaft's west wall and facing east, up
        // through the torso floor at y 9.
        for (int y = 1; y <= 12; y++) put(-5, y, 0, ladder);
        // The doorway is cut into the south face of the hollow leg.
        for (int y = 1; y <= 3; y++) put(-4, y, -2, AIR);

        // The torso, hollow in its lower half, with the ladder running up into it.
        for (int dx = -7; dx <= 7; dx++) for (int dz = -3; dz <= 3; dz++) {
            for (int y = 9; y <= 16; y++) {
                boolean shell = Math.abs(dx) == 7 || Math.abs(dz) == 3 || y == 9 || y == 16;
                // Skipping these cells keeps the torso floor from closing the ladder shaft.
                boolean ladderCell = dx == -5 && dz == 0 && y >= 9 && y <= 12;
                if (ladderCell) put(dx, y, dz, ladder);
                else if (!shell && y <= 12) put(dx, y, dz, AIR);
                else wall(dx, y, dz);
            }
        }
        // The ladder and its backing wall are placed again after the torso, so the ladder at y 9
        // to 12 has solid support at x -6.
        for (int y = 9; y <= 12; y++) put(-5, y, 0, ladder);
        for (int y = 9; y <= 12; y++) put(-6, y, 0, c.wall(sx - 6, base + y, sz));

        // The arms on both sides of the torso.
        for (int arm = -1; arm <= 1; arm += 2) {
            for (int y = 6; y <= 16; y++) for (int dx = 0; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++)
                wall(arm * (8 + dx), y, dz);
        }
        // The head: a solid block with two eyes set into its face.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = 17; y <= 21; y++) {
            // The eyes sit on the face toward -z.
            boolean eye = y == 19 && dz == -2 && Math.abs(dx) == 1;
            put(dx, y, dz, eye ? c.crown(1) : c.wall(sx + dx, base + y, sz + dz));
        }
        put(0, 22, 0, c.lamp()); // a lamp on top of the head

        // Pillars, lamps and barrels inside the torso.
        for (int dx = -4; dx <= 4; dx += 2) put(dx, 10, 0, dx == 0 ? c.crown(2) : c.pillar());
        put(-3, 10, 2, c.lamp());
        put(3, 10, 2, c.lamp());
        c.barrel(sx + 2, base + 10, sz + 1, true, 51);
        c.barrel(sx - 2, base + 10, sz - 1, false, 52);
        c.barrel(sx + 4, base + 10, sz - 1, false, 53);
    }

    /**
     * Access to the world the piece is built into: block placement, materials, terrain queries and loot.
     */
    interface Ctx {
        void put(int x, int y, int z, BlockState s);
        BlockState wall(int x, int y, int z);
        BlockState pillar();
        BlockState lamp();
        BlockState crown(int i);
        int ground(int x, int z);
        void barrel(int x, int y, int z, boolean large, int salt);
        boolean contains(int x, int z);
        boolean overlaps(int x0, int z0, int x1, int z1);
        boolean open(int x, int z);
        int cx();
    }
}
