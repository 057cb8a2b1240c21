// Stand-in for Minecraft's MenuType: plain, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** A registered kind of menu; the client builds its copy of a menu through the factory. */
public class MenuType<T extends AbstractContainerMenu> {
    /** How a menu of this type is built from the server's open payload. */
    public interface Factory<T extends AbstractContainerMenu> {
        T create(int windowId, Inventory inventory, FriendlyByteBuf data);
    }

    private final Factory<T> factory;

    public MenuType(Factory<T> factory) {
        this.factory = factory;
    }

    public T create(int windowId, Inventory inventory, FriendlyByteBuf data) {
        return factory.create(windowId, inventory, data);
    }
}
