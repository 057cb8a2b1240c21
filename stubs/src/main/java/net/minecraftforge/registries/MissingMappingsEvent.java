// Stand-in for Forge's MissingMappingsEvent: plain, written from this mod's calls.
package net.minecraftforge.registries;

public class MissingMappingsEvent {
    public static class Mapping<T> {
    }
}
