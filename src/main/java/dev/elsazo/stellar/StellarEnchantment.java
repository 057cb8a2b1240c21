/*
 * Declares a mainhand weapon enchantment of very rare rarity whose overrides all return false for
 * m_6081_, canApplyAtEnchantingTable, m_6594_, m_6592_ and isAllowedOnBooks, while m_6586_ returns
 * 5.
 */
package dev.elsazo.stellar;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

/**
 * Hidden enchantment.
 * Not obtainable through any vanilla means.
 */
public class StellarEnchantment extends Enchantment {

    public StellarEnchantment() {
        // The equipment slot array lists only MAINHAND, so only the main-hand slot is passed to
        // the superclass.
        super(Rarity.VERY_RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
    }

    @Override
    public int m_6586_() {
        return 5;
    }

    @Override
    public boolean m_6081_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6594_() {
        return false;
    }

    @Override
    public boolean m_6592_() {
        return false;
    }

    @Override
    public boolean isAllowedOnBooks() {
        return false;
    }
}
