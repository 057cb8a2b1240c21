/*
 * Decides whether an item stack survives by checking it against one item tag, exposed as a public
 * constant so other code can test the same tag.
 */
package dev.elsazo.stellar;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemSurvival {
    /**
     * Tag membership comes from data files, so which items survive changes with the tag's contents
     * rather than with code here.
     */
    public static final TagKey<Item> INDESTRUCTIBLE = ItemTags.create(
            ResourceLocation.fromNamespaceAndPath("elsazo", "indestructible"));

    private ItemSurvival() { }

    /**
     * Empty stacks never survive. Otherwise only items tagged elsazo:indestructible do.
     */
    public static boolean survives(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(INDESTRUCTIBLE);
    }
}
