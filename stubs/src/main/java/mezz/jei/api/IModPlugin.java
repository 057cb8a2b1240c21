// Stand-in for JEI's IModPlugin: plain, written from this mod's calls.
package mezz.jei.api;

public interface IModPlugin {
}
