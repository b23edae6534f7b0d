package com.talnolix.rift.dream.court;

import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;

public final class GateCourt {
    private GateCourt() { }

    public static final ResourceLocation ID = Riftbound.id("gate_court");
    public static final String ENTRY_GATE = "gate_court_road";
    public static final String EXIT_GATE = "gate_court_exit";
    public static final int MIN_X = 40_000;
    /** Z of each row of gate slots, COLS slots to a row. */
    public static final int[] ROW_Z = { -44, -14, 16, -74 };
    public static final int COLS = 5;
    public static final int SPACING = 22;

    /** The court's centre X. */
    public static int cx() {
        // The centre is 96 blocks east of MIN_X, so 40096.
        return MIN_X + 96;
    }
    private static final int[][] EXTRA = {
        { -66, -74 }, { 66, -74 }, { -66, -44 }, { 66, -44 }, { -66, -14 },
        { 66, -14 }, { -66, 16 }, { 66, 16 }, { -44, 46 }, { -22, 46 }, { 22, 46 }, { 44, 46 }
    };
    /** Gate slots at or above this index sit in the court's wings. */
    public static final int FIRST_EXTRA = ROW_Z.length * COLS;

    /** Gate slots fill the rows left to right, then the wings one at a time. */
    public static int slotX(int index) {
        // Wing slots take their X offset from EXTRA; past index 31 the lookup falls outside the
        // array.
        if (index >= FIRST_EXTRA) {
            return cx() + EXTRA[index - FIRST_EXTRA][0];
        }
        // Columns sit 22 apart around the centre: index 0 lies at 40096 - 44 = 40052, and index 2
        // at 40096.
        return cx() + ((index % COLS) - COLS / 2) * SPACING;
    }

    public static int slotZ(int index) {
        if (index >= FIRST_EXTRA) {
            return EXTRA[index - FIRST_EXTRA][1];
        }
        // Rows follow ROW_Z's order, so the fourth row sits at z -74, north of the first; the min
        // keeps the row within the array.
        return ROW_Z[Math.min(index / COLS, ROW_Z.length - 1)];
    }
}
