package dev.elsazo.client;

import java.util.List;

import dev.elsazo.item.SpecialMapItem;
import dev.elsazo.network.ScanDataPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * HUD radar in the top-right corner, drawn while a map item is held in either hand and
 * the last scan packet is at most a few seconds old. The player's heading is always up.
 * Blips show the scanned entries, other players' markers and your latest log; below the
 * radar a label list names each entry with its letter, band or coordinates, and flags.
 * Entries with a slot colour use it, the rest a rotating palette; blips match their labels.
 */
public final class RadarOverlay {

    private static final int RADIUS = 52;                  // radar radius in px
    private static final int MARGIN = 10;
    private static final int COLOR_BORDER = 0xFF2A2F36;
    private static final int COLOR_BACK = 0xD00C1015;      // slightly see-through panel
    private static final int COLOR_RING = 0xFF6B7380;      // rim, below the back
    private static final int COLOR_TICK = 0xFFA9B2BF;      // outline ring on the rim
    private static final int COLOR_WARD = 0xFF62E6FF;      // ring around warded blips, label hook
    private static final int COLOR_GOLD = 0xFFB026FF;      // your latest log
    private static final int COLOR_INNER = 0x2062E6FF;     // radius-30 disc, translucent
    private static final int COLOR_OUTER = 0x3862E6FF;     // radius-13 disc, translucent
    private static final int COLOR_MARK = 0x40FFFFFF;      // band rings
    // ring radius per distance band; band 0 is placed by real distance instead
    private static final int[] BAND_RADII = {0, 24, 35, 45};
    private static final long FRESH_MS = 3000;             // radar hides past this age
    // fallback colours for entries without a slot colour - blip and label use the same
    private static final int[] PALETTE = {0xFFFF7043, 0xFFFFD54F, 0xFF9CCC65, 0xFFBA68C8,
            0xFFF06292, 0xFF4FC3F7, 0xFFE0E0E0, 0xFFA1887F};

    /**
     * Each field is replaced whole by update(); render only reads them, starting from empty lists
     * and no log.
     */
    private static List<ScanDataPacket.ModuleEntry> blips = List.of();
    private static List<ScanDataPacket.StorageEntry> members = List.of();
    private static ScanDataPacket.ExtraEntry self = null;            // your latest log
    // other players' markers
    private static List<ScanDataPacket.RecordEntry> others = List.of();
    /**
     * Taken from the packet's syncId; render clamps it to at least 1 before dividing by it.
     */
    private static int range = 128;                                  // distance scale for band 0
    /**
     * Starts at 0, so the radar stays hidden until the first packet arrives.
     */
    private static long lastUpdateMs;
    // bottom edge of the drawn overlay, 0 when hidden
    public static int height;

    private RadarOverlay() {}

    /** Stores the data of a fresh scan packet. */
    public static void update(ScanDataPacket pkt) {
        blips = pkt.modules();
        members = pkt.entries();
        self = pkt.getExtra();
        others = pkt.records();
        range = pkt.syncId();
        lastUpdateMs = System.currentTimeMillis();
    }

    /** Rotating-palette colour for an entry index (blip dots use level, list uses list
     * index - both wrap identically). */
    private static int paletteColor(int i) {
        // floorMod keeps negative indices in range: -1 gives the last colour, and 8 wraps back to
        // the first.
        return PALETTE[Math.floorMod(i, PALETTE.length)];
    }

