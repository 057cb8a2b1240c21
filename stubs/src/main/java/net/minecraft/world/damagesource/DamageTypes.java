// Stand-in for Minecraft's DamageTypes: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
