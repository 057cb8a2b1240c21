// Stand-in for Minecraft's Enchantments: plain, written from this mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

public class Enchantments {
    /** SMITE */
    public static final Enchantment f_44980_ = register("smite", new Enchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON,
            new EquipmentSlot[]{EquipmentSlot.MAINHAND}) {
        // Only the maximum level is overridden; Minecraft's costs, incompatibilities and smite's
        // bonus against undead are absent.
        @Override
        public int m_6586_() {
            return 5;
        }
    });
    /** BLOCK_FORTUNE */
    public static final Enchantment f_44987_ = register("fortune", new Enchantment(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER,
            new EquipmentSlot[]{EquipmentSlot.MAINHAND}) {
        @Override
        public int m_6586_() {
            return 3;
        }
    });

    /** Each enchantment under its vanilla id in ForgeRegistries.ENCHANTMENTS. */
    private static Enchantment register(String id, Enchantment enchantment) {
        net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.register(new net.minecraft.resources.ResourceLocation(id), enchantment);
        return enchantment;
    }
}
