// Stand-in for Minecraft's EntityDataAccessor: plain, written from this mod's calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
