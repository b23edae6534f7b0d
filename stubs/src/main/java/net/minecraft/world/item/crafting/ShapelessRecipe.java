// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    final String group;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id; this.group = group; this.result = result; this.ingredients = ingredients;
    }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }
    @Override public String m_6076_() { return group; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int w, int h) { return w * h >= ingredients.size(); }
    @Override public ItemStack m_5874_(CraftingContainer c, RegistryAccess access) { return result.m_41777_(); }
    // Each ingredient matched by a different non-empty stack, nothing left over.
    @Override public boolean m_5818_(CraftingContainer c, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) inputs.add(c.m_8020_(i));
        return inputs.size() == ingredients.size() && assign(inputs, 0, new boolean[inputs.size()]);
    }
    private boolean assign(List<ItemStack> inputs, int k, boolean[] used) {
        if (k == ingredients.size()) return true;
        for (int i = 0; i < inputs.size(); i++)
            if (!used[i] && ingredients.get(k).test(inputs.get(i))) {
                used[i] = true;
                if (assign(inputs, k + 1, used)) return true;
                used[i] = false;
            }
        return false;
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> items = NonNullList.m_122779_();
            JsonArray a = json.getAsJsonArray("ingredients");
            for (JsonElement e : a) { Ingredient in = Ingredient.m_288218_(e, false); if (!in.m_43947_()) items.add(in); }
            // Only the empty case is rejected in this stub. Minecraft also rejects more
            // ingredients than the crafting grid holds.
            if (items.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
            String group = json.has("group") ? json.get("group").getAsString() : "";
            return new ShapelessRecipe(id, group, ShapedRecipe.m_151274_(json.getAsJsonObject("result")), items);
        }
        @Override public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130277_();
            int n = buf.m_130242_();
            NonNullList<Ingredient> items = NonNullList.m_122780_(n, Ingredient.f_43901_);
            for (int i = 0; i < n; i++) items.set(i, Ingredient.m_43940_(buf));
            return new ShapelessRecipe(id, group, buf.m_130267_(), items);
        }
        @Override public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe r) {
            buf.m_130070_(r.group); buf.m_130130_(r.ingredients.size());
            for (Ingredient in : r.ingredients) in.m_43923_(buf);
            buf.m_130055_(r.result);
        }
    }
}
