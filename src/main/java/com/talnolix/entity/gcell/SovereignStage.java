package com.talnolix.entity.gcell;

/**
 * The seven forms. Everything a stage changes is a plain number in this
 * enum.
 */
public enum SovereignStage {

    //       id            mins   hp     armr  dmg spd    kb    w     h     scale rolls xp    titan
    LARVA     ("larva",         0,   150,  2,  4,  0.20, 0.00, 1.6f, 0.9f, 1.0f, 1,  0.25f, false),
    CRAWLER   ("crawler",       3,   300,  4,  7,  0.22, 0.30, 2.2f, 1.4f, 1.0f, 1,  0.50f, false),
    RISEN     ("risen",        10,   450,  6, 10,  0.25, 0.50, 2.0f, 3.6f, 1.0f, 1,  0.75f, false),
    /**
     * TITAN uses -1 (KEEP) for its stats, keeping the mob's own attributes. A width of 0 keeps its
     * registered hitbox.
     */
    TITAN     ("titan",        25,    -1, -1, -1.0,-1.0,-1.0, 0.0f, 0.0f, 1.0f, 1,  1.00f, true ),
    INCARNATE ("incarnate",    60,   700,  8, 14,  0.34, 0.60, 1.0f, 3.4f, 1.0f, 2,  1.50f, false),
    MOUND     ("mound",       115,  1100, 16, 10,  0.00, 1.00, 5.5f, 4.2f, 2.0f, 2,  2.00f, false),
    ASCENDANT ("ascendant",   170,  1600, 14, 20,  0.24, 1.00, 4.5f, 11.0f, 2.0f, 3,  3.00f, false);

    /** Sentinel: keep the mob's default attribute value. Only used by TITAN. */
    public static final double KEEP = -1;

    public final String id;
    public final int startMinutes;
    public final double maxHealth;
    public final double armor;
    public final double attackDamage;
    public final double moveSpeed;
    public final double knockbackResist;
    /** Block dimensions, not a model scale — so every stage is the size it looks. */
    public final float width;
    public final float height;
    public final float renderScale;
    public final int lootRolls;
    public final float xpMultiplier;
    public final boolean titanAttacks;

    SovereignStage(String id, int startMinutes, double maxHealth, double armor,
                   double attackDamage, double moveSpeed, double knockbackResist,
                   float width, float height, float renderScale, int lootRolls,
                   float xpMultiplier, boolean titanAttacks) {
        this.id = id;
        this.startMinutes = startMinutes;
        this.maxHealth = maxHealth;
        this.armor = armor;
        this.attackDamage = attackDamage;
        this.moveSpeed = moveSpeed;
        this.knockbackResist = knockbackResist;
        this.width = width;
        this.height = height;
        this.renderScale = renderScale;
        this.lootRolls = lootRolls;
        this.xpMultiplier = xpMultiplier;
        this.titanAttacks = titanAttacks;
    }

    /** 1-based stage number, as stored in NBT. */
    public int number() {
        return ordinal() + 1;
    }

    public long startTicks() {
        // Minutes are converted to ticks at 20 per second. Example: RISEN's 10 minutes give 12000
        // ticks, and TITAN's 25 give 30000.
        return startMinutes * 60L * 20L;
    }

    public boolean isFinal() {
        return this == ASCENDANT;
    }

    /** The stage molting graduates to, never beyond the last. */
    public SovereignStage next() {
        // ASCENDANT returns itself, so a molt at the last stage keeps it.
        return isFinal() ? this : values()[ordinal() + 1];
    }

    public static SovereignStage of(int number) {
        SovereignStage[] values = values();
        // Any number is clamped to the range 1..7, so 0 and negatives map to LARVA and anything
        // over 7 maps to ASCENDANT.
        int index = Math.max(1, Math.min(values.length, number)) - 1;
        return values[index];
    }

    /** The latest stage whose start the given age has reached. */
    public static SovereignStage forAge(long aliveTicks) {
        SovereignStage best = LARVA;
        for (SovereignStage stage : values()) {
            // Stages are listed with rising start times, so the last match is the latest stage
            // reached.
            if (aliveTicks >= stage.startTicks()) best = stage;
        }
        return best;
    }

    public String langKey() {
        return "entity.shadowslave.atomic_sovereign.stage." + id;
    }
}
