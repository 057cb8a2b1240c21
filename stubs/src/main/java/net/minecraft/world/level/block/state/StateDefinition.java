// Stand-in for Minecraft's StateDefinition: plain, written from this mod's calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
