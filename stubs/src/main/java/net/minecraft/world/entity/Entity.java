// Stand-in for Minecraft's Entity: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class Entity {
    public enum RemovalReason {
        ;
    }
}
