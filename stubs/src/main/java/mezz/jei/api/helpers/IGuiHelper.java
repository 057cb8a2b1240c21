// Stand-in for JEI's IGuiHelper: plain, written from this mod's calls.
package mezz.jei.api.helpers;

public class IGuiHelper {
}
