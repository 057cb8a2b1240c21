// Stand-in for Minecraft's HierarchicalModel: plain, written from this mod's calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
