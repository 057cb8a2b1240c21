// Stand-in for ProjectE's GUITransmutation: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.gui;

import moze_intel.projecte.gameObjs.container.TransmutationContainer;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The transmutation table screen. */
public class GUITransmutation extends AbstractContainerScreen<TransmutationContainer> {
    public GUITransmutation(TransmutationContainer container, Inventory inv, Component title) {
        super(container, inv, title);
    }
}
