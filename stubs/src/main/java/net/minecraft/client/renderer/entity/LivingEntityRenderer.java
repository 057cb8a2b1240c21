// Stand-in for Minecraft's LivingEntityRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U> {
}
