/*
 * Static handlers, one for each client-side mod-bus event, that connect the mod's menus, keys, HUD
 * overlays, renderers, render layers, tint colours and a reload listener to the game's client
 * systems. None of them carries a subscription annotation, so each runs only once it has been
 * added to the event bus. Client setup puts its menu-screen and item-property bindings into work
 * queued on the event. The other handlers register straight on the event they receive.
 */
package dev.elsazo.client;

import dev.elsazo.registry.BlockEntityRegistry;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.registry.MenuRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Mod-bus client setup: GUI / key mapping / world renderer / block color /
 * item color / reload listener registrations.
 */
public final class ClientRegistrationEvents {

	/**
	 * The class holds only static handlers and is never instantiated.
	 */
	private ClientRegistrationEvents() {
	}

	public static void onClientSetup(final FMLClientSetupEvent event) {
		// Client setup is dispatched in parallel across mods. enqueueWork runs this block later on
		// the main thread, so each menu type is bound to its screen constructor outside that
		// parallel phase.
		event.enqueueWork(() -> {
			// Each get() is resolved inside the queued task rather than when the handler is
			// entered.
			MenuScreens.m_96206_(MenuRegistry.coreMenu.get(), CoreScreen::new);
			MenuScreens.m_96206_(MenuRegistry.chestMenu.get(), ChestScreen::new);
			MenuScreens.m_96206_(MenuRegistry.superCraftingMenu.get(), CraftingScreen::new);
			MenuScreens.m_96206_(MenuRegistry.drillerMenu.get(), dev.elsazo.client.stellar.DrillerScreen::new);
			MenuScreens.m_96206_(dev.elsazo.trade.TradeItems.TRADE_MENU.get(), dev.elsazo.client.TradeScreen::new);
			MenuScreens.m_96206_(dev.elsazo.backpack.BackpackRegistries.BACKPACK_MENU.get(), dev.elsazo.client.BackpackScreen::new);
			MenuScreens.m_96206_(dev.elsazo.shop.ShopRegistry.shopMenu.get(), dev.elsazo.client.shop.ShopTradeScreen::new);
			MenuScreens.m_96206_(dev.elsazo.shop.ShopRegistry.shopEarningsMenu.get(), dev.elsazo.client.shop.ShopContainerScreen::new);
			MenuScreens.m_96206_(dev.elsazo.market.MarketRegistry.market.get(), dev.elsazo.client.market.MarketScreen::new);
			MenuScreens.m_96206_(dev.elsazo.storage.StorageRegistration.chestMenu.get(), dev.elsazo.client.storage.StorageScreen::new);
		});

		// These two helpers receive the event itself and run during the parallel phase, not inside
		// either queued block.
		dev.elsazo.client.stellar.forcefield.ForcefieldClientSetup.onClientSetup(event);
		dev.elsazo.client.stellar.guard.GuardClientSetup.onClientSetup(event);

		// packed_chest's "tier" item property, read by its item model.
		event.enqueueWork(() -> {
			// The item model reads the tier ordinal as a float, so a tier with ordinal 2 yields
			// 2.0 for its override thresholds.
			ItemProperties.register(dev.elsazo.registry.ItemRegistry.packedChestItem.get(),
					ResourceLocation.fromNamespaceAndPath("elsazo", "tier"),
					(stack, level, entity, seed) -> dev.elsazo.chest.PackedChestItem.getTierOrdinal(stack));

			// Runs inside the same queued task as the item properties on either side of it, so its
			// registrations share their main-thread timing.
			dev.elsazo.client.ultima.UltimaEvents.registerItemProperties();

			// starbloom's stage property: its level / 10 — drives its item
			// model the same way packed_chest's "tier" drives its.
			ItemProperties.register(dev.elsazo.bloom.BloomRegistry.STARBLOOM_ITEM.get(),
					ResourceLocation.fromNamespaceAndPath("elsazo", "stage"),
					(stack, level, entity, seed) -> dev.elsazo.bloom.StarbloomLevel.getLevel(stack) / 10.0f);
		});
	}

