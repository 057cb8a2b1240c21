// Stand-in for Forge's ForgeConfigSpec: plain, written from this mod's calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class IntValue {
    }
    public static class LongValue {
    }
}
