// Stand-in for ProjectE's TransmutationInventory: learning an item posts the learn event and adds the knowledge unless it is cancelled; otherwise plain.
package moze_intel.projecte.gameObjs.container.inventory;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.capabilities.IKnowledgeProvider;
import moze_intel.projecte.api.event.PlayerAttemptLearnEvent;
import moze_intel.projecte.api.proxy.ITransmutationProxy;
import moze_intel.projecte.emc.nbt.NBTManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

/** The transmutation table's state for one player: their knowledge and the output slots. */
public class TransmutationInventory {
    public final Player player;
    public final IKnowledgeProvider provider;
    public final IItemHandlerModifiable outputs = new ItemStackHandler(16);

    public TransmutationInventory(Player player) {
        this.player = player;
        this.provider = ITransmutationProxy.INSTANCE.getKnowledgeProviderFor(player.m_20148_());
    }

    /** Learning an item: the learn event may refuse it, as in ProjectE. */
    public void handleKnowledge(ItemStack stack) {
        if (stack.m_41619_() || provider.hasKnowledge(stack)) {
            return;
        }
        ItemInfo info = ItemInfo.fromStack(stack);
        ItemInfo reduced = NBTManager.getPersistentInfo(info);
        PlayerAttemptLearnEvent event = new PlayerAttemptLearnEvent(player, info, reduced);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            provider.addKnowledge(reduced);
        }
    }

    public void writeIntoOutputSlot(int slot, ItemStack stack) {
        outputs.setStackInSlot(slot, stack);
    }
}
