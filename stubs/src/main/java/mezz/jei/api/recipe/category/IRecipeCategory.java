// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
