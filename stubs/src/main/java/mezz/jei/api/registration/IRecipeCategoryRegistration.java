// Stand-in for JEI's IRecipeCategoryRegistration: plain, written from this mod's calls.
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
