// Stand-in for Forge's ModConfig: plain, written from this mod's calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        ;
    }
}
