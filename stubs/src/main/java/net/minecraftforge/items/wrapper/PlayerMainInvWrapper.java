// Stand-in for Forge's PlayerMainInvWrapper: an item handler over the player's 36 main slots.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.items.ItemStackHandler;

public class PlayerMainInvWrapper extends ItemStackHandler {
    public PlayerMainInvWrapper(Inventory inventory) {
        super(inventory.f_35974_);
    }
}
