// Stand-in for Minecraft's BowItem: the bow, a projectile weapon.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
