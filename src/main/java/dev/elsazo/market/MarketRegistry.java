/*
 * Sets up the market board content under the "elsazo" namespace: the block, its item, its block
 * entity type and the market menu type. register must be given the mod event bus before the
 * RegistryObject fields can be resolved. Using the board on the server opens the market through
 * MarketCommands.open. Only the board's origin block gets a block entity. On the server it
 * rebuilds a top-six list of item stacks and price labels from MarketItemStats every 600 ticks,
 * and sends it to clients only when it changed. Clients rebuild the same two lists from the update
 * tag.
 */
package dev.elsazo.market;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MarketRegistry {
    public static final DeferredRegister<net.minecraft.world.level.block.Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> blockEntities = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MenuType<?>> menus = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "elsazo");
    private MarketRegistry() {}
    /**
     * Registers all four deferred registers on the same bus, in the order blocks, items, block
     * entities, menus.
     */
    public static void register(IEventBus bus) { blocks.register(bus); items.register(bus); blockEntities.register(bus); menus.register(bus); }

    public static class MarketBoardBlock extends dev.elsazo.big.ShapedBlock implements EntityBlock {
        private static final double[][] shapes = {
            {13,0,5,16,32,11}, {-16,0,5,-13,32,11}, {-13,5,6,13,29,10}, {-16,29,3,16,32,13}
        };

        public MarketBoardBlock(BlockBehaviour.Properties properties) { super(properties); }

        /**
         * The board is two wide and two high; ShapedBlock reads these sizes together with the
         * shape rows.
         */
        @Override public int getWidth() { return 2; }
        @Override public int getHeight() { return 2; }
        @Override protected double[][] getShapes() { return shapes; }

        @Override
        protected InteractionResult onUse(Level level, BlockPos pos, Player player, InteractionHand hand) {
            // Only the server side, with a ServerPlayer, opens the market. The client side just
            // returns the result built from its flag.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) MarketCommands.open(serverPlayer);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        /**
         * A block entity is created only for states where isOrigin is true.
         */
        @Nullable @Override public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
            return isOrigin(state) ? new MarketBoardBlockEntity(pos, state) : null;
        }
        @Nullable @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
            // Ticking happens only on the server and only for this block entity type; every other
            // case gets no ticker.
            return !level.f_46443_ && type == marketBoardEntity.get() ? (l, p, s, be) -> ((MarketBoardBlockEntity) be).tick() : null;
        }
    }

    public static class MarketBoardBlockEntity extends BlockEntity {
        /**
         * stacks and labels are parallel lists: entry i of each describes the same item, and the
         * update tag relies on equal sizes.
         */
        public final List<ItemStack> stacks = new ArrayList<>();
        public final List<String> labels = new ArrayList<>();
        private int ticks;
        public MarketBoardBlockEntity(BlockPos pos, BlockState state) { super(marketBoardEntity.get(), pos, state); }
        /**
         * Because ticks is incremented before the check, the first tick (ticks = 1) refreshes at
         * once, and later refreshes come at 601, 1201 and so on.
         */
        void tick() {
            // Refresh the top list once every 600 ticks, server side only
            if (++ticks % 600 != 1 || !(f_58857_ instanceof ServerLevel serverLevel)) return;
            List<ItemStack> newStacks = new ArrayList<>(); List<String> newLabels = new ArrayList<>();
            for (MarketItemStats.PriceSummary stats : MarketItemStats.topStats(serverLevel.m_7654_(), 6)) {
                // Only the part of the key before the first "#" is used as the item id. An id that
                // names no registered item gives an empty stack, so the two lists keep the same
                // length.
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(stats.key().split("#")[0])); newStacks.add(item == null ? ItemStack.f_41583_ : new ItemStack(item));
                // Positive EMC is shown as a grouped whole number, e.g. 1234567.4 gives "1,234,567
                // EMC". Zero or negative EMC falls back to the usual barter item.
                newLabels.add(stats.averagePrice().signum() > 0 ? String.format(java.util.Locale.ROOT, "%,.0f EMC", stats.averagePrice()) : stats.barterItem());
            }
            // The label text and the saved item stacks decide whether to resync.
            if (!newLabels.equals(labels) || !sameStacks(newStacks, stacks)) {
                // The lists are final, so they are refilled in place rather than replaced.
                stacks.clear(); stacks.addAll(newStacks); labels.clear(); labels.addAll(newLabels);
                // The same state is passed as both old and new with flag 2, which triggers the
                // resync described above without changing the block.
                serverLevel.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
            }
        }
        /**
         * Lists differ if their sizes differ or if any pair at the same index fails the m_41728_
         * comparison.
         */
        private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) if (!ItemStack.m_41728_(a.get(i), b.get(i))) return false;
            return true;
        }
        /**
         * Each entry is saved as a compound holding the stack under "I" and its label under "P",
         * all in a list named "Top".
         */
        @NotNull @Override public CompoundTag m_5995_() {
            CompoundTag tag = new CompoundTag(); ListTag list = new ListTag();
            for (int i = 0; i < stacks.size(); i++) { CompoundTag entry = new CompoundTag(); entry.m_128365_("I", stacks.get(i).m_41739_(new CompoundTag())); entry.m_128359_("P", labels.get(i)); list.add(entry); }
            tag.m_128365_("Top", list); return tag;
        }
        @Override public void handleUpdateTag(CompoundTag tag) {
            // Type 10 is the NBT compound tag id. A tag without "Top" yields an empty list, which
            // leaves both lists cleared.
            stacks.clear(); labels.clear(); ListTag list = tag.m_128437_("Top", 10);
            for (int i = 0; i < list.size(); i++) { stacks.add(ItemStack.m_41712_(list.m_128728_(i).m_128469_("I"))); labels.add(list.m_128728_(i).m_128461_("P")); }
        }
        @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
        /**
         * Applies the packet's tag only when it has one, using the same path as handleUpdateTag.
         */
        @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) { if (packet.m_131708_() != null) handleUpdateTag(packet.m_131708_()); }
        /**
         * The box is grown by 2 around the origin so the whole two-by-two board stays in view.
         */
        @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82400_(2); }
    }

    public static final RegistryObject<MarketBoardBlock> marketBoard = blocks.register("market_board", () -> new MarketBoardBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60913_(2f, 1200f).m_60918_(SoundType.f_56736_).m_60953_(state -> 5)));
    public static final RegistryObject<Item> marketBoardItem = items.register("market_board", () -> new net.minecraft.world.item.BlockItem(marketBoard.get(), new Item.Properties()));
    /**
     * The type is valid only for the market board block, and null is passed for the data-fixer
     * argument.
     */
    public static final RegistryObject<BlockEntityType<MarketBoardBlockEntity>> marketBoardEntity = blockEntities.register("market_board", () -> BlockEntityType.Builder.m_155273_(MarketBoardBlockEntity::new, marketBoard.get()).m_58966_(null));
    /**
     * Built through IForgeMenuType so the client factory receives a buffer, which
     * MarketMenu.create does not read.
     */
    public static final RegistryObject<MenuType<MarketMenu>> market = menus.register("market", () -> IForgeMenuType.create(MarketMenu::create));
}
