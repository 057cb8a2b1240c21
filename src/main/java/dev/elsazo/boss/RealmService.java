package dev.elsazo.boss;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.CommonConfig;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.ultima.UltimaService;
import dev.elsazo.ultima.UltimaState;
import dev.elsazo.ultima.rift.RiftService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Entry, exit and confinement for the boss realms.
 */
public final class RealmService {

  private RealmService() {}

  /** Grace period between landing and being allowed to leave. */
  public static final int EXIT_DELAY_TICKS = 5 * 20;

  /**
   * Player UUID to the server tick before which gate entry is refused. sendBackAfter sets it to
   * the current tick plus EXIT_DELAY_TICKS, so someone who just left can't walk straight back in.
   */
  private static final Map<UUID, Integer> ENTER_COOLDOWN = TransientState.track(new HashMap<>());

  /** Last time each player was told something, so repeated messages can't spam. */
  private static final Map<UUID, Integer> TOLD = TransientState.track(new HashMap<>());

  // ---------------------------------------------------------------- queries

  /** Is this level one of our dimensions? */
  public static boolean isRealm(Level level) {
    return BossKind.ofRealm(level.m_46472_()) != null;
  }

  public static boolean isRealm(ResourceKey<Level> dim) {
    return BossKind.ofRealm(dim) != null;
  }

  /** No abilities inside a realm or a rift. */
  public static boolean noAbilities(Entity entity) {
    return isRealm(entity.m_9236_()) || RiftService.inRift(entity);
  }

  @Nullable
  public static ServerLevel realm(MinecraftServer server, BossKind kind) {
    return server.m_129880_(kind.realm);
  }

  // ---------------------------------------------------------------- entry

