/*
 * Sets the mod up when Forge constructs it. The constructor raises an attribute ceiling, gives
 * every deferred register and registry helper the mod event bus, registers the common and client
 * config files and attaches lifecycle listeners, with client-only listeners added on the physical
 * client alone. Later, commonSetup queues network setup, tier registration and a forced-chunk
 * check onto the main thread. loadComplete then uses reflection to test whether a mixin reached a
 * ProjectE class, and logs the outcome.
 */
package dev.elsazo;

import dev.elsazo.bloom.BloomRegistry;
import dev.elsazo.bounty.BountyRegistry;
import dev.elsazo.backpack.BackpackRegistries;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.client.ClientRegistrationEvents;
import dev.elsazo.drone.DroneRegistry;
import dev.elsazo.gadget.Gadgets;
import dev.elsazo.market.MarketRegistry;
import dev.elsazo.mixin.RangedAttributeAccessor;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.registry.BlockEntityRegistry;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.CreativeTabRegistry;
import dev.elsazo.registry.EnchantmentRegistry;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.registry.FeatureRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.registry.MenuRegistry;
import dev.elsazo.registry.MobEffectRegistry;
import dev.elsazo.registry.RecipeRegistry;
import dev.elsazo.registry.SoundRegistry;
import dev.elsazo.shop.ShopRegistry;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.stellar.forcefield.ModRegistry;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.storage.StorageRegistration;
import dev.elsazo.trade.TradeItems;
import dev.elsazo.ultima.ModItems;

import java.util.Arrays;

import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod entry point.
 *
 * Registration happens on the mod event bus here; runtime behaviour lives in Forge event
 * subscribers.
 */
@Mod(ElsaZo.MODID)
public class ElsaZo {
    public static final String MODID = "elsazo";
    public static final Logger LOGGER = LoggerFactory.getLogger("ElsaZo");

    /**
     * register(bus) hooks each deferred register into the registry events, so these calls must run
     * here, before those events fire. MAX_HEALTH_CAP is a compile-time constant, so using it above
     * its declaration still gives 1,000,000,000.
     */
    public ElsaZo(FMLJavaModLoadingContext ctx) {
        IEventBus bus = ctx.getModEventBus();

        // Raise the max-health attribute ceiling.
        ((RangedAttributeAccessor) Attributes.f_22276_).elsazo$setMaxValue(MAX_HEALTH_CAP);

        // Registries — deferred registers, populated during the registry events.
        BlockRegistry.blocks.register(bus);
        ItemRegistry.items.register(bus);
        BlockEntityRegistry.blockEntityTypes.register(bus);
        MenuRegistry.menuTypes.register(bus);
        RecipeRegistry.recipeTypes.register(bus);
        RecipeRegistry.recipeSerializers.register(bus);
        CreativeTabRegistry.tabs.register(bus);
        SoundRegistry.sounds.register(bus);
        EnchantmentRegistry.enchantments.register(bus);
        MobEffectRegistry.mobEffects.register(bus);
        FeatureRegistry.features.register(bus);
        EntityRegistry.entityTypes.register(bus);
        ModRegistry.registerAll(bus);
        GuardRegistry.registerAll(bus);
        BountyRegistry.register(bus);
        DroneRegistry.registerAll(bus);
        Gadgets.register(bus);
        ModItems.register(bus);
        TradeItems.register(bus);
        BackpackRegistries.registerAll(bus);
        ShopRegistry.register(bus);
        MarketRegistry.register(bus);
        BossRegistry.register(bus);
        StorageRegistration.register(bus);
        BloomRegistry.register(bus);

        // addListener takes the event type from the method reference's parameter, so the signature
        // of createAttributes decides which mod-bus event it gets.
        bus.addListener(EntityRegistry::createAttributes);

        // Config: ModConfig handles file creation/loading; ConfigHandler copies values on load/reload.
        ctx.registerConfig(ModConfig.Type.COMMON, CommonConfig.spec, "elsazo-common.toml");
        // CLIENT config: per-player options.
        ctx.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, ClientConfig.CLIENT_CONFIG_FILE);

        bus.addListener(this::commonSetup);
        bus.addListener(this::loadComplete);

        // This tests the physical side: a dedicated server skips the block, while the integrated
        // server inside a client still gets these handlers.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.addListener(ClientRegistrationEvents::onAddLayers);
            bus.addListener(ClientRegistrationEvents::onRegisterBlockColors);
            bus.addListener(ClientRegistrationEvents::onClientSetup);
            bus.addListener(ClientRegistrationEvents::onRegisterItemColors);
            bus.addListener(ClientRegistrationEvents::onRegisterReloadListeners);
            bus.addListener(ClientRegistrationEvents::onRegisterGuiOverlays);
            bus.addListener(ClientRegistrationEvents::onRegisterKeyMappings);
            bus.addListener(ClientRegistrationEvents::onRegisterRenderers);
        }
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // Common setup may run off the main thread alongside other mods; enqueueWork defers the
        // lambda to the main thread afterwards.
        event.enqueueWork(() -> {
            NetworkHandler.init();
            StellarTier.registerTiers();
            // Drop forced-chunk tickets whose position no longer holds a core block entity.
            ForgeChunkManager.setForcedChunkLoadingCallback(MODID,
                    (level, tickets) -> tickets.getBlockTickets().forEach((pos, owners) -> {
                        // instanceof is false when no block entity exists at all, so empty
                        // positions also lose their tickets.
                        if (!(level.m_7702_(pos) instanceof dev.elsazo.core.CoreBlockEntity)) {
                            tickets.removeAllTickets(pos);
                        }
                    })
            );
        });
    }

    /**
     * Logs whether the tablet crafting gate mixin was applied to ProjectE's TransmutationInventory.
     */
    private void loadComplete(final FMLLoadCompleteEvent event) {
        // Mixin merges its methods into the target class, so they appear among its declared
        // methods. Using contains rather than equals still matches a name with extra text around
        // it.
        boolean gateApplied = Arrays.stream(TransmutationInventory.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().contains("elsazo$gateOutput"));
        if (gateApplied) {
            LOGGER.info("Tablet craft gate active: Mixin applied to ProjectE TransmutationInventory.");
        } else {
            LOGGER.error("Tablet craft gate NOT active: Mixin did not apply to ProjectE TransmutationInventory. "
                    + "Crafting falls back to the knowledge mirror only.");
        }
    }

    /** The raised max-health ceiling. */
    public static final double MAX_HEALTH_CAP = 1_000_000_000;
}
