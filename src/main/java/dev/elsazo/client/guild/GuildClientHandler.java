/*
 * Keeps the client's copy of guild data and turns it into screens, name tags and an in-world
 * marker. Packets arrive through handleScreenUpdate, applyRoster, applyState and setPinnedBeacon,
 * which fill the static fields members, guildId, rank, slotCounts and highlight. The event
 * handlers then read those fields every tick or render pass, and onLogout clears most of them.
 * getStat, isAllyInSight and getAllyRank return their empty answers (0, false, -1) while guildId
 * is empty, so perk-based behaviour depends on applyState having run. Outgoing requests go to the
 * server through the sendAction overloads.
 */
package dev.elsazo.client.guild;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elsazo.guild.GuildActionPacket;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.guild.GuildListPacket;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.guild.GuildPacket;
import dev.elsazo.guild.GuildPerkPacket;
import dev.elsazo.guild.GuildWaypointPacket;
import dev.elsazo.network.NetworkHandler;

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
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "elsazo")
public final class GuildClientHandler
{
	/**
	 * The default bindings are U for the guild key and B for the ping key, both in the in-game
	 * conflict context. onKey matches key events against these two.
	 */
	public static final KeyMapping guildKey = new KeyMapping("key.elsazo.guild", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.elsazo");
	public static final KeyMapping guildPingKey = new KeyMapping("key.elsazo.guild_ping", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "key.categories.elsazo");

	/**
	 * How long a pinned waypoint stays drawn after setPinnedBeacon: 60,000 ms, which is one
	 * minute.
	 */
	private static final long HIGHLIGHT_MS = 60_000L;

	/**
	 * Per-player tag data. The three ints and the flag are passed straight to
	 * GuildFeatures.formatTag, and animated also decides whether onClientTick keeps refreshing
	 * that player's name.
	 */
	private record GuildTag(String guildId, int primary, int secondary, int tertiary, boolean animated) {}

	/**
	 * An empty string means there is no guild state. It gates getStat, isAllyInSight, getAllyRank
	 * and the ping key.
	 */
	private static String guildId = "";
	private static int rank;
	/**
	 * Indexed by PerkType ordinal. applyState keeps its length equal to the number of PerkType
	 * constants, so getStat can index any stat.
	 */
	private static int[] slotCounts = new int[GuildFeatures.PerkType.values().length];

	/**
	 * The pinned waypoint plus the wall-clock millisecond after which onRenderLevel drops it.
	 */
	private record HighlightState(GuildWaypointPacket target, long expiresAt) {}

	/**
	 * Keyed by player UUID and rebuilt whole by each applyRoster. Players with no entry get no
	 * tag.
	 */
	private static final Map<UUID, GuildTag> members = new HashMap<>();
	private static @Nullable HighlightState highlight;
	/**
	 * Set together with highlight but not cleared when the highlight expires; only onLogout resets
	 * it.
	 */
	static @Nullable GuildWaypointPacket pinnedBeacon;

	private GuildClientHandler() {}

	public static void sendAction(GuildManager.GuildAction action, UUID uuid, int power, String string)
	{
		NetworkHandler.CHANNEL.sendToServer(new GuildActionPacket(action, uuid, power, string));
	}

	public static void sendAction(GuildManager.GuildAction action, UUID uuid)
	{
		sendAction(action, uuid, 0, "");
	}

	/**
	 * These overloads fill the arguments they omit with fixed defaults, and all of them end in the
	 * four-argument form.
	 */
	public static void sendAction(GuildManager.GuildAction action)
	{
		sendAction(action, new UUID(0L, 0L), 0, "");
	}

	/**
	 * State 2 always opens a new GuildCreateScreen. State 0 refreshes whichever of GuildScreen or
	 * GuildCreateScreen is open, and does nothing if neither is open. State 1 opens a new
	 * GuildScreen even when one is already open, because the earlier branches match only state 0.
	 * Any other state is ignored.
	 */
	public static void handleScreenUpdate(GuildPacket packet)
	{
		Minecraft minecraft = Minecraft.m_91087_();

		if (packet.getState() == 2)
		{
			minecraft.m_91152_(new GuildCreateScreen(packet));
		}
		else
		{
			if (minecraft.f_91080_ instanceof GuildScreen gs && packet.getState() == 0)
			{
				gs.setGuild(packet);
			}
			else if (minecraft.f_91080_ instanceof GuildCreateScreen sc && packet.getState() == 0)
			{
				sc.updateGuild(packet);
			}
			else if (packet.getState() == 1)
			{
				minecraft.m_91152_(new GuildScreen(packet));
			}
		}
	}

	/**
	 * Replaces the whole roster, then has every player in f_91073_ rebuild its display name so
	 * onNameFormat applies the new tags at once. Entry fields map by position into GuildTag: name,
	 * color, level, rank, online.
	 */
	public static void applyRoster(GuildListPacket packet)
	{
		members.clear();
		for (GuildListPacket.GuildListEntry entry : packet.getEntries())
		{
			members.put(entry.id(), new GuildTag(entry.name(), entry.color(), entry.level(), entry.rank(), entry.online()));
		}

		Minecraft minecraft = Minecraft.m_91087_();
		// With no f_91073_ the roster is still stored, and it is read the next time a NameFormat
		// event fires.
		if (minecraft.f_91073_ == null) return;

		for (Player player : minecraft.f_91073_.m_6907_())
		{
			player.refreshDisplayName();
		}
	}

	public static void applyState(GuildPerkPacket packet)
	{
		guildId = packet.getName();
		rank = packet.level();
		// Keeps the packet's array itself when its length matches. Otherwise Arrays.copyOf
		// truncates or zero-pads it; for example, 3 perks against 5 PerkType constants gives [a,
		// b, c, 0, 0].
		slotCounts = packet.perks().length == slotCounts.length ? packet.perks() : Arrays.copyOf(packet.perks(), slotCounts.length);
		GuildFeatures.revision = packet.progress();
	}

	public static int getStat(GuildFeatures.PerkType stat)
	{
		// Counts from an earlier guild stay in slotCounts after logout, and this check is what
		// makes them read as 0.
		if (guildId.isEmpty()) return 0;

		return slotCounts[stat.ordinal()];
	}

	public static boolean isAllyInSight(Entity entity)
	{
		Minecraft minecraft = Minecraft.m_91087_();
		if (!(entity instanceof Player player) || player == minecraft.f_91074_ || minecraft.f_91074_ == null || guildId.isEmpty() || player.m_5833_()) return false;

		// The SIGHT perk count is used as the index into DRILL_RADII, so it must stay below that
		// array's length. A radius of 0 turns the check off.
		int sightRange = GuildFeatures.DRILL_RADII[getStat(GuildFeatures.PerkType.SIGHT)];

		GuildTag gt = members.get(player.m_20148_());

		// Compares squared distance with the squared range, for example range 32 against 1024. The
		// cast to double happens before the multiply, so the product cannot overflow int.
		return sightRange > 0 && gt != null && gt.guildId().equals(guildId) && player.m_20280_(minecraft.f_91074_) <= (double)sightRange * sightRange;
	}

	public static int getAllyRank(Entity entity)
	{
		if (guildId.isEmpty() || !(entity instanceof Player player)) return -1;

		GuildTag gt = members.get(player.m_20148_());

		// Returns the rank set by applyState. -1 marks non-members, players from another guild,
		// and the local player.
		return gt != null && gt.guildId().equals(guildId) && player != Minecraft.m_91087_().f_91074_ ? rank : -1;
	}

	public static void setPinnedBeacon(GuildWaypointPacket waypoint)
	{
		// Restarts the one-minute timer even if the same waypoint is pinned again.
		highlight = new HighlightState(waypoint, System.currentTimeMillis() + HIGHLIGHT_MS);
		pinnedBeacon = waypoint;

		if (Minecraft.m_91087_().f_91080_ instanceof GuildScreen gs)
		{
			gs.showLocation(waypoint);
		}
	}

	// Parses JSON text, falling back to the raw string as a literal
	static @Nullable Component parseComponent(String json)
	{
		// Null or empty input yields null rather than an empty component, so callers must handle
		// null.
		if (json == null || json.isEmpty()) return null;
		try
		{
			return Component.Serializer.m_130701_(json);
		}
		catch (RuntimeException runtimeException)
		{
			return Component.m_237113_(json);
		}
	}

	/**
	 * Builds a literal such as "[abc]" with a style derived from color. Unlike
	 * GuildFeatures.formatTag, it takes a single colour and no animation position.
	 */
	public static MutableComponent formatTag(String guildId, int color)
	{
		return Component.m_237113_("[" + guildId + "]").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_((color))).m_131136_(true));
	}

	@SubscribeEvent
	public static void onNameFormat(PlayerEvent.NameFormat event)
	{
		Player player = event.getEntity();
		// Returns early unless m_5776_() on the player's level is true, so those players keep
		// their plain name.
		if (!player.m_9236_().m_5776_()) return;

		GuildTag gt = members.get(player.m_20148_());
		if (gt != null)
		{
			// The phase runs from 0 to just under 1 every 2400 ms; a clock ending in 1200 ms gives
			// 0.5. The value -1 is passed for tags that are not animated.
			float position = gt.animated() ? (System.currentTimeMillis() % 2400) / 2400f : -1;

			// Puts the tag, then a space, then the existing display name, so changes made earlier
			// to the name are kept after the tag.
			event.setDisplayname(GuildFeatures.formatTag(gt.guildId(), gt.primary(), gt.secondary(), gt.tertiary(), position).m_130946_(" ").m_7220_(event.getDisplayname()));
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event)
	{
		Minecraft minecraft = Minecraft.m_91087_();
		// Runs only in the END phase and when m_46467_() is even, so animated names rebuild every
		// other tick. Each refresh fires NameFormat again, which samples a new phase.
		if (event.phase != TickEvent.Phase.END || minecraft.f_91073_ == null || minecraft.f_91073_.m_46467_() % 2 != 0) return;

		// Animated tags need their display names rebuilt regularly
		for (Player player : minecraft.f_91073_.m_6907_())
		{
			GuildTag gt = members.get(player.m_20148_());
			if (gt == null || !gt.animated()) continue;

			player.refreshDisplayName();
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
	{
		members.clear();
		highlight = null;
		pinnedBeacon = null;
		guildId = "";
		GuildFeatures.revision = 0;
	}

	@SubscribeEvent
	public static void onKey(InputEvent.Key event)
	{
		Minecraft minecraft = Minecraft.m_91087_();
		// Keys are ignored when there is no player or while any screen is open, so keys typed into
		// a screen never trigger guild actions.
		if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;

		if (event.getAction() == GLFW.GLFW_PRESS && guildKey.m_90832_(event.getKey(), event.getScanCode()))
		{
			minecraft.f_91074_.f_108617_.m_246623_("guild");
		}
		else if (event.getAction() == GLFW.GLFW_PRESS && guildPingKey.m_90832_(event.getKey(), event.getScanCode()))
		{
			// The ping needs a guild and a BANNER perk count of at least 3. Otherwise the key
			// press is dropped without feedback.
			if (guildId.isEmpty() || getStat(GuildFeatures.PerkType.BANNER) < 3) return;

			minecraft.f_91074_.f_108617_.m_246623_("guild ping");
		}
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event)
	{
		// Draws only at the AFTER_TRANSLUCENT_BLOCKS stage, and only while a highlight exists.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || highlight == null) return;

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

		long now = System.currentTimeMillis();
		// Expiry is checked here rather than by a timer, so highlight stays set until the first
		// frame after expiresAt.
		if (now > highlight.expiresAt())
		{
			highlight = null;
			return;
		}

		GuildWaypointPacket target = highlight.target();
		// The string from m_46472_().m_135782_() must equal target.description(). Otherwise
		// nothing is drawn, but the timer keeps running.
		if (!minecraft.f_91073_.m_46472_().m_135782_().toString().equals(target.description()))
			return;

		Camera camera = event.getCamera();
		Vec3 cam = camera.m_90583_();

		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource bs = minecraft.m_91269_().m_110104_();

		Vec3 targetPos = new Vec3(target.posX(), target.posY(), target.posZ());
		Vec3 relative = targetPos.m_82546_(cam);
		double dist = relative.m_82553_();
		// The label is pulled in to at most 96 blocks so distant waypoints stay visible
		double clamped = Math.min(dist, 96.0);
		Vec3 anchor;
		// Guards the division below, which scales far targets in: at dist 200 the factor is 0.48,
		// putting the anchor 96 blocks away in the same direction.
		if (dist < 0.001)
		{
			anchor = relative;
		}
		else
		{
			anchor = relative.m_82490_(clamped / dist);
		}

		// target.level() is read as a packed 0xRRGGBB value; for example, 0xFF8000 gives r 1.0, g
		// about 0.502 and b 0.0.
		float r = ((target.level() >> 16) & 0xFF) / 255f;
		float g = ((target.level() >> 8) & 0xFF) / 255f;
		float b = (target.level() & 0xFF) / 255f;
		// Fades out over the last five seconds
		float fade = Math.min(1f, (float)(highlight.expiresAt() - now) / 5_000f);

		// The beam appears only within 96 blocks. Further out, only the pulled-in label is drawn.
		if (dist <= 96.0)
		{
			VertexConsumer vc = bs.m_6299_(RenderType.m_110504_());

			pose.m_85836_();
			Matrix4f matrix = pose.m_85850_().m_252922_();
			Matrix3f normal = pose.m_85850_().m_252943_();

			// Draws two vertical segments 0.06 apart, each rising 40 units from the target. Alpha
			// goes from 0.9 times fade at the base to 0 at the top.
			for (float off : new float[]{ -0.03f, 0.03f })
			{
				vc.m_252986_(matrix, (float)relative.f_82479_ + off, (float)relative.f_82480_, (float)relative.f_82481_).m_85950_(r, g, b, 0.9f * fade).m_252939_(normal, 0, 1, 0).m_5752_();

				vc.m_252986_(matrix, (float)relative.f_82479_ + off, (float)relative.f_82480_ + 40, (float)relative.f_82481_).m_85950_(r, g, b, 0f).m_252939_(normal, 0, 1, 0).m_5752_();
			}
			pose.m_85849_();

			bs.m_109912_(RenderType.m_110504_());
		}

		Font font = minecraft.f_91062_;
		// The text scale is 0.025 up to 8 blocks, then 0.025 times clamped/8, which gives 0.3 at
		// 96. It stops growing there because clamped is capped at 96.
		float scale = 0.025f * (float)Math.max(1.0, clamped / 8.0);

		pose.m_85836_();
		// The label is lifted 2.6 above the anchor only when the beam is drawn.
		pose.m_85837_(anchor.f_82479_, anchor.f_82480_ + (dist <= 96.0 ? 2.6 : 0), anchor.f_82481_);
		pose.m_252781_(camera.m_253121_());
		// The negative x and y scale flips the text so it reads upright after the camera rotation
		// is applied.
		pose.m_85841_(-scale, -scale, scale);

		Matrix4f matrix = pose.m_85850_().m_252922_();
		// fade becomes the top byte of the ARGB colour; fade 0.5 gives 127 << 24. Both text lines
		// share this alpha.
		int alpha = ((int)(255 * fade) << 24);
		String title = "◆ " + target.getName();
		// The distance rounds to whole metres, so 12.6 becomes "13 m".
		String dLabel = (int)Math.round(dist) + " m";

		// Each line is centred by shifting it left by half its width. The distance line sits 10
		// units below the title.
		font.m_271703_(title, -font.m_92895_(title) / 2f, 0, alpha | (target.level() & 0xFFFFFF), false, matrix, bs, Font.DisplayMode.SEE_THROUGH, 0x60000000, 0x00F000F0);

		font.m_271703_(dLabel, -font.m_92895_(dLabel) / 2f, 10, alpha | 0xFFFFFF, false, matrix, bs, Font.DisplayMode.SEE_THROUGH, 0x60000000, 0x00F000F0);

		pose.m_85849_();
		// Every pose push above has a matching pop before this final call.
		bs.m_109911_();
	}
}
