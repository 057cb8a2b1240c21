// Stand-in for Minecraft's ProjectileWeaponItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
