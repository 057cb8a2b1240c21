/*
 * Client hooks for the ultima item: model predicates read by its item models, a per-tick search
 * for the bow-mode target, cancels for keys and clicks that act on it, and a screen for choosing
 * its mode. onClientTick writes targetId at the end of each tick and isTargeted reads it, so a
 * target exists only while the ultima is held in BOW mode. The input handlers gate on
 * isHoldingUltima or on an UltimaItem in the slot under the cursor, and the screen handlers skip
 * TradeScreen. Mode changes and the stash request go to the server as UltimaModePacket, and the
 * sword-mode attack as RiftAttackPacket.
 */
package dev.elsazo.client.ultima;

import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.client.TradeScreen;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.UltimaModePacket;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.UltimaAbility;
import dev.elsazo.ultima.UltimaItem;
import dev.elsazo.ultima.rift.RiftAttackPacket;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/** Client-side ultima handling: item model properties, the mode-select screen,
 *  the bow target, and the input locks that keep the ultima in its slot. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class UltimaEvents {

    private UltimaEvents() {}

    /** Entity id of the current bow-mode target, or -1 when there is none. */
    private static int targetId = -1;

    public static void registerItemProperties() {
        // mode index as a model predicate: ordinal / 2
        ClampedItemPropertyFunction mode = (stack, level, holder, seed) -> {
            UltimaItem.Mode m = UltimaItem.getMode(stack);
            // Ordinal 3 gives 1.5, so each later mode raises the value by 0.5.
            return m.ordinal() / 2f;
        };
        ItemProperties.register(ModItems.ULTIMA_ITEM.get(), new ResourceLocation("elsazo", "mode"), mode);

        ItemProperties.register(ModItems.ULTIMA_ITEM.get(), new ResourceLocation("elsazo", "pull"),
                (stack, level, holder, seed) -> {
                    // Zero unless the holder is using this very stack object; != compares
                    // references, not contents.
                    if (holder == null || holder.m_21211_() != stack) return 0f;
                    // Rises by 0.01 per unit of the difference and caps at 1: a difference of 40
                    // gives 0.4, and 150 gives 1.
                    return Math.min(1f, (stack.m_41779_() - holder.m_21212_()) / 100f);
                });
        // reaper: scythe mode with the UltimaReaper tag set
        ItemProperties.register(ModItems.ULTIMA_ITEM.get(), new ResourceLocation("elsazo", "reaper"),
                (stack, level, holder, seed) ->
                        UltimaItem.getMode(stack) == UltimaItem.Mode.SCYTHE
                                && stack.m_41782_() && stack.m_41783_().m_128471_("UltimaReaper") ? 1f : 0f);
        // titan: sword mode while the holder passes UltimaRenderer.isSlowed
        ItemProperties.register(ModItems.ULTIMA_ITEM.get(), new ResourceLocation("elsazo", "titan"),
                (stack, level, holder, seed) ->
                        UltimaItem.getMode(stack) == UltimaItem.Mode.SWORD
                                && UltimaRenderer.isSlowed(holder) ? 1f : 0f);
        // pulling: the holder is currently using this stack
        ItemProperties.register(ModItems.ULTIMA_ITEM.get(), new ResourceLocation("elsazo", "pulling"),
                (stack, level, holder, seed) -> {
                    // Zero when there is no holder, when m_6117_ is false, or when the used stack
                    // is a different object.
                    if (holder == null || !holder.m_6117_() || holder.m_21211_() != stack) return 0f;
                    return 1f;
                });
    }

    /** Whether the entity is the current bow-mode target. */
    public static boolean isTargeted(Entity entity) {
        // The >= 0 test keeps -1, the no-target value, from ever matching an entity.
        return targetId >= 0 && entity.m_19879_() == targetId;
    }

    /** Whether the player holds the ultima in the main hand. */
    public static boolean isHoldingUltima(Player player) {
        // Only the main hand counts; an ultima in the offhand or elsewhere in the inventory does
        // not.
        return player.m_21205_().m_41720_() instanceof UltimaItem;
    }

    /** Opens the mode-select screen for the stack's current mode. */
    public static void openUltima(ItemStack stack) {
        // The screen receives the stack's current mode and highlights that mode's button.
        Minecraft.m_91087_().m_91152_(new UltimaScreen(UltimaItem.getMode(stack)));
    }

    // ----- keyboard locks ----------------------------------------------------

    /** While the ultima is held, drain every queued press of this key at the
     *  start of the tick so none of them reaches the game. */
    @SubscribeEvent
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only in the START phase with a player present, so the presses are gone before the
        // rest of the tick handles them.
        if (event.phase != TickEvent.Phase.START || mc.f_91074_ == null) return;
        if (!isHoldingUltima(mc.f_91074_)) return;
        while (mc.f_91066_.f_92094_.m_90859_()) {}
    }

    /** Finds the bow-mode target once per client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END) return;
        // With no level or player, or while m_91104_ is true, it returns before writing, so the
        // last targetId stays.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        int found = -1;
        // Any other held item or mode leaves found at -1, which clears the target.
        if (isHoldingUltima(mc.f_91074_) && UltimaItem.getMode(mc.f_91074_.m_21205_()) == UltimaItem.Mode.BOW) {
            // Only the entity id is stored, so isTargeted compares ids rather than holding the
            // entity.
            LivingEntity target = UltimaAbility.findTarget(mc.f_91074_, false);
            found = target == null ? -1 : target.m_19879_();
        }
        targetId = found;
    }

    /** In sword mode, while UltimaRenderer.isSlowed holds for the player, the
     *  attack key is replaced by a swing and a request to the server. */
    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.isAttack() && mc.f_91074_ != null && isHoldingUltima(mc.f_91074_)
                && UltimaItem.getMode(mc.f_91074_.m_21205_()) == UltimaItem.Mode.SWORD
                && UltimaRenderer.isSlowed(mc.f_91074_)) {
            // Cancelling stops the normal attack, setSwingHand keeps the arm swing, and the packet
            // sent in its place carries no data.
            event.setCanceled(true);
            event.setSwingHand(true);
            NetworkHandler.CHANNEL.sendToServer(new RiftAttackPacket());
        }
    }

    /** Cancel clicks on the ultima in the player's own inventory slots. */
    @SubscribeEvent
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only container screens have slots to check; trade screens are left alone.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (screen instanceof TradeScreen) return;
        Slot slot = screen.getSlotUnderMouse();
        if (slot == null) return;
        // only a click in the player's own inventory needs stopping
        if (!(slot.f_40218_ instanceof Inventory) || !(slot.m_7993_().m_41720_() instanceof UltimaItem)) return;
        // Reaching here means the click landed on an UltimaItem in an Inventory slot; slots of
        // other containers, such as a chest's own, return above.
        event.setCanceled(true);
    }

    /** Over the ultima in the player's inventory, the hotbar keys and the two
     *  slot keys below are cancelled; the third hotbar key is also cancelled
     *  whenever the ultima sits in that hotbar slot. */
    @SubscribeEvent
    public static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (screen instanceof TradeScreen) return;
        Slot slot = screen.getSlotUnderMouse();
        // With the cursor over no slot the method returns here, before the handled check, so that
        // case is caught only while pointing at some slot.
        if (slot == null) return;
        int key = event.getKeyCode(), scan = event.getScanCode();
        boolean target = slot.f_40218_ instanceof Inventory && slot.m_7993_().m_41720_() instanceof UltimaItem;
        boolean bound = false;
        // bound becomes true when the key matches any binding in f_92056_.
        for (KeyMapping binding : mc.f_91066_.f_92056_) bound |= binding.m_90832_(key, scan);
        // handled looks only at index 2 of both f_92056_ and the player's f_35974_ list, whatever
        // slot is under the cursor.
        boolean handled = mc.f_91066_.f_92056_[2].m_90832_(key, scan)
                && mc.f_91074_.m_150109_().f_35974_.get(2).m_41720_() instanceof UltimaItem;
        // The key is cancelled when target holds and the key matches f_92056_, f_92094_ or
        // f_92093_, or when handled holds; over an empty slot with the key of f_92056_[2] and an
        // ultima at index 2, target is false but handled is true, so it is still cancelled.
        if ((!target || !(bound || mc.f_91066_.f_92094_.m_90832_(key, scan)
                || mc.f_91066_.f_92093_.m_90832_(key, scan)))
                && !handled) return;
        event.setCanceled(true);
    }

    // ----- the mode-select screen --------------------------------------------

    /** Pick how the ultima acts: one button per mode, a stash button and the
     *  first-person orbs toggle. */
    public static class UltimaScreen extends Screen implements SizedScreen {
        @Override
        public int getWidth() { return WIDTH; }
        @Override
        public int getHeight() { return HEIGHT; }
        private static final int WIDTH = 240, HEIGHT = 164;
        /**
         * The mode passed in when the screen opened; it is used only to colour its own button.
         */
        private final UltimaItem.Mode mode;
        private int left, top;

        UltimaScreen(UltimaItem.Mode mode) {
            super(Component.m_237115_("gui.elsazo.ultima.title"));
            this.mode = mode;
        }

        @Override
        protected void m_7856_() {
            // Centres the panel the same way SoulChestScreen does.
            left = (f_96543_ - WIDTH) / 2;
            top = (f_96544_ - HEIGHT) / 2;
            UltimaItem.Mode[] modes = UltimaItem.Mode.values();
            int bw = 72;
            // Buttons run left to right 76 apart: button i starts at left + 8 + i * 76, so i = 2
            // starts at left + 160.
            for (int i = 0; i < modes.length; i++) {
                UltimaItem.Mode m = modes[i];
                m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.elsazo.ultima.mode." + m.name().toLowerCase(Locale.ROOT))
                                .m_130940_(m == mode ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE),
                        b -> {
                            // Sends the ordinal and closes the screen at once, without waiting for
                            // a reply.
                            NetworkHandler.CHANNEL.sendToServer(new UltimaModePacket(m.ordinal()));
                            m_7379_();
                        })
                        .m_252987_(left + 8 + i * (bw + 4), top + 30, bw, 22)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                                "tooltip.elsazo.ultima." + m.name().toLowerCase(Locale.ROOT))))
                        .m_253136_());
            }
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.elsazo.ultima.stash").m_130940_(ChatFormatting.LIGHT_PURPLE),
                    b -> openStash())
                    .m_252987_(left + 8, top + HEIGHT - 52, WIDTH - 16, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ultima.stash.hint")))
                    .m_253136_());
            m_142416_(Button.m_253074_(fpOrbsLabel(), b -> {
                        // Reads, flips and stores the setting, then relabels the button from the
                        // stored value so the label matches what was saved.
                        boolean next = !dev.elsazo.ClientConfig.isFirstPersonOrbs();
                        dev.elsazo.ClientConfig.setFirstPersonOrbs(next);
                        b.m_93666_(fpOrbsLabel());
                    })
                    .m_252987_(left + 8, top + HEIGHT - 28, 140, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ultima.fp_orbs.hint")))
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.done"),
                            b -> m_7379_())
                    .m_252987_(left + WIDTH - 8 - 80, top + HEIGHT - 28, 80, 20).m_253136_());
        }

        private void openStash() {
            // -1 is sent in place of a mode; no ordinal is negative, so it never clashes with a
            // real mode.
            NetworkHandler.CHANNEL.sendToServer(new UltimaModePacket(-1));
            m_7379_();
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // SETTINGS_KEY is a second route to the stash, checked before the superclass sees the
            // key.
            if (dev.elsazo.client.stellar.KeyBindings.SETTINGS_KEY.m_90832_(keyCode, scanCode)) {
                openStash();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        private static net.minecraft.network.chat.Component fpOrbsLabel() {
            // The label reads the stored setting each time, so the button and the toggle lambda
            // always agree.
            boolean on = dev.elsazo.ClientConfig.isFirstPersonOrbs();
            return net.minecraft.network.chat.Component.m_237110_(
                    "gui.elsazo.ultima.fp_orbs",
                    net.minecraft.network.chat.Component.m_237115_(on ? "options.on" : "options.off"));
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            m_280273_(g);
            // Backdrop with only top and bottom rules, unlike the four-sided border of
            // SoulChestScreen.
            g.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xF00A0610);
            g.m_280509_(left, top, left + WIDTH, top + 1, 0xFF6D28D9);
            g.m_280509_(left, top + HEIGHT - 1, left + WIDTH, top + HEIGHT, 0xFF6D28D9);
            g.m_280614_(f_96547_, f_96539_, left + 8, top + 10, 0xE9D5FF, false);
            BevelContainerScreen.drawWrappedText(g, f_96547_,
                Component.m_237115_("gui.elsazo.ultima.hint"),
                left + 8, top + 58, WIDTH - 16, 0x8C7FA8, 5);
            // The superclass draws the buttons last, over the backdrop and hint text.
            super.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override public boolean m_7043_() { return false; }
    }
}
