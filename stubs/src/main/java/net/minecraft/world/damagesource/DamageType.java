// Stand-in for Minecraft's DamageType: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

public class DamageType {
}
