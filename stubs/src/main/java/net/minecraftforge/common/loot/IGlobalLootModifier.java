// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Changes the loot of every table as it is rolled. */
public interface IGlobalLootModifier {
    /** Loot conditions as a list; the stand-in knows no condition types, so only an empty list decodes. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<LootItemCondition>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition c) { return DataResult.error(() -> "Cannot encode loot condition " + c); }
        @Override public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T in) { return DataResult.error(() -> "Unknown loot condition " + in); }
    }.listOf().xmap(l -> l.toArray(new LootItemCondition[0]), List::of);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
    Codec<? extends IGlobalLootModifier> codec();
}
