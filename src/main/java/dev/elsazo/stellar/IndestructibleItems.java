/*
 * Decides whether a stack is indestructible by its membership in the elsazo:indestructible item
 * tag, with the m_41619_ check short-circuiting before the tag lookup.
 */
package dev.elsazo.stellar;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class IndestructibleItems {
    public static final TagKey<Item> INDESTRUCTIBLE_TAG = ItemTags.create(ResourceLocation.fromNamespaceAndPath("elsazo", "indestructible"));

    private IndestructibleItems() {
    }

    public static boolean isIndestructible(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(INDESTRUCTIBLE_TAG);
    }
}
