// Stand-in for Minecraft's Packet: plain, written from this mod's calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** write */
    default void m_5779_(net.minecraft.network.FriendlyByteBuf buf) {}
    /** handle */
    default void m_5797_(T listener) {}
}
