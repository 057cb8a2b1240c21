package dev.elsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;

/** A1: the host constructs ElsaZo, attaches every register, and the server starts with the mod's levels. */
class StartTest {
    @Test
    void registersAreAttachedAndTheServerRuns() {
        TestHost.server();
        assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation(ElsaZo.MODID, "guide_book")));
        assertEquals(BlockRegistry.coreBlock.get(), ForgeRegistries.BLOCKS.getValue(new ResourceLocation(ElsaZo.MODID, "core")));
        assertNotNull(ItemRegistry.items);
        assertTrue(TestHost.console("elsazo boss status").contains("Realm bosses"));
    }
}
