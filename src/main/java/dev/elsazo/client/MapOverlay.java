package dev.elsazo.client;

import dev.elsazo.item.SpecialMapItem;
import dev.elsazo.network.MapDataPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The special map's HUD: a radar disc in the screen corner that turns with the player's
 * facing. It plots the entries of known bases (lettered diamonds for cores, dots for the
 * rest), guildmates and the Ultima, with a caption line per item below the disc.
 */
public final class MapOverlay {
    private MapOverlay() {}

    /** Disc radius, px. */
    private static final int R = 52;
    private static final int MARGIN = 10;

    // Rim and paper colours.
    private static final int WARD = 0xFF62E6FF;
    private static final int RIM_OUT = 0xFF2A2F36;
    private static final int RIM = 0xFF6B7380;
    private static final int RIM_HI = 0xFFA9B2BF;
    private static final int DISC = 0xD00C1015;
    private static final int DISC_MID = 0x2062E6FF;
    private static final int DISC_INNER = 0x3862E6FF;
    private static final int RING = 0x40FFFFFF;
    /** Data older than this is no longer drawn. */
    private static final long STALE_MS = 3000;

    /** Plot radius per distance band; band 0 is placed by its actual distance instead. */
    private static final int[] BAND_RADIUS = {0, 24, 35, 45};
    /** Glyph colours per base; a guildmate's base takes its friend colour instead. */
    private static final int[] BASE = {0xFFFF7043, 0xFFFFD54F, 0xFF9CCC65, 0xFFBA68C8,
            0xFFF06292, 0xFF4FC3F7, 0xFFE0E0E0, 0xFFA1887F};

    /** Pixel row just below the disc and its caption block. */
    public static int bottom;

    /**
     * Empty until the first packet, so the loops in render() draw nothing before then.
     */
    private static List<MapDataPacket.Entry> entries = List.of();
    private static List<MapDataPacket.Base> bases = List.of();
    private static MapDataPacket.Ultima ultima;
    private static List<MapDataPacket.Mate> mates = List.of();
    private static int revealRadius = 128;
    /**
     * Zero until the first packet, so render() treats the data as stale and draws nothing.
     */
    private static long receivedAt;

    private static final int ULTIMA = 0xFFB026FF;

    /**
     * Each packet replaces the whole picture and restarts the freshness clock that render()
     * checks.
     */
    public static void receive(MapDataPacket pkt) {
        entries = pkt.entries();
        bases = pkt.bases();
        ultima = pkt.ultima();
        mates = pkt.mates();
        revealRadius = pkt.revealRadius();
        receivedAt = System.currentTimeMillis();
    }

    /**
     * floorMod keeps any index inside the palette, e.g. base 9 gives BASE[1] and base -1 gives
     * BASE[7].
     */
    private static int colour(int base) {
        return BASE[Math.floorMod(base, BASE.length)];
    }

    /**
     * Letters wrap after Z, e.g. base 26 is "A" again and base -1 is "Z".
     */
    private static String letter(int base) {
        return String.valueOf((char) ('A' + Math.floorMod(base, 26)));
    }

    /** Draws only while a special map is held in either hand and the data is fresh. */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Reset first, so a hidden overlay reports no height to anything laid out below it.
        bottom = 0;
        if (player == null || mc.f_91066_.f_92062_
                || !((player.m_21205_().m_41720_() instanceof SpecialMapItem)
                        || (player.m_21206_().m_41720_() instanceof SpecialMapItem))
                || System.currentTimeMillis() - receivedAt > STALE_MS) {
            return;
        }
        Font font = mc.f_91062_;
        // The disc's right edge sits MARGIN px in from the screen's right edge; the disc centre is
        // a fixed 62 px from the top.
        int cx = width - MARGIN - R;
        int cy = 62;
        // Headings are rotated by the player's yaw, so the disc turns as you look around.
        float yaw = Mth.m_14177_(player.m_146908_());
        // True for 400 ms, then false for 400 ms.
        boolean blink = (System.currentTimeMillis() / 400) % 2 == 0;

