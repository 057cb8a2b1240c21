// Stand-in for ProjectE's SlotConsume: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container.slots.transmutation;

public class SlotConsume {
}
