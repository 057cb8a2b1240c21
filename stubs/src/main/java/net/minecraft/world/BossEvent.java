// Stand-in for Minecraft's BossEvent: plain, written from this mod's calls.
package net.minecraft.world;

public class BossEvent {
    public enum BossBarColor {
        ;
    }
    public enum BossBarOverlay {
        ;
    }
}
