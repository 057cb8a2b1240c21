/*
 * Builds the mod's one creative-mode tab, "main" under the "elsazo" namespace, through a deferred
 * register whose supplier runs only when Forge fills the creative tab registry. The tab's content
 * lambda first walks every entry of ItemRegistry.items in that register's order and drops a few
 * kinds. It then appends a fixed list of items held by other registries. It ends with ten
 * Starbloom stacks, one for each level from 1 to 10. Any RegistryObject the lambda calls get() on
 * has to be filled by the time the tab's contents are built.
 */
package dev.elsazo.registry;

import dev.elsazo.ultima.ModItems;

public final class CreativeTabRegistry {
    /**
     * Entries added here exist only after this DeferredRegister has been registered on the mod
     * event bus; calling mainTab.get() earlier fails.
     */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.CreativeModeTab> tabs =
            net.minecraftforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.f_279569_, "elsazo");

    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.CreativeModeTab> mainTab = tabs.register("main",
            () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup.elsazo"))
                    .m_257737_(() -> new net.minecraft.world.item.ItemStack(ItemRegistry.coreItem.get()))
                    .m_257501_((parameters, output) -> {
                        // Every registered item except books, packed chests, the two zone deed variants
                        // and signed contracts.
                        ItemRegistry.items.getEntries().forEach(entry -> {
                            net.minecraft.world.item.Item item = entry.get();
                            // The pattern variable binds the contract only when the item is a
                            // CelestiumContract, so unsigned contracts still reach the tab.
                            if (item instanceof dev.elsazo.book.BookItem
                                    || item instanceof dev.elsazo.chest.PackedChestItem
                                    || item == ItemRegistry.zoneDeedExpanded.get()
                                    || item == ItemRegistry.zoneDeedFortified.get()
                                    || (item instanceof dev.elsazo.stellar.CelestiumContract contract && contract.isSigned())) {
                                // A return inside the forEach lambda skips only this entry, the
                                // way continue would in a loop.
                                return;
                            }
                            output.m_246326_(item);
                        });
                        // Items from here on come from registers other than ItemRegistry.items and
                        // appear after all of its entries, in exactly this order.
                        output.m_246326_(dev.elsazo.stellar.forcefield.ModRegistry.CONTROLLER_ITEM.get());
                        output.m_246326_(dev.elsazo.stellar.forcefield.ModRegistry.EMITTER_ITEM.get());
                        output.m_246326_(dev.elsazo.stellar.guard.GuardRegistry.celestiumBarracksItem.get());
                        output.m_246326_(dev.elsazo.stellar.guard.GuardRegistry.barracksItem.get());
                        output.m_246326_(dev.elsazo.stellar.guard.GuardRegistry.guardPostItem.get());
                        output.m_246326_(dev.elsazo.bounty.BountyRegistry.BOUNTY_BOARD_ITEM.get());
                        output.m_246326_(dev.elsazo.drone.DroneRegistry.SCOUT_DRONE_ITEM.get());
                        output.m_246326_(dev.elsazo.gadget.Gadgets.SMOKE_BOMB_ITEM.get());
                        output.m_246326_(dev.elsazo.gadget.Gadgets.EMP_GRENADE_ITEM.get());
                        output.m_246326_(dev.elsazo.gadget.Gadgets.RECALL_CRYSTAL_ITEM.get());
                        output.m_246326_(dev.elsazo.gadget.Gadgets.SOUL_SEEKER_ITEM.get());
                        output.m_246326_(dev.elsazo.gadget.Gadgets.WARD_SCANNER_ITEM.get());
                        output.m_246326_(dev.elsazo.ultima.ModItems.SOUL_CHEST_ITEM.get());
                        // Adds every value of the storage chest map; their order follows how that
                        // map iterates.
                        dev.elsazo.storage.StorageRegistration.chestItems.values().forEach(it -> output.m_246326_(it.get()));
                        // Adds whole stacks rather than items, so each of the ten levels from 1 to
                        // 10 inclusive shows as its own entry.
                        for (int l = 1; l <= 10; l++) output.m_246342_(dev.elsazo.bloom.StarbloomLevel.createStack(l));
                        output.m_246326_(dev.elsazo.bloom.BloomRegistry.NOVA_STAR_ITEM.get());
                        output.m_246326_(dev.elsazo.trade.TradeItems.tradeItem.get());
                        output.m_246326_(dev.elsazo.shop.ShopRegistry.shopItem.get());
                        output.m_246326_(dev.elsazo.market.MarketRegistry.marketBoardItem.get());
                        output.m_246326_(ModItems.OBELISK_ITEM.get());
                        output.m_246326_(dev.elsazo.boss.BossRegistry.stargateItem.get());
                        output.m_246326_(dev.elsazo.boss.BossRegistry.celestialGateItem.get());
                        output.m_246326_(dev.elsazo.boss.BossRegistry.stellariteHeart.get());
                        output.m_246326_(dev.elsazo.boss.BossRegistry.celestiumHeart.get());
                    })
                    .m_257652_());

    /**
     * The class only holds static registry handles, so no instance is ever needed.
     */
    private CreativeTabRegistry() {}
}
