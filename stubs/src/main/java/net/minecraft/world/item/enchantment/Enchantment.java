// Stand-in for Minecraft's Enchantment: the description id from its registry name, the full name with its level; otherwise plain.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final Rarity rarity;
    public final EnchantmentCategory f_44672_;
    private final EquipmentSlot[] slots;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return 1;
    }

    /** canEnchant */
    public boolean m_6081_(ItemStack stack) {
        // Always false here; Minecraft asks the enchantment's category about the item.
        return false;
    }

    /** isTradeable */
    public boolean m_6594_() {
        return true;
    }

    /** isDiscoverable */
    public boolean m_6592_() {
        return true;
    }

    /** Forge: canApplyAtEnchantingTable */
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return false;
    }

    /** Forge: isAllowedOnBooks */
    public boolean isAllowedOnBooks() {
        return true;
    }

    /** getDescriptionId */
    public String m_44704_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(this);
        // Minecraft gives enchantment.unregistered_sadface when the enchantment is unregistered
        // and turns slashes in the path into dots.
        return id == null ? "enchantment" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getFullname */
    public Component m_44700_(int level) {
        if (level == 1 && m_6586_() == 1) {
            return Component.m_237115_(m_44704_());
        }
        return Component.m_237115_(m_44704_()).m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
    }

    public enum Rarity {
        COMMON,
        UNCOMMON,
        RARE,
        VERY_RARE
    }
}
