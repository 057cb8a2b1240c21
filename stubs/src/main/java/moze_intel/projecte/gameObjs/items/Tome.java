// Stand-in for ProjectE's Tome: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.items;

public class Tome {
}
