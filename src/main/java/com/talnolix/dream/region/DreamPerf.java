package com.talnolix.dream.region;

/**
 * Rolling per-tick timings over the last {@link #WINDOW} ticks, split by part,
 * plus a per-tick total and a per-tick row count.
 */
public final class DreamPerf {

    /** Number of ticks kept. */
    public static final int WINDOW = 200;

    public enum Part {
        BUILD,
        SPAWN,
        PLAYERS
    }

    /**
     * Layout: one row per Part, indexed by ordinal, and one column per tick slot.
     */
    private static final long[][] samples = new long[Part.values().length][WINDOW];
    private static final long[][] total = new long[1][WINDOW];
    private static final long[] current = new long[Part.values().length];
    private static int cursor = 0;
    private static int filled = 0;

    private static int rowsThisTick = 0;
    private static final int[] rows = new int[WINDOW];

    public static void add(Part part, long nanos) {
        current[part.ordinal()] += nanos;
    }

    public static void rows(int n) {
        rowsThisTick += n;
    }

    /** Commits this tick's per-part samples, their total and the row count to the window. */
    static void endTick() {
        // This must run once per tick. It moves the accumulated part times into the slot at cursor
        // and zeroes them for the next tick.
        long t = 0;
        for (int i = 0; i < current.length; i++) {
            samples[i][cursor] = current[i];
            t += current[i];
            current[i] = 0;
        }
        // The total is the sum of the parts for the same tick.
        total[0][cursor] = t;
        rows[cursor] = rowsThisTick;
        rowsThisTick = 0;
        cursor = (cursor + 1) % WINDOW;
        // filled grows up to WINDOW and then stays there while cursor wraps.
        filled = Math.min(WINDOW, filled + 1);
    }

    /** {mean, max} in ms over the window, for one part (null = total). */
    public static double[] stats(Part part) {
        long[] s = part == null ? total[0] : samples[part.ordinal()];
        if (filled == 0)
            return new double[] { 0, 0 };
        long sum = 0, max = 0;
        // Until the window wraps, cursor equals filled, so slots 0 to filled-1 are exactly the
        // written ones. After it wraps, all slots are read.
        for (int i = 0; i < filled; i++) {
            sum += s[i];
            max = Math.max(max, s[i]);
        }
        // Values are stored in nanoseconds, so dividing by 1e6 gives ms. For example, 2,500,000 ns
        // is 2.5 ms.
        return new double[] { (sum / (double) filled) / 1e6, max / 1e6 };
    }

    /** Ticks in the window whose total exceeded the given ms. */
    public static int overBudget(double ms) {
        int n = 0;
        // The limit is converted to nanoseconds and compared strictly. For example, 50 ms gives
        // 50,000,000, and a tick of exactly that value is not counted.
        long limit = (long) (ms * 1e6);
        for (int i = 0; i < filled; i++)
            if (total[0][i] > limit)
                n++;
        return n;
    }

    /** Rows per tick, averaged over the window. */
    public static double rowsPerTick() {
        if (filled == 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < filled; i++)
            sum += rows[i];
        return sum / (double) filled;
    }

    public static int window() {
        return filled;
    }

    private DreamPerf() {
    }
}
