// Stand-in for Minecraft's SimplePreparableReloadListener: plain, written from this mod's calls.
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener {
}
