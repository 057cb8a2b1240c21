// Stand-in for Forge's OnDatapackSyncEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
