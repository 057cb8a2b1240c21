// Stand-in for Forge's BlockEvent: plain, written from this mod's calls.
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityMultiPlaceEvent {
    }
    public static class EntityPlaceEvent {
    }
    public static class NeighborNotifyEvent {
    }
    public static class PortalSpawnEvent {
    }
}