  /**
   * Walk-through admission. A player stepping into a gate joins the active
   * event if it opens on this kind of gate and still accepts joiners; otherwise
   * they are <em>bounced</em> off the face instead of admitted.
   *
   * An Ultima held in the inventory is stored in the player's chest for the
   * visit and handed back when they are sent home.
   */
  public static void tryEnter(ServerPlayer p, BlockPos gate, boolean celestial) {
    MinecraftServer server = p.f_8924_;
    int now = server.m_129921_();

    // A player on cooldown, or already inside a realm, is ignored without a bounce or a message.
    if (now < ENTER_COOLDOWN.getOrDefault(p.m_20148_(), 0) || isRealm(p.m_9236_())) return;

    RealmEvent ev = RealmEvent.active();
    if (ev == null || !ev.kind.opensOn(celestial) || !ev.acceptsJoiners()) {
      bounce(p, gate, "message.elsazo.realm.closed");
      return;
    }

    boolean stashed = false;
    // A held Ultima has to go into the holder's chest before they may enter.
    UltimaState u = UltimaState.get(server);
    UUID me = Identity.uuid(p);
    if (u.exists && u.where == UltimaState.Where.INVENTORY
      && me.equals(u.holder)) {
      // Entry needs both a registered chest for the holder and a successful store. If either
      // fails, the player is bounced and nothing is marked stashed.
      if (!u.chests.containsKey(me) || !UltimaService.store(p)) {
        bounce(p, gate, "message.elsazo.realm.ultima_chest");
        return;
      }
      stashed = true;
      p.m_213846_(Component.m_237115_("message.elsazo.realm.ultima_stashed")
        .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    // The return spot is worked out around the gate in the player's current level, before any
    // teleport.
    Vec3 back = returnSpot(p.m_284548_(), gate, p);
    BossState.Back record = new BossState.Back(p.m_9236_().m_46472_(),
      back.f_82479_, back.f_82480_, back.f_82481_, p.m_146908_(), stashed);

    // A stored Ultima goes back to its holder when admission fails after the store has already
    // succeeded.
    if (!admit(p, ev, record, false) && stashed) retakeUltima(p);
  }

  /**
   * Admit a player to the event as fighter or spectator and teleport them into
   * the realm. Returns false when the realm is missing or the event has no room.
   */
  public static boolean admit(ServerPlayer p, RealmEvent ev, BossState.Back back, boolean spectate) {
    ServerLevel lvl = realm(p.f_8924_, ev.kind);
    if (lvl == null) return false;

    // A null role means the event has no room for this player. The return record is only written
    // once a role is granted.
    RealmEvent.Role role = spectate ? ev.joinSpectator(p) : ev.join(p);
    if (role == null) {
      tell(p, "message.elsazo.realm.busy");
      return false;
    }

    BossState st = BossState.get(p.f_8924_);
    // The record is saved before the teleport, so sendBackAfter and afterRealmDeath can always
    // find it while the player is inside.
    st.returns.put(p.m_20148_(), back);
    st.m_77762_();

    Vec3 at = role == RealmEvent.Role.FIGHTER
      ? Arena.floorSpot(p.m_217043_(), 20.0, 34.0)
      : Arena.spectatorSpot(p.m_217043_());

    // The 0.1 lift puts the player just above the floor spot. The yaw faces them toward the arena
    // centre.
    p.m_8999_(lvl, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, Arena.yawToCentre(at.f_82479_, at.f_82481_), 0);
    p.f_19789_ = 0;
    lvl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12287_,
      SoundSource.PLAYERS, 0.3f, 1.6f);

    if (role == RealmEvent.Role.FIGHTER) {
      p.m_213846_(Component.m_237110_("message.elsazo.realm.fighter",
          ev.aliveCount(), RealmEvent.maxFighters(p.f_8924_))
        .m_130940_(ChatFormatting.GOLD));
    } else {
      p.m_213846_(Component.m_237115_("message.elsazo.realm.spectator")
        .m_130940_(ChatFormatting.GRAY));
    }
    return true;
  }

  // ---------------------------------------------------------------- exit

  /**
   * Leave the realm. Refused until the grace period after arrival has run out,
   * unless the player is in cleaning mode.
   */
  public static void exit(ServerPlayer p) {
    if (!isRealm(p.m_9236_())) return;
    RealmEvent ev = RealmEvent.active();

    if (ev != null && !CleaningMode.isCleaningActive(p)) {
      // arrived() is negative when no arrival is known; the check below then lets the player leave
      // at once.
      int since = p.f_8924_.m_129921_() - ev.arrived(p.m_20148_());
      if (ev.arrived(p.m_20148_()) >= 0 && since < EXIT_DELAY_TICKS) {
        // Remaining time rounds up to whole seconds. Arrived 37 ticks ago: (100 - 37 + 19) / 20 =
        // 4 seconds.
        tell(p, "message.elsazo.realm.exit_wait", (EXIT_DELAY_TICKS - since + 19) / 20);
        return;
      }
    }

    sendBack(p, "message.elsazo.realm.left");
  }

  /**
   * Send a realm occupant back wherever they came from.
   */
  public static void sendBack(ServerPlayer p, @Nullable String why) {
    sendBackAfter(p, RealmEvent.active(), why);
  }

  /**
   * As {@link #sendBack} but against a given <em>snapshot</em> of the event
   * rather than the currently active one.
   */
  public static void sendBackAfter(ServerPlayer p, @Nullable RealmEvent ev, @Nullable String why) {
    MinecraftServer server = p.f_8924_;
    // Event cleanup runs for dead players too, before the alive check below.
    if (ev != null) {
      ServerLevel lvl = realm(server, ev.kind);
      if (lvl != null) ev.clearPlacedBy(lvl, p.m_20148_());
      ev.left(p.m_20148_());
    }

    // Dead players keep their return record; afterRealmDeath handles them.
    if (!p.m_6084_()) return;

    BossState st = BossState.get(server);
    // The record is removed, so a second call finds null and falls back to spawn.
    BossState.Back back = st.returns.remove(p.m_20148_());
    st.m_77762_();

    ServerLevel dest = back == null ? null : server.m_129880_(back.dim());
    Vec3 at;
    float yaw;
    // The fallback covers no record, a dimension that no longer loads, or a record pointing into a
    // realm. It lands on the top block at the spawn of the level m_129783_ returns, facing yaw 0.
    if (dest == null || isRealm(dest)) {
      dest = server.m_129783_();
      BlockPos spawn = dest.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        dest.m_220360_());
      at = Vec3.m_82539_(spawn);
      yaw = 0;
    } else {
      at = new Vec3(back.x(), back.y(), back.z());
      yaw = back.yRot();
    }

    // Only a player still in a realm is moved. The Ultima, cooldown, rewards and message below
    // apply either way.
    if (isRealm(p.m_9236_())) {
      p.m_8999_(dest, at.f_82479_, at.f_82480_, at.f_82481_, yaw, p.m_146909_());
      p.f_19789_ = 0;
      // Resend the experience bar after the dimension change.
      p.f_8906_.m_9829_(new ClientboundSetExperiencePacket(p.f_36080_,
        p.f_36079_, p.f_36078_));
    }

    if (back != null && back.stashed()) retakeUltima(p);

    // Re-entry is blocked for EXIT_DELAY_TICKS (100 ticks) from now.
    ENTER_COOLDOWN.put(p.m_20148_(), server.m_129921_() + EXIT_DELAY_TICKS);

    // Rewards need an event snapshot; a null event gives none.
    if (ev != null) ev.giveRewards(p);

    if (why != null) p.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.GRAY));
  }

  /**
   * Hand the Ultima back when it sits in this player's chest; otherwise does
   * nothing.
   */
  public static void retakeUltima(ServerPlayer p) {
    UltimaState u = UltimaState.get(p.f_8924_);
    if (u.exists && u.where == UltimaState.Where.CHEST
      && Identity.uuid(p).equals(u.chestOwner)) {
      UltimaService.take(p);
    }
  }

  /** Where a player in a realm returns to; null outside the realms. */
  @Nullable
  public static Pair<ResourceKey<Level>, Vec3> returnPoint(ServerPlayer p) {
    if (!isRealm(p.m_9236_())) return null;
    BossState.Back back = BossState.get(p.f_8924_).returns.get(p.m_20148_());
    // Uses the same fallback rules as sendBackAfter, so the reported point matches where the
    // player would land.
    if (back == null || p.f_8924_.m_129880_(back.dim()) == null || isRealm(back.dim())) {
      ServerLevel over = p.f_8924_.m_129783_();
      return Pair.of(Level.f_46428_, Vec3.m_82539_(
        over.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, over.m_220360_())));
    }
    return Pair.of(back.dim(), new Vec3(back.x(), back.y(), back.z()));
  }

  /**
   * After a death in the realm: drop the return record, retake a stashed
   * Ultima and, when the player has no respawn point, put them on top of their
   * core.
   */
  public static void afterRealmDeath(ServerPlayer p) {
    BossState st = BossState.get(p.f_8924_);
    BossState.Back back = st.returns.remove(p.m_20148_());
    st.m_77762_();
    if (back != null && back.stashed()) retakeUltima(p);

    // A player with a respawn point is left to it.
    if (p.m_8961_() != null) return;

    CoreRecord core = EmcRegistry.get(p.f_8924_).getCore(Identity.uuid(p));
    ServerLevel lvl = core == null ? null : p.f_8924_.m_129880_(core.dimension);
    if (lvl != null) {
      // Places them on the block above the core, centred on x and z.
      BlockPos top = core.pos.m_7494_();
      p.m_8999_(lvl, top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
    }
  }

  // ---------------------------------------------------------------- boundary

  /**
   * Hold a fighter inside the disc and a spectator inside the ring. Anyone in
   * a realm without a part in the active event is sent back.
   */
  public static void confine(ServerPlayer p) {
    // Spectators, cleaning-mode players and dead players are never confined or sent back here.
    if (p.m_5833_() || CleaningMode.isCleaningActive(p) || !p.m_6084_()) return;

    RealmEvent ev = RealmEvent.active();
    UUID id = p.m_20148_();
    // Wrong realm for the active event, or not a participant, means removal. Being held inside is
    // not enough.
    if (ev == null || !ev.kind.realm.equals(p.m_9236_().m_46472_()) || !ev.isParticipant(id)) {
      sendBack(p, "message.elsazo.realm.no_event");
      return;
    }

    Vec3 pos = p.m_20182_();

    if (ev.isFighter(id)) {
      if (!Arena.fighterOut(pos)) return;

      Vec3 at = solidSpot(p.m_284548_(), p);
      p.m_6021_(at.f_82479_, at.f_82480_ + 0.1, at.f_82481_);
      p.m_20256_(Vec3.f_82478_);
      p.f_19864_ = true;            // push the new position to the client at once
      p.f_19789_ = 0;

      // Leaving the disc costs a configured share of current health, never
      // dropping below one point.
      int pct = CommonConfig.outOfBoundsPercent.get();
      // Worked number: pct 25 at 20 health gives 15. At 1.2 health it gives 0.9, raised to 1, so
      // the penalty alone never kills.
      p.m_21153_(Math.max(1.0f, p.m_21223_() * (1.0f - pct / 100f)));

      p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12418_,
        SoundSource.PLAYERS, 1f, 0.6f);
      tell(p, "message.elsazo.realm.out_of_bounds", pct);
    } else {
      if (!Arena.spectatorOut(pos)) return;

      Vec3 at = Arena.spectatorSpot(p.m_217043_());
      p.m_6021_(at.f_82479_, at.f_82480_ + 0.1, at.f_82481_);
      p.m_20256_(Vec3.f_82478_);
      p.f_19864_ = true;
      p.f_19789_ = 0;
      tell(p, "message.elsazo.realm.spectator_ring");
    }
  }

  /**
   * A floor spot with an arena block beneath it; after 12 misses the last
   * candidate is used anyway.
   */
  static Vec3 solidSpot(ServerLevel lvl, ServerPlayer p) {
    // The first try uses radius 6 to 28, later tries 0 to 30. Each candidate is tested by the
    // block at y 199 under its x and z.
    Vec3 at = Arena.floorSpot(p.m_217043_(), 6.0, 28.0);
    for (int i = 0; i < 12; i++) {
      if (Arena.isArenaBlock(lvl.m_8055_(BlockPos.m_274561_(at.f_82479_, 199.0, at.f_82481_)))) return at;
      at = Arena.floorSpot(p.m_217043_(), 0.0, 30.0);
    }
    return at;
  }

  // ---------------------------------------------------------------- return spots

  /**
   * Where a player stands again after leaving through a gate: the free,
   * supported spot around the gate closest to where they came from.
   */
  static Vec3 returnSpot(ServerLevel lvl, BlockPos gate, ServerPlayer p) {
    Vec3 from = new Vec3(p.f_19854_, p.f_19855_, p.f_19856_);
    Vec3 best = null;
    double bestD = Double.MAX_VALUE;

    // Checks the eight columns around the gate, never the gate column itself.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        if (dx == 0 && dz == 0) continue;
        // Level with the gate first.
        for (int dy : new int[] { 0, 1, -1, 2 }) {
          BlockPos feet = gate.m_7918_(dx, dy, dz);
          // A spot needs feet and head space free and a sturdy top face on the block below.
          if (!free(lvl, feet) || !free(lvl, feet.m_7494_())
            || !lvl.m_8055_(feet.m_7495_()).m_60783_(lvl, feet.m_7495_(), Direction.UP)) continue;
          Vec3 c = Vec3.m_82539_(feet);
          // Squared distances are enough to find the nearest spot.
          double d = c.m_82557_(from);
          if (d < bestD) {
            bestD = d;
            best = c;
          }
          break; // the first valid height in this column wins
        }
      }
    }
    if (best != null) return best;

    // Nowhere to stand around the gate: step off it toward where the player
    // came from.
    Vec3 g = Vec3.m_82539_(gate);
    Vec3 away = new Vec3(from.f_82479_ - g.f_82479_, 0, from.f_82481_ - g.f_82481_);
    // With the player centred on the gate there is no direction, so a fixed 1.5 along +x is used.
    // Otherwise the step is 1.6 blocks.
    away = away.m_82556_() < 1e-4 ? new Vec3(1.5, 0, 0) : away.m_82541_().m_82490_(1.6);
    // The height is never below the gate's own y.
    return new Vec3(g.f_82479_ + away.f_82479_, Math.max(from.f_82480_, gate.m_123342_()), g.f_82481_ + away.f_82481_);
  }

  /**
   * Free means not portal, no collision shape and no fluid.
   */
  private static boolean free(ServerLevel lvl, BlockPos pos) {
    BlockState s = lvl.m_8055_(pos);
    return !s.m_60713_(BossRegistry.REALM_PORTAL.get())
      && s.m_60812_(lvl, pos).m_83281_()
      && s.m_60819_().m_76178_();
  }

  // ---------------------------------------------------------------- refusal

  /**
   * Push back from the gate and send a reason. The push makes a closed gate
   * feel like a <em>wall</em>.
   */
  static void bounce(ServerPlayer p, BlockPos gate, String key) {
    Vec3 g = Vec3.m_82539_(gate);
    Vec3 away = new Vec3(p.m_20185_() - g.f_82479_, 0, p.m_20189_() - g.f_82481_);
    // A player exactly at the gate centre gets pushed along +x. The push is always 0.6 sideways
    // and 0.3 up.
    away = away.m_82556_() < 1e-4 ? new Vec3(0.6, 0, 0) : away.m_82541_().m_82490_(0.6);
    p.m_20334_(away.f_82479_, 0.3, away.f_82481_);
    p.f_19864_ = true;
    tell(p, key);
  }

  /** Action-bar message, at most one every 30 ticks per player. */
  static void tell(ServerPlayer p, String key, Object... args) {
    int now = p.f_8924_.m_129921_();
    // Defaulting to -100 lets the first message through at any tick from 0. Told at tick 100, the
    // next is allowed at 130; anything earlier is dropped, not queued.
    if (TOLD.getOrDefault(p.m_20148_(), -100) + 30 > now) return;
    TOLD.put(p.m_20148_(), now);
    p.m_5661_(
      Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD), true);
  }
}
