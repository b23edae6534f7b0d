// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public class LootTable {
    private final java.util.List<LootPool> pools = new java.util.ArrayList<>();
    private ResourceLocation lootTableId; // Forge: the id it was loaded under, given to the loot context as the queried table
    /** Forge: adds a pool to the table. */
    public void addPool(LootPool pool) { pools.add(pool); }
    public void setLootTableId(ResourceLocation id) { lootTableId = id; } // Forge

    /** Every pool rolled, then (Forge) the global loot modifiers the server loaded, in order. */
    public ObjectArrayList<ItemStack> getRandomItems(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params) {
        LootContext context = new LootContext(level, random, params, lootTableId);
        ObjectArrayList<ItemStack> rolled = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(stack -> { // a stack over its item's limit is split into full ones
            while (stack.m_41613_() > stack.m_41741_()) rolled.add(stack.m_41620_(stack.m_41741_()));
            rolled.add(stack);
        }, context);
        ObjectArrayList<ItemStack> loot = rolled;
        for (IGlobalLootModifier modifier : level.m_7654_().lootModifiers) loot = modifier.apply(loot, context);
        return loot;
    }

    /** The rolled stacks into random empty slots of the container; what finds no slot is left out. */
    public void fill(Container container, ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params) {
        ObjectArrayList<ItemStack> loot = getRandomItems(level, random, params);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) slots.add(i);
        for (int i = slots.size() - 1; i > 0; i--) java.util.Collections.swap(slots, i, random.m_188503_(i + 1));
        // Each rolled stack takes one random empty slot as it is; Minecraft also splits stacks to
        // spread them over spare slots and logs a warning when there are more stacks than slots.
        for (int i = 0; i < loot.size() && i < slots.size(); i++) container.m_6836_(slots.get(i), loot.get(i));
    }

    /** A table's JSON: pools of item and empty entries with rolls, weights and set_count. */
    public static LootTable read(JsonObject json) {
        LootTable table = new LootTable();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject o = p.getAsJsonObject();
            LootPool.Builder pool = LootPool.m_79043_().m_165133_(number(o.get("rolls")));
            for (JsonElement e : o.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.get("type").getAsString();
                LootPoolSingletonContainer.Builder<?> b;
                if (type.equals("minecraft:empty")) b = EmptyLootItem.m_79533_();
                else if (type.equals("minecraft:item")) {
                    ResourceLocation id = new ResourceLocation(entry.get("name").getAsString());
                    if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + id);
                    b = LootItem.m_79579_(BuiltInRegistries.f_257033_.m_7745_(id));
                } else throw new IllegalArgumentException("Unknown loot entry type " + type);
                if (entry.has("weight")) b.m_79707_(entry.get("weight").getAsInt());
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject fn = f.getAsJsonObject();
                    if (!fn.get("function").getAsString().equals("minecraft:set_count")) throw new IllegalArgumentException("Unknown loot function " + fn.get("function"));
                    b.m_79078_(SetItemCountFunction.m_165412_(number(fn.get("count"))));
                }
                pool.m_79076_(b);
            }
            table.addPool(pool.m_79082_());
        }
        return table;
    }

    /** A number: a plain constant, {"type": "minecraft:constant", "value"} or {"type": "minecraft:uniform", "min", "max"}. */
    private static NumberProvider number(JsonElement e) {
        if (e.isJsonPrimitive()) return ConstantValue.m_165692_(e.getAsFloat());
        JsonObject o = e.getAsJsonObject();
        String type = o.has("type") ? o.get("type").getAsString() : "minecraft:uniform";
        if (type.equals("minecraft:constant")) return ConstantValue.m_165692_(o.get("value").getAsFloat());
        if (type.equals("minecraft:uniform")) return UniformGenerator.m_165780_(o.get("min").getAsFloat(), o.get("max").getAsFloat());
        throw new IllegalArgumentException("Unknown number provider " + type);
    }
}
