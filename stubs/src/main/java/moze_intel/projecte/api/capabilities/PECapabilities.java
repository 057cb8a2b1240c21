// Stand-in for ProjectE's PECapabilities: plain, written from this mod's calls.
package moze_intel.projecte.api.capabilities;

import moze_intel.projecte.api.capabilities.item.IItemEmcHolder;
import moze_intel.projecte.api.proxy.ITransmutationProxy;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class PECapabilities {
    /** Every player carries their knowledge provider, kept by ITransmutationProxy. */
    public static final Capability<IKnowledgeProvider> KNOWLEDGE_CAPABILITY = new Capability<>("projecte:knowledge",
            owner -> owner instanceof Player player
                    ? ITransmutationProxy.INSTANCE.getKnowledgeProviderFor(player.m_20148_()) : null);

    /** Offered by EMC-holding items through their own capability provider. */
    public static final Capability<IItemEmcHolder> EMC_HOLDER_ITEM_CAPABILITY = new Capability<>("projecte:emc_holder_item");
}
