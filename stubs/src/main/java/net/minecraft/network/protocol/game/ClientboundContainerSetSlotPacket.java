// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/**
 * Writes nothing to a buffer in this stub, while Minecraft writes the container id, state id, slot
 * and item.
 */
public class ClientboundContainerSetSlotPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack stack) { this.containerId = containerId; this.stateId = stateId; this.slot = slot; this.itemStack = stack.m_41777_(); }

    /** getContainerId */
    public int m_131982_() { return containerId; }
    /** getSlot */
    public int m_131983_() { return slot; }
    /** getItem */
    public ItemStack m_131984_() { return itemStack; }
    /** getStateId */
    public int m_182716_() { return stateId; }
}
