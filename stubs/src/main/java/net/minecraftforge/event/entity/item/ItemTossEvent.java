// Stand-in for Forge's ItemTossEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class ItemTossEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final Player player;
    private final ItemEntity entityItem;

    /**
     * Forge's extends ItemEvent; this one goes straight to EntityEvent.
     */
    public ItemTossEvent(ItemEntity entityItem, Player player) { super(entityItem); this.entityItem = entityItem; this.player = player; }

    public Player getPlayer() { return player; }
    @Override public ItemEntity getEntity() { return entityItem; }
}
