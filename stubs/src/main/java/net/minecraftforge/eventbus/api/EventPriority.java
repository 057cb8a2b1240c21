// Stand-in for Forge's EventPriority: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    ;
}
