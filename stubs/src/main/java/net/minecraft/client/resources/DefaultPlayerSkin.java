// Stand-in for Minecraft's DefaultPlayerSkin: plain, written from this mod's calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
