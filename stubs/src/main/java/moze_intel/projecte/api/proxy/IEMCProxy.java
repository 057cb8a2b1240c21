// Stand-in for ProjectE's IEMCProxy: plain, written from this mod's calls.
package moze_intel.projecte.api.proxy;

public class IEMCProxy {
}
