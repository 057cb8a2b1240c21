// Stand-in for ProjectE's IEmcStorage: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities.block_entity;

public class IEmcStorage {
    public static class EmcAction {
    }
}
