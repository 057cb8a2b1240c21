// Stand-in for Minecraft's EntityDataSerializers: plain, written from this mod's calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
