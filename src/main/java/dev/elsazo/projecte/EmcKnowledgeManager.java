/*
 * Reads and writes ProjectE EMC and item knowledge for players through the knowledge capability,
 * and sends credits for offline players to ZoneManager. syncKnowledge compares a player's known
 * items with their ZoneManager claims. On a first sync it also applies pending EMC, drains a
 * pending Star transfer and caps EMC through settleStarEmc before syncing the client. Players
 * queued by markPending are re-synced when flushPending runs. This class's own changes run inside
 * runSuppressed, during which isSuppressed returns true on the same thread.
 */
package dev.elsazo.projecte;

import dev.elsazo.ElsaZo;
import dev.elsazo.book.BookManager;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;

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

public final class EmcKnowledgeManager {

    /**
     * Per-thread flag, false by default; only runSuppressed sets it.
     */
    private static final ThreadLocal<Boolean> suppressed = ThreadLocal.withInitial(() -> false);

    private EmcKnowledgeManager() {}

    public static boolean isSuppressed() {
        return suppressed.get();
    }

    public static void runSuppressed(Runnable action) {
        // The previous value is restored rather than cleared, so a nested call, such as
        // addKnowledge inside syncKnowledge, leaves the flag true until the outer call ends.
        boolean was = suppressed.get();
        suppressed.set(true);
        try {
            action.run();
        } finally {
            suppressed.set(was);
        }
    }

