// Stand-in for ProjectE's PEHandContainer: plain, written from this mod's calls.
package moze_intel.projecte.gameObjs.container;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;

/** ProjectE's base for menus opened from an item in hand; clicks pass through clickPostValidate. */
public class PEHandContainer extends AbstractContainerMenu {
    protected PEHandContainer(MenuType<?> type, int windowId) {
        super(type, windowId);
    }

    @Override
    public void m_150399_(int slotId, int dragType, ClickType clickType, Player player) {
        clickPostValidate(slotId, dragType, clickType, player);
    }

    protected void clickPostValidate(int slotId, int dragType, ClickType clickType, Player player) {
        super.m_150399_(slotId, dragType, clickType, player);
    }
}
