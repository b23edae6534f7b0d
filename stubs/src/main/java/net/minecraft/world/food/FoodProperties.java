// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.food;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat, canAlwaysEat, fastFood;
    private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;

    FoodProperties(Builder b) {
        this.nutrition = b.nutrition; this.saturationModifier = b.saturationModifier; this.isMeat = b.isMeat;
        this.canAlwaysEat = b.canAlwaysEat; this.fastFood = b.fastFood; this.effects = List.copyOf(b.effects);
    }
    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
    public boolean m_38746_() { return isMeat; }
    public boolean m_38747_() { return canAlwaysEat; }
    public boolean m_38748_() { return fastFood; }
    public List<Pair<MobEffectInstance, Float>> m_38749_() {
        List<Pair<MobEffectInstance, Float>> out = new ArrayList<>();
        for (Pair<Supplier<MobEffectInstance>, Float> p : effects) out.add(Pair.of(p.getFirst() == null ? null : p.getFirst().get(), p.getSecond()));
        return out;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean isMeat, canAlwaysEat, fastFood;
        private final List<Pair<Supplier<MobEffectInstance>, Float>> effects = new ArrayList<>();

        public Builder m_38760_(int n) { this.nutrition = n; return this; }
        public Builder m_38758_(float s) { this.saturationModifier = s; return this; }
        public Builder m_38757_() { this.isMeat = true; return this; }
        public Builder m_38765_() { this.canAlwaysEat = true; return this; }
        public Builder m_38766_() { this.fastFood = true; return this; }
        public Builder m_38762_(MobEffectInstance e, float chance) { return effect(() -> e, chance); }
        public Builder effect(Supplier<MobEffectInstance> e, float chance) { effects.add(Pair.of(e, chance)); return this; }
        public FoodProperties m_38767_() { return new FoodProperties(this); }
    }
}
