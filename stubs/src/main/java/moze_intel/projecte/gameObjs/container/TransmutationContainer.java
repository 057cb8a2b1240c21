// Stand-in for ProjectE's TransmutationContainer: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container;

import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/** The transmutation table menu. */
public class TransmutationContainer extends PEHandContainer {
    public final TransmutationInventory transmutationInventory;

    public TransmutationContainer(int windowId, Inventory playerInv) {
        super(null, windowId);
        this.transmutationInventory = new TransmutationInventory(playerInv.f_35978_);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Shift-clicking moves nothing in this stub. ProjectE's table moves the stack between its
        // slots and the player's inventory.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    protected void clickPostValidate(int slotId, int dragType, ClickType clickType, Player player) {
        super.clickPostValidate(slotId, dragType, clickType, player);
    }
}
