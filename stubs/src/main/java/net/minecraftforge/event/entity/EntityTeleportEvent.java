// Stand-in for Forge's EntityTeleportEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {
    }
    public static class EnderPearl {
    }
    public static class SpreadPlayersCommand {
    }
    public static class TeleportCommand {
    }
}
