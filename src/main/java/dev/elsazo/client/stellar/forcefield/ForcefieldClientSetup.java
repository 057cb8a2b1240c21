package dev.elsazo.client.stellar.forcefield;

import dev.elsazo.stellar.forcefield.ModRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side wiring for the forcefield: attaches the controller menu to its
 * screen and puts the pane block on the translucent render layer.
 */
public final class ForcefieldClientSetup {

    private ForcefieldClientSetup() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration goes through enqueueWork so it runs on the main thread after parallel mod
        // setup, since the screen and render-layer tables are shared and not built for concurrent
        // writes.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModRegistry.CONTROLLER_MENU_TYPE.get(), ForcefieldScreen::new);
            ItemBlockRenderTypes.setRenderLayer(ModRegistry.PANE_BLOCK.get(), RenderType.m_110466_());
        });
    }
}
