// Stand-in for Minecraft's ItemTags: plain, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    private static final ResourceKey<Registry<Item>> ITEM = ResourceKey.m_135788_(new ResourceLocation("item"));

    /** Forge's create: an item tag by name */
    public static TagKey<Item> create(ResourceLocation name) {
        return TagKey.m_203882_(ITEM, name);
    }
}
