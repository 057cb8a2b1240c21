// Stand-in for JEI's RecipeType: plain, written from this mod's calls.
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
