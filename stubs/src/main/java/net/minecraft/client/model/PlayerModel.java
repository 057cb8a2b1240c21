// Stand-in for Minecraft's PlayerModel: plain, written from this mod's calls.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
