/*
 * Builds the container menu for a driller on both sides. createServerMenu wires in the entity's
 * real handlers and a live ContainerData view. createClientMenu reads the position and then the
 * DrillerConfig from the open buffer, and builds empty handlers that slot synchronisation fills.
 * Scalar state travels as seven int entries, with the pool split into two 32-bit halves that
 * getPoolValue joins back together. Slot order is fixed: input, in-use outputs, 27 inventory
 * slots, then 9 hotbar slots, and m_7648_ indexing depends on that order.
 */
package dev.elsazo.stellar;

import dev.elsazo.CommonConfig;
import dev.elsazo.network.PackedContainerData;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.registry.MenuRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Driller menu: one input slot, the driller's output slots and the standard
 * player inventory/hotbar. The constructor is shared between server and client.
 */
public class DrillerMenu extends AbstractContainerMenu {
    public static final int SLOT_SIZE = 18;
    public static final int INPUT_SLOT_X = 26;
    public static final int INPUT_SLOT_Y = 72;
    public static final int OUTPUT_SLOT_X = 80;
    public static final int OUTPUT_SLOT_Y = 72;
    public static final int INVENTORY_SLOT_Y = 110;

    /**
     * Indices into the synced data. DATA_COUNT must stay one past the highest index, because both
     * sides size their data by it.
     */
    public static final int DATA_POOL_LOW = 0;
    public static final int DATA_POOL_HIGH = 1;
    public static final int DATA_RUNNING = 2;
    public static final int DATA_MINUTE = 3;
    public static final int DATA_PRODUCED = 4;
    public static final int DATA_CELESTIUM = 5;
    public static final int DATA_TIER = 6;
    public static final int DATA_COUNT = 7;

    private final ContainerLevelAccess levelAccess;
    private final PackedContainerData syncedData;
    private final BlockPos pos;
    private final int outputSlotCount;
    private final DrillerConfig config;

    /**
     * Config values captured on the server and sent when the menu opens, so the client uses the
     * server's numbers. write and read must keep the same field order and encodings.
     */
    public record DrillerConfig(long baseCost, long poolLimit, long astralCost, double astralMultiplier, int stackLimit) {
        public static DrillerConfig createDefault() {
            return new DrillerConfig(
                CommonConfig.drillerEmcPerMinute.get(),
                CommonConfig.celestiumThreshold.get(),
                CommonConfig.astralEmcPerMinute.get(),
                CommonConfig.astralMinutesPerIngot.get(),
                CommonConfig.astralIngots.get()
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130103_(baseCost);
            buf.m_130103_(poolLimit);
            buf.m_130103_(astralCost);
            buf.writeDouble(astralMultiplier);
            buf.m_130130_(stackLimit);
        }

        public static DrillerConfig read(FriendlyByteBuf buf) {
            return new DrillerConfig(
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readDouble(),
                buf.m_130242_()
            );
        }

        public long getBaseCost() { return baseCost; }
        public long getPoolLimit() { return poolLimit; }
        public long getAstralCost() { return astralCost; }
        public double getAstralMultiplier() { return astralMultiplier; }
        public int getStackLimit() { return stackLimit; }
    }

    /** Server-side factory bound to a live driller block entity. */
    public static DrillerMenu createServerMenu(int containerId, Inventory inventory, DrillerBlockEntity driller) {
        // The server takes the Celestium flag from the entity, and that flag fixes the number of
        // output slots.
        return new DrillerMenu(containerId, inventory, driller.m_58899_(), driller.isCelestium(),
                driller.getInputInventory(), driller.getOutputInventory(),
                ContainerLevelAccess.m_39289_(driller.m_58904_(), driller.m_58899_()),
                PackedContainerData.wrap(new DrillerData(driller)),
                DrillerConfig.createDefault());
    }

    /** Client-side factory reading the position and config from the buffer. */
    public static DrillerMenu createClientMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        DrillerConfig config = DrillerConfig.read(buf);
        // The client derives the same flag from its own block state at pos, using the same
        // isAtLeastBasic rule.
        boolean celestium = inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_() instanceof StellarBlock block
                && block.isAtLeastBasic();
        // The output handler has all five slots so either layout fits. Only outputSlotCount of
        // them get menu slots.
        return new DrillerMenu(containerId, inventory, pos, celestium,
                new ItemStackHandler(1), new ItemStackHandler(DrillerBlockEntity.CELESTIUM_OUTPUT_SLOTS),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                PackedContainerData.ofSize(DATA_COUNT), config);
    }

    private static final class DrillerData implements ContainerData {
        private final DrillerBlockEntity driller;

        DrillerData(DrillerBlockEntity driller) {
            this.driller = driller;
        }

