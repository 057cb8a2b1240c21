// Stand-in for Minecraft's RegistryAccess: plain, written from this mod's calls.
package net.minecraft.core;

public class RegistryAccess {
}