    /** Marker letter A–Z, wrapping for long lists. */
    private static String letterFor(int i) {
        // Index 26 wraps back to A and -1 gives Z, so letters repeat past 26 entries.
        return String.valueOf((char) ('A' + Math.floorMod(i, 26)));
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                              int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Reset before any early return, so a hidden radar always reports 0.
        height = 0;
        if (player == null || mc.f_91066_.f_92062_) return;

        boolean hasMap = player.m_21205_().m_41720_() instanceof SpecialMapItem
                || player.m_21206_().m_41720_() instanceof SpecialMapItem;
        // A packet stamped at t keeps the radar up until t + 3000 ms.
        if (!hasMap || System.currentTimeMillis() - lastUpdateMs > FRESH_MS) return;

        Font font = mc.f_91062_;
        // The centre sits MARGIN plus RADIUS in from the top-right corner, 62 px from each edge.
        int cx = screenWidth - MARGIN - RADIUS;
        int cy = MARGIN + RADIUS;
        float playerYaw = Mth.m_14177_(player.m_146908_());
        // Flips every 400 ms, giving one full blink every 800 ms.
        boolean blinkOn = (System.currentTimeMillis() / 400) % 2 == 0;

        // backdrop: border, rim, outline ring and panel
        drawDisc(graphics, cx, cy, RADIUS + 3, COLOR_BORDER);
        // Order matters: each smaller disc covers the larger one, leaving one-pixel bands of
        // border, rim and outline ring.
        drawDisc(graphics, cx, cy, RADIUS + 2, COLOR_RING);
        drawRing(graphics, cx, cy, RADIUS + 1, COLOR_TICK);
        drawDisc(graphics, cx, cy, RADIUS, COLOR_BACK);
        // inner discs and band rings
        drawDisc(graphics, cx, cy, 30, COLOR_INNER);
        drawDisc(graphics, cx, cy, 13, COLOR_OUTER);
        drawRing(graphics, cx, cy, 13, COLOR_MARK);
        drawRing(graphics, cx, cy, 30, COLOR_MARK);
        drawRing(graphics, cx, cy, 41, COLOR_MARK);
        // faint cross through the centre
        graphics.m_280509_(cx, cy - RADIUS + 10, cx + 1, cy + RADIUS - 9, 0x1CFFFFFF);
        graphics.m_280509_(cx - RADIUS + 10, cy, cx + RADIUS - 9, cy + 1, 0x1CFFFFFF);
        // 12 positions every 30 deg; those off the cardinal cross get a 3-pixel tick
        for (int i = 0; i < 12; i++) {
            // Bearing minus the player's yaw, wrapped and turned to radians; sin gives x and minus
            // cos gives y, so 0 degrees points up.
            float a = Mth.m_14177_(i * 30f - playerYaw) * ((float) Math.PI / 180f);
            // Every third position is a multiple of 90 degrees where a letter sits, so it gets no
            // tick.
            boolean onCross = (i % 3 == 0);
            for (int k = 0; k < (onCross ? 0 : 3); k++) {
                // k steps inward from RADIUS - 1 to RADIUS - 3.
                int x = cx + Math.round(Mth.m_14031_(a) * (RADIUS - 1 - k));
                int y = cy - Math.round(Mth.m_14089_(a) * (RADIUS - 1 - k));
                graphics.m_280509_(x, y, x + 1, y + 1, 0x80FFFFFF);
            }
        }
        // cardinals: world directions, the player's heading is always up
        String[] compass = {"S", "W", "N", "E"};
        for (int i = 0; i < 4; i++) {
            float a = Mth.m_14177_(i * 90f - playerYaw) * ((float) Math.PI / 180f);
            int x = cx + Math.round(Mth.m_14031_(a) * (RADIUS - 6));
            int y = cy - Math.round(Mth.m_14089_(a) * (RADIUS - 6));
            // Centred on the point by half the text width; y - 3 lifts it by about half a line.
            graphics.m_280056_(font, compass[i], x - font.m_92895_(compass[i]) / 2 + 1, y - 3,
                    i == 2 ? 0xFFFF5A5A : 0xFFCFD6DE, true);   // north reads red
        }

        // blips: each takes the colour (and letter) of its list entry below; warded
        // entries get a ring, inactive blips with a known range blink
        int storageMax = Math.max(1, range);
        // pass 0 draws inactive blips first, pass 1 the active ones on top
        for (int pass = 0; pass < 2; pass++)
        for (ScanDataPacket.ModuleEntry blip : blips) {
            // Pass 0 keeps only inactive blips and pass 1 only active ones.
            if (blip.enabled() != (pass == 1)) continue;
            // Inactive blips with a known range are skipped in the off phase, which makes them
            // blink.
            if (blip.hasRange() && !blinkOn && !blip.enabled()) continue;
            float a = Mth.m_14177_(blip.chance() - playerYaw) * ((float) Math.PI / 180f);
            // tiered blips snap to their band ring; tier 0 scales with real distance
            float r = blip.tier() == 0
                    ? Math.min(12f, 12f * blip.rangeZ() / storageMax)
                    : BAND_RADII[Math.min(3, blip.tier())];
            int x = cx + Math.round(Mth.m_14031_(a) * r);
            int y = cy - Math.round(Mth.m_14089_(a) * r);
            // colour of the owning list entry: its slot colour, else the palette
            ScanDataPacket.StorageEntry owner =
                    blip.level() < members.size() ? members.get(blip.level()) : null;
            // slot holds an RGB colour with alpha forced opaque; a negative slot means there is
            // none.
            int guideColor = (owner != null && owner.slot() >= 0)
                    ? (0xFF000000 | owner.slot()) : paletteColor(blip.level());
            if (blip.enabled()) {
                // active blips: outlined diamond with the entry's colour and letter
                if (owner != null && owner.locked()) {
                    drawRing(graphics, x, y, 5, COLOR_WARD);   // warded entry
                }
                // The dark diamond is one pixel larger, leaving an outline around the colour.
                drawDiamond(graphics, x, y, 4, 0xFF101010);
                drawDiamond(graphics, x, y, 3, guideColor);
                graphics.m_280509_(x - 1, y - 1, x, y, 0xFFFFFFFF); // catch light
                // the list letter beside the blip, scaled to three quarters
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x + 5, y - 4, 0);
                graphics.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                graphics.m_280056_(font, letterFor(blip.level()), 0, 0, guideColor, true);
                graphics.m_280168_().m_85849_();
            } else {
                // inactive blips: small outlined square, in the same colour
                graphics.m_280509_(x - 2, y - 2, x + 2, y + 2, 0xFF101010);
                graphics.m_280509_(x - 1, y - 1, x + 1, y + 1, guideColor);
            }
        }
        // other players' markers: white-framed dot in their slot colour
        for (ScanDataPacket.RecordEntry record : others) {
            float a = Mth.m_14177_(record.weight() - playerYaw) * ((float) Math.PI / 180f);
            // Same placement rule as the blips, with kind as the tier and count as the distance.
            float r = record.kind() == 0
                    ? Math.min(12f, 12f * record.count() / storageMax)
                    : BAND_RADII[Math.min(3, record.kind())];
            int x = cx + Math.round(Mth.m_14031_(a) * r);
            int y = cy - Math.round(Mth.m_14089_(a) * r);
            drawDisc(graphics, x, y, 3, 0xFFFFFFFF);
            drawDisc(graphics, x, y, 2, 0xFF000000 | record.slot());
        }
        // your latest log: blinking cross
        if (self != null) {
            float a = Mth.m_14177_(self.weight() - playerYaw) * ((float) Math.PI / 180f);
            float r = self.kind() == 0
                    ? Math.min(12f, 12f * self.rangeZ() / storageMax)
                    : BAND_RADII[Math.min(3, self.kind())];
            int x = cx + Math.round(Mth.m_14031_(a) * r);
            int y = cy - Math.round(Mth.m_14089_(a) * r);
            // Dark 9x3 and 3x9 bars frame the 7x1 and 1x7 coloured cross.
            graphics.m_280509_(x - 4, y - 1, x + 5, y + 2, 0xFF000000);
            graphics.m_280509_(x - 1, y - 4, x + 2, y + 5, 0xFF000000);
            // The bright phase matches COLOR_GOLD, which the label uses.
            int selfColor = blinkOn ? 0xFFB026FF : 0xFF5B0F8A;
            graphics.m_280509_(x - 3, y, x + 4, y + 1, selfColor);
            graphics.m_280509_(x, y - 3, x + 1, y + 4, selfColor);
        }
        // you: small arrow at the centre
        graphics.m_280509_(cx, cy - 5, cx + 1, cy + 3, 0xFFFFFFFF);
        graphics.m_280509_(cx - 1, cy - 4, cx + 2, cy - 2, 0xFFFFFFFF);
        graphics.m_280509_(cx - 2, cy - 2, cx + 3, cy - 1, 0xFFFFFFFF);
        graphics.m_280509_(cx - 2, cy + 2, cx - 1, cy + 3, 0xFFFFFFFF);
        graphics.m_280509_(cx + 2, cy + 2, cx + 3, cy + 3, 0xFFFFFFFF);

