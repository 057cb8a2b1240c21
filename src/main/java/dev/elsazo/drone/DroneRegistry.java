/*
 * Declares the scout drone item and entity type in deferred registers under the elsazo namespace.
 * registerAll attaches both registers to the mod event bus and adds a listener that gives the
 * entity type its attributes from ScoutDrone.createAttributes. DroneManager reads both registry
 * objects when it spawns drones and builds refund stacks.
 */
package dev.elsazo.drone;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DroneRegistry {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

    public static final RegistryObject<DroneItem> SCOUT_DRONE_ITEM = ITEMS.register(
            "scout_drone", () -> new DroneItem(new Item.Properties().m_41487_(1)));

    /**
     * The builder wires in ScoutDrone::new with MobCategory.MISC; the other builder values are
     * passed as shown.
     */
    public static final RegistryObject<EntityType<ScoutDrone>> SCOUT_DRONE_ENTITY = ENTITY_TYPES.register(
            "scout_drone", () -> EntityType.Builder.m_20704_(ScoutDrone::new, MobCategory.MISC)
                    .m_20699_(0.6f, 0.35f)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("scout_drone"));

    private DroneRegistry() {}

    /**
     * Must be given the mod event bus before registration runs, or the registry objects never
     * resolve.
     */
    public static void registerAll(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        modBus.addListener(DroneRegistry::onAttributeCreation);
    }

    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        // Runs after registration, so SCOUT_DRONE_ENTITY.get() resolves here.
        event.put(SCOUT_DRONE_ENTITY.get(), ScoutDrone.createAttributes().m_22265_());
    }
}
