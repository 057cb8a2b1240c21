// Stand-in for Forge's BusBuilder: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() { return new net.minecraftforge.eventbus.EventBus(); }
}
