/*
 * Draws the mod's client-side HUD from the latest ClientSyncPacket, which updateSession stores in
 * a static field and also samples into a ten-second window of EMC readings. renderStatus builds a
 * top-left panel with zone, ward or breach, and EMC rows, and adds an EMC-per-second figure worked
 * out from that window. renderTutorial and renderKeyHelp share a right-side slot whose top edge
 * comes from getHudY, and whether the help key is held decides which of the two draws. Every panel
 * goes through drawPanel and is sized from measured text widths. onKey handles Shift plus the help
 * key to cycle the HUD mode, passing along whether the five tutorial bits are all set.
 */
package dev.elsazo.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.elsazo.ClientConfig;
import dev.elsazo.client.stellar.KeyBindings;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.gadget.SoulSeeker;
import dev.elsazo.network.ClientSyncPacket;
import dev.elsazo.receipt.ReceiptItem;
import dev.elsazo.stellar.MiningRules;
import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarPickaxe;
import dev.elsazo.stellar.StellarSword;
import dev.elsazo.ultima.UltimaItem;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client HUD fed by {@link ClientSyncPacket}: status panel, tutorial checklist and key-hint panel.
 * Tutorial checklist + key-hint panel share one slot on the right — only one shows at a time, and it
 * sits below the vanilla effect icons so it never collides with them.
 */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class HudOverlay {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private HudOverlay() {}

    /**
     * Latest packet from updateSession. It stays null until the first one arrives, which keeps the
     * status panel and tutorial hidden and leaves currentZone on WILD unless the player is in the
     * mining dimension.
     */
    @Nullable private static ClientSyncPacket sessionInfo;

    /** The level's dimension key decides the Mining Dimension; otherwise the synced session tells
     *  home from wild. */
    public static MiningRules.MiningZone currentZone() {
        Minecraft mc = Minecraft.m_91087_();
        // The dimension check comes first, so inside MiningWorld.DIM the zone is MINING whether or
        // not a session is active. With no player it falls through to the session test.
        if (mc.f_91074_ != null
                && mc.f_91074_.m_9236_().m_46472_().equals(dev.elsazo.mining.MiningWorld.DIM)) {
            return MiningRules.MiningZone.MINING;
        }
        return sessionInfo != null && sessionInfo.active()
                ? MiningRules.MiningZone.HOME : MiningRules.MiningZone.WILD;
    }

    /**
     * Replaces the session unconditionally, then appends a timestamped EMC sample parsed from
     * tag().
     */
    public static void updateSession(ClientSyncPacket pkt) {
        sessionInfo = pkt;
        // sample the running EMC for the rate readout
        try {
            long now = System.currentTimeMillis();
            // A tag() that is not a whole decimal number throws NumberFormatException here. The
            // sample is then skipped, but the session has already been updated above.
            emcSamples.addLast(new Object[]{now, new java.math.BigInteger(pkt.tag())});
            // Evicts from the head every sample more than SAMPLE_WINDOW_MS older than the one just
            // added, so the first and last entries span at most ten seconds. Eviction happens only
            // here, when a packet arrives.
            while (!emcSamples.isEmpty() && now - (long) emcSamples.peekFirst()[0] > SAMPLE_WINDOW_MS) {
                emcSamples.removeFirst();
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /** Rolling window of EMC readings. */
    private static final ArrayDeque<Object[]> emcSamples = new ArrayDeque<>(); // {long time, BigInteger emc}
    /**
     * Window length for emcSamples. Each element is an Object[] of a boxed time and a BigInteger
     * EMC, read back by casts in getEmcRate.
     */
    private static final long SAMPLE_WINDOW_MS = 10_000L;

    /**
     * Current EMC-per-second from the sampled window's endpoints. Null when spending (rate ≤ 0), when
     * the newest sample has gone stale, or when there aren't two samples spanning a usable interval.
     */
    @Nullable
    private static java.math.BigInteger getEmcRate() {
        // Only the two endpoints count and samples in between are ignored, so the rate is the
        // average over the whole window.
        if (emcSamples.size() < 2) return null;
        Object[] first = emcSamples.peekFirst();
        Object[] last  = emcSamples.peekLast();
        long dt = (long) last[0] - (long) first[0];
        if (dt < 1500) return null;                              // need at least 1.5 s between endpoints
        if (System.currentTimeMillis() - (long) last[0] > 2500) return null; // idle — don't hold the rate
        java.math.BigInteger d = ((java.math.BigInteger) last[1]).subtract((java.math.BigInteger) first[1]);
        // Flat or falling EMC yields null rather than a zero or negative rate.
        if (d.signum() <= 0) return null;
        // Scales to per-second before dividing so integer division keeps precision. For example,
        // 1,000 at t=0 and 4,000 at t=2,000 ms gives 3,000 × 1,000 / 2,000 = 1,500 per second,
        // truncated toward zero.
        return d.multiply(java.math.BigInteger.valueOf(1000)).divide(java.math.BigInteger.valueOf(dt));
    }

    /**
     * Gate for the status panel. The tutorial repeats these checks itself, while the key-hint
     * panel checks only isHudHidden.
     */
    private static boolean shouldShowHud(Minecraft mc) {
        return sessionInfo != null && !isHudHidden(mc) && ClientConfig.isHudShown();
    }

    /** Y position for the stacked panel slot. Vanilla draws beneficial effect icons in a row at the
     *  top right and harmful ones in a second row below it; the panel drops below whichever rows
     *  are showing and always stays below the {@link RadarOverlay} height. */
    private static int getHudY(Minecraft mc) {
        // Default top offset when no effect rows apply.
        int y = 4;
        boolean debuff = false, buff = false;
        // Only effects passing m_19575_ count, and m_19486_ decides which of the two row flags
        // each one sets.
        for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
            if (!e.m_19575_()) continue;
            if (e.m_19544_().m_19486_()) {
                buff = true;
            } else {
                debuff = true;
            }
        }
        if (debuff)      y = 56; // below the harmful-effect row
        else if (buff)   y = 30; // below the beneficial-effect row
        // The radar floor wins when it is larger. For example, with only the upper row (30) and a
        // RadarOverlay.height of 40, the panel starts at 44.
        return Math.max(y, RadarOverlay.height + 4);
    }

    private static boolean isHudHidden(Minecraft mc) {
        // True with no player, or when either the f_92062_ or f_92063_ flag is set. The no-player
        // case also guards the later uses of f_91074_ in getHudY and renderKeyHelp.
        return mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_;
    }

    /** Faint dark panel with a thin colored accent bar — the single panel style for every HUD slot. */
    private static void drawPanel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.m_280509_(x, y, x + w, y + h, 0xB0141008);     // body (~69% opaque)
        g.m_280509_(x, y, x + 2, y + h, accent);          // colored accent bar on the left edge
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x60D9B45A); // 1px bottom highlight
    }

    /** Persistent top-left panel — Zone · star ward or breach line · EMC. */
    public static void renderStatus(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        // Reads sessionInfo into a local once, so every row below reads the same packet.
        Minecraft mc = Minecraft.m_91087_();
        ClientSyncPacket p = sessionInfo;
        if (!shouldShowHud(mc)) return;
        Font font = mc.f_91062_;
        List<Component> rows = new ArrayList<>();

        int accent;
        // index() picks the zone row and its accent colour: 1 own, 2 ally, 3 other (the latter two
        // include title()), 4 mining, 5 rift. Any other value, including 0, falls through to wild.
        switch (p.index()) {
            case 1 -> { rows.add(Component.m_237115_("hud.elsazo.own").m_130940_(ChatFormatting.GREEN)); accent = 0xFF3EE08A; }
            case 2 -> { rows.add(Component.m_237110_("hud.elsazo.ally", p.title()).m_130940_(ChatFormatting.AQUA)); accent = 0xFF62E6FF; }
            case 3 -> { rows.add(Component.m_237110_("hud.elsazo.other", p.title()).m_130940_(ChatFormatting.GOLD)); accent = 0xFFF0A040; }
            case 4 -> { rows.add(Component.m_237115_("hud.elsazo.mining").m_130940_(ChatFormatting.YELLOW)); accent = 0xFFE8C860; }
            case 5 -> { rows.add(Component.m_237115_("hud.elsazo.rift").m_130940_(ChatFormatting.LIGHT_PURPLE)); accent = 0xFFB877FF; }
            default -> { rows.add(Component.m_237115_("hud.elsazo.wild").m_130940_(ChatFormatting.GRAY)); accent = 0xFF808080; }
        }

        // Star ward (claim summary + clock) — only meaningful in home / friend / foreign claims.
        boolean wardRow = p.count() > 0
                && (p.index() == 1 || p.index() == 2 || p.index() == 3);
        // Shown only when count() is positive and index() is 1, 2 or 3.
        if (wardRow) {
            // A positive slot() switches the row to the breach line, formatted as seconds by
            // formatTime. Otherwise the ward line shows the tier from count() plus start() and
            // end() with thousands separators.
            if (p.slot() > 0) {
                rows.add(Component.m_237110_("hud.elsazo.breached", formatTime(p.slot())).m_130940_(ChatFormatting.RED));
            } else {
                rows.add(Component.m_237110_("hud.elsazo.ward",
                        formatTier(p.count()),
                        String.format(Locale.ROOT, "%,d", p.start()),
                        String.format(Locale.ROOT, "%,d", p.end()))
                        .m_130940_(ChatFormatting.WHITE));
            }
        }

        // formatNumber falls back to the raw tag() text when it is not an integer, so the row
        // still draws.
        MutableComponent emcRow = Component.m_237110_("hud.elsazo.emc",
                formatNumber(p.tag())).m_130940_(ChatFormatting.GOLD);
        // The rate suffix is appended to the same row, so it counts toward maxTextW below.
        java.math.BigInteger rate = getEmcRate();
        if (rate != null) {
            emcRow.m_7220_(Component.m_237113_("  +" + String.format(Locale.ROOT, "%,d", rate) + "/s")
                    .m_130940_(ChatFormatting.GREEN));
        }
        rows.add(emcRow);
        // Panel width follows the widest row, measured only after all rows are built.
        int maxTextW = 0;
        for (Component row : rows) maxTextW = Math.max(maxTextW, font.m_92852_(row));

        // Reserves 4 extra pixels for the progress bar, and only when the ward line, not the
        // breach line, is shown.
        int mode = wardRow && p.slot() == 0 ? 4 : 0;
        int panelW = maxTextW + 10;
        // Each row takes 10 px, plus 5 px of padding. For example, zone, ward and EMC rows give 3
        // × 10 + 5 + 4 = 39.
        int panelH = rows.size() * 10 + 5 + mode;
        int x = 4;
        int y = 4;
        drawPanel(g, x, y, panelW, panelH, accent);
        int ty = y + 3;
        for (int i = 0; i < rows.size(); i++) {
            g.m_280614_(font, rows.get(i), x + 6, ty, 0xFFFFFF, true);
            ty += 10;
            // Index 1 is the ward row whenever wardRow holds, because the zone row is always
            // first, so the bar sits directly under it.
            if (i == 1 && wardRow && p.slot() == 0) {
                int barW = maxTextW;
                // The fill fraction is start()/end() clamped to 1, or 0 when end() is not
                // positive, which avoids dividing by zero. For example, 300 of 1,000 gives 0.3 and
                // draws yellow; above 0.5 draws cyan, and 0.25 or below draws red.
                double pct = p.end() <= 0 ? 0 : Math.min(1.0, (double) p.start() / (double) p.end());
                g.m_280509_(x + 6, ty - 1, x + 6 + barW, ty + 2, 0xFF2A2A2A);
                g.m_280509_(x + 6, ty - 1, x + 6 + (int) (barW * pct), ty + 2,
                        pct > 0.5 ? 0xFF62E6FF : pct > 0.25 ? 0xFFE8C860 : 0xFFE04040);
                ty += 4;
            }
        }
    }

    /**
     * Groups digits with commas for an integer of any size, so "1234567" becomes "1,234,567".
     * Non-numeric input comes back unchanged.
     */
    private static String formatNumber(String s) {
        try {
            return String.format(Locale.ROOT, "%,d", new java.math.BigInteger(s));
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /**
     * Hours appear only from 3600 s upward: 3725 gives 1:02:05, while 125 gives 2:05.
     */
    private static String formatTime(int sec) {
        if (sec >= 3600) {
            int h = sec / 3600;
            int m = (sec / 60) % 60;
            int s = sec % 60;
            return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    /**
     * Roman numerals cover tiers 1 to 4. Any other value, including 0 or 5, prints as a plain
     * decimal.
     */
    private static String formatTier(int tier) {
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> Integer.toString(tier);
        };
    }

    /** Onboarding panel — shows whatever onboarding steps remain; auto-retires when done. */
    public static void renderTutorial(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        ClientSyncPacket p = sessionInfo;
        // Five steps are tracked as the low five bits of rank(), so mask is 0b11111 = 31.
        int total = 5;
        int mask = (1 << total) - 1;

        if (p == null || isHudHidden(mc) || !ClientConfig.isHudShown()
                || !ClientConfig.isTutorialShown()) return;
        // Having all five bits set retires the panel, and the mask ignores any higher bits.
        if ((p.rank() & mask) == mask) return;
        // Hidden while mc.f_91080_ is set, matching renderKeyHelp and onKey.
        if (mc.f_91080_ != null) return;
        // help key held — the key-hint panel takes over this slot
        if (KeyBindings.HELP_KEY.m_90857_()) return;

        Font font = mc.f_91062_;
        List<Component> rows = new ArrayList<>();
        rows.add(Component.m_237115_("hud.elsazo.tutorial")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Tracks whether the first unfinished step has been styled, so only that step is white and
        // the rest are gray. For example, rank() = 5 (bits 0 and 2) strikes through steps 0 and 2,
        // whitens step 1 and grays steps 3 and 4.
        boolean shown = false;
        for (int i = 0; i < total; i++) {
            boolean done = (p.rank() & (1 << i)) != 0;
            MutableComponent c = Component.m_237113_(done ? "✔ " : "○ ")
                    .m_7220_(Component.m_237115_("hud.elsazo.step." + i));
            if (done) c.m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.STRIKETHROUGH);
            else if (!shown) { c.m_130940_(ChatFormatting.WHITE); shown = true; }
            else c.m_130940_(ChatFormatting.GRAY);
            rows.add(c);
        }
        rows.add(Component.m_237115_("hud.elsazo.tutorial_hide").m_130940_(ChatFormatting.DARK_GRAY));

        int maxW = 0;
        for (Component r : rows) maxW = Math.max(maxW, font.m_92852_(r));
        int panelW = maxW + 10;
        int panelH = rows.size() * 10 + 5;
        // Anchors to the right: with panelW = maxW + 10, the right edge lands at w - 4, the same
        // margin the key-hint panel uses.
        int x = w - maxW - 14;
        int y = getHudY(mc);
        drawPanel(g, x, y, panelW, panelH, 0xFFD9B45A);
        int ty = y + 3;
        for (Component r : rows) {
            g.m_280614_(font, r, x + 6, ty, 0xFFFFFF, true);
            ty += 10;
        }
    }

    /** Context key hints for the held item — only visible while HELP_KEY is held. */
    public static void renderKeyHelp(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike the other two panels, this one needs no session and does not check the HUD config
        // toggle.
        if (isHudHidden(mc) || mc.f_91080_ != null) return;
        if (!KeyBindings.HELP_KEY.m_90857_()) return;
        ItemStack main = mc.f_91074_.m_21205_();
        // getKeyHints always appends the three general rows, so the list is never empty.
        List<Component[]> hints = getKeyHints(mc, main);

        Font font = mc.f_91062_;
        int keyCol = 0, descCol = 0;
        for (Component[] hint : hints) {
            keyCol = Math.max(keyCol, font.m_92852_(hint[0]));
            descCol = Math.max(descCol, font.m_92852_(hint[1]));
        }
        // An empty hand gets a title without an item name; otherwise the stack's m_41786_ is
        // inserted.
        MutableComponent title = main.m_41619_()
                ? Component.m_237115_("keyhelp.elsazo.title_empty")
                : Component.m_237110_("keyhelp.elsazo.title", main.m_41786_());

        // Width fits the key column, a 14 px gap and the description column, or the title if that
        // is wider, plus 12 px of padding. Height is 11 px per row plus 20 for the title area.
        int panelW = Math.max(keyCol + descCol + 14, font.m_92852_(title)) + 12;
        int panelH = hints.size() * 11 + 20;
        int x = w - panelW - 4;
        int y = getHudY(mc);
        drawPanel(g, x, y, panelW, panelH, 0xFFD9B45A);
        g.m_280614_(font, title, x + 6, y + 4, 0xF3D98A, true);

        int ty = y + 17;
        for (int i = 0; i < hints.size(); i++) {
            Component[] hint = hints.get(i);
            int rowY = ty + i * 11;
            // A tinted chip sits behind each key label, sized to the widest key so every
            // description starts at the same x.
            g.m_280509_(x + 5, rowY - 1, x + 7 + keyCol + 2, rowY + 9, 0x60D9B45A);
            g.m_280614_(font, hint[0], x + 7, rowY, 0xFFFFFF, true);
            g.m_280614_(font, hint[1], x + 14 + keyCol, rowY, 0xD8D8D8, true);
        }
    }

    /**
     * Pairs a ready-made key label with a translated description. Index 0 is the key column and
     * index 1 the description, matching how renderKeyHelp reads them.
     */
    private static Component[] makeKeyRow(Component key, String desc) {
        return new Component[]{key, Component.m_237115_(desc)};
    }

    /**
     * Variant whose key label is itself a translation key rather than the name of a bound key.
     */
    private static Component[] makeKeyRowFromKey(String keyDisp, String desc) {
        return makeKeyRow(Component.m_237115_(keyDisp), desc);
    }

    private static List<Component[]> getKeyHints(Minecraft mc, ItemStack main) {
        List<Component[]> hints = new ArrayList<>();
        Item item = main.m_41720_();

        // Bound-key labels are read on every call, so a rebound key shows up in the next frame's
        // hints.
        Component settings = KeyBindings.SETTINGS_KEY.m_90863_();
        Component power = KeyBindings.POWER_KEY.m_90863_();
        Component art = KeyBindings.ART_KEY.m_90863_();
        Component undo = KeyBindings.UNDO_KEY.m_90863_();
        Component useKey = mc.f_91066_.f_92095_.m_90863_();
        Component attackKey = mc.f_91066_.f_92090_.m_90863_();

        // The first matching branch wins, so at most one item group contributes rows.
        if (item instanceof StellarPickaxe) {
            hints.add(makeKeyRow(power, "keyhelp.elsazo.pick_power"));
            hints.add(makeKeyRow(settings, "keyhelp.elsazo.pick_menu"));
            hints.add(makeKeyRow(Component.m_237113_("Shift+").m_7220_(undo), "keyhelp.elsazo.pick_undo"));
            hints.add(makeKeyRow(attackKey, "keyhelp.elsazo.pick_single"));
        } else if (item instanceof StellarSword) {
            hints.add(makeKeyRow(useKey, "keyhelp.elsazo.sword_use"));
            hints.add(makeKeyRow(art, "keyhelp.elsazo.sword_art"));
            hints.add(makeKeyRow(settings, "keyhelp.elsazo.sword_menu"));
        } else if (item instanceof UltimaItem) {
            hints.add(makeKeyRow(settings, "keyhelp.elsazo.ultima_forms"));
            hints.add(makeKeyRow(useKey, "keyhelp.elsazo.ultima_hold"));
            hints.add(makeKeyRow(Component.m_237119_().m_7220_(attackKey).m_130946_(" + ").m_7220_(useKey), "keyhelp.elsazo.ultima_reaper"));
        } else if (item instanceof RecallCrystal) {
            hints.add(makeKeyRow(useKey, "keyhelp.elsazo.recall"));
        } else if (item instanceof SoulSeeker) {
            hints.add(makeKeyRowFromKey("keyhelp.elsazo.hold", "keyhelp.elsazo.seeker"));
        } else if (item instanceof dev.elsazo.item.SpecialMapItem) {
            hints.add(makeKeyRowFromKey("keyhelp.elsazo.hold", "keyhelp.elsazo.map"));
        } else if (item instanceof ReceiptItem) {
            hints.add(makeKeyRow(useKey, "keyhelp.elsazo.receipt"));
        } else if (main.m_41619_() && StellarArmorItem.countStellarPieces(mc.f_91074_) > 0) {
            hints.add(makeKeyRow(settings, "keyhelp.elsazo.armor_menu"));
        } else if (item instanceof dev.elsazo.drone.DroneItem) {
            hints.add(makeKeyRow(useKey, "keyhelp.elsazo.drone_fly"));
            // The drone home row shows a fixed R label rather than the name of a bound key.
            hints.add(makeKeyRow(Component.m_237113_("R"), "keyhelp.elsazo.drone_home"));
        }

        // Commands and the HUD toggle apply no matter what is in the hand.
        hints.add(makeKeyRow(Component.m_237113_("/market"), "keyhelp.elsazo.market"));
        hints.add(makeKeyRow(Component.m_237113_("/top"), "keyhelp.elsazo.top"));
        hints.add(makeKeyRow(Component.m_237113_("Shift+").m_7220_(KeyBindings.HELP_KEY.m_90863_()),
                "keyhelp.elsazo.hud_toggle"));
        return hints;
    }

    /** Shift + help key cycles the HUD mode and shows the new mode on the action bar. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignored with no player or while mc.f_91080_ is set. Only press actions count, so repeats
        // and releases do not cycle again.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if (!KeyBindings.HELP_KEY.m_90832_(event.getKey(), event.getScanCode())) return;
        // Without Shift, the help key is left to its hold-to-show role in renderKeyHelp.
        if (!Screen.m_96638_()) return;
        // the mode cycle is told whether every tutorial step is done
        int mask = (1 << 5) - 1;
        // A null session counts as unfinished.
        boolean tutoDone = sessionInfo != null && (sessionInfo.rank() & mask) == mask;
        // The returned string becomes the translated action-bar message, so its value decides what
        // the player reads.
        String now = ClientConfig.cycleHudMode(tutoDone);
        mc.f_91074_.m_5661_(
                Component.m_237115_(now).m_130940_(ChatFormatting.GRAY), true);
    }
}
