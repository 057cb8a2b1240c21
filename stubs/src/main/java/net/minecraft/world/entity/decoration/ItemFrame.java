// Stand-in for Minecraft's ItemFrame: plain, written from this mod's calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
