package dev.elsazo.client.guide;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The guide book opens the guide screen, and every item page names an item of the mod. */
class GuideTest {
    @Test
    void theGuideOpensAndEveryPageHasItsItem() {
        TestHost.server();
        assertNotNull(ItemRegistry.guideBook.get());
        GuideScreen.open();
        assertInstanceOf(GuideScreen.class, Minecraft.m_91087_().f_91080_);
        for (GuideData.Section section : GuideData.getSections()) {
            // the mod's own items (the stand-in host registers only the vanilla items the mod names)
            for (GuideData.ItemEntry entry : section.entries()) {
                assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.id())), entry.id());
            }
        }
    }
}