        // The casing: a shaded plate the disc sits on, and the rim itself.
        disc(g, cx, cy, R + 3, RIM_OUT);
        disc(g, cx, cy, R + 2, RIM);
        ring(g, cx, cy, R + 1, RIM_HI);
        // The disc, lighter towards the centre.
        disc(g, cx, cy, R, DISC);
        // With R = 52 these inner discs are 30 and 13 px; the guide rings below are 13, 30 and 41
        // px.
        disc(g, cx, cy, (int) (R * 0.58f), DISC_MID);
        disc(g, cx, cy, (int) (R * 0.25f), DISC_INNER);
        // Faint guide rings.
        ring(g, cx, cy, (int) (R * 0.25f), RING);
        ring(g, cx, cy, (int) (R * 0.58f), RING);
        ring(g, cx, cy, (int) (R * 0.80f), RING);
        // Faint cross axes, then minor ticks on the rim between the cardinals.
        g.m_280509_(cx, cy - R + MARGIN, cx + 1, cy + R - MARGIN + 1, 0x1CFFFFFF);
        g.m_280509_(cx - R + MARGIN, cy, cx + R - MARGIN + 1, cy + 1, 0x1CFFFFFF);
        // Twelve ticks, 30° apart. Every third one (0°, 90°, 180°, 270°) gets length 0 and leaves
        // room for a cardinal letter. The others are 3 px long, running inward from R - 1.
        for (int i = 0; i < 12; i++) {
            float d = Mth.m_14177_(i * 30f - yaw) * Mth.f_14274_;
            int len = i % 3 == 0 ? 0 : 3;
            for (int k = 0; k < len; k++) {
                int tx = cx + Math.round(Mth.m_14031_(d) * (R - 1 - k));
                int ty = cy - Math.round(Mth.m_14089_(d) * (R - 1 - k));
                g.m_280509_(tx, ty, tx + 1, ty + 1, 0x80FFFFFF);
            }
        }
        // Cardinal names near the rim, turning with the disc; north is highlighted.
        String[] names = {"S", "W", "N", "E"};
        for (int i = 0; i < 4; i++) {
            float d = Mth.m_14177_(i * 90f - yaw) * Mth.f_14274_;
            int lx = cx + Math.round(Mth.m_14031_(d) * (R - 6));
            int ly = cy - Math.round(Mth.m_14089_(d) * (R - 6));
            g.m_280056_(font, names[i], lx - font.m_92895_(names[i]) / 2 + 1, ly - 3,
                    i == 2 ? 0xFFFF5A5A : 0xFFCFD6DE, true);
        }

        // At least 1, so a zero or negative reveal radius never divides by zero below.
        int reveal = Math.max(1, revealRadius);
        // Two passes: ordinary breaths first, so a core still paints over a breath on
        // top of it. Cores draw a lettered glyph; breaths a quiet solid dot.
        for (int pass = 0; pass < 2; pass++) {
            for (MapDataPacket.Entry e : entries) {
                // Pass 0 takes only non-core entries, pass 1 only cores.
                if (e.core() != (pass == 1)) {
                    continue;
                }
                // Revealed breaths blink; cores and unrevealed breaths stay drawn.
                if (!e.revealed() || blink || e.core()) {
                    float d = Mth.m_14177_(e.heading() - yaw) * Mth.f_14274_;
                    // Band 0 maps distance onto 0..12 px, e.g. dist 64 with reveal 128 gives 6 px.
                    // Bands above 3 share band 3's 45 px.
                    float r = e.band() == 0
                            ? Math.min(12f, 12f * e.dist() / (float) reveal)
                            : BAND_RADIUS[Math.min(3, e.band())];
                    int bx = cx + Math.round(Mth.m_14031_(d) * r);
                    int by = cy - Math.round(Mth.m_14089_(d) * r);
                    // A guildmate's base takes its friend colour.
                    MapDataPacket.Base owner = e.base() < bases.size() ? bases.get(e.base()) : null;
                    // A friend value of 0 or more is an RGB colour, forced opaque here. A negative
                    // value means the palette colour is used.
                    int col = owner != null && owner.friend() >= 0 ? 0xFF000000 | owner.friend() : colour(e.base());
                    if (e.core()) {
                        MapDataPacket.Base base = e.base() < bases.size() ? bases.get(e.base()) : null;
                        // A ring behind the diamond marks a warded base.
                        if (base != null && base.warded()) {
                            ring(g, bx, by, 5, WARD);
                        }
                        diamond(g, bx, by, 4, 0xFF101010); // shadow + dark edge
                        diamond(g, bx, by, 3, col);
                        g.m_280509_(bx - 1, by - 1, bx, by, 0xFFFFFFFF); // pale heart
                        // The base's letter, set small beside the diamond.
                        g.m_280168_().m_85836_();
                        g.m_280168_().m_252880_(bx + 5, by - 4, 0);
                        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                        g.m_280056_(font, letter(e.base()), 0, 0, col, true);
                        g.m_280168_().m_85849_();
                    } else {
                        // A breath: dark rim + base colour.
                        g.m_280509_(bx - 2, by - 2, bx + 2, by + 2, 0xFF101010);
                        g.m_280509_(bx - 1, by - 1, bx + 1, by + 1, col);
                    }
                }
            }
        }

