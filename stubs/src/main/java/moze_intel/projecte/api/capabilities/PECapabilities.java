// Stand-in for ProjectE's PECapabilities: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities;

public class PECapabilities {
}
