// Stand-in for Minecraft's ClientLevel: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