        // Guildmates: a white-edged dot in each mate's own colour.
        for (MapDataPacket.Mate m : mates) {
            float d = Mth.m_14177_(m.heading() - yaw) * Mth.f_14274_;
            // Same radius rule as for base entries.
            float r = m.band() == 0
                    ? Math.min(12f, 12f * m.dist() / (float) reveal)
                    : BAND_RADIUS[Math.min(3, m.band())];
            int mx = cx + Math.round(Mth.m_14031_(d) * r);
            int my = cy - Math.round(Mth.m_14089_(d) * r);
            disc(g, mx, my, 3, 0xFFFFFFFF);
            disc(g, mx, my, 2, 0xFF000000 | m.color());
        }

        // The Ultima: a black-outlined cross whose colour blinks.
        if (ultima != null) {
            float d = Mth.m_14177_(ultima.heading() - yaw) * Mth.f_14274_;
            float r = ultima.band() == 0
                    ? Math.min(12f, 12f * ultima.dist() / (float) reveal)
                    : BAND_RADIUS[Math.min(3, ultima.band())];
            int ux = cx + Math.round(Mth.m_14031_(d) * r);
            int uy = cy - Math.round(Mth.m_14089_(d) * r);
            // The black outline is 9 px across, one pixel wider on each side than the 7 px
            // coloured arms.
            g.m_280509_(ux - 4, uy - 1, ux + 5, uy + 2, 0xFF000000);
            g.m_280509_(ux - 1, uy - 4, ux + 2, uy + 5, 0xFF000000);
            // Alternates between bright and dark purple with the blink.
            int core = blink ? ULTIMA : 0xFF5B0F8A;
            g.m_280509_(ux - 3, uy, ux + 4, uy + 1, core);
            g.m_280509_(ux, uy - 3, ux + 1, uy + 4, core);
        }

