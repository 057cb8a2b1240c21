// Stand-in for Forge's FMLCommonSetupEvent: plain, written from this mod's calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
