// Stand-in for Minecraft's EquipmentSlot: plain, written from this mod's calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    ;
}
