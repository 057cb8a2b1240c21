// Stand-in for Minecraft's ClientboundContainerSetDataPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** One menu data slot; on the wire the id and value are shorts, as in the game. */
public class ClientboundContainerSetDataPacket implements Packet<Object> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    public ClientboundContainerSetDataPacket(FriendlyByteBuf buf) {
        this.containerId = buf.readUnsignedByte();
        this.id = buf.readShort();
        this.value = buf.readShort();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(containerId);
        buf.writeShort(id);
        buf.writeShort(value);
    }

    /** getId */
    public int m_131975_() {
        return id;
    }

    /** getValue */
    public int m_131976_() {
        return value;
    }
}
