// Stand-in for JEI's IJeiRuntime: plain, written from this mod's calls.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
