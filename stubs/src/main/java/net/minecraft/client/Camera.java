// Stand-in for Minecraft's Camera: plain, written from this mod's calls.
package net.minecraft.client;

public class Camera {
}
