// Stand-in for Minecraft's ClientboundHurtAnimationPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundHurtAnimationPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final float yaw;

    public ClientboundHurtAnimationPacket(int id, float yaw) { this.id = id; this.yaw = yaw; }
    public ClientboundHurtAnimationPacket(net.minecraft.world.entity.LivingEntity entity) { this(entity.m_19879_(), 0f); }

    /** id */
    public int m_264470_() { return id; }
    /** yaw */
    public float m_264444_() { return yaw; }
}
