// Stand-in for ProjectE's TransmutationInventory: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container.inventory;

public class TransmutationInventory {
}
