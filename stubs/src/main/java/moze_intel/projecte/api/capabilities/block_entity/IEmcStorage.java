// Stand-in for ProjectE's IEmcStorage: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities.block_entity;

public interface IEmcStorage {
    /** Whether an EMC transfer really happens or is only measured. */
    enum EmcAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}
