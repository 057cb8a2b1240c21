// Stand-in for ProjectE's ITransmutationProxy: plain, written from this mod's calls.
package moze_intel.projecte.api.proxy;

public class ITransmutationProxy {
}
