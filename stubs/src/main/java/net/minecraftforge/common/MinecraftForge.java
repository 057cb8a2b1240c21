// Stand-in for Forge's MinecraftForge: plain, written from this mod's calls.
package net.minecraftforge.common;

public class MinecraftForge {
    /** The game bus: world, entity, player, server and tick events. */
    public static final net.minecraftforge.eventbus.api.IEventBus EVENT_BUS = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
}
