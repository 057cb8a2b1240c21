/*
 * Registers four menu types under "elsazo" through one DeferredRegister. Each is built by
 * IForgeMenuType.create, so the client can rebuild a menu from a window id, the player inventory
 * and extra data sent along with it.
 */
package dev.elsazo.registry;

import dev.elsazo.chest.EmcChestMenu;
import dev.elsazo.core.CoreMenu;
import dev.elsazo.crafting.SuperCraftingMenu;
import dev.elsazo.stellar.DrillerMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    public static final RegistryObject<MenuType<CoreMenu>> CORE =
            MENUS.register("core", () -> IForgeMenuType.create(CoreMenu::fromNetwork));

    public static final RegistryObject<MenuType<EmcChestMenu>> CHEST =
            MENUS.register("chest", () -> IForgeMenuType.create(EmcChestMenu::fromNetwork));

    /**
     * Unlike the other three, this factory ignores the extra data and builds from id and inventory
     * alone, so nothing needs to be written for it when the menu opens.
     */
    public static final RegistryObject<MenuType<SuperCraftingMenu>> SUPER_CRAFTING =
            MENUS.register("super_crafting", () -> IForgeMenuType.create(
                    (id, inv, data) -> new SuperCraftingMenu(id, inv)));

    public static final RegistryObject<MenuType<DrillerMenu>> DRILLER =
            MENUS.register("driller", () -> IForgeMenuType.create(DrillerMenu::fromNetwork));

    private ModMenus() {}
}
