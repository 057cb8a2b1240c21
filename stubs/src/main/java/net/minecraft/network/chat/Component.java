// Stand-in for Minecraft's Component: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}
