// Stand-in for JEI's RecipeIngredientRole: plain, written from this mod's calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
