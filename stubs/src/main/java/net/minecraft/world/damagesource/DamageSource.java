// Stand-in for Minecraft's DamageSource: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
