// Stand-in for Forge's EventPriority: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

/** Listener order on a bus: HIGHEST first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;
}
