// Stand-in for Minecraft's ResourceManager: plain, written from this mod's calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
