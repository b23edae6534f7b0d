// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

// Matches stacks by a list of items and/or item tags.
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of(), List.of()); // EMPTY

    private final List<ItemStack> stacks;
    private final List<TagKey<Item>> tags;
    @Nullable private ItemStack[] itemStacks;

    protected Ingredient(List<ItemStack> stacks, List<TagKey<Item>> tags) { this.stacks = stacks; this.tags = tags; }

    public static Ingredient m_43929_(ItemLike... items) { return m_43921_(Arrays.stream(items).map(ItemStack::new)); }
    public static Ingredient m_43927_(ItemStack... stacks) { return m_43921_(Arrays.stream(stacks)); }
    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        List<ItemStack> l = stacks.filter(s -> !s.m_41619_()).toList();
        return l.isEmpty() ? f_43901_ : new Ingredient(l, List.of());
    }
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(List.of(), List.of(tag)); }

    public ItemStack[] m_43908_() { // matching stacks
        if (itemStacks == null) {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack s : stacks) out.add(s.m_41777_());
            for (TagKey<Item> tag : tags)
                for (Item item : BuiltInRegistries.f_257033_) { ItemStack s = new ItemStack(item); if (s.m_204117_(tag)) out.add(s); }
            itemStacks = out.toArray(new ItemStack[0]);
        }
        return itemStacks;
    }
    @Override public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        for (ItemStack s : stacks) if (stack.m_150930_(s.m_41720_())) return true;
        for (TagKey<Item> tag : tags) if (stack.m_204117_(tag)) return true;
        return false;
    }
    public boolean m_43947_() { return stacks.isEmpty() && tags.isEmpty(); }

    public static Ingredient m_43917_(@Nullable JsonElement json) { return m_288218_(json, true); }
    // From json: {"item": id}, {"tag": id}, or an array of those.
    public static Ingredient m_288218_(@Nullable JsonElement json, boolean allowEmpty) {
        if (json == null || json.isJsonNull()) throw new JsonSyntaxException("Item cannot be null");
        List<ItemStack> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        if (json.isJsonObject()) read(json.getAsJsonObject(), items, tags);
        else if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.isEmpty() && !allowEmpty) throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            for (JsonElement e : a) read(e.getAsJsonObject(), items, tags);
        } else throw new JsonSyntaxException("Expected item to be object or array of objects");
        return items.isEmpty() && tags.isEmpty() ? f_43901_ : new Ingredient(items, tags);
    }
    private static void read(JsonObject o, List<ItemStack> items, List<TagKey<Item>> tags) {
        if (o.has("item") && o.has("tag")) throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
        if (o.has("item")) {
            // An air item is accepted here, unlike Minecraft, which throws for it.
            ResourceLocation id = new ResourceLocation(o.get("item").getAsString());
            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
            if (item == null) throw new JsonSyntaxException("Unknown item '" + id + "'");
            items.add(new ItemStack(item));
        } else if (o.has("tag")) {
            tags.add(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(o.get("tag").getAsString())));
        } else throw new JsonParseException("An ingredient entry needs either a tag or an item");
    }
    private static class JsonParseException extends com.google.gson.JsonParseException { JsonParseException(String m) { super(m); } }

    public void m_43923_(FriendlyByteBuf buf) { // to network: the matching stacks
        ItemStack[] items = m_43908_();
        buf.m_130130_(items.length);
        for (ItemStack s : items) buf.m_130055_(s);
    }
    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(buf.m_130267_());
        return m_43921_(l.stream());
    }
    @Override public String toString() {
        List<String> parts = new ArrayList<>();
        for (ItemStack s : stacks) parts.add(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_())));
        for (TagKey<Item> t : tags) parts.add("#" + t.f_203868_());
        return "Ingredient" + parts;
    }
}
