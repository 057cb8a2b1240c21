// Stand-in for JEI's IRecipeCatalystRegistration: plain, written from this mod's calls.
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
