/*
 * Wires the mod's client side into the Forge lifecycle through static handlers, each fed by one
 * event. Setup binds nine menu types to screen constructors and registers an item model property.
 * The other handlers add key mappings, HUD overlays, renderers, extra render layers and a reload
 * listener. Menu and item-property registration runs inside enqueueWork because the setup event
 * fires on parallel loading threads, while those registries are touched from the main thread.
 * ForcefieldClient and GuardClient receive the same setup event, and GuardClient also receives the
 * renderer event, so they can do their own registration.
 */
package dev.elsazo.client;

import dev.elsazo.backpack.BackpackMenu;
import dev.elsazo.backpack.BackpackRegistry;
import dev.elsazo.chest.EmcChestMenu;
import dev.elsazo.client.market.MarketScreen;
import dev.elsazo.client.shop.ShopEarningsScreen;
import dev.elsazo.client.shop.ShopOwnerScreen;
import dev.elsazo.client.stellar.DrillerScreen;
import dev.elsazo.client.stellar.DummyRenderer;
import dev.elsazo.client.stellar.forcefield.ForcefieldClient;
import dev.elsazo.client.stellar.guard.GuardClient;
import dev.elsazo.core.CoreMenu;
import dev.elsazo.crafting.SuperCraftingMenu;
import dev.elsazo.market.MarketMenu;
import dev.elsazo.market.MarketRegistry;
import dev.elsazo.registry.ModBlockEntities;
import dev.elsazo.registry.ModEntities;
import dev.elsazo.registry.ModItems;
import dev.elsazo.registry.ModMenus;
import dev.elsazo.shop.ShopEarningsMenu;
import dev.elsazo.shop.ShopMenu;
import dev.elsazo.shop.ShopRegistry;
import dev.elsazo.stellar.DrillerMenu;
import dev.elsazo.trade.TradeMenu;
import dev.elsazo.trade.TradeRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only registration: menu screens, item properties, key mappings,
 * HUD overlays, entity/block entity renderers, render layers and reload
 * listeners.
 */
public final class ClientSetup {
    /**
     * Private so the holder of static handlers is never instantiated.
     */
    private ClientSetup() {}