	/**
	 * Two helpers register their own keys on the event. The two guild keys are static fields
	 * handed in directly, so they must already be built when this event fires.
	 */
	public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
		dev.elsazo.client.stellar.KeyBindings.registerAll(event);
		dev.elsazo.client.drone.DroneControl.registerRecallKey(event);
		event.register(dev.elsazo.client.guild.GuildClientHandler.guildKey);
		event.register(dev.elsazo.client.guild.GuildClientHandler.guildPingKey);
	}

	/** Registers the mod's HUD overlays above all others. */
	public static void onRegisterGuiOverlays(final RegisterGuiOverlaysEvent event) {
		// Each registerAboveAll call is appended after the earlier ones, so overlays registered
		// later here draw over those registered before them, and the supernova overlay ends on
		// top.
		event.registerAboveAll("special_map", RadarOverlay::render);
		event.registerAboveAll("zone_hud", HudOverlay::renderStatus);
		event.registerAboveAll("first_steps", HudOverlay::renderTutorial);
		event.registerAboveAll("key_help", HudOverlay::renderKeyHelp);
		event.registerAboveAll("scout_drone", dev.elsazo.client.drone.DroneControl::renderHud);
		event.registerAboveAll("supernova", dev.elsazo.client.stellar.TimedOverlay::render);
	}

	public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers renderers) {
		renderers.registerBlockEntityRenderer(BlockEntityRegistry.coreBlockEntity.get(), HoloRenderer::new);
		renderers.registerBlockEntityRenderer(BlockEntityRegistry.chestBlockEntity.get(), ChestBlockRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.storage.StorageRegistration.chestBlockEntity.get(), StorageChestRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.bloom.BloomRegistry.STARBLOOM_BLOCK_ENTITY.get(), dev.elsazo.client.bloom.StarbloomRenderer::new);
		renderers.registerEntityRenderer(EntityRegistry.trainingDummy.get(),
				dev.elsazo.client.stellar.TrainingDummyRenderer::new);
		// The guard setup adds its own renderers to this same event.
		dev.elsazo.client.stellar.guard.GuardClientSetup.onRegisterRenderers(renderers);
		// The scout drone: rendered as its own item.
		renderers.registerEntityRenderer(dev.elsazo.drone.DroneRegistry.SCOUT_DRONE_ENTITY.get(),
				ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 1.4f, true));
		// The deployables: smoke bombs and EMP grenades render as thrown items.
		renderers.registerEntityRenderer(dev.elsazo.gadget.Gadgets.SMOKE_BOMB_ENTITY.get(),
				net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
		// Both deployables use the plain constructor. The drone and the soul projectile instead
		// pass a scale (1.4 and 1.2) and true for full-bright lighting.
		renderers.registerEntityRenderer(dev.elsazo.gadget.Gadgets.EMP_GRENADE_ENTITY.get(),
				net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.ultima.ModItems.RIFT_ENTITY.get(), dev.elsazo.client.ultima.RiftRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.ultima.ModItems.OBELISK_BLOCK_ENTITY.get(), dev.elsazo.client.ultima.TextPlateRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.trade.TradeItems.TRADE_TABLE_ENTITY.get(), TradeBlockRenderer::new);
		// Each bounty board block entity gets a BountyPosterRenderer built with this event's
		// context, which supplies the font the renderer measures and draws text with.
		renderers.registerBlockEntityRenderer(dev.elsazo.bounty.BountyRegistry.BOUNTY_BOARD_ENTITY.get(), BountyPosterRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.shop.ShopRegistry.shopBlockEntity.get(), ShopBlockEntityRenderer::new);
		renderers.registerBlockEntityRenderer(dev.elsazo.market.MarketRegistry.marketBoardEntity.get(), MarketBlockRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.backpack.BackpackRegistries.BACKPACK_ENTITY.get(), BackpackEntityRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.ultima.ModItems.SOUL_WISP.get(), dev.elsazo.client.ultima.UltimaEntityRenderer::new);
		// Boss entities.
		renderers.registerEntityRenderer(dev.elsazo.boss.BossRegistry.seraphielEntity.get(), dev.elsazo.client.boss.SeraphielRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.boss.BossRegistry.starWardenEntity.get(), dev.elsazo.client.boss.StarWardenRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.boss.BossRegistry.solvaneEntity.get(), dev.elsazo.client.boss.SolvaneRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.boss.BossRegistry.solvaneLanceEntity.get(), dev.elsazo.client.boss.SolvaneHaloRenderer::new);
		renderers.registerEntityRenderer(dev.elsazo.ultima.ModItems.SOUL_PROJECTILE.get(),
				ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 1.2F, true));
	}

	/**
	 * Append {@link dev.elsazo.client.stellar.ArmorGlowLayer} to every player
	 * skin renderer and the training dummy renderer.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void onAddLayers(final EntityRenderersEvent.AddLayers layers) {
		// getSkins names each player model variant. The null check skips any name that has no
		// renderer, so no layer is attached to nothing.
		for (final String skin : layers.getSkins()) {
			final var renderer = layers.getSkin(skin);
			if (renderer != null) {
				renderer.m_115326_(new dev.elsazo.client.stellar.ArmorGlowLayer(renderer, layers.getEntityModels()));
			}
		}
		// The pattern match both checks and casts. If the dummy's renderer is missing or is not a
		// TrainingDummyRenderer, it gets no glow layer.
		if (layers.getRenderer(EntityRegistry.trainingDummy.get())
				instanceof dev.elsazo.client.stellar.TrainingDummyRenderer dummy) {
			dummy.m_115326_(new dev.elsazo.client.stellar.ArmorGlowLayer(dummy, layers.getEntityModels()));
		}
	}

	/** starbloom: tinted by level. */
	public static void onRegisterBlockColors(final RegisterColorHandlersEvent.Block event) {
		// Only tint index 0 of a state carrying LEVEL is coloured from its level. Every other case
		// returns 0xFFFFFF, which leaves the texture's colours unchanged.
		event.register((blockState, level, pos, tintIndex) ->
				tintIndex == 0 && blockState.m_61138_(dev.elsazo.bloom.StarbloomBlock.LEVEL)
						? dev.elsazo.bloom.StarbloomLevel.getParticleColor(blockState.m_61143_(dev.elsazo.bloom.StarbloomBlock.LEVEL))
						: 0xFFFFFF,
				dev.elsazo.bloom.BloomRegistry.STARBLOOM_BLOCK.get());
	}

	public static void onRegisterItemColors(final RegisterColorHandlersEvent.Item event) {
		// Uses the same colour function as the block, fed with the stack's level, so an item and a
		// placed block at the same level get the same tint. Only tint index 0 is coloured.
		event.register((itemStack, tintIndex) -> tintIndex == 0
						? dev.elsazo.bloom.StarbloomLevel.getParticleColor(dev.elsazo.bloom.StarbloomLevel.getLevel(itemStack))
						: 0xFFFFFF,
				dev.elsazo.bloom.BloomRegistry.STARBLOOM_ITEM.get());
	}

	public static void onRegisterReloadListeners(final RegisterClientReloadListenersEvent event) {
		// Hands the renderer returned by getInstance to the resource reload cycle, so it is
		// notified whenever client resources reload.
		event.registerReloadListener(ChestItemRenderer.getInstance());
	}
}
