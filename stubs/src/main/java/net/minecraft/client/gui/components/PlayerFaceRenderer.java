// Stand-in for Minecraft's PlayerFaceRenderer: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
