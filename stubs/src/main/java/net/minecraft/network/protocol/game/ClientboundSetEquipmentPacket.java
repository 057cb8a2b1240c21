// Stand-in for Minecraft's ClientboundSetEquipmentPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Writes nothing to a buffer in this stub; Minecraft writes the entity id and its slots.
 */
public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    /** getEntity */
    public int m_133202_() {
        return entity;
    }

    /** getSlots */
    public List<Pair<EquipmentSlot, ItemStack>> m_133203_() {
        return slots;
    }
}
