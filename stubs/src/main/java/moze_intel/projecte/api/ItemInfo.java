// Stand-in for ProjectE's ItemInfo: plain, written from this mod's calls.
package moze_intel.projecte.api;

public class ItemInfo {
}
