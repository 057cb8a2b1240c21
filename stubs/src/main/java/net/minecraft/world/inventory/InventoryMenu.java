// Stand-in for Minecraft's InventoryMenu: plain, written from this mod's calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS */
    public static final net.minecraft.resources.ResourceLocation f_39692_ =
            new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png");
    /** owner */
    private final net.minecraft.world.entity.player.Player f_39706_;
    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
        super(null, 0);
        this.f_39706_ = owner;
        // Only slots 0-35, in inventory order; Minecraft's menu has 46.
        for (int i = 0; i < 36; i++) m_38897_(new Slot(inventory, i < 9 ? i : i, 0, 0));
    }
}
