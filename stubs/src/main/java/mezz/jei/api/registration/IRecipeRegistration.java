// Stand-in for JEI's IRecipeRegistration: plain, written from this mod's calls.
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
