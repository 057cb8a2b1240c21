// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

/** Tells a client that entities have left its view. */
public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList ids;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.ids = new IntArrayList(ids);
    }

    /** getEntityIds */
    public IntList m_182730_() {
        return ids;
    }
}