        @Override
        public int m_6413_(int index) {
            // Pools with more than 62 significant bits are clamped to Long.MAX_VALUE before
            // splitting, so the display saturates rather than wrapping.
            long pool = driller.getPool().bitLength() > 62 ? Long.MAX_VALUE : driller.getPool().longValue();
            return switch (index) {
                // A pool of 5,000,000,000 sends low 705032704 and high 1.
                case DATA_POOL_LOW -> (int) pool;
                case DATA_POOL_HIGH -> (int) (pool >>> 32);
                case DATA_RUNNING -> driller.isRunning() ? 1 : 0;
                case DATA_MINUTE -> driller.getMinute();
                // Clamped so counts past the int range show as Integer.MAX_VALUE instead of
                // wrapping.
                case DATA_PRODUCED -> (int) Math.min(Integer.MAX_VALUE, driller.getProduced());
                case DATA_CELESTIUM -> driller.isCelestium() ? 1 : 0;
                case DATA_TIER -> driller.getTier();
                default -> 0;
            };
        }

        /**
         * Ignores writes. Every value is recomputed from the entity on each read.
         */
        @Override
        public void m_8050_(int index, int value) {
            // Display-only data.
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    }

    private DrillerMenu(int containerId, Inventory inventory, BlockPos pos, boolean celestium,
                        IItemHandler inputHandler, IItemHandler outputHandler,
                        ContainerLevelAccess levelAccess, PackedContainerData syncedData, DrillerConfig config) {
        super(MenuRegistry.drillerMenu.get(), containerId);
        this.pos = pos;
        this.config = config;
        this.levelAccess = levelAccess;
        this.syncedData = syncedData;
        this.outputSlotCount = celestium ? DrillerBlockEntity.CELESTIUM_OUTPUT_SLOTS : DrillerBlockEntity.STELLARITE_OUTPUT_SLOTS;

        // Registers the data so the base menu syncs its entries to the client.
        m_38884_(syncedData);

        // Input at menu slot 0 — signed contracts, or Celestium ingots for the
        // Celestium->Astral upgrade.
        m_38897_(new SlotItemHandler(inputHandler, 0, INPUT_SLOT_X, INPUT_SLOT_Y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                // On the client the tier comes from synced data, so this filter follows the
                // entity's own input rule on both sides.
                return CelestiumContract.isSignedContract(stack)
                        || (DrillerMenu.this.getTier() == 1 && stack.m_150930_(ItemRegistry.celestiumIngot.get()));
            }

            @Override
            public int m_6641_() {
                return CommonConfig.astralIngots.get();
            }

            @Override
            public int m_5866_(@NotNull ItemStack stack) {
                // A contract is capped at one per slot, ingots at astralIngots.
                return CelestiumContract.isSignedContract(stack) ? 1 : CommonConfig.astralIngots.get();
            }
        });

        // Outputs at menu slots 1..outputSlotCount — take-only.
        for (int slot = 0; slot < outputSlotCount; slot++) {
            // Output slots reject all placement, so items can only be taken out.
            m_38897_(new SlotItemHandler(outputHandler, slot, OUTPUT_SLOT_X + slot * SLOT_SIZE, OUTPUT_SLOT_Y) {
                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    return false;
                }
            });
        }

        // Player inventory.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 fill the three main rows; indices 0 to 8 form the
                // hotbar at y 168.
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * SLOT_SIZE, INVENTORY_SLOT_Y + row * SLOT_SIZE));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * SLOT_SIZE, 168));
        }
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getOutputSlotCount() {
        return outputSlotCount;
    }

    public DrillerConfig getConfig() {
        return config;
    }

    public long getPoolValue() {
        // The low half is masked so its sign bit cannot spread into the high half. Without the
        // mask, a low half of -1 would turn the whole value into -1.
        return ((long) syncedData.getCombined(DATA_POOL_HIGH)) << 32
                | (syncedData.getCombined(DATA_POOL_LOW) & 0xFFFFFFFFL);
    }

    public boolean isRunning() {
        return syncedData.getCombined(DATA_RUNNING) != 0;
    }

    public int getMinute() {
        return syncedData.getCombined(DATA_MINUTE);
    }

    public int getProduced() {
        return syncedData.getCombined(DATA_PRODUCED);
    }

    public boolean isCelestium() {
        return syncedData.getCombined(DATA_CELESTIUM) != 0;
    }

    /** 1 = Celestium driller, 2 = Astral driller. */
    public int getTier() {
        return syncedData.getCombined(DATA_TIER);
    }

    public boolean isAstral() {
        return getTier() >= 2;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Valid while the block at pos is any StellarBlock and the player is within the 64.0
        // bound, measured to the block centre.
        return levelAccess.m_39299_((level, position) ->
                level.m_8055_(position).m_60734_() instanceof StellarBlock
                        && player.m_20275_(position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack originalStack = stack.m_41777_();

        // With two outputs, inventoryStart is 3: indices 0 to 2 are machine slots and 3 to 38 are
        // player slots.
        int inventoryStart = 1 + outputSlotCount;
        boolean moved;
        if (index < inventoryStart) {
            // Machine slots -> player inventory and hotbar.
            moved = m_38903_(stack, inventoryStart, f_38839_.size(), true);
        } else {
            // Player inventory -> input slot.
            moved = f_38839_.get(0).m_5857_(stack) && m_38903_(stack, 0, 1, false);
        }
        // Returning the empty stack reports that nothing moved. Otherwise the slot is updated and
        // a copy of the stack as it was before the move is returned.
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return originalStack;
    }
}
