// Stand-in for Minecraft's ModelManager: plain, written from this mod's calls.
package net.minecraft.client.resources.model;

public class ModelManager {
}