    public static Optional<IKnowledgeProvider> knowledgeOf(Player player) {
        return player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY).resolve();
    }

    public static IKnowledgeProvider providerFor(UUID uuid) {
        return ITransmutationProxy.INSTANCE.getKnowledgeProviderFor(uuid);
    }

    public static BigInteger getEmc(ServerPlayer player) {
        // A player without the capability reads as zero.
        return knowledgeOf(player).map(p -> p.getEmc()).orElse(BigInteger.ZERO);
    }

    /**
     * Lookup order: an online player's live balance, then the ZoneManager's loadEmc value, then
     * ProjectE's provider for the offline player.
     */
    public static BigInteger getEmcOf(MinecraftServer server, UUID uuid) {
        ServerPlayer online = PlayerIdentity.findPlayer(server, uuid);
        if (online != null) return getEmc(online);
        BigInteger pending = ZoneManager.get(server).loadEmc(uuid);
        // A non-null loadEmc value is returned as is; the provider balance is not added to it.
        if (pending != null) return pending;
        return providerFor(uuid).getEmc();
    }

    public static void setEmc(ServerPlayer player, BigInteger amount) {
        // A negative total becomes zero; with no capability, nothing is set or synced.
        BigInteger clamped = amount.signum() < 0 ? BigInteger.ZERO : amount;
        knowledgeOf(player).ifPresent(p -> { p.setEmc(clamped); p.syncEmc(player); });
    }

    public static void addEmc(MinecraftServer server, UUID uuid, BigInteger amount) {
        ServerPlayer online = PlayerIdentity.findPlayer(server, uuid);
        // For an online player the amount is added to the live balance and setEmc clamps the sum,
        // so balance 10 plus -30 becomes 0. For an offline player, creditEmc records the amount
        // with ZoneManager instead.
        if (online != null) setEmc(online, getEmc(online).add(amount));
        else ZoneManager.get(server).creditEmc(uuid, amount);
    }

    public static void addKnowledge(ServerPlayer player, ItemInfo info) {
        knowledgeOf(player).ifPresent(p -> runSuppressed(() -> {
            // The client is told only when the provider reports that its set changed.
            if (p.addKnowledge(info)) p.syncKnowledgeChange(player, info, true);
        }));
    }

    public static void removeKnowledge(ServerPlayer player, ItemInfo info) {
        knowledgeOf(player).ifPresent(p -> runSuppressed(() -> {
            if (p.removeKnowledge(info)) p.syncKnowledgeChange(player, info, false);
        }));
    }

    public static void removeKnowledgeOf(MinecraftServer server, UUID uuid, ItemInfo info) {
        // Both this and addKnowledgeOf do nothing for offline players; no change is queued for
        // later.
        ServerPlayer online = PlayerIdentity.findPlayer(server, uuid);
        if (online != null) removeKnowledge(online, info);
    }

    public static void addKnowledgeOf(MinecraftServer server, UUID uuid, ItemInfo info) {
        ServerPlayer online = PlayerIdentity.findPlayer(server, uuid);
        if (online != null) addKnowledge(online, info);
    }

    /** Players whose knowledge is re-synced on the next flush. */
    private static final Set<UUID> pendingUuids = TrackedCollections.registerCollection(new LinkedHashSet<>());

    public static void markPending(UUID uuid) {
        pendingUuids.add(uuid);
    }

    public static void flushPending(MinecraftServer server) {
        if (pendingUuids.isEmpty()) return;
        // The queue is copied and cleared before syncing, so ids marked during a sync wait for the
        // next flush. Ids with no online player are dropped, not retried.
        Set<UUID> snapshot = new HashSet<>(pendingUuids);
        pendingUuids.clear();
        for (UUID uuid : snapshot) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) syncKnowledge(player, false);
        }
    }

    public static void syncKnowledge(ServerPlayer player, boolean firstSync) {
        MinecraftServer server = player.f_8924_;
        ZoneManager zm = ZoneManager.get(server);
        Optional<IKnowledgeProvider> provOpt = knowledgeOf(player);
        // Without the capability the sync does nothing, even on a first sync, so pending EMC and
        // Star transfers are left untouched.
        if (provOpt.isEmpty()) return;
        IKnowledgeProvider prov = provOpt.get();
        java.util.UUID pid = PlayerIdentity.getPlayerUuid(player);

        runSuppressed(() -> {
            if (prov.hasFullKnowledge()) {
                prov.setFullKnowledge(false);
                zm.log("full-knowledge stripped from " + player.m_36316_().getName());
            }
            Set<ItemInfo> allowed = new HashSet<>();
            for (ClaimEntry e : zm.claimsOf(pid)) allowed.add(e.item);

            // Iterate a copy - removeKnowledge mutates the live set.
            Set<ItemInfo> current = new HashSet<>(prov.getKnowledge());
            List<ItemInfo> removed = new ArrayList<>();
            List<ItemInfo> added = new ArrayList<>();
            for (ItemInfo info : current) {
                // Tomes are always stripped; other items only when not claimed.
                if (!(info.getItem() instanceof Tome) && allowed.contains(info)) continue;
                if (prov.removeKnowledge(info)) {
                    removed.add(info);
                    ElsaZo.LOGGER.debug("Stripped unauthorised knowledge {} from {}", info, player.m_36316_().getName());
                }
            }

            // current is the snapshot taken before removals, so any claim already known is
            // skipped, including a claimed Tome the loop above just removed. A missing claim is
            // learned on a first sync and is otherwise passed to BookManager.unlearnBook.
            for (ClaimEntry e : zm.claimsOf(pid)) {
                if (current.contains(e.item)) continue;
                if (firstSync) {
                    if (prov.addKnowledge(e.item)) added.add(e.item);
                } else {
                    BookManager.unlearnBook(server, e);
                }
            }

            boolean knowledgeChanged = !removed.isEmpty() || !added.isEmpty();
            // On the first sync the pending ledger credit is applied to the
            // balance before `prov.sync()` sends it to the client.
            if (firstSync) {
                // Pending EMC may be negative, and the new balance is clamped at zero: pending -50
                // on a balance of 20 leaves 0.
                BigInteger pend = zm.pendingEmcOf(pid);
                if (pend.signum() != 0) {
                    var cur = prov.getEmc();
                    var next = cur.add(pend);
                    prov.setEmc(next.signum() < 0 ? BigInteger.ZERO : next);
                }
                // A pending Star transfer is drained before the settle below,
                // so the drained EMC is no longer counted as held.
                ZoneManager.StarTransfer star = zm.starTransferOf(pid);
                if (star != null) {
                    // extractPlayerEmc is called with null here, and the amount it returns is what
                    // gets credited and logged.
                    BigInteger gone = PlayerEmcUtil.extractPlayerEmc(player, null);
                    // Credit the drained EMC to the transfer's target, if there is one.
                    if (star.target() != null && gone.signum() > 0) {
                        addEmc(server, star.target(), gone);
                    }
                    zm.log("drained " + gone + " Star EMC from " + player.m_36316_().getName()
                            + " at login" + (star.target() == null ? " (destroyed)" : " -> " + star.target()));
                }
                // Cap the player's EMC while they hold no core.
                settleStarEmc(player, zm);
                // A first sync always sends the provider state. A later sync sends it only when
                // items were removed, since later syncs never add items.
                prov.sync(player);
            } else if (knowledgeChanged) {
                prov.sync(player);
            }

            // Send each individual knowledge change to the client.
            for (ItemInfo info : added) prov.syncKnowledgeChange(player, info, true);
            for (ItemInfo info : removed) prov.syncKnowledgeChange(player, info, false);
        });
    }

    /**
     * While the player holds no core, EMC above the configured cap is removed:
     * first from the knowledge balance, then the remainder via {@link PlayerEmcUtil}.
     */
    public static void settleStarEmc(ServerPlayer player, ZoneManager zones) {
        UUID uuid = PlayerIdentity.getPlayerUuid(player);
        if (zones.hasCore(uuid)) return; // players with a core are not capped
        BigInteger cap = java.math.BigInteger.valueOf((long) dev.elsazo.CommonConfig.preCoreEmcCap.get());
        BigInteger knowledge = getEmc(player);
        // The excess is the knowledge balance plus PlayerEmcUtil.getPlayerEmc, minus the cap from
        // preCoreEmcCap. Example: cap 1000, balance 200 and other EMC 1500 give an excess of 700.
        // 200 is taken from the balance, leaving 0, and the remaining 500 goes to
        // extractPlayerEmc.
        BigInteger excess = knowledge.add(dev.elsazo.projecte.PlayerEmcUtil.getPlayerEmc(player)).subtract(cap);
        if (excess.signum() <= 0) return;           // at or below the cap
        // Take the excess from the knowledge balance first.
        BigInteger blowKn = excess.min(knowledge);
        if (blowKn.signum() > 0) {
            setEmc(player, knowledge.subtract(blowKn));
            excess = excess.subtract(blowKn);
        }
        if (excess.signum() > 0) dev.elsazo.projecte.PlayerEmcUtil.extractPlayerEmc(player, excess);
    }

}
