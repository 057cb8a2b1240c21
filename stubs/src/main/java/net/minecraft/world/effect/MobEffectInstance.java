// Stand-in for Minecraft's MobEffectInstance: plain, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
