package dev.elsazo.projecte;

import dev.elsazo.CommonConfig;
import dev.elsazo.ElsaZo;
import dev.elsazo.book.BookService;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.BookRow;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.capabilities.IKnowledgeProvider;
import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.proxy.ITransmutationProxy;
import moze_intel.projecte.gameObjs.items.Tome;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Helpers for reading and changing ProjectE EMC and knowledge, the re-entrancy guard for our own
 * knowledge changes, and the {@link #reconcile} that aligns a player's knowledge with their claimed books.
 */
public final class KnowledgeSync {

    /** True while this thread is running one of our own knowledge mutations. */
    private static final ThreadLocal<Boolean> SYNCING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Players waiting for a mid-session reconcile. */
    private static final Set<UUID> QUEUE = TransientState.track(new LinkedHashSet<>());

    private KnowledgeSync() {}

    public static boolean isSyncing() {
        return SYNCING.get();
    }

    /** Run {@code internal} with our writes marked as ours, so their change events are not counted. */
    public static void runGuarded(final Runnable internal) {
        // Restores the previous value rather than false. A guarded call nested inside another one
        // must not clear the outer guard when it returns.
        final boolean previous = SYNCING.get();
        SYNCING.set(Boolean.TRUE);
        try {
            internal.run();
        } finally {
            SYNCING.set(previous);
        }
    }

    // ---- capability access -------------------------------------------------

    public static Optional<IKnowledgeProvider> provider(final Player player) {
        return player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY).resolve();
    }

    public static IKnowledgeProvider providerFor(final UUID player) {
        return ITransmutationProxy.INSTANCE.getKnowledgeProviderFor(player);
    }

    public static BigInteger getEmc(final ServerPlayer player) {
        return provider(player).map(IKnowledgeProvider::getEmc).orElse(BigInteger.ZERO);
    }

    /**
     * A player's current EMC regardless of whether they are online: live value when connected, else
     * the value stored for the persona in the registry, else whatever ProjectE's proxy reports.
     */
    public static BigInteger readEmc(final MinecraftServer server, final UUID identity) {
        final ServerPlayer online = Identity.find(server, identity);
        if (online != null) {
            return getEmc(online);
        }
        final BigInteger parked = EmcRegistry.get(server).personaEmc(identity);
        if (parked != null) {
            return parked;
        }
        return providerFor(identity).getEmc();
    }

    // ---- writes ------------------------------------------------------------

    /** Set a player's EMC (clamped at 0) and sync it. */
    public static void setEmc(final ServerPlayer player, final BigInteger emc) {
        // A negative request stores 0 instead of a debt. For example, a balance of 5 with a delta
        // of -8 ends at 0, and the shortfall of 3 is lost.
        final BigInteger clamped = emc.signum() < 0 ? BigInteger.ZERO : emc;
        provider(player).ifPresent(p -> {
            p.setEmc(clamped);
            p.syncEmc(player);
        });
    }

    /**
     * Add (or, with a negative delta, subtract) EMC for a player by UUID, online or offline. Online
     * players are updated live; offline ones get the delta queued in the registry.
     */
    public static void changeEmc(final MinecraftServer server, final UUID player, final BigInteger delta) {
        final ServerPlayer online = Identity.find(server, player);
        if (online != null) {
            // Online deltas are applied and floored at once. Offline deltas are only floored when
            // reconcile applies them at login.
            setEmc(online, getEmc(online).add(delta));
        } else {
            EmcRegistry.get(server).addPendingEmc(player, delta);
        }
    }

    /** Teach an item to a player (synced), guarded. */
    public static void addKnowledge(final ServerPlayer player, final ItemInfo info) {
        // Only a change that ProjectE reports as new is synced. The guard keeps the resulting
        // change event from queuing a reconcile.
        provider(player).ifPresent(p -> runGuarded(() -> {
            if (p.addKnowledge(info)) {
                p.syncKnowledgeChange(player, info, true);
            }
        }));
    }

    /** Remove a single item from a player's knowledge (synced), guarded. */
    public static void removeKnowledge(final ServerPlayer player, final ItemInfo info) {
        provider(player).ifPresent(p -> runGuarded(() -> {
            if (p.removeKnowledge(info)) {
                p.syncKnowledgeChange(player, info, false);
            }
        }));
    }

    /** Remove a single item from a player's knowledge by uuid; does nothing if they are offline. */
    public static void removeKnowledge(final MinecraftServer server, final UUID player, final ItemInfo info) {
        // Offline players are skipped here; nothing is queued for them.
        final ServerPlayer online = Identity.find(server, player);
        if (online != null) {
            removeKnowledge(online, info);
        }
    }

    /** Teach an item to a player by uuid; does nothing if they are offline. */
    public static void addKnowledge(final MinecraftServer server, final UUID player, final ItemInfo info) {
        final ServerPlayer online = Identity.find(server, player);
        if (online != null) {
            addKnowledge(online, info);
        }
    }

    // ---- reconcile ---------------------------------------------------------

    /** Queue a mid-session reconcile (used from our own knowledge-change handler). */
    public static void queueReconcile(final UUID player) {
        QUEUE.add(player);
    }

    /** Reconcile every queued player who is still online. */
    public static void drainQueue(final MinecraftServer server) {
        if (QUEUE.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before the loop. Anything queued while the batch runs
        // lands in the emptied queue for the next drain, not in the set being iterated. The batch
        // order does not follow the queue order.
        final Set<UUID> batch = new HashSet<>(QUEUE);
        QUEUE.clear();
        for (final UUID id : batch) {
            // Players who have gone offline are dropped from the batch; the login reconcile covers
            // them.
            final ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                reconcile(p, false);
            }
        }
    }

    /**
     * Align the player's ProjectE knowledge with their claimed books.
     *
     * <p>Always strips full knowledge, every Tome and every known item no claimed book authorises. At
     * login, claimed book items that are not known are granted, queued EMC is applied, a pending Star
     * drain is carried out, the pre-Core cap is enforced and everything is synced. Mid-session, a
     * claimed book item that is no longer known is reported to {@link BookService#onPlayerUnlearned}.
     */
    public static void reconcile(final ServerPlayer player, final boolean loginMode) {
        final MinecraftServer server = player.f_8924_;
        final EmcRegistry registry = EmcRegistry.get(server);
        final Optional<IKnowledgeProvider> opt = provider(player);
        if (opt.isEmpty()) {
            return;
        }
        final IKnowledgeProvider pe = opt.get();
        final UUID id = Identity.uuid(player);

        // The whole reconcile runs guarded, so its own removals and grants do not queue yet
        // another reconcile for this player.
        runGuarded(() -> {
                if (pe.hasFullKnowledge()) {
                    pe.setFullKnowledge(false);
                    registry.audit("full-knowledge stripped from " + player.m_36316_().getName());
                }

                // Everything a claimed book grants is authorised.
                final Set<ItemInfo> authorised = new HashSet<>();
                for (final BookRow row : registry.claimedBooksOf(id)) {
                    authorised.add(row.info);
                }

                // Copying the knowledge first lets removals run during the loop. This pre-strip
                // snapshot is also what the book loop below compares against. A claimed Tome that
                // was just stripped therefore counts as known and is not granted back.
                final Set<ItemInfo> known = new HashSet<>(pe.getKnowledge());
                final List<ItemInfo> removed = new ArrayList<>();
                final List<ItemInfo> added = new ArrayList<>();
                for (final ItemInfo info : known) {
                    // Tomes are stripped even when a claimed book names them.
                    if (!(info.getItem() instanceof Tome) && authorised.contains(info)) {
                        continue; // a book-derived item
                    }
                    if (pe.removeKnowledge(info)) {
                        removed.add(info);
                        ElsaZo.LOGGER.debug("Stripped unauthorised knowledge {} from {}", info, player.m_36316_().getName());
                    }
                }

                // At login a missing book item is granted. Mid-session it is reported to
                // BookService and not granted back.
                for (final BookRow row : registry.claimedBooksOf(id)) {
                    if (known.contains(row.info)) {
                        continue;
                    }
                    if (loginMode) {
                        if (pe.addKnowledge(row.info)) {
                            added.add(row.info);
                        }
                    } else {
                        BookService.onPlayerUnlearned(server, row);
                    }
                }
                // Only the change flag matters mid-session. At login the full sync below runs
                // anyway.
                final boolean changed = !removed.isEmpty() || !added.isEmpty();

                if (loginMode) {
                    // Apply offline-queued EMC before syncing the balance.
                    final BigInteger pending = registry.takePendingEmc(id);
                    if (pending.signum() != 0) {
                        final BigInteger next = pe.getEmc().add(pending);
                        pe.setEmc(next.signum() < 0 ? BigInteger.ZERO : next);
                    }

                    // Drain the carried Star EMC to the recorded beneficiary, or destroy it if there is none.
                    final EmcRegistry.StarDrain drain = registry.takeStarDrain(id);
                    if (drain != null) {
                        // Passing null empties every carried holder completely, whether or not
                        // there is a beneficiary.
                        final BigInteger drained = StarEmc.drain(player, null);
                        // With no beneficiary, the drained EMC is credited nowhere.
                        if (drain.beneficiary() != null && drained.signum() > 0) {
                            changeEmc(server, drain.beneficiary(), drained);
                        }
                        registry.audit("drained " + drained + " Star EMC from "
                                + player.m_36316_().getName() + " at login"
                                + (drain.beneficiary() == null ? " (destroyed)" : " -> " + drain.beneficiary()));
                    }

                    // This runs after the pending EMC and the Star drain, so the cap sees the
                    // final balance and Star charge.
                    clampCorelessEmc(player, registry);

                    // Login always sends a full sync. Mid-session, a full sync is sent only when
                    // knowledge actually changed.
                    pe.sync(player);
                } else if (changed) {
                    pe.sync(player);
                }

                // The per-item change notices are sent after any full sync.
                for (final ItemInfo info : added) {
                    pe.syncKnowledgeChange(player, info, true);
                }
                for (final ItemInfo info : removed) {
                    pe.syncKnowledgeChange(player, info, false);
                }
        });
    }

    /**
     * Enforce the pre-Core cap over a player's whole EMC (balance + held Star charge) by removing the
     * excess. No-op once the player owns a Core. Trims the balance first, then the held Star.
     */
    public static void clampCorelessEmc(final ServerPlayer player, final EmcRegistry registry) {
        final UUID id = Identity.uuid(player);
        if (registry.hasCore(id)) {
            return;
        }
        final BigInteger cap = BigInteger.valueOf(CommonConfig.preCoreEmcCap.get());
        final BigInteger balance = getEmc(player);
        // Example: cap 1000, balance 200 and Star charge 1500 give an excess of 700. The balance
        // drops to 0, and the remaining 500 is drained from the Star.
        BigInteger excess = balance.add(StarEmc.held(player)).subtract(cap);
        if (excess.signum() <= 0) {
            return;
        }
        // The balance absorbs as much of the excess as it holds. Only the remainder touches the
        // Star.
        final BigInteger fromBalance = excess.min(balance);
        if (fromBalance.signum() > 0) {
            setEmc(player, balance.subtract(fromBalance)); // synced via setEmc
            excess = excess.subtract(fromBalance);
        }
        if (excess.signum() > 0) {
            StarEmc.drain(player, excess); // drain() resyncs the menu itself
        }
    }
}
