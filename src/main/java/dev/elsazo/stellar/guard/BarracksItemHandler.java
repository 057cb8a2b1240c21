package dev.elsazo.stellar.guard;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

/** Exposes the barracks inputs to hoppers/automation: accepts fuel and Celestium Blocks, never gives them back */
class BarracksItemHandler implements IItemHandler {

    final BarracksBlockEntity barracks;

    BarracksItemHandler(BarracksBlockEntity barracks) {
        this.barracks = barracks;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    @NotNull
    public ItemStack getStackInSlot(int slot) {
        // Only the fuel slot is reported. The Mega slot stays hidden from automation.
        return barracks.inputHandler.getStackInSlot(0);
    }

    @Override
    @NotNull
    public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        // Celestium Blocks route to the Mega reserve, everything else to the fuel slot.
        if (barracks.isValidMegaInput(stack)) {
            return barracks.megaInputHandler.insertItem(0, stack, simulate);
        }
        return barracks.inputHandler.insertItem(0, stack, simulate);
    }

    @Override
    @NotNull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Nothing can be pulled out, so stored inputs are only returned through refunds or by
        // breaking the block.
        return ItemStack.f_41583_;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return barracks.isValidInput(stack) || barracks.isValidMegaInput(stack);
    }
}
