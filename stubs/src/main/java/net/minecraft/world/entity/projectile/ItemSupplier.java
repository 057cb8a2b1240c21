// Stand-in for Minecraft's ItemSupplier: plain, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
