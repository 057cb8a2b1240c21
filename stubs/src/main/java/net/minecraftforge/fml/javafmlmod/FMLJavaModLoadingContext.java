// Stand-in for Forge's FMLJavaModLoadingContext: plain, written from this mod's calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
