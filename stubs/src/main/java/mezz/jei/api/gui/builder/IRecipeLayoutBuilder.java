// Stand-in for JEI's IRecipeLayoutBuilder: plain, written from this mod's calls.
package mezz.jei.api.gui.builder;

public class IRecipeLayoutBuilder {
}
