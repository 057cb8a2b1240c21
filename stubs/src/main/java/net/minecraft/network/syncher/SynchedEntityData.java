// Stand-in for Minecraft's SynchedEntityData: plain, written from this mod's calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
