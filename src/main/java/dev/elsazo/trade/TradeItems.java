/*
 * Declares four deferred registers under one namespace and the registry objects that go into them,
 * but creates nothing by itself. The blocks, items, block entity type and menu type are built only
 * once register(modBus) has attached the registers to the mod event bus and the registries fire.
 * From then on each supplier runs once. The block item and block entity suppliers both reach the
 * block through tradeBlock.get(), so they depend on the block already being in its registry.
 */
package dev.elsazo.trade;

import dev.elsazo.receipt.ReceiptItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Registers the trade table block, its block entity and item, the trade menu and the receipt item. */
public final class TradeItems {

    /**
     * All four registers share the "elsazo" namespace.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");

    /**
     * Holds both the receipt item and the trade table's block item.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");

    /**
     * The path "trade_block" is also used for the block item in ITEMS, which is a separate
     * registry, so the two ids do not clash; the light lambda gives 5 for every state.
     */
    public static final RegistryObject<TradeTableBlock> tradeBlock = BLOCKS.register("trade_block",
            () -> new TradeTableBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(3.0F, 1200.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60953_(s -> 5)
                    .m_60999_()));

    /**
     * Bound only to tradeBlock. Its get() runs inside the supplier, so the block is registered by
     * then. The null type skips data fixing.
     */
    public static final RegistryObject<BlockEntityType<TradeTableBlockEntity>> TRADE_TABLE_ENTITY =
            BLOCK_ENTITIES.register("trade_table",
                    () -> BlockEntityType.Builder
                            .m_155273_(TradeTableBlockEntity::new, tradeBlock.get()).m_58966_(null));

    /**
     * Typed as plain Item, so code that needs ReceiptItem's own members must cast the result of
     * get().
     */
    public static final RegistryObject<Item> receiptItem =
            ITEMS.register("receipt", () -> new ReceiptItem(new Item.Properties()));

    /**
     * An anonymous BlockItem subclass, built inside the supplier so that tradeBlock.get() is only
     * called during item registration.
     */
    public static final RegistryObject<BlockItem> tradeItem = ITEMS.register("trade_block",
            () -> new BlockItem(tradeBlock.get(), new Item.Properties().m_41497_(Rarity.RARE)) {
                @Override
                public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                    @NotNull List<Component> tip, @NotNull TooltipFlag flag) {
                    // Every stack gets the same single gray line, taken from the translation key,
                    // whatever its NBT or the tooltip flag.
                    tip.add(Component.m_237115_("tooltip.elsazo.trade_block")
                            .m_130940_(ChatFormatting.GRAY));
                }
            });

    /**
     * IForgeMenuType.create() makes the client build its menu through TradeMenu.create, reading the
     * extra data the server sent.
     */
    public static final RegistryObject<MenuType<TradeMenu>> TRADE_MENU = MENUS.register("trade",
            () -> IForgeMenuType.create(TradeMenu::create));

    /**
     * Only static members, so no instance is ever made.
     */
    private TradeItems() {
    }

    /**
     * Each of the four registers must be attached exactly once, during mod construction; a
     * register left out here means its RegistryObjects never get filled and their get() fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
    }
}
