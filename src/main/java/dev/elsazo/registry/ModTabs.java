/*
 * Registers one creative tab, "main", whose item list comes from a lambda run when the tab
 * contents are built. That lambda walks every entry in ModItems.ITEMS and drops books, packed
 * chests, both zone deeds and signed contracts. It then appends a fixed list of items held by
 * other registry classes. Because it calls get() on each handle, it must run only after all of
 * those items are registered.
 */
package dev.elsazo.registry;

import dev.elsazo.book.BookItem;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.bounty.BountyRegistry;
import dev.elsazo.chest.PackedChestItem;
import dev.elsazo.drone.DroneRegistry;
import dev.elsazo.gadget.GadgetRegistry;
import dev.elsazo.market.MarketRegistry;
import dev.elsazo.shop.ShopRegistry;
import dev.elsazo.stellar.ContractItem;
import dev.elsazo.stellar.forcefield.ForcefieldRegistry;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.trade.TradeRegistry;
import dev.elsazo.ultima.UltimaRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "elsazo");

    /**
     * The stack given to m_257737_ comes from a supplier, so ModItems.CORE.get() runs only when
     * that supplier is called, not while this field initializes.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.elsazo"))
            .m_257737_(() -> new ItemStack(ModItems.CORE.get()))
            .m_257501_((params, output) -> {
                // A return inside this forEach lambda skips only the current entry, not the rest.
                // The book and packed chest checks use instanceof, so subclasses are dropped too,
                // while the two deeds are matched by identity.
                ModItems.ITEMS.getEntries().forEach(e -> {
                    Item item = e.get();
                    // Books and packed chests are left out of the tab.
                    if (item instanceof BookItem) return;
                    if (item instanceof PackedChestItem) return;
                    // Zone deeds are left out as well.
                    if (item == ModItems.ZONE_DEED_EXPANDED.get()
                            || item == ModItems.ZONE_DEED_FORTIFIED.get()) return;
                    // Only unsigned contracts are listed.
                    if (item instanceof ContractItem cd && cd.isSigned()) return;
                    // Every entry that passed the checks above is added here, in the order
                    // getEntries yields them.
                    output.m_246326_(item);
                });
                // forcefield, guard and bounty blocks
                output.m_246326_(ForcefieldRegistry.CONTROLLER_ITEM.get());
                // The loop covers ModItems.ITEMS alone, so items held in other classes are added
                // one by one. The order of these calls is the order they follow the looped items.
                output.m_246326_(ForcefieldRegistry.EMITTER_ITEM.get());
                output.m_246326_(GuardRegistry.BARRACKS_ITEM.get());
                output.m_246326_(GuardRegistry.CELESTIUM_BARRACKS_ITEM.get());
                output.m_246326_(GuardRegistry.MARKER_ITEM.get());
                output.m_246326_(BountyRegistry.BOARD_ITEM.get());
                // drone and gadgets
                output.m_246326_(DroneRegistry.SCOUT_DRONE.get());
                output.m_246326_(GadgetRegistry.SMOKE_BOMB.get());
                output.m_246326_(GadgetRegistry.EMP_GRENADE.get());
                output.m_246326_(GadgetRegistry.RECALL_CRYSTAL.get());
                output.m_246326_(GadgetRegistry.SOUL_SEEKER.get());
                output.m_246326_(GadgetRegistry.WARD_SCANNER.get());
                // soul chest, trade, shop, market and obelisk
                output.m_246326_(UltimaRegistry.SOUL_CHEST_ITEM.get());
                output.m_246326_(TradeRegistry.TRADE_BLOCK_ITEM.get());
                output.m_246326_(ShopRegistry.SHOP_ITEM.get());
                output.m_246326_(MarketRegistry.BOARD_ITEM.get());
                output.m_246326_(UltimaRegistry.OBELISK_ITEM.get());
                // boss summons
                output.m_246326_(BossRegistry.STARGATE_ITEM.get());
                output.m_246326_(BossRegistry.CELESTIAL_GATE_ITEM.get());
                output.m_246326_(BossRegistry.STELLARITE_HEART.get());
                output.m_246326_(BossRegistry.CELESTIUM_HEART.get());
            })
            .m_257652_());

    private ModTabs() {}
}
