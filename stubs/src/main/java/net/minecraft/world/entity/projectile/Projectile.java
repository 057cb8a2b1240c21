// Stand-in for Minecraft's Projectile: plain, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
