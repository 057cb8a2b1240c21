// Stand-in for Minecraft's OwnableEntity: plain, written from this mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();
}
