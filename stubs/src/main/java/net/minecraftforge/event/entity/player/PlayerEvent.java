// Stand-in for Forge's PlayerEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class Clone {
    }
    public static class ItemPickupEvent {
    }
    public static class NameFormat {
    }
    public static class PlayerChangeGameModeEvent {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class TabListNameFormat {
    }
}
