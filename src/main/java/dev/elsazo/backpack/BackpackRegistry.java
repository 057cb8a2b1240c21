/*
 * Declares the backpack entity type and its menu type in deferred registers under the elsazo
 * namespace. Calling register with the mod event bus attaches both, so the suppliers run during
 * registration; BACKPACK and BACKPACK_MENU only resolve after that, and BackpackService.spawn
 * relies on BACKPACK.get().
 */
package dev.elsazo.backpack;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BackpackRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    public static final RegistryObject<EntityType<BackpackEntity>> BACKPACK = ENTITIES.register("backpack", () ->
            EntityType.Builder.<BackpackEntity>m_20704_(BackpackEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.8F)
                    .m_20702_(8)
                    .m_20717_(40)
                    .m_20719_()
                    .m_20712_("backpack"));

    /**
     * On the client, IForgeMenuType hands BackpackMenu::fromNetwork the buffer that
     * BackpackService.open writes: the pack name, then the Ultima flag.
     */
    public static final RegistryObject<MenuType<BackpackMenu>> BACKPACK_MENU = MENUS.register("backpack",
            () -> IForgeMenuType.create(BackpackMenu::fromNetwork));

    private BackpackRegistry() {}

    /**
     * Pass the mod event bus, not the Forge bus; otherwise neither register ever fires.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        MENUS.register(modBus);
    }
}
