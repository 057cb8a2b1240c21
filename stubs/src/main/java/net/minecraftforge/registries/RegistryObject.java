// Stand-in for Forge's RegistryObject: plain, written from this mod's calls.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
