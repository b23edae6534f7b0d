package com.talnolix.forge;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.talnolix.item.SoulShardItem;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/*
 * A Soul Forge recipe: a shaped crafting pattern like any other vanilla shaped
 * recipe, plus the *fuel* — a number of a given soul shard that the forge
 * consumes while crafting. The fuel is required in addition to the pattern,
 * and its shard is consumed when the item comes out.
 *
 * The pattern and output are an ordinary {@link ShapedRecipe}.
 */
public class SoulForgeRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final ShapedRecipe shape;
    private final Item fuel;
    private final int fuelCount;
    private final boolean upgrade;
    /**
     * Not final, because divine() sets it after construction, as the serializers do.
     */
    private boolean divine;

    /** Mark this a divine recipe: the output is made from the item in the grid, not the recipe's result. */
    public SoulForgeRecipe divine(boolean d) { this.divine = d; return this; }
    public boolean divine() { return divine; }

    public SoulForgeRecipe(ResourceLocation id, ShapedRecipe shape, Item fuel, int fuelCount, boolean upgrade) {
        this.id = id;
        this.shape = shape;
        this.fuel = fuel;
        this.fuelCount = fuelCount;
        this.upgrade = upgrade;
    }

    public int width() { return shape.m_44220_(); }
    public int height() { return shape.m_44221_(); }
    public Item fuel() { return fuel; }
    public int fuelCount() { return fuelCount; }
    public boolean upgrade() { return upgrade; }

    /** No fuel is needed, or the fuel slot holds enough of the right shard. */
    public boolean hasFuel(Container forge) {
        // Needs the exact fuel item and at least fuelCount of it. A count of 0 needs no shard at
        // all.
        return fuelCount <= 0 || (forge.m_8020_(9).m_150930_(fuel)
                && forge.m_8020_(9).m_41613_() >= fuelCount);
    }

    /** The grid holds this pattern at some offset, possibly mirrored (ignoring fuel). */
    public boolean matchesGrid(Container forge) {
        // Every placement offset inside the 3x3 grid is tried. For example, a 2x1 pattern tries ox
        // 0..1 and oy 0..2.
        for (int ox = 0; ox <= 3 - width(); ox++)
            for (int oy = 0; oy <= 3 - height(); oy++)
                if (matchesAt(forge, ox, oy, false) || matchesAt(forge, ox, oy, true)) return true;
        return false;
    }

    private boolean matchesAt(Container forge, int ox, int oy, boolean mirrored) {
        NonNullList<Ingredient> ingredients = shape.m_7527_();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int rx = x - ox, ry = y - oy;
                // Cells outside the pattern must pass the empty ingredient, so stray items reject
                // the match.
                Ingredient want = Ingredient.f_43901_;
                if (rx >= 0 && ry >= 0 && rx < width() && ry < height())
                    want = ingredients.get((mirrored ? width() - rx - 1 : rx) + ry * width());
                ItemStack have = forge.m_8020_(x + y * 3);
                if (!want.test(have)) return false;
                // Upgrades refuse memories; divine recipes refuse items that are already divine.
                if (upgrade && MemoryDef.isMemory(have)) return false;
                if (divine && DivineForge.isDivine(have)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5818_(Container forge, Level level) {
        return matchesGrid(forge) && hasFuel(forge);
    }

    @Override
    public ItemStack m_5874_(Container forge, RegistryAccess registryAccess) {
        // A divine recipe makes its output from one of the first item in the grid.
        if (divine) for (int i = 0; i < 9; i++) {
            ItemStack in = forge.m_8020_(i);
            if (!in.m_41619_()) return DivineForge.make(in.m_255036_(1));
        }
        ItemStack out = shape.m_8043_(registryAccess).m_41777_();
        // Upgrades carry the source item's tag over to the result.
        if (upgrade) for (int i = 0; i < 9; i++) {
            ItemStack in = forge.m_8020_(i);
            // The tag is copied so the result does not share it with the grid item.
            if (!in.m_41619_() && in.m_41782_()) out.m_41751_(in.m_41783_().m_6426_());
        }
        return out;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Used by recipe books. Mirroring and offsets are handled in matchesGrid.
        return width >= width() && height >= height();
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) { return shape.m_8043_(registryAccess); }

    @Override
    public NonNullList<Ingredient> m_7527_() { return shape.m_7527_(); }

    @Override
    public boolean m_142505_() { return shape.m_142505_(); }

    /**
     * Marked special, so the vanilla recipe book does not list it.
     */
    @Override
    public boolean m_5598_() { return true; }

    @Override
    public ItemStack m_8042_() { return new ItemStack(ModBlocks.SOUL_FORGE.get()); }

    @Override
    public ResourceLocation m_6423_() { return id; }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.SOUL_FORGE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return ModRecipes.SOUL_FORGE.get();
    }

    /** Reads vanilla shaped fields plus a {@code fuel} block and the {@code upgrade} and {@code divine} flags. */
    public static class Serializer implements RecipeSerializer<SoulForgeRecipe> {

        @Override
        public SoulForgeRecipe m_6729_(ResourceLocation id, JsonObject json) {
            ShapedRecipe shape = RecipeSerializer.f_44076_.m_6729_(id, json);

            JsonObject fuelJson = GsonHelper.m_13930_(json, "fuel");
            ResourceLocation fuelId = new ResourceLocation(GsonHelper.m_13906_(fuelJson, "item"));
            Item fuel = ForgeRegistries.ITEMS.getValue(fuelId);
            if (!(fuel instanceof SoulShardItem))
                throw new JsonSyntaxException("Soul Forge fuel must be a soul shard: " + fuelId);
            int count = GsonHelper.m_13824_(fuelJson, "count", 1);
            // A count of 0 is allowed and means no fuel is needed. The upper bound keeps the count
            // within one stack in the fuel slot.
            if (count < 0 || count > fuel.getMaxStackSize(new ItemStack(fuel)))
                throw new JsonSyntaxException("Soul Forge fuel count must fit in the fuel slot: " + count);

            boolean upgrade = GsonHelper.m_13855_(json, "upgrade", false);
            return new SoulForgeRecipe(id, shape, fuel, count, upgrade).divine(
                    GsonHelper.m_13855_(json, "divine", false));
        }

        @Override
        public SoulForgeRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            ShapedRecipe shape = RecipeSerializer.f_44076_.m_8005_(id, buf);
            // The network order here must match m_6178_ exactly: shape, fuel, count, upgrade,
            // divine.
            Item fuel = buf.m_236816_(BuiltInRegistries.f_257033_);
            int count = buf.m_130242_();
            boolean upgrade = buf.readBoolean();
            boolean divine = buf.readBoolean();
            return new SoulForgeRecipe(id, shape, fuel, count, upgrade).divine(divine);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, SoulForgeRecipe recipe) {
            RecipeSerializer.f_44076_.m_6178_(buf, recipe.shape);
            buf.m_236818_(BuiltInRegistries.f_257033_, recipe.fuel);
            buf.m_130130_(recipe.fuelCount);
            buf.writeBoolean(recipe.upgrade);
            buf.writeBoolean(recipe.divine);
        }
    }
}
