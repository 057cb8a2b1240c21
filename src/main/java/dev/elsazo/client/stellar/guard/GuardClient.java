/*
 * Client-side setup that connects the guard content to its menu screen, render layer and entity
 * renderers.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.stellar.guard.GuardRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class GuardClient {

    private GuardClient() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs these registrations on the main thread after the setup event, rather
        // than on the event's own thread.
        event.enqueueWork(() -> {
            // The barracks menu type opens BarracksScreen.
            MenuScreens.m_96206_(GuardRegistry.BARRACKS_MENU.get(), BarracksScreen::new);
            // Jail glass renders in the translucent layer.
            ItemBlockRenderTypes.setRenderLayer(GuardRegistry.JAIL_GLASS.get(), RenderType.m_110466_());
        });
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type gets a renderer built from the provider context.
        event.registerEntityRenderer(GuardRegistry.GUARD.get(), GuardRenderer::new);
        event.registerEntityRenderer(GuardRegistry.MEGA.get(), MegaRenderer::new);
        event.registerEntityRenderer(GuardRegistry.EVENT_HORIZON.get(), EventHorizonRenderer::new);
        event.registerEntityRenderer(GuardRegistry.CHAIN_ANCHOR.get(), ChainAnchorRenderer::new);
    }
}
