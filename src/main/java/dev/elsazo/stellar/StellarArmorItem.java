/*
 * Armor item whose StellarTier sets its material and its tooltip and texture keys, and whose
 * overrides make isDamageable and isRepairable return false. The static helpers look at the four
 * armor slots: one slot, a count of pieces of any tier, a full set of one tier, and which full set
 * is worn, with Celestium checked first. On each m_6883_ call for a stack sitting in this item's
 * own equipment slot, the player and item are passed to StellarEventHandler.applyArmorEffects.
 */
package dev.elsazo.stellar;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Vanilla-backed armor item with the mod's tier identity and passive effects. */
public class StellarArmorItem extends ArmorItem {

    /**
     * The same tier is passed to the superclass as its material and kept here for the set checks,
     * the texture path and the tooltip keys.
     */
    private final StellarTier tier;

    public StellarArmorItem(StellarTier tier, ArmorItem.Type type, Properties properties) {
        super(tier, type, properties.m_41487_(1).m_41486_());
        this.tier = tier;
    }

    public StellarTier getTier() {
        return tier;
    }

    /** Whether the slot holds a piece of this armor, of the given tier if one is given. */
    public static boolean isWearingPiece(LivingEntity living, EquipmentSlot slot, @Nullable StellarTier expected) {
        // A null expected tier accepts a piece of any tier; otherwise the piece's tier must be
        // that exact instance.
        return living.m_6844_(slot).m_41720_() instanceof StellarArmorItem armor
                && (expected == null || armor.tier == expected);
    }

    /** Counts equipped Stellar/Celestium pieces. */
    public static int countStellarPieces(LivingEntity living) {
        int count = 0;
        // Pieces of different tiers all count, so the result runs from 0 to 4 whether or not they
        // form a set.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (living.m_6844_(slot).m_41720_() instanceof StellarArmorItem) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasFullSet(LivingEntity living, StellarTier expected) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Returns false at the first slot that is empty, holds another item or holds a piece
            // of another tier.
            if (!isWearingPiece(living, slot, expected)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static StellarTier getWornSet(LivingEntity living) {
        // Celestium is checked first, and a mix of both tiers matches neither full set, so the
        // result is null.
        if (hasFullSet(living, StellarTier.CELESTIUM)) {
            return StellarTier.CELESTIUM;
        }
        return hasFullSet(living, StellarTier.STELLARITE) ? StellarTier.STELLARITE : null;
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_41386_(DamageSource source) {
        return false;
    }

    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    @Override
    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Leggings use layer 2 and every other slot uses layer 1, with the tier's id as the file
        // prefix.
        return "elsazo:textures/models/armor/" + this.tier.id() + "_layer_"
                + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Most tooltip keys start with the tier's id, so each tier needs its own translation
        // entries; the sustain and unbreakable lines share one key across tiers, and the set line
        // is added only for Celestium.
        String key = "tooltip.elsazo." + tier.id() + "_armor.";
        tooltip.add(Component.m_237115_(key + "immune").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(key + m_266204_().m_266355_()).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellar_armor.sustain").m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_(key + "regen").m_130940_(ChatFormatting.LIGHT_PURPLE));
        if (tier.isCelestium()) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.celestium_armor.set").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellar.unbreakable").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The identity check means only the very stack in this item's m_40402_ slot triggers the
        // effects; another piece of the same armor carried elsewhere in the inventory does
        // nothing.
        if (!level.f_46443_ && entity instanceof Player player
                && player.m_6844_(this.m_40402_()) == stack) {
            StellarEventHandler.applyArmorEffects(player, this);
        }
    }
}
