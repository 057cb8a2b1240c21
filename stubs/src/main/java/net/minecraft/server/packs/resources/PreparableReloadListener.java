// Stand-in for Minecraft's PreparableReloadListener: plain, written from this mod's calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
