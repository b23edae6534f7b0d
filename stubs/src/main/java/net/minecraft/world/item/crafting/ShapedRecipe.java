// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe, net.minecraftforge.common.crafting.IShapedRecipe<CraftingContainer> {
    final int width, height;
    final NonNullList<Ingredient> recipeItems;
    final ItemStack result;
    private final ResourceLocation id;
    final String group;

    public ShapedRecipe(ResourceLocation id, String group, int width, int height, NonNullList<Ingredient> items, ItemStack result) {
        this.id = id; this.group = group; this.width = width; this.height = height; this.recipeItems = items; this.result = result;
    }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }
    @Override public String m_6076_() { return group; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return recipeItems; }
    @Override public boolean m_8004_(int w, int h) { return w >= width && h >= height; }
    public int m_44220_() { return width; }
    public int m_44221_() { return height; }
    public int getRecipeWidth() { return width; }
    public int getRecipeHeight() { return height; }
    @Override public boolean m_142505_() {
        NonNullList<Ingredient> list = m_7527_();
        return list.isEmpty() || list.stream().filter(i -> !i.m_43947_()).anyMatch(i -> i.m_43908_().length == 0);
    }
    @Override public boolean m_5818_(CraftingContainer c, Level level) {
        for (int x = 0; x <= c.m_39347_() - width; x++)
            for (int y = 0; y <= c.m_39346_() - height; y++)
                if (matches(c, x, y, true) || matches(c, x, y, false)) return true;
        return false;
    }
    private boolean matches(CraftingContainer c, int ox, int oy, boolean mirrored) {
        for (int x = 0; x < c.m_39347_(); x++)
            for (int y = 0; y < c.m_39346_(); y++) {
                int rx = x - ox, ry = y - oy;
                Ingredient want = Ingredient.f_43901_;
                if (rx >= 0 && ry >= 0 && rx < width && ry < height)
                    want = recipeItems.get(mirrored ? width - rx - 1 + ry * width : rx + ry * width);
                if (!want.test(c.m_8020_(x + y * c.m_39347_()))) return false;
            }
        return true;
    }
    @Override public ItemStack m_5874_(CraftingContainer c, RegistryAccess access) { return result.m_41777_(); }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<String, Ingredient> key = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) {
                if (e.getKey().length() != 1) throw new JsonSyntaxException("Invalid key entry: '" + e.getKey() + "' is an invalid symbol (must be 1 character only).");
                if (" ".equals(e.getKey())) throw new JsonSyntaxException("Invalid key entry: ' ' is a reserved symbol.");
                key.put(e.getKey(), Ingredient.m_288218_(e.getValue(), false));
            }
            key.put(" ", Ingredient.f_43901_);
            JsonArray pat = json.getAsJsonArray("pattern");
            if (pat == null || pat.isEmpty()) throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
            String[] rows = new String[pat.size()];
            for (int i = 0; i < rows.length; i++) rows[i] = pat.get(i).getAsString();
            // The pattern is kept as written in this stub. Minecraft first trims blank outer rows
            // and columns, and rejects a pattern larger than the crafting grid allows.
            int w = rows[0].length(), h = rows.length;
            NonNullList<Ingredient> items = NonNullList.m_122780_(w * h, Ingredient.f_43901_);
            for (int y = 0; y < h; y++) {
                if (rows[y].length() != w) throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
                for (int x = 0; x < w; x++) {
                    Ingredient in = key.get(rows[y].substring(x, x + 1));
                    if (in == null) throw new JsonSyntaxException("Pattern references symbol '" + rows[y].charAt(x) + "' but it's not defined in the key");
                    items.set(x + w * y, in);
                }
            }
            // Unlike Minecraft, this stub does not reject key symbols that the pattern never uses.
            String group = json.has("group") ? json.get("group").getAsString() : "";
            return new ShapedRecipe(id, group, w, h, items, m_151274_(json.getAsJsonObject("result")));
        }
        @Override public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            int w = buf.m_130242_(), h = buf.m_130242_();
            String group = buf.m_130277_();
            NonNullList<Ingredient> items = NonNullList.m_122780_(w * h, Ingredient.f_43901_);
            for (int i = 0; i < items.size(); i++) items.set(i, Ingredient.m_43940_(buf));
            return new ShapedRecipe(id, group, w, h, items, buf.m_130267_());
        }
        @Override public void m_6178_(FriendlyByteBuf buf, ShapedRecipe r) {
            buf.m_130130_(r.width); buf.m_130130_(r.height); buf.m_130070_(r.group);
            for (Ingredient in : r.recipeItems) in.m_43923_(buf);
            buf.m_130055_(r.result);
        }
    }

    // Result stack from json: {"item": id, "count": n}.
    public static ItemStack m_151274_(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null) throw new JsonSyntaxException("Unknown item '" + id + "'");
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        if (count < 1) throw new JsonSyntaxException("Invalid output count: " + count);
        return new ItemStack(item, count);
    }
}
