// Stand-in for Minecraft's HumanoidModel: plain, written from this mod's calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
