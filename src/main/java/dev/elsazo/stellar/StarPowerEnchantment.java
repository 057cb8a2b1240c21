package dev.elsazo.stellar;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

/** Star Power: a main-hand weapon enchantment up to level 5 that can't be applied at the table,
 *  on books, or through discovery or trading. */
public class StarPowerEnchantment extends Enchantment {

    public StarPowerEnchantment() {
        super(Rarity.VERY_RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
    }

    /**
     * The maximum level is 5. Each hook below returns false to close one of the sources named in
     * the class note.
     */
    @Override public int m_6586_() { return 5; }
    @Override public boolean m_6081_(ItemStack stack) { return false; }
    @Override public boolean canApplyAtEnchantingTable(ItemStack stack) { return false; }
    @Override public boolean m_6594_() { return false; }
    @Override public boolean m_6592_() { return false; }
    @Override public boolean isAllowedOnBooks() { return false; }
}
