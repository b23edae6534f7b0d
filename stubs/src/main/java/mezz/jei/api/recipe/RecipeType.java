// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
