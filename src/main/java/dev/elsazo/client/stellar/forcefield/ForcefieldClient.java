package dev.elsazo.client.stellar.forcefield;

import dev.elsazo.stellar.forcefield.ForcefieldRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side setup for the Stellar forcefield: binds the controller screen and puts the pane on the
 * translucent render layer.
 */
public final class ForcefieldClient {
    private ForcefieldClient() {
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after parallel mod setup, because screen and
        // render-layer registration must not run from a worker thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ForcefieldRegistry.CONTROLLER_MENU.get(),
                    (menu, inv, title) -> new ForcefieldControllerScreen(menu, inv, title));
            // Pane is drawn in the translucent pass so the field composites over what stands behind it.
            ItemBlockRenderTypes.setRenderLayer(ForcefieldRegistry.PANE.get(), RenderType.m_110466_());
        });
    }
}
