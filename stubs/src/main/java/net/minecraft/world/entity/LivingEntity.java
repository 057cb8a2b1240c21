// Stand-in for Minecraft's LivingEntity: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
