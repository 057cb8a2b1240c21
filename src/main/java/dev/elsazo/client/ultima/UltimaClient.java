/*
 * Client-side hooks for the Ultima item: model predicates pick its visual frame from the stack's
 * mode and state, tick handlers keep a bow-mode lock-on target id in one static field that
 * lockedOn reads, input handlers turn titan-form sword attacks into a server packet and stop the
 * item from being moved inside container screens, and ModeScreen sends the chosen mode or a stash
 * request to the server. The tick handler must run each tick for lockedOn to stay current; the
 * other handlers keep no state between calls.
 */
package dev.elsazo.client.ultima;

import dev.elsazo.ClientConfig;
import dev.elsazo.client.PanelScreen;
import dev.elsazo.client.TradeScreen;
import dev.elsazo.client.stellar.StellarKeys;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.UltimaModePacket;
import dev.elsazo.ultima.UltimaCombat;
import dev.elsazo.ultima.UltimaItem;
import dev.elsazo.ultima.UltimaRegistry;
import dev.elsazo.ultima.rift.RiftSlashPacket;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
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

/**
 * Client half of the Ultima integration: item model properties, the
 * mode-select screen, bow lock-on tracking, the titan-form rift slash, and
 * guarding the item against being moved out of container screens.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class UltimaClient {

  /** Entity id currently lock-on-highlighted by the bow mode, or -1. */
  private static int highlighted = -1;

  private UltimaClient() {}

  /* ----------------------------------------------------- item properties -- */

  /** Registers the predicates the Ultima's item model reads to pick its frame. */
  public static void registerModelProperties() {
    // The value is the mode ordinal halved, so ordinals 0, 1, 2 and 3 map to 0.0, 0.5, 1.0 and
    // 1.5, giving the model overrides distinct thresholds.
    ItemProperties.register(UltimaRegistry.ULTIMA.get(), new ResourceLocation("elsazo", "mode"),
        (stack, level, entity, seed) -> UltimaItem.mode(stack).ordinal() / 2.0F);

    // Only the stack the entity is currently using grows a value: the difference between the two
    // counts divided by 100 and capped at 1.0, so a difference of 50 gives 0.5 and anything from
    // 100 up gives 1.0.
    ItemProperties.register(UltimaRegistry.ULTIMA.get(), new ResourceLocation("elsazo", "pull"),
        (stack, level, entity, seed) -> entity != null && entity.m_21211_() == stack
            ? Math.min(1.0F, (stack.m_41779_() - entity.m_21212_()) / 100.0F) : 0.0F);

    // The reaper frame needs both scythe mode and a true UltimaReaper tag; the tag check runs only
    // once the stack is known to carry tag data.
    ItemProperties.register(UltimaRegistry.ULTIMA.get(), new ResourceLocation("elsazo", "reaper"),
        (stack, level, entity, seed) -> UltimaItem.mode(stack) == UltimaItem.Mode.SCYTHE && stack.m_41782_()
            && stack.m_41783_().m_128471_("UltimaReaper") ? 1.0F : 0.0F);

    ItemProperties.register(UltimaRegistry.ULTIMA.get(), new ResourceLocation("elsazo", "titan"),
        (stack, level, entity, seed) -> UltimaItem.mode(stack) == UltimaItem.Mode.SWORD
            && UltimaFx.titan(entity) ? 1.0F : 0.0F);

    ItemProperties.register(UltimaRegistry.ULTIMA.get(), new ResourceLocation("elsazo", "pulling"),
        (stack, level, entity, seed) -> entity != null && entity.m_6117_()
            && entity.m_21211_() == stack ? 1.0F : 0.0F);
  }

  /* ------------------------------------------------------- shared helpers -- */

  /** True if the given entity is the bow mode's current lock-on target. */
  public static boolean lockedOn(Entity e) {
    // The -1 sentinel is excluded explicitly, so nothing is reported as locked on while no target
    // is tracked.
    return highlighted >= 0 && e.m_19879_() == highlighted;
  }

  /** True if the player carries an Ultima in the main hand. */
  public static boolean holding(Player p) {
    return p.m_21205_().m_41720_() instanceof UltimaItem;
  }

  /** Opens the mode-select screen for the player's held Ultima. */
  public static void openModeMenu(ItemStack stack) {
    Minecraft.m_91087_().m_91152_(new ModeScreen(UltimaItem.mode(stack)));
  }

  /* --------------------------------------------------------------- events -- */

  /**
   * While an Ultima is held, queued clicks of this key mapping are drained at
   * tick start so vanilla never acts on them.
   */
  @SubscribeEvent
  public static void onClientTickStart(TickEvent.ClientTickEvent event) {
    Minecraft mc = Minecraft.m_91087_();
    if (event.phase != TickEvent.Phase.START || mc.f_91074_ == null || !holding(mc.f_91074_)) {
      return;
    }
    // Each pass consumes one queued click, and the loop ends only once the mapping reports none
    // left, so a burst of several clicks within one tick is all discarded.
    while (mc.f_91066_.f_92094_.m_90859_()) {
      // discard the click
    }
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    Minecraft mc = Minecraft.m_91087_();
    if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
      return;
    }

    // The target is recomputed from scratch each end tick, so switching out of bow mode or losing
    // the target resets the id to -1 on the next tick. The early return above leaves the previous
    // value untouched.
    int want = -1;
    if (holding(mc.f_91074_) && UltimaItem.mode(mc.f_91074_.m_21205_()) == UltimaItem.Mode.BOW) {
      LivingEntity target = UltimaCombat.lockOn(mc.f_91074_, false);
      want = target == null ? -1 : target.m_19879_();
    }
    highlighted = want;
  }

  /**
   * In titan form, an attack with the sword mode is replaced by a rift slash
   * request to the server, keeping the hand swing.
   */
  @SubscribeEvent
  public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
    Minecraft mc = Minecraft.m_91087_();
    if (!event.isAttack() || mc.f_91074_ == null || !holding(mc.f_91074_)) {
      return;
    }
    if (UltimaItem.mode(mc.f_91074_.m_21205_()) != UltimaItem.Mode.SWORD
        || !UltimaFx.titan(mc.f_91074_)) {
      return;
    }
    // Cancelling stops the vanilla attack, while the swing flag keeps the arm animation. The
    // packet carries no data, so the server must work out the slash itself.
    event.setCanceled(true);
    event.setSwingHand(true);
    EmcNetwork.CHANNEL.sendToServer(new RiftSlashPacket());
  }

  /**
   * In container screens, blocks hotbar-swap and the other item keys on an
   * Ultima in the player inventory, and hotbar key 3 while slot 3 holds one.
   */
  @SubscribeEvent
  public static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || !(event.getScreen() instanceof AbstractContainerScreen<?> s)
        || event.getScreen() instanceof TradeScreen) {
      return;
    }
    Slot h = s.getSlotUnderMouse();
    if (h == null) {
      return;
    }
    int key = event.getKeyCode();
    int scan = event.getScanCode();
    // Only slots backed by the player's own Inventory count, so an Ultima sitting in a chest slot
    // is not guarded here.
    boolean onUltima = h.f_40218_ instanceof Inventory && h.m_7993_().m_41720_() instanceof UltimaItem;

    boolean hotbarKey = false;
    // The OR over every hotbar mapping makes the key count as a hotbar key if it matches any of
    // them.
    for (KeyMapping k : mc.f_91066_.f_92056_) {
      hotbarKey |= k.m_90832_(key, scan);
    }
    // Index 2 is both the third hotbar mapping and the third inventory slot. Pressing that key
    // while slot 3 holds an Ultima would swap it onto whatever slot is hovered, so it is blocked
    // whatever that slot contains.
    boolean intoSlot3 = mc.f_91066_.f_92056_[2].m_90832_(key, scan)
        && mc.f_91074_.m_150109_().f_35974_.get(2).m_41720_() instanceof UltimaItem;

    if ((onUltima && (hotbarKey || mc.f_91066_.f_92094_.m_90832_(key, scan)
        || mc.f_91066_.f_92093_.m_90832_(key, scan))) || intoSlot3) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
    if (!(event.getScreen() instanceof AbstractContainerScreen<?> s)
        || event.getScreen() instanceof TradeScreen) {
      return;
    }
    Slot h = s.getSlotUnderMouse();
    // Any mouse button is cancelled on an inventory slot holding an Ultima, which stops it from
    // being picked up or shift-moved. Slots of other containers still react normally.
    if (h != null && h.f_40218_ instanceof Inventory
        && h.m_7993_().m_41720_() instanceof UltimaItem) {
      event.setCanceled(true);
    }
  }

  /* ----------------------------------------------------------- mode menu -- */

  public static class ModeScreen extends Screen {

    private static final int W = 240;
    private static final int H = 164;

    private final UltimaItem.Mode current;
    private int left;
    private int top;

    ModeScreen(UltimaItem.Mode current) {
      super(Component.m_237115_("gui.elsazo.ultima.title"));
      this.current = current;
    }

    @Override
    protected void m_7856_() {
      // The panel is centred on the screen; a 480-wide screen gives left = (480 - 240) / 2 = 120.
      left = (f_96543_ - W) / 2;
      top = (f_96544_ - H) / 2;

      UltimaItem.Mode[] modes = UltimaItem.Mode.values();
      int bw = 72;
      // Buttons sit 76 pixels apart (72 wide plus a 4 gap). Index 2 ends at left + 232, the
      // panel's inner edge, so any further index would extend past W.
      for (int i = 0; i < modes.length; i++) {
        UltimaItem.Mode m = modes[i];
        String key = "gui.elsazo.ultima.mode." + m.name().toLowerCase(Locale.ROOT);
        m_142416_(Button.m_253074_(
                Component.m_237115_(key).m_130940_(m == current ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE),
                b -> {
                  // The lambda captures m, so each button sends its own mode's ordinal and then
                  // closes the screen.
                  EmcNetwork.CHANNEL.sendToServer(new UltimaModePacket(m.ordinal()));
                  m_7379_();
                })
            .m_252987_(left + 8 + i * (bw + 4), top + 30, bw, 22)
            .m_257505_(Tooltip.m_257550_(Component.m_237115_("tooltip.elsazo.ultima." + m.name().toLowerCase(Locale.ROOT))))
            .m_253136_());
      }

      m_142416_(Button.m_253074_(
              Component.m_237115_("gui.elsazo.ultima.stash").m_130940_(ChatFormatting.LIGHT_PURPLE),
              b -> stash())
          .m_252987_(left + 8, top + H - 52, W - 16, 20)
          .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ultima.stash.hint"))).m_253136_());

      m_142416_(Button.m_253074_(orbsLabel(), b -> {
        // A button's label is fixed when it is built, so after flipping the setting it is set
        // again to show the new on or off value.
        ClientConfig.setFirstPersonOrbs(!ClientConfig.isFirstPersonOrbs());
        b.m_93666_(orbsLabel());
      }).m_252987_(left + 8, top + H - 28, 140, 20)
          .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.elsazo.ultima.fp_orbs.hint"))).m_253136_());

      // The done button is right-aligned: left + 240 - 8 - 80 = left + 152, level with the orbs
      // toggle.
      m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
          .m_252987_(left + W - 8 - 80, top + H - 28, 80, 20).m_253136_());
    }

    /** Asks the server to stash the held Ultima and closes the screen. */
    private void stash() {
      // The value -1 lies outside every mode ordinal, so the packet asks for a stash rather than a
      // mode change.
      EmcNetwork.CHANNEL.sendToServer(new UltimaModePacket(-1));
      m_7379_();
    }

    /** The settings keybind stashes too. */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
      // The settings key is checked before super so the screen's default key handling never sees
      // it; returning true marks the key as handled.
      if (StellarKeys.SETTINGS.m_90832_(key, scan)) {
        stash();
        return true;
      }
      return super.m_7933_(key, scan, mods);
    }

    private static Component orbsLabel() {
      return Component.m_237110_("gui.elsazo.ultima.fp_orbs",
          Component.m_237115_(ClientConfig.isFirstPersonOrbs() ? "options.on" : "options.off"));
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mx, int my, float pt) {
      // Drawing order matters. The background goes first, then the translucent panel with
      // one-pixel top and bottom borders, then the title and hint, and super last so the buttons
      // are drawn over the panel.
      m_280273_(g);
      g.m_280509_(left, top, left + W, top + H, 0xF00A0610);
      g.m_280509_(left, top, left + W, top + 1, 0xFF6D28D9);
      g.m_280509_(left, top + H - 1, left + W, top + H, 0xFF6D28D9);
      g.m_280614_(f_96547_, f_96539_, left + 8, top + 10, 0xE9D5FF, false);
      PanelScreen.drawWrapped(g, f_96547_, Component.m_237115_("gui.elsazo.ultima.hint"),
          left + 8, top + 58, W - 16, 0x8C7FA8, 5);
      super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() {
      return false;
    }
  }
}
