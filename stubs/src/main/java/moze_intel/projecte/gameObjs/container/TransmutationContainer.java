// Stand-in for ProjectE's TransmutationContainer: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container;

public class TransmutationContainer {
}