    /**
     * Receives the client setup event and queues main-thread work around the feature hooks, so the
     * screen bindings and the item property land together with other deferred work.
     */
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Each binding below pairs a menu type from a registry with the screen constructor the
        // client uses when the server opens that menu; a menu type with no binding has no screen
        // on the client.
        event.enqueueWork(() -> {
            MenuScreens.<CoreMenu, CoreScreen>m_96206_(ModMenus.CORE.get(), (menu, inv, title) -> new CoreScreen(menu, inv, title));
            MenuScreens.<EmcChestMenu, EmcChestScreen>m_96206_(ModMenus.CHEST.get(), (menu, inv, title) -> new EmcChestScreen(menu, inv, title));
            MenuScreens.<SuperCraftingMenu, SuperCraftingScreen>m_96206_(ModMenus.SUPER_CRAFTING.get(), (menu, inv, title) -> new SuperCraftingScreen(menu, inv, title));
            MenuScreens.<DrillerMenu, DrillerScreen>m_96206_(ModMenus.DRILLER.get(), (menu, inv, title) -> new DrillerScreen(menu, inv, title));
            MenuScreens.<TradeMenu, TradeScreen>m_96206_(TradeRegistry.TRADE_MENU.get(), (menu, inv, title) -> new TradeScreen(menu, inv, title));
            MenuScreens.<BackpackMenu, BackpackScreen>m_96206_(BackpackRegistry.BACKPACK_MENU.get(), (menu, inv, title) -> new BackpackScreen(menu, inv, title));
            MenuScreens.<ShopMenu, ShopOwnerScreen>m_96206_(ShopRegistry.SHOP_MENU.get(), (menu, inv, title) -> new ShopOwnerScreen(menu, inv, title));
            MenuScreens.<ShopEarningsMenu, ShopEarningsScreen>m_96206_(ShopRegistry.EARNINGS_MENU.get(), (menu, inv, title) -> new ShopEarningsScreen(menu, inv, title));
            MenuScreens.<MarketMenu, MarketScreen>m_96206_(MarketRegistry.MARKET_MENU.get(), (menu, inv, title) -> new MarketScreen(menu, inv, title));
        });
        // Both hooks are handed the event itself rather than queued work, so any threading they
        // need is decided inside them.
        ForcefieldClient.onClientSetup(event);
        GuardClient.onClientSetup(event);
        // Also deferred to the main thread, because item property overrides are read while models
        // are baked.
        event.enqueueWork(() -> {
            // Registers an elsazo:tier property for the packed chest item; its value comes only
            // from the stack, and the level, entity and seed arguments are ignored, so item model
            // overrides can choose a variant per tier.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    ModItems.PACKED_CHEST.get(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("elsazo", "tier"),
                    (stack, lvl, entity, seed) -> dev.elsazo.chest.PackedChestItem.tierProperty(stack));
            // Ultima's own item model properties go in the same queued task.
            dev.elsazo.client.ultima.UltimaClient.registerModelProperties();
        });
    }

    /**
     * Stellar and drone keys are registered by their own classes, while the two guild mappings are
     * added here directly from GuildClient's fields.
     */
    public static void onRegisterKeys(final RegisterKeyMappingsEvent event) {
        dev.elsazo.client.stellar.StellarKeys.register(event);
        dev.elsazo.client.drone.DroneClient.register(event);
        event.register(dev.elsazo.client.guild.GuildClient.KEY);
        event.register(dev.elsazo.client.guild.GuildClient.PING);
    }

    public static void onRegisterOverlays(final RegisterGuiOverlaysEvent event) {
        // Each registerAboveAll call stacks its layer over the ones registered before it, so the
        // map sits lowest and later layers draw on top of it.
        event.registerAboveAll("special_map", MapOverlay::render);
        event.registerAboveAll("zone_hud", HudOverlay::renderZone);
        event.registerAboveAll("first_steps", HudOverlay::renderTutorial);
        event.registerAboveAll("key_help", HudOverlay::renderKeyHelp);
        event.registerAboveAll("scout_drone", dev.elsazo.client.drone.DroneClient::renderHud);
        // registered last so the white flash sits above the other overlays
        event.registerAboveAll("supernova", dev.elsazo.client.stellar.ClientSwordFx::renderWhiteout);
    }

    /**
     * Renderers are bound per entity or block entity type; the provider gets the event's context
     * when the renderer is built.
     */
    public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.CORE.get(), CoreRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CHEST.get(), EmcChestRenderer::new);
        event.registerEntityRenderer(ModEntities.TRAINING_DUMMY.get(), DummyRenderer::new);
        // GuardClient registers its renderers on the same event.
        GuardClient.onRegisterRenderers(event);
        // The drone is drawn as its item sprite at 1.4 times normal size with full-bright
        // lighting.
        event.registerEntityRenderer(dev.elsazo.drone.DroneRegistry.DRONE.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 1.4f, true));
        // The smoke bomb and EMP grenade use the one-argument form, meaning normal size and world
        // lighting.
        event.registerEntityRenderer(dev.elsazo.gadget.GadgetRegistry.SMOKE_BOMB_ENTITY.get(), net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
        event.registerEntityRenderer(dev.elsazo.gadget.GadgetRegistry.EMP_GRENADE_ENTITY.get(), net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
        event.registerEntityRenderer(dev.elsazo.ultima.UltimaRegistry.RIFT_GATE.get(), dev.elsazo.client.ultima.RiftGateRenderer::new);
        event.registerBlockEntityRenderer(dev.elsazo.ultima.UltimaRegistry.OBELISK_BE.get(), dev.elsazo.client.ultima.ObeliskRenderer::new);
        event.registerBlockEntityRenderer(dev.elsazo.trade.TradeRegistry.TRADE_TABLE_BE.get(), TradeTableRenderer::new);
        event.registerBlockEntityRenderer(dev.elsazo.bounty.BountyRegistry.BOARD_BE.get(), BountyBoardRenderer::new);
        event.registerBlockEntityRenderer(dev.elsazo.shop.ShopRegistry.SHOP_BE.get(), ShopRenderer::new);
        event.registerBlockEntityRenderer(dev.elsazo.market.MarketRegistry.BOARD_BE.get(), MarketBoardRenderer::new);
        event.registerEntityRenderer(dev.elsazo.backpack.BackpackRegistry.BACKPACK.get(), BackpackRenderer::new);
        event.registerEntityRenderer(dev.elsazo.ultima.UltimaRegistry.WRAITH.get(), dev.elsazo.client.ultima.WraithRenderer::new);
        event.registerEntityRenderer(dev.elsazo.boss.BossRegistry.SERAPHIEL.get(), dev.elsazo.client.boss.SeraphielRenderer::new);
        event.registerEntityRenderer(dev.elsazo.boss.BossRegistry.STAR_WARDEN.get(), dev.elsazo.client.boss.StarWardenRenderer::new);
        event.registerEntityRenderer(dev.elsazo.boss.BossRegistry.SOLVANE.get(), dev.elsazo.client.boss.SolvaneRenderer::new);
        event.registerEntityRenderer(dev.elsazo.boss.BossRegistry.SOLVANE_LANCE.get(), dev.elsazo.client.boss.SolvaneLanceRenderer::new);
        // Ultima arrows are drawn as their item at 1.2 times size with full-bright lighting.
        event.registerEntityRenderer(dev.elsazo.ultima.UltimaRegistry.ARROW.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 1.2f, true));
    }

    /** Adds the stellar glow layer to every player skin renderer and to the
     *  training dummy renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onAddLayers(final net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Iterates the player model names the event reports; each one has its own renderer.
        for (String skin : event.getSkins()) {
            LivingEntityRenderer r = event.getSkin(skin);
            // A skin name with no renderer is skipped instead of throwing.
            if (r != null) {
                // Raw types are used here because the layer's generic bounds can't be matched to
                // the unparameterised skin renderer; the warning is suppressed for this method.
                r.m_115326_(new dev.elsazo.client.stellar.StellarGlowLayer<>(r, event.getEntityModels()));
            }
        }
        LivingEntityRenderer<dev.elsazo.stellar.TrainingDummy,
                ? extends net.minecraft.client.model.EntityModel<dev.elsazo.stellar.TrainingDummy>> dummy =
                event.getRenderer(ModEntities.TRAINING_DUMMY.get());
        // The pattern match also fails on null, so the layer is only added when the registered
        // renderer really is a DummyRenderer.
        if (dummy instanceof dev.elsazo.client.stellar.DummyRenderer d) {
            d.m_115326_(new dev.elsazo.client.stellar.StellarGlowLayer<>(d, event.getEntityModels()));
        }
    }

    /** Registers the chest item renderer as a client resource reload listener. */
    public static void onRegisterReloadListeners(final net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
        // Lets the chest item renderer rebuild its cached state whenever client resources reload.
        event.registerReloadListener(dev.elsazo.client.EmcChestItemRenderer.get());
    }
}
