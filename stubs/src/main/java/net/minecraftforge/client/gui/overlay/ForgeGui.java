// Stand-in for Forge's ForgeGui: plain, written from this mod's calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
