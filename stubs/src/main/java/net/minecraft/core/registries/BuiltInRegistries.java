// Stand-in for Minecraft's BuiltInRegistries: plain, written from this mod's calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
