/*
 * Client-side registration for the guard features. Client setup binds the barracks menu to its
 * screen and puts the jail glass on the translucent layer, while the renderer event maps four
 * entity types to their renderers.
 */
package dev.elsazo.client.stellar.guard;

import dev.elsazo.stellar.guard.GuardRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring for the barracks GUI and the guard entity renderers. */
public final class GuardClientSetup {

    private GuardClientSetup() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these calls to the main thread, because setup events may be
        // dispatched in parallel.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(GuardRegistry.barracksMenu.get(), BarracksScreen::new);
            // render the jail glass on the translucent layer.
            ItemBlockRenderTypes.setRenderLayer(GuardRegistry.jailGlass.get(), RenderType.m_110466_());
        });
    }

    /**
     * The pairings do not follow the names: the event-horizon entity gets GuardAuraRenderer and
     * the chain-anchor entity gets MegaGuardRenderer.
     */
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GuardRegistry.guardEntity.get(), GuardGolemRenderer::new);
        event.registerEntityRenderer(GuardRegistry.megaEntity.get(), MegaRenderer::new);
        event.registerEntityRenderer(GuardRegistry.eventHorizonEntity.get(), GuardAuraRenderer::new);
        event.registerEntityRenderer(GuardRegistry.chainAnchorEntity.get(), MegaGuardRenderer::new);
    }
}
