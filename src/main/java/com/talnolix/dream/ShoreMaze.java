package com.talnolix.dream;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The shore's maze.
 *
 * The maze is a grid of 8x8 cells, each with a {@link ShoreLayout#WALL}-thick
 * wall on its west and north side.  A recursive backtracker carves a perfect
 * maze over the maze cells; a braid pass then opens further walls - dead ends
 * far more often than the rest - so there are loops.  The north wall of the
 * beach row gets random gaps, plus two that are always open near x=0.
 *
 * @see ShoreLayout
 */
public final class ShoreMaze {

    /**
     * In braid each closed wall is visited from both of its cells, so this chance is halved per
     * visit.
     */
    private static final float DEAD_ENDS = 0.40f;
    private static final float SALT_GAPS = 0.05f;
    /** share of the beach row's columns whose north wall is open */
    private static final float RIM_GAPS = 0.30f;

    private final long seed;
    /** cell (ci,cj) -> true where the wall east of it / south of it is open */
    private final boolean[][] openEast = new boolean[ShoreLayout.CELLS][ShoreLayout.CELLS];
    private final boolean[][] openSouth = new boolean[ShoreLayout.CELLS][ShoreLayout.CELLS];
    private final boolean[] rimGap = new boolean[ShoreLayout.CELLS];

    /**
     * Only one maze is cached. Asking for a different seed replaces it.
     */
    private static ShoreMaze cached;

    public static synchronized ShoreMaze get(long seed) {
        // The same seed always rebuilds the same maze, because the random source and the DIRS
        // order are fixed.
        if (cached == null || cached.seed != seed) cached = new ShoreMaze(seed);
        return cached;
    }

    private ShoreMaze(long seed) {
        this.seed = seed;
        RandomSource rand = RandomSource.m_216335_(seed ^ 0x6D617A65L); // "maze"
        carve(rand);
        braid(rand);
        int n = ShoreLayout.CELLS;
        for (int i = 0; i < n; i++)
            rimGap[i] = ShoreLayout.isMazeCell(i, ShoreLayout.BEACH_ROW - 1)
                && rand.m_188501_() < RIM_GAPS;
        // the two columns either side of x=0 always open onto the beach
        rimGap[ShoreLayout.cellX(0) - 1] = true;
        rimGap[ShoreLayout.cellX(0)] = true;
    }

    public long seed() { return seed; }

    public boolean openEast(int ci, int cj) {
        return inGrid(ci, cj) && openEast[ci][cj];
    }

    public boolean openSouth(int ci, int cj) {
        return inGrid(ci, cj) && openSouth[ci][cj];
    }

    /** Is the beach row's north wall open at this column? */
    public boolean beachGap(int ci) {
        // Indices outside the grid are treated as closed.
        return ci >= 0 && ci < ShoreLayout.CELLS && rimGap[ci];
    }

    /** How many openings the cell has - one means it is a dead end. */
    public int openings(int ci, int cj) {
        int n = 0;
        if (openEast(ci, cj)) n++;
        // A closed wall to a neighbour outside the grid is a closed side. This makes edge cells
        // read as dead ends.
        if (openEast(ci - 1, cj)) n++;
        if (openSouth(ci, cj)) n++;
        if (openSouth(ci, cj - 1)) n++;
        return n;
    }

    /**
     * Is this block a wall of the maze?  Cell-interior blocks are open;
     * cell-aligned walls open only where the generator removed them; the
     * maze corners are always solid, and so is everything outside the maze.
     */
    public boolean isWall(int x, int z) {
        // the strip along the map's east edge is always wall
        if (x >= ShoreLayout.MAX - ShoreLayout.WALL) return true;
        int ci = ShoreLayout.cellX(x), cj = ShoreLayout.cellZ(z);
        int wx = ShoreLayout.withinX(x), wz = ShoreLayout.withinZ(z);
        boolean westWall = wx < ShoreLayout.WALL;
        boolean northWall = wz < ShoreLayout.WALL;
        if (!ShoreLayout.isMazeCell(ci, cj)) {
            // outside the maze only the beach row's north wall has gaps
            if (cj == ShoreLayout.BEACH_ROW && northWall && !westWall) return !beachGap(ci);
            return true;
        }
        // Corner posts are solid in every cell, so openings never merge diagonally.
        if (westWall && northWall) return true;
        if (westWall) return ci == 0 || !openEast(ci - 1, cj);
        if (northWall) return cj == 0 || !openSouth(ci, cj - 1);
        return false;
    }

    // ---- the first pass: recursive backtracker over the maze cells ---------

    private void carve(RandomSource rand) {
        int n = ShoreLayout.CELLS;
        boolean[][] seen = new boolean[n][n];
        // The backtracker restarts from every unseen maze cell, so each separate patch of maze
        // cells is still carved into its own perfect maze.
        for (int si = 0; si < n; si++)
            for (int sj = 0; sj < n; sj++) {
                if (seen[si][sj] || !ShoreLayout.isMazeCell(si, sj)) continue;
                Deque<int[]> stack = new ArrayDeque<>();
                stack.push(new int[] { si, sj });
                seen[si][sj] = true;
                while (!stack.isEmpty()) {
                    int[] c = stack.peek();
                    List<int[]> next = new ArrayList<>(4);
                    for (int[] d : DIRS) {
                        int ni = c[0] + d[0], nj = c[1] + d[1];
                        if (ShoreLayout.isMazeCell(ni, nj) && !seen[ni][nj])
                            next.add(new int[] { ni, nj });
                    }
                    if (next.isEmpty()) { stack.pop(); continue; }
                    int[] pick = next.get(rand.m_188503_(next.size()));
                    open(c[0], c[1], pick[0], pick[1]);
                    seen[pick[0]][pick[1]] = true;
                    stack.push(pick);
                }
            }
    }

    // ---- the braid: second-layer carve over the perfect maze ---------------

    private void braid(RandomSource rand) {
        int n = ShoreLayout.CELLS;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                if (!ShoreLayout.isMazeCell(i, j)) continue;
                // The dead-end test runs once before the loop, so walls opened in this cell do not
                // change its chance for its remaining sides.
                boolean deadEnd = openings(i, j) == 1;
                for (int[] d : DIRS) {
                    int ni = i + d[0], nj = j + d[1];
                    if (!ShoreLayout.isMazeCell(ni, nj) || isOpen(i, j, ni, nj)) continue;
                    float chance = deadEnd ? DEAD_ENDS * 0.5f : SALT_GAPS * 0.5f;
                    if (rand.m_188501_() < chance) open(i, j, ni, nj);
                }
            }
    }

    private static final int[][] DIRS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    private void open(int ai, int aj, int bi, int bj) {
        // A wall is stored on the cell with the lower index, in the same layout that openEast()
        // and openSouth() read.
        if (ai == bi) openSouth[ai][Math.min(aj, bj)] = true;
        else openEast[Math.min(ai, bi)][aj] = true;
    }

    private boolean isOpen(int ai, int aj, int bi, int bj) {
        return ai == bi ? openSouth[ai][Math.min(aj, bj)] : openEast[Math.min(ai, bi)][aj];
    }

    private static boolean inGrid(int ci, int cj) {
        return ci >= 0 && cj >= 0 && ci < ShoreLayout.CELLS && cj < ShoreLayout.CELLS;
    }
}