        // The viewpoint: a small white arrow at the disc's centre.
        g.m_280509_(cx, cy - 5, cx + 1, cy + 3, 0xFFFFFFFF);
        g.m_280509_(cx - 1, cy - 4, cx + 2, cy - 2, 0xFFFFFFFF);
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy - 1, 0xFFFFFFFF);
        g.m_280509_(cx - 2, cy + 2, cx - 1, cy + 3, 0xFFFFFFFF);
        g.m_280509_(cx + 2, cy + 2, cx + 3, cy + 3, 0xFFFFFFFF);

        // Captions start 7 px below the disc and step 11 px per line.
        int ty = cy + R + 7;
        if (ultima != null) {
            // Close by: the chunk and distance; otherwise the band name.
            Component where = ultima.band() == 0
                    ? Component.m_237110_("gui.elsazo.map.near_chunk", ultima.chunkX(), ultima.chunkZ(), ultima.dist())
                    : Component.m_237115_("gui.elsazo.map.band." + Math.min(3, ultima.band()));
            Component line = Component.m_237110_("gui.elsazo.map.ultima", ultima.holder()).m_130946_("  ").m_7220_(where);
            legendLine(g, font, line, cx + R + 3, ty, ULTIMA, 0);
            ty += 11;
        }
        if (!mates.isEmpty()) {
            Component line = Component.m_237110_("gui.elsazo.map.mates", mates.size());
            // The swatch shows only the first mate's colour.
            legendLine(g, font, line, cx + R + 3, ty, 0xFF000000 | mates.get(0).color(), 0);
            ty += 11;
        }
        // With no bases, a single "none" line ends the caption block.
        if (bases.isEmpty()) {
            Component none = Component.m_237115_("gui.elsazo.map.none");
            legendLine(g, font, none, cx + R + 3, ty, 0xFFAAAAAA, 0);
            bottom = ty + 12;
            return;
        }
        // One caption per base, anchored right, stacked below the disc.
        for (int i = 0; i < bases.size(); i++) {
            MapDataPacket.Base b = bases.get(i);
            Component where = Component.m_237115_("gui.elsazo.map.band." + Math.min(3, b.band()));
            if (b.band() == 0) {
                // Close by: a revealed entry of this base (a core preferred) gives the chunk.
                MapDataPacket.Entry near = null;
                for (MapDataPacket.Entry e : entries) {
                    if (e.base() == i && e.revealed()
                            && (near == null || e.core() && !near.core())) {
                        near = e;
                    }
                }
                where = near == null
                        ? Component.m_237110_("gui.elsazo.map.dist", b.dist())
                        : Component.m_237110_("gui.elsazo.map.near_chunk",
                                near.chunkX(), near.chunkZ(), near.dist());
            }
            // letter(i) matches the letter beside this base's diamond on the disc, because both
            // use the base index.
            Component line = Component.m_237113_(letter(i) + "  ").m_130946_(b.owner()).m_130946_("  ").m_7220_(where)
                    .m_7220_(b.warded()
                            ? Component.m_237115_("gui.elsazo.map.warded") : Component.m_237119_())
                    .m_7220_(b.friend() >= 0
                            ? Component.m_237115_("gui.elsazo.map.guildmate") : Component.m_237119_());
            // Same colour rule as the disc glyphs, so each caption matches its marker.
            legendLine(g, font, line, cx + R + 3, ty, b.friend() >= 0 ? 0xFF000000 | b.friend() : colour(i),
                    b.warded() ? WARD : 0);
            ty += 11;
        }
        bottom = ty + 1;
    }

    /** One caption line anchored right, on a dark plate with a colour swatch. */
    private static void legendLine(GuiGraphics g, Font font, Component text, int right, int y, int colour,
            int wardPip) {
        // The plate reaches 9 px left of the text for the swatch, and from 2 px above to 9 px
        // below the text's top.
        int w = font.m_92852_(text);
        int x = right - w;
        g.m_280509_(x - 9, y - 2, right + 1, y + 9, 0xA0000000);
        g.m_280509_(x - 7, y + 1, x - 3, y + 5, colour);
        if (wardPip != 0) {
            g.m_280509_(x - 8, y, x - 2, y + 1, wardPip); // a ward tick above the swatch
        }
        g.m_280614_(font, text, x, y, colour, false);
    }

    /** Fills a disc with horizontal spans — a few hundred rects, fine for a menu-sized HUD. */
    private static void disc(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Half-width comes from the circle equation. For radius 3 the rows are 7, 7, 5 px wide and
        // 1 px at the top and bottom.
        for (int dy = -radius; dy <= radius; dy++) {
            int half = (int) Math.round(Math.sqrt(radius * radius - dy * dy));
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** A one-pixel ring, plotted point by point. */
    private static void ring(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Eight points per pixel of radius, at least 12, e.g. 416 for R = 52. Angle 0 is straight
        // up, and points run clockwise since screen y grows downward.
        int steps = Math.max(12, radius * 8);
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            int px = cx + (int) Math.round(Math.sin(a) * radius);
            int py = cy - (int) Math.round(Math.cos(a) * radius);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Rows narrow by 1 px on each side per step from the centre. With r = 3 the widths are 1, 3,
     * 5, 7, 5, 3, 1.
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }
}
