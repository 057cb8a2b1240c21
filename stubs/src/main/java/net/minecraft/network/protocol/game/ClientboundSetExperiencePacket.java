// Stand-in for Minecraft's ClientboundSetExperiencePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float progress;
    private final int total, level;

    public ClientboundSetExperiencePacket(float progress, int total, int level) {
        this.progress = progress;
        this.total = total;
        this.level = level;
    }
}
