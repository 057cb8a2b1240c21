// Stand-in for Forge's RegisterColorHandlersEvent: real behaviour, written from this mod's calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {

    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        /**
         * Collects into its own map, instead of passing each handler to the game's BlockColors as
         * Forge does.
         */
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                colors.put(block, blockColor);
            }
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return colors;
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item, itemColor);
            }
        }

        public Map<ItemLike, ItemColor> getColors() {
            return colors;
        }
    }
}
