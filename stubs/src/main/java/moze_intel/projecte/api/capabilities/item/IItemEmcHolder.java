// Stand-in for ProjectE's IItemEmcHolder: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities.item;

public interface IItemEmcHolder {
}
