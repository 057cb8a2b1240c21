// Stand-in for Minecraft's EntityHitResult: plain, written from this mod's calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
