// Stand-in for JEI's VanillaTypes: plain, written from this mod's calls.
package mezz.jei.api.constants;

public class VanillaTypes {
}
