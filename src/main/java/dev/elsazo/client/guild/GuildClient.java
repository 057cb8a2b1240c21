/*
 * Holds the client's copy of guild state, filled by server packets: self() stores the local
 * player's guild name, colour and perk levels, tags() replaces the table of every player's guild
 * tag, and locate() sets a timed world marker. Forge event handlers use that state: display names
 * get the tag prefixed, shimmering tags are refreshed so they animate, key presses send guild
 * commands, and the marker is drawn until it expires. Logging out clears the guild name, tag
 * table, marker and recall ticks; colour and levels stay stored, but every read of them first
 * checks for an empty guild name.
 */
package dev.elsazo.client.guild;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.guild.GuildActionPacket;
import dev.elsazo.guild.GuildLocatePacket;
import dev.elsazo.guild.GuildPerks;
import dev.elsazo.guild.GuildSelfPacket;
import dev.elsazo.guild.GuildService;
import dev.elsazo.guild.GuildTagsPacket;
import dev.elsazo.guild.GuildViewPacket;
import dev.elsazo.network.EmcNetwork;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client side of guilds: the player tag table for name display, the guild screens, the locate
 * marker and the sight-perk glow decision. */
@Mod.EventBusSubscriber(modid = "elsazo", value = Dist.CLIENT)
public final class GuildClient {
    /**
     * Key codes are GLFW codes read as KEYSYM, so the guild key defaults to U and the ping key
     * below to B.
     */
    public static final KeyMapping KEY = new KeyMapping("key.elsazo.guild", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 85, "key.categories.elsazo");
    /** Pings the guild; only works in a guild with banner perk level 3 or higher. */
    public static final KeyMapping PING = new KeyMapping("key.elsazo.guild_ping", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 66, "key.categories.elsazo");

    /**
     * Empty means no guild; myLevel, sightGlow, glowColor and the ping key all check this before
     * reading other guild state.
     */
    private static String myGuild = "";
    private static int myColor;
    /**
     * Indexed by Perk ordinal, so its length must stay equal to the perk count; self() enforces
     * that.
     */
    private static int[] myLevels = new int[GuildPerks.Perk.values().length];
    private record Tag(String name, int color, int color2, int emblem, boolean shimmer) {}
    /**
     * Keyed by player UUID and replaced wholesale by each tags packet, never merged.
     */
    private static final Map<UUID, Tag> TAGS = new HashMap<>();
    /** Active guild locate waypoint, drawn in-world until it expires. */
    private static final long MARKER_MS = 60_000L;
    /**
     * until is an absolute System.currentTimeMillis deadline, so the marker expires by wall-clock
     * time.
     */
    private record Marker(GuildLocatePacket at, long until) {}
    private static @Nullable Marker marker;
    /** Last locate result. */
    static @Nullable GuildLocatePacket lastLocate;

    private GuildClient() {
    }

    public static void send(GuildService.Op op, UUID target, int value, String text) {
        EmcNetwork.CHANNEL.sendToServer(new GuildActionPacket(op, target, value, text));
    }

    public static void send(GuildService.Op op, UUID target) {
        send(op, target, 0, "");
    }

    public static void send(GuildService.Op op) {
        send(op, new UUID(0, 0), 0, "");
    }

