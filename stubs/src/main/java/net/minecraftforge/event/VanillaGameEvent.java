// Stand-in for Forge's VanillaGameEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

public class VanillaGameEvent {
}
