// Stand-in for Minecraft's MobRenderer: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T, U> {
}
