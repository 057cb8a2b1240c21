/*
 * Registers the shop block, its item, its block entity and two menu types under the elsazo
 * namespace, and decides whether a shop may be placed. The four DeferredRegisters are filled by
 * the static fields and attached to a mod event bus by register, and each RegistryObject resolves
 * only after that. On the server, placing the shop item is checked against the player's zone, the
 * distance to the zone edge and the player's recorded shop, in that order, before normal block
 * placement runs.
 */
package dev.elsazo.shop;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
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

public final class ShopRegistry {
    /**
     * The item and block entity suppliers below call shopBlock.get(), so they rely on Forge
     * registering blocks before items and block entity types.
     */
    public static final DeferredRegister<Block> blockRegister =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> itemRegister =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> blockEntityRegister =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> menuRegister =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");

    /**
     * Hardness is 2.5 and explosion resistance is 3,600,000, and the light level is 6 for every
     * block state because the lambda ignores its argument.
     */
    public static final RegistryObject<ShopBlock> shopBlock = blockRegister.register("shop",
            () -> new ShopBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60913_(2.5F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60953_(state -> 6)));
    public static final RegistryObject<Item> shopItem = itemRegister.register("shop",
            () -> new ShopBlockItem(shopBlock.get(),
                    new Item.Properties().m_41497_(net.minecraft.world.item.Rarity.RARE)));
    public static final RegistryObject<BlockEntityType<ShopBlockEntity>> shopBlockEntity =
            blockEntityRegister.register("shop",
                    () -> BlockEntityType.Builder.m_155273_(ShopBlockEntity::new, shopBlock.get())
                            .m_58966_(null));
    /**
     * Both menu types are built from network data, so the client rebuilds ShopTradeMenu and
     * ShopMenu through their fromNetwork factories when the server opens them.
     */
    public static final RegistryObject<MenuType<ShopTradeMenu>> shopMenu =
            menuRegister.register("shop",
                    () -> IForgeMenuType.create(ShopTradeMenu::fromNetwork));
    public static final RegistryObject<MenuType<ShopMenu>> shopEarningsMenu =
            menuRegister.register("shop_earnings",
                    () -> IForgeMenuType.create(ShopMenu::fromNetwork));

    private ShopRegistry() {}

    /**
     * Must be given the mod event bus during mod construction; none of the RegistryObjects above
     * can be resolved before this runs.
     */
    public static void register(IEventBus bus) {
        blockRegister.register(bus);
        itemRegister.register(bus);
        blockEntityRegister.register(bus);
        menuRegister.register(bus);
    }

    public static class ShopBlockItem extends BlockItem {
        public ShopBlockItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        @NotNull
        public InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
            // Only server players are checked; on the client, or when no player is placing,
            // control falls straight through to the normal placement at the end.
            if (context.m_43723_() instanceof ServerPlayer player) {
                BlockPos pos = context.m_8083_();
                ZoneState zone = ZoneManager.get(player.f_8924_)
                        .getZone(PlayerIdentity.getPlayerUuid(player));
                // Rejects when the player owns no zone, when the zone is in a different dimension
                // from the player, or when the target block lies outside the zone.
                if (zone == null
                        || !zone.dimension.equals(player.m_9236_().m_46472_())
                        || !zone.isWithinZone(pos)) {
                    return sendRejection(player, "message.elsazo.shop.outside_zone");
                }

                // At most 3 blocks from the zone edge on the ground plane.
                int distanceFromEdge = ZoneGeometry.halfRange(zone.zoneSize)
                        - Math.max(Math.abs(pos.m_123341_() - zone.pos.m_123341_()),
                                Math.abs(pos.m_123343_() - zone.pos.m_123343_()));
                // The distance uses the larger of the x and z offsets from zone.pos, so the
                // allowed area is a square ring. If halfRange gives 16, a block 14 east and 5
                // south of zone.pos is 16 - 14 = 2 from the edge and is accepted; a block 10 east
                // and 3 north is 6 from the edge and is rejected.
                if (distanceFromEdge > 3) {
                    return sendRejection(player, "message.elsazo.shop.not_edge");
                }

                // One shop per player. The recorded shop only counts as gone when its
                // level exists, its chunk is loaded and no shop block entity is there.
                ShopSavedData.ShopLocation location =
                        ShopSavedData.get(player.f_8924_).getLocation(PlayerIdentity.getPlayerUuid(player));
                if (location != null) {
                    ServerLevel level = player.f_8924_.m_129880_(location.level());
                    // When the old shop is found gone, its recorded location is not cleared here,
                    // and placement simply goes ahead.
                    boolean stillPlaced = level == null || !level.m_46749_(location.pos())
                            || level.m_7702_(location.pos()) instanceof ShopBlockEntity;
                    if (stillPlaced) {
                        return sendRejection(player, "message.elsazo.shop.one_shop");
                    }
                }
            }
            return super.m_40576_(context);
        }

        /**
         * Sends the error through MessageThrottle, then resends the player's inventory menu so the
         * client gets the real stack back if it already showed the item as used; FAIL stops the
         * placement.
         */
        private static InteractionResult sendRejection(ServerPlayer player, String key) {
            MessageThrottle.sendError(player, Component.m_237115_(key));
            player.f_36095_.m_150429_();
            return InteractionResult.FAIL;
        }

        /**
         * Adds one gray translated line for every stack and does not call the superclass, so no
         * default tooltip lines are added.
         */
        @Override
        public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                @NotNull List<Component> list, @NotNull TooltipFlag flag) {
            list.add(Component.m_237115_("tooltip.elsazo.shop").m_130940_(ChatFormatting.GRAY));
        }
    }
}
