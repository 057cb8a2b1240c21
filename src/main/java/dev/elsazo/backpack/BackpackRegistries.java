/*
 * Creates the mod's deferred registers and registers the backpack entity type and the backpack
 * menu type in them. BackpackManager and BackpackMenu look these up through get(), which needs
 * registerAll to have run on the mod event bus first.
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

public final class BackpackRegistries {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    /**
     * The entity and the menu both use the path "backpack" under elsazo, in separate registries.
     */
    public static final RegistryObject<EntityType<BackpackEntity>> BACKPACK_ENTITY = ENTITY_TYPES.register(
            "backpack", () -> EntityType.Builder.m_20704_(BackpackEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.8F)
                    .m_20702_(8)
                    .m_20717_(40)
                    .m_20719_()
                    .m_20712_("backpack"));

    /**
     * The client builds its menu through fromNetwork, which reads the name and ULTIMA flag that
     * BackpackManager.openScreen writes into the extra buffer.
     */
    public static final RegistryObject<MenuType<BackpackMenu>> BACKPACK_MENU = MENU_TYPES.register(
            "backpack", () -> IForgeMenuType.create(BackpackMenu::fromNetwork));

    private BackpackRegistries() {}

    /**
     * Both registers must be attached here before registration happens, or the RegistryObject
     * lookups fail.
     */
    public static void registerAll(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        MENU_TYPES.register(modBus);
    }
}
