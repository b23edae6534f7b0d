// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;
    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
        this.base = base; this.effectiveDifficulty = calculate(base, dayTime, inhabitedTime, moonBrightness);
    }
    public Difficulty m_19048_() { return base; }
    public float m_19056_() { return effectiveDifficulty; }
    public boolean m_19049_(float f) { return effectiveDifficulty > f; } // is harder than
    public float m_19057_() { return effectiveDifficulty < 2.0F ? 0.0F : effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F; }
    private static float calculate(Difficulty d, long dayTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0.0F;
        boolean hard = d == Difficulty.HARD;
        float f = 0.75F;
        float day = Math.max(0, Math.min(1, (dayTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += day;
        float extra = 0.0F;
        extra += Math.max(0, Math.min(1, inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        extra += Math.max(0, Math.min(day, moon * 0.25F));
        if (d == Difficulty.EASY) extra *= 0.5F;
        f += extra;
        return d.m_19028_() * f;
    }
}
