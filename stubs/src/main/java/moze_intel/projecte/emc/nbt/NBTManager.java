// Stand-in for ProjectE's NBTManager: plain, written from this mod's calls.
package moze_intel.projecte.emc.nbt;

public class NBTManager {
}
