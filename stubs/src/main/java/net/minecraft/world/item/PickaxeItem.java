// Stand-in for Minecraft's PickaxeItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(attackDamage, attackSpeed, tier, net.minecraft.tags.BlockTags.f_144282_, properties);
    }
}
