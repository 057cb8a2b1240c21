// Stand-in for JEI's IDrawable: plain, written from this mod's calls.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
