// Stand-in for Minecraft's InventoryScreen: plain, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends Screen {
    protected InventoryScreen(Component title) {
        super(title);
    }
}
