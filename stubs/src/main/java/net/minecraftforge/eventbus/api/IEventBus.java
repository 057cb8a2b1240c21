// Stand-in for Forge's IEventBus: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
