// Stand-in for Minecraft's ResourceLocationException: plain, written from this mod's calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
