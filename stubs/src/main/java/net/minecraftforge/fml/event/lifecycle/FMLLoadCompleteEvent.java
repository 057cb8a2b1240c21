// Stand-in for Forge's FMLLoadCompleteEvent: plain, written from this mod's calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent {
}