    /**
     * Mode 2 always opens the create screen; mode 0 only refreshes whichever guild screen is
     * already open and is dropped otherwise; mode 1 opens a fresh GuildScreen. Any other mode does
     * nothing, e.g. mode 0 arriving while a chest screen is open is ignored.
     */
    public static void view(GuildViewPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p.mode() == 2) {
            mc.m_91152_(new GuildCreateScreen(p));
            return;
        }
        if (mc.f_91080_ instanceof GuildScreen s && p.mode() == 0) {
            s.update(p);
            return;
        }
        if (mc.f_91080_ instanceof GuildCreateScreen c && p.mode() == 0) {
            c.update(p);
            return;
        }
        if (p.mode() == 1) {
            mc.m_91152_(new GuildScreen(p));
        }
    }

    public static void tags(GuildTagsPacket p) {
        // Clearing first removes players missing from the new packet, so their tags disappear.
        TAGS.clear();
        for (GuildTagsPacket.Tag t : p.tags()) {
            TAGS.put(t.player(), new Tag(t.name(), t.color(), t.color2(), t.emblem(), t.shimmer()));
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            for (var pl : mc.f_91073_.m_6907_()) {
                pl.refreshDisplayName();
            } // show the new tags right away
        }
    }

    public static void self(GuildSelfPacket p) {
        myGuild = p.guild();
        myColor = p.color();
        // A levels array of a different length is resized to the local perk count.
        myLevels = p.levels().length == myLevels.length ? p.levels() : Arrays.copyOf(p.levels(), myLevels.length);
        GuildPerks.clientRecallTicks = p.recallTicks();
    }

    /**
     * Returns 0 while not in a guild even if levels from an earlier guild remain in the array.
     */
    public static int myLevel(GuildPerks.Perk perk) {
        return myGuild.isEmpty() ? 0 : myLevels[perk.ordinal()];
    }

    /** The one glow decision: a guildmate inside Sight range. */
    public static boolean sightGlow(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(e instanceof Player pl) || pl == mc.f_91074_ || mc.f_91074_ == null
                || myGuild.isEmpty() || pl.m_5833_()) {
            return false;
        }
        // The Sight level picks a range from the SIGHT table; a range of 0 turns the glow off.
        int range = GuildPerks.SIGHT[myLevel(GuildPerks.Perk.SIGHT)];
        Tag t = TAGS.get(pl.m_20148_());
        // The tag must name the same guild, and the distance measure is compared with range *
        // range computed in double after the cast, e.g. range 32 gives 1024.0.
        return range > 0 && t != null && t.name().equals(myGuild)
                && pl.m_20280_(mc.f_91074_) <= (double) range * range;
    }

    /** Glow colour: guildmates glow in the guild's colour, -1 for everyone else. */
    public static int glowColor(Entity e) {
        // Besides a matching tag, the local player is excluded, so one's own model never takes
        // this colour.
        if (!myGuild.isEmpty() && e instanceof Player pl) {
            Tag t = TAGS.get(pl.m_20148_());
            if (t != null && t.name().equals(myGuild) && pl != Minecraft.m_91087_().f_91074_) {
                return myColor;
            }
        }
        return -1;
    }

    public static void locate(GuildLocatePacket p) {
        // A new locate replaces any current marker and restarts the 60 s window.
        marker = new Marker(p, System.currentTimeMillis() + MARKER_MS);
        lastLocate = p;
        if (Minecraft.m_91087_().f_91080_ instanceof GuildScreen s) {
            s.located(p);
        }
    }

    /** A server error arriving as a JSON chat component, with a plain-text fallback. */
    static @Nullable Component error(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON throws, and the raw string is then shown as literal text instead of
            // being lost.
            return Component.Serializer.m_130701_(json);
        } catch (RuntimeException e) {
            return Component.m_237113_(json);
        }
    }

    /** The tag as a bold [NAME] in the guild colour. */
    public static MutableComponent tag(String name, int color) {
        return Component.m_237113_("[" + name + "]")
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color)).m_131136_(true));
    }

    /** Prefixes the guild tag to client-side player display names. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        Player pl = event.getEntity();
        if (!pl.m_9236_().m_5776_()) {
            return;
        }
        Tag t = TAGS.get(pl.m_20148_());
        if (t != null) {
            // shimmer phase cycles every 2.4 s of wall-clock time
            float shimmer = t.shimmer() ? (System.currentTimeMillis() % 2400L) / 2400f : -1f;
            // The tag comes first, then a space, then the original name, so the tag always appears
            // as a prefix.
            event.setDisplayname(GuildPerks.tagText(t.name(), t.color(), t.color2(), t.emblem(), shimmer)
                    .m_130946_(" ").m_7220_(event.getDisplayname()));
        }
    }

    /** Shimmering tags are refreshed every other tick so their animation runs. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only on the END phase, with a level loaded, and when the level's time counter is
        // even.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91073_.m_46467_() % 2L != 0) {
            return;
        }
        for (var pl : mc.f_91073_.m_6907_()) {
            Tag t = TAGS.get(pl.m_20148_());
            if (t != null && t.shimmer()) {
                pl.refreshDisplayName();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // myColor and myLevels are not reset here; the empty guild name set below makes every read
        // of them ignore the stale values.
        TAGS.clear();
        marker = null;
        lastLocate = null;
        myGuild = "";
        GuildPerks.clientRecallTicks = 0;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 1 is a GLFW press, so holding or releasing the key does nothing, and neither key
        // works while any screen is open.
        if (mc.f_91074_ != null && mc.f_91080_ == null
                && event.getAction() == 1 && KEY.m_90832_(event.getKey(), event.getScanCode())) {
            // The guild key wins when both mappings match the same key, so ping never fires in
            // that case.
            mc.f_91074_.f_108617_.m_246623_("guild");
        } else if (mc.f_91074_ != null && mc.f_91080_ == null && event.getAction() == 1
                && PING.m_90832_(event.getKey(), event.getScanCode())
                && !myGuild.isEmpty() && myLevel(GuildPerks.Perk.BANNER) >= 3) {
            mc.f_91074_.f_108617_.m_246623_("guild ping");
        }
    }

    /** Draws the locate marker in the world: a fading beam when near, and a see-through label. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || marker == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now > marker.until()) {
            // Expiry is detected lazily here, so a stale marker is cleared on the first frame
            // after its deadline.
            marker = null;
            return;
        }
        GuildLocatePacket at = marker.at();
        // The marker is drawn only while the loaded level's dimension id string equals the
        // packet's dim.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(at.dim())) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 target = new Vec3(at.x(), at.y(), at.z());
        Vec3 to = target.m_82546_(cam);
        double dist = to.m_82553_();
        // Beyond 96 blocks the marker is pulled in to 96 blocks along the same direction, e.g. a
        // target 200 blocks away is drawn 96 blocks out.
        double shown = Math.min(dist, 96d);
        Vec3 spot = dist < 1e-3 ? to : to.m_82490_(shown / dist); // clamp along the ray; avoid dividing by ~0
        // Unpacks 0xRRGGBB into 0..1 floats, e.g. 0xFF8000 gives r 1.0, g about 0.5, b 0.0.
        float r = ((at.color() >> 16) & 0xFF) / 255f, g = ((at.color() >> 8) & 0xFF) / 255f, b = (at.color() & 0xFF) / 255f;
        // Fade stays 1 until the last 5000 ms, then falls linearly, e.g. 2500 ms left gives 0.5.
        float fade = Math.min(1f, (marker.until() - now) / 5000f);
        if (dist <= 96d) {
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            pose.m_85836_();
            Matrix4f m = pose.m_85850_().m_252922_();
            Matrix3f n = pose.m_85850_().m_252943_();
            for (float dx : new float[]{-0.03f, 0.03f}) {
                lines.m_252986_(m, (float) to.f_82479_ + dx, (float) to.f_82480_, (float) to.f_82481_)
                        .m_85950_(r, g, b, 0.9f * fade).m_252939_(n, 0, 1, 0).m_5752_();
                lines.m_252986_(m, (float) to.f_82479_ + dx, (float) to.f_82480_ + 40f, (float) to.f_82481_)
                        .m_85950_(r, g, b, 0f).m_252939_(n, 0, 1, 0).m_5752_();
            }
            pose.m_85849_();
            buffers.m_109912_(RenderType.m_110504_());
        }
        // billboarded label: name on top, distance underneath
        Font font = mc.f_91062_;
        // label grows with the shown distance beyond 8 blocks
        float scale = 0.025f * (float) Math.max(1.0, shown / 8.0);
        pose.m_85836_();
        // Near markers lift the label 2.6 blocks above the beam's base; far ones sit at the
        // clamped spot. With the scale above, a shown distance of 96 gives 0.025 * 12 = 0.3, while
        // anything within 8 blocks stays at 0.025.
        pose.m_85837_(spot.f_82479_, spot.f_82480_ + (dist <= 96.0 ? 2.6 : 0.0), spot.f_82481_);
        // Rotating by the camera orientation keeps the text facing the viewer, and the negative x
        // and y scale turns font coordinates, which grow rightward and downward, the right way up
        // in world space.
        pose.m_252781_(camera.m_253121_());
        pose.m_85841_(-scale, -scale, scale);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Fade goes into the alpha byte, e.g. fade 0.5 gives 127 << 24.
        int alpha = (int) (255 * fade) << 24;
        String name = "◆ " + at.name();
        // The distance line shows the real rounded distance, not the clamped one.
        String far = (int) Math.round(dist) + " m";
        // Both lines are centred by offsetting half their width; the colour keeps only its low 24
        // bits before alpha is added.
        font.m_271703_(name, -font.m_92895_(name) / 2f, 0, at.color() & 0xFFFFFF | alpha,
                false, m, buffers, Font.DisplayMode.SEE_THROUGH, 0x60000000, 15728880);
        font.m_271703_(far, -font.m_92895_(far) / 2f, 10, 0xFFFFFF | alpha,
                false, m, buffers, Font.DisplayMode.SEE_THROUGH, 0x60000000, 15728880);
        pose.m_85849_();
        buffers.m_109911_();
    }
}
