// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int entityId;
    private final net.minecraft.world.effect.MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffectInstance effect) { this.entityId = entityId; this.effect = effect; }

    /** getEntityId */
    public int m_133011_() { return entityId; }
    /** the effect */
    public net.minecraft.world.effect.MobEffectInstance effect() { return effect; }
}
