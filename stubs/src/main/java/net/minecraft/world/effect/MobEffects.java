// Stand-in for Minecraft's MobEffects: plain, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffects {
}
