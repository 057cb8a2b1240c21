// Stand-in for Forge's LivingSwapItemsEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) { super(entity); }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class Hands extends LivingSwapItemsEvent {
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.m_21206_().m_41777_();
            this.toOffHand = entity.m_21205_().m_41777_();
        }

        public ItemStack getItemSwappedToMainHand() { return toMainHand; }
        public ItemStack getItemSwappedToOffHand() { return toOffHand; }
        public void setItemSwappedToMainHand(ItemStack s) { toMainHand = s; }
        public void setItemSwappedToOffHand(ItemStack s) { toOffHand = s; }
    }
}
