/*
 * Stores the controller's one-slot contract input and turns each signed contract placed there into
 * pool credit for the owner. A player fills the slot through the menu, and automation fills it
 * through the insert-only item capability. On the next server tick the contract is removed and its
 * amount is added to the owner's pool in ForcefieldSavedData. Linking registers the position with
 * ForcefieldManager and the owner's saved controller set. Breaking the block drops the slot and
 * unregisters it there, and the slot is written to and read from the "Input" NBT key.
 */
package dev.elsazo.stellar.forcefield;

import dev.elsazo.stellar.CelestiumContract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForcefieldControllerBlockEntity extends ForcefieldBlockEntity implements MenuProvider {
    /** Slot 0 accepts signed contracts; each is credited to the pool and removed on consume. */
    final ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return CelestiumContract.isSignedContract(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marking the block entity changed makes the new slot contents get saved with the
            // chunk.
            m_6596_();
        }
    };

    /** Insert-only view of the input slot for automation; extraction always yields nothing. */
    private final LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(0);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // The slot argument is ignored, so every insert targets slot 0 and goes through that
            // handler's contract check and one-item limit.
            return inventory.insertItem(0, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always returns nothing, so pipes and hoppers can push contracts in but
            // can never pull them back out.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return CelestiumContract.isSignedContract(stack);
        }
    });

    public ForcefieldControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.CONTROLLER_BLOCK_ENTITY_TYPE.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    @Override
    protected void linkToController() {
        ForcefieldManager.addProjectorBlock(f_58857_, owner, f_58858_);
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ForcefieldSavedData data = ForcefieldSavedData.forServer(serverLevel.m_7654_());
            // The immutable copy of the position is what gets stored. The data is marked dirty
            // only when the set actually grew, so linking again at the same position writes
            // nothing.
            if (data.getOrCreateOwner(owner).controllers.add(f_58858_.m_7949_())) {
                data.m_77762_();
            }
        }
    }

    @Override
    protected void unlinkFromController() {
        // This clears only the manager's entry; the saved-data controller entry is removed
        // separately in dropContents.
        ForcefieldManager.removeProjectorBlock(f_58857_, owner, f_58858_);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ForcefieldControllerBlockEntity controller) {
        // Without an owner there is no pool to credit, so a contract stays in the slot until one
        // is set.
        if (!(level instanceof ServerLevel serverLevel) || controller.owner == null) {
            return;
        }
        ItemStack input = controller.inventory.getStackInSlot(0);
        // Contracts are checked again here because setStackInSlot and NBT loading do not run
        // isItemValid. The slot is emptied first, then the contract's amount is added to the
        // owner's pool, and two sounds play at the block.
        if (!input.m_41619_() && CelestiumContract.isSignedContract(input)) {
            controller.inventory.setStackInSlot(0, ItemStack.f_41583_);
            ForcefieldSavedData.forServer(serverLevel.m_7654_()).addToPool(controller.owner,
                    CelestiumContract.getAmount(input));
            serverLevel.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 1.0f, 0.7f);
            serverLevel.m_5594_(null, pos, SoundEvents.f_12376_, SoundSource.BLOCKS, 0.8f, 1.1f);
        }
    }

    /** Drops the input slot's contents and unregisters this controller from its owner's saved data. */
    public void dropContents(Level level) {
        Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(),
                f_58858_.m_123343_(), inventory.getStackInSlot(0));
        // Clearing the slot after the drop means a second call drops nothing more.
        inventory.setStackInSlot(0, ItemStack.f_41583_);
        if (level instanceof ServerLevel serverLevel && owner != null) {
            ForcefieldSavedData data = ForcefieldSavedData.forServer(serverLevel.m_7654_());
            data.getOrCreateOwner(owner).controllers.remove(f_58858_);
            // Dirty is marked even when the position was not in the set.
            data.m_77762_();
        }
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The insert-only handler is offered for every side, including a null side.
        return capability == ForgeCapabilities.ITEM_HANDLER
                ? itemCapability.cast() : super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells holders of the LazyOptional that the handler is gone once the block
        // entity's capabilities are invalidated.
        itemCapability.invalidate();
    }

    @Override
    public @NotNull Component m_5446_() {
        return Component.m_237115_("block.elsazo.forcefield_controller");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory inventory, @NotNull Player player) {
        return ForcefieldControllerMenu.createServerMenu(containerId, inventory, this);
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Input", inventory.serializeNBT());
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without the "Input" key leaves the slot as it is.
        if (tag.m_128441_("Input")) {
            inventory.deserializeNBT(tag.m_128469_("Input"));
        }
    }
}
