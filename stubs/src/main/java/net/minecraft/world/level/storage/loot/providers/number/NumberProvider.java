// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

// A number a loot table rolls or reads.
public interface NumberProvider {
    float m_142688_(LootContext context); // getFloat
    default int m_142683_(LootContext context) { return Math.round(m_142688_(context)); } // getInt
}
