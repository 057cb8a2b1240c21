// Stand-in for JEI's IRecipeCategory: plain, written from this mod's calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
