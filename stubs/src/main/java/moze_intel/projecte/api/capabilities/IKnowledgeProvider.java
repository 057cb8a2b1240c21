// Stand-in for ProjectE's IKnowledgeProvider: real behaviour, written from this mod's calls.
package moze_intel.projecte.api.capabilities;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.event.PlayerKnowledgeChangeEvent;
import moze_intel.projecte.emc.nbt.NBTManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** One player's transmutation knowledge and EMC balance. Every knowledge change posts a
 *  {@link PlayerKnowledgeChangeEvent} on the Forge bus, as ProjectE does. */
public class IKnowledgeProvider {
    private final UUID playerUUID;
    private final Set<ItemInfo> knowledge = new LinkedHashSet<>();
    private boolean fullKnowledge;
    private BigInteger emc = BigInteger.ZERO;

    public IKnowledgeProvider(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    private void fireChanged() {
        MinecraftForge.EVENT_BUS.post(new PlayerKnowledgeChangeEvent(playerUUID));
    }

    public boolean hasFullKnowledge() {
        return fullKnowledge;
    }

    public void setFullKnowledge(boolean full) {
        if (fullKnowledge != full) {
            fullKnowledge = full;
            fireChanged();
        }
    }

    public void clearKnowledge() {
        boolean changed = fullKnowledge || !knowledge.isEmpty();
        knowledge.clear();
        fullKnowledge = false;
        if (changed) {
            fireChanged();
        }
    }

    public boolean hasKnowledge(ItemInfo info) {
        return fullKnowledge || knowledge.contains(NBTManager.getPersistentInfo(info));
    }

    public boolean hasKnowledge(ItemStack stack) {
        return !stack.m_41619_() && hasKnowledge(ItemInfo.fromStack(stack));
    }

    /** False when the item was already known. */
    public boolean addKnowledge(ItemInfo info) {
        if (fullKnowledge || !knowledge.add(NBTManager.getPersistentInfo(info))) {
            return false;
        }
        fireChanged();
        return true;
    }

    /** False when the item was not known. */
    public boolean removeKnowledge(ItemInfo info) {
        if (!knowledge.remove(NBTManager.getPersistentInfo(info))) {
            return false;
        }
        fireChanged();
        return true;
    }

    /** The known items, a read-only view. */
    public Set<ItemInfo> getKnowledge() {
        return Collections.unmodifiableSet(knowledge);
    }

    public BigInteger getEmc() {
        return emc;
    }

    public void setEmc(BigInteger emc) {
        this.emc = emc == null || emc.signum() < 0 ? BigInteger.ZERO : emc;
    }

    /** Sending to the client: the stand-in has one copy for both sides, so nothing to send. */
    public void sync(ServerPlayer player) {
    }

    public void syncEmc(ServerPlayer player) {
    }

    public void syncKnowledgeChange(ServerPlayer player, ItemInfo change, boolean learned) {
    }
}
