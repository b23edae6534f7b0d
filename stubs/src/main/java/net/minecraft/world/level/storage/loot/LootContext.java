// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

// What a loot roll knows: the level, a random, the given parameters and (Forge) the table being rolled.
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    @Nullable private final ResourceLocation queriedLootTableId;

    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params, @Nullable ResourceLocation queriedLootTableId) {
        this.level = level; this.random = random; this.params = Map.copyOf(params); this.queriedLootTableId = queriedLootTableId;
    }
    public ServerLevel m_78952_() { return level; } // getLevel
    public RandomSource m_230907_() { return random; } // getRandom
    @SuppressWarnings("unchecked") @Nullable public <T> T m_78953_(LootContextParam<T> param) { return (T) params.get(param); } // getParamOrNull
    @Nullable public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; } // Forge
}
