// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class ConstantValue implements NumberProvider {
    private final float value;
    ConstantValue(float value) { this.value = value; }
    public static ConstantValue m_165692_(float value) { return new ConstantValue(value); } // exactly
    @Override public float m_142688_(LootContext context) { return value; }
}
