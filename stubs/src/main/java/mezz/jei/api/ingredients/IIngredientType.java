// Stand-in for JEI's IIngredientType: plain, written from this mod's calls.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
