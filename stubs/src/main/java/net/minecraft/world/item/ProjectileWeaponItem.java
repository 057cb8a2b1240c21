// Stand-in for Minecraft's ProjectileWeaponItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
