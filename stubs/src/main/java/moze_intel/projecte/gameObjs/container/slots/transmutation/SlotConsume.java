// Stand-in for ProjectE's SlotConsume: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container.slots.transmutation;

import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The table's slot that turns an item into EMC (and learns it). */
public class SlotConsume extends Slot {
    private final TransmutationInventory inv;

    public SlotConsume(TransmutationInventory inv, Container container, int index, int x, int y) {
        super(container, index, x, y);
        this.inv = inv;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_();
    }

    @Override
    public void m_5852_(ItemStack stack) {
        inv.handleKnowledge(stack);
    }
}
