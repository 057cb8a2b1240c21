/*
 * Registers four menu types under the "elsazo" namespace, each through IForgeMenuType.create,
 * whose factory receives a window id, the player inventory and the extra bytes written when the
 * menu was opened.
 */
package dev.elsazo.registry;

import dev.elsazo.chest.ChestMenu;
import dev.elsazo.core.ShieldModuleMenu;
import dev.elsazo.crafting.CraftingMenu;
import dev.elsazo.stellar.DrillerMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MenuRegistry {
    private MenuRegistry() {
    }

    public static final DeferredRegister<MenuType<?>> menuTypes = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    /**
     * ShieldModuleMenu, ChestMenu and DrillerMenu build their client copy from those bytes, so
     * their reads must follow the order in which the data was written.
     */
    public static final RegistryObject<MenuType<ShieldModuleMenu>> coreMenu =
            menuTypes.register("core", () -> IForgeMenuType.create(ShieldModuleMenu::fromBuffer));

    public static final RegistryObject<MenuType<ChestMenu>> chestMenu =
            menuTypes.register("chest", () -> IForgeMenuType.create(ChestMenu::fromBuffer));

    /**
     * The buffer is ignored here, so this menu needs no extra data beyond the window id and
     * inventory.
     */
    public static final RegistryObject<MenuType<CraftingMenu>> superCraftingMenu = menuTypes.register("super_crafting",
            () -> IForgeMenuType.create((id, inventory, buffer) -> new CraftingMenu(id, inventory)));

    public static final RegistryObject<MenuType<DrillerMenu>> drillerMenu = menuTypes.register("driller",
            () -> IForgeMenuType.create(DrillerMenu::createClientMenu));
}
