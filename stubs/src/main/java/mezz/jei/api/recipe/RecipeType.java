// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** A JEI recipe type: an id and the recipe class. */
public class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) { this.uid = uid; this.recipeClass = recipeClass; }
    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) { return new RecipeType<>(new ResourceLocation(nameSpace, path), recipeClass); }
    public ResourceLocation getUid() { return uid; }
    public Class<? extends T> getRecipeClass() { return recipeClass; }
    @Override public boolean equals(Object o) { return o instanceof RecipeType<?> r && uid.equals(r.uid) && recipeClass == r.recipeClass; }
    @Override public int hashCode() { return uid.hashCode(); }
    @Override public String toString() { return "RecipeType[" + uid + "]"; }
}
