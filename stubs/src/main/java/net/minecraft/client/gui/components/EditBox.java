// Stand-in for Minecraft's EditBox: plain, written from this mod's calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
