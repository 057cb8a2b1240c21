// Stand-in for Forge's MobSpawnEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent {
    public static class FinalizeSpawn {
    }
}
