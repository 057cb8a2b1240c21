// Stand-in for Minecraft's EnderDragonPart: plain, written from this mod's calls.
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