        // labels under the radar: your latest log, other players, then one line per entry
        int y = cy + RADIUS + 7;
        if (self != null) {
            // band 0 shows coordinates instead of a band name
            MutableComponent band = self.kind() == 0
                    ? Component.m_237110_("gui.elsazo.map.near_chunk",
                            self.rangeX(), self.rangeY(), self.rangeZ())
                    : Component.m_237115_(
                            "gui.elsazo.map.band." + Math.min(3, self.kind()));
            drawLabel(graphics, font, Component.m_237110_("gui.elsazo.map.ultima", self.name())
                    .m_130946_("  ").m_7220_(band), cx + RADIUS + 3, y, COLOR_GOLD, 0);
            y += 11;
        }
        if (!others.isEmpty()) {
            // coloured like the first marker
            drawLabel(graphics, font, Component.m_237110_("gui.elsazo.map.mates", others.size()),
                    cx + RADIUS + 3, y, 0xFF000000 | others.get(0).slot(), 0);
            y += 11;
        }
        if (members.isEmpty()) {
            drawLabel(graphics, font, Component.m_237115_("gui.elsazo.map.none"),
                    cx + RADIUS + 3, y, 0xFFAAAAAA, 0);
            // Bottom of the single placeholder line.
            height = y + 12;
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            ScanDataPacket.StorageEntry entry = members.get(i);
            MutableComponent band = Component.m_237115_(
                    "gui.elsazo.map.band." + Math.min(3, entry.kind()));
            // band 0: coordinates of a blip with known range, else the distance
            if (entry.kind() == 0) {
                ScanDataPacket.ModuleEntry blip = null;
                // Only this entry's blips with a known range count; the first match is kept unless
                // a later active one replaces an inactive one.
                for (ScanDataPacket.ModuleEntry b : blips) {
                    // prefer an active blip over an inactive one
                    if (b.level() == i && b.hasRange() && (blip == null
                            || b.enabled() && !blip.enabled())) blip = b;
                }
                band = blip == null
                        ? Component.m_237110_("gui.elsazo.map.dist", entry.count())
                        : Component.m_237110_("gui.elsazo.map.near_chunk",
                                blip.rangeX(), blip.rangeY(), blip.rangeZ());
            }
            MutableComponent line = Component.m_237113_(letterFor(i) + "  ")
                    .m_130946_(entry.name()).m_130946_("  ").m_7220_(band)
                    .m_7220_(entry.locked()
                            ? Component.m_237115_("gui.elsazo.map.warded")
                            : Component.m_237119_())
                    .m_7220_(entry.slot() >= 0
                            ? Component.m_237115_("gui.elsazo.map.guildmate")
                            : Component.m_237119_());
            // Same colour rule as the blips, since a blip's level is its entry's index here.
            int color = entry.slot() >= 0 ? (0xFF000000 | entry.slot()) : paletteColor(i);
            drawLabel(graphics, font, line, cx + RADIUS + 3, y, color,
                    entry.locked() ? COLOR_WARD : 0);
            y += 11;
        }
        height = y + 1;
    }

    /** Right-aligned label on a dark chip with a coloured dot in front of the text; a
     * non-zero wardColor adds a line above the dot. */
    private static void drawLabel(GuiGraphics graphics, Font font, Component text,
                                  int right, int y, int dotColor, int wardColor) {
        // The text is right-aligned to right; the chip spans 9 px left of it to 1 px right, 11 px
        // tall to match the line step.
        int textX = right - font.m_92852_(text);
        graphics.m_280509_(textX - 9, y - 2, right + 1, y + 9, 0xA0000000);  // the chip
        // A 4x4 dot ending 3 px before the text.
        graphics.m_280509_(textX - 7, y + 1, textX - 3, y + 5, dotColor);    // dot
        // 0 means no hook, so a fully transparent ward colour is never drawn.
        if (wardColor != 0) {
            graphics.m_280509_(textX - 8, y, textX - 2, y + 1, wardColor);   // ward hook
        }
        graphics.m_280614_(font, text, textX, y, dotColor, false);
    }

    /** A filled disc. */
    private static void drawDisc(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Half-width per row from the circle equation: radius 3 at dy 2 gives round(sqrt 5) =
            // 2; the +1 is needed because the right edge is exclusive.
            int half = (int) Math.round(Math.sqrt(radius * radius - dy * dy));
            graphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** A one-pixel ring outline. */
    private static void drawRing(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // About 8 dots per pixel of radius, at least 12, so the outline has no gaps; radius 52
        // draws 416 dots.
        int segments = Math.max(12, radius * 8);
        for (int i = 0; i < segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            int x = cx + (int) Math.round(Math.sin(angle) * radius);
            int y = cy - (int) Math.round(Math.cos(angle) * radius);
            graphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    /** A filled diamond marker. */
    private static void drawDiamond(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Width shrinks one pixel per row away from the middle; radius 4 gives a 9-row
            // diamond.
            int half = radius - Math.abs(dy);
            graphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }
}
