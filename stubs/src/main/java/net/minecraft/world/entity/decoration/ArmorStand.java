// Stand-in for Minecraft's ArmorStand: plain, written from this mod's calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
