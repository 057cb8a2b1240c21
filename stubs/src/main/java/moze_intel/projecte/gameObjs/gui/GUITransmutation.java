// Stand-in for ProjectE's GUITransmutation: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.gui;

public class GUITransmutation {
}
