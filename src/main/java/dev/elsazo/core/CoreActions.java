/*
 * Runs a Core's whole lifecycle as static helpers that all read and write the shared ZoneManager
 * data for the server. canPlaceCore gates placement and placeCore then registers a new ZoneState,
 * restoring modules and packed chest items from the Core item's tag. applyCoreUpgrades keeps the
 * zone's tiers, flags and size in step with the module slots of the CoreBlockEntity. Starvation
 * and hijacking both finish in wipeCore, which removes chests, books, the Core block and the zone,
 * and moves EMC. checkPickup and pickUpCore write the tag keys below into a fresh Core item, and
 * placeCore reads those same keys back.
 */
package dev.elsazo.core;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.CommonConfig;
import dev.elsazo.bloom.NovaSavedData;
import dev.elsazo.book.BookManager;
import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.chest.ChestManager;
import dev.elsazo.data.ChestLocation;
import dev.elsazo.data.PackedItems;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.PlayerProgress;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.projecte.PlayerEmcUtil;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.storage.StorageHandler;
import dev.elsazo.ultima.UltimaManager;

/**
 * The full lifecycle of a Core: placement, upgrades, wipes, starvation, hijacking and pickup.
 */
public final class CoreActions {

    /**
     * Tag key under which pickUpCore stores the list of packed chest stacks; placeCore parses each
     * entry back into an ItemStack and gives it to the placer.
     */
    public static final String packedChestsKey = "PackedChests";
    /**
     * Tag key for the serialized module handler; placeCore deserializes it and then runs
     * applyCoreUpgrades so the zone's tiers match the restored modules.
     */
    public static final String modulesKey = "Modules";

    private CoreActions() {
    }

    // ==== Placement ====

    public static boolean canPlaceCore(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Checks run in a fixed order (one Core per player, overlap at maximum size, other claim
        // restrictions), and the first failure sends its reason to the player and returns false.
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        if (zones.hasCore(PlayerIdentity.getPlayerUuid(player))) {
            player.m_5661_(Component.m_237115_("message.elsazo.core.already_owned"), true);
            return false;
        }
        // The maximum-size area must not overlap other players' zones
        if (zones.overlapsZone(level.m_46472_(), pos, CommonConfig.maxZoneSize.get(), PlayerIdentity.getPlayerUuid(player))) {
            player.m_5661_(Component.m_237110_("message.elsazo.core.overlap",
                    CommonConfig.maxZoneSize.get(), CommonConfig.maxZoneSize.get(), CommonConfig.minZoneGap.get()), true);
            return false;
        }
        // Other placement restrictions report their reason here
        Component restriction = ClaimRestrictions.checkRestriction(level, pos, CommonConfig.maxZoneSize.get());
        if (restriction != null) {
            player.m_5661_(restriction.m_6881_().m_130940_(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Expects canPlaceCore to have passed. The new zone starts at baseZoneSize, stamped with the
     * zone manager's current time and with a second time one ticksPerLog interval later.
     */
    public static void placeCore(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack stack) {
        MinecraftServer server = player.f_8924_;
        ZoneManager zones = ZoneManager.get(server);
        long now = zones.now();
        int baseSize = CommonConfig.baseZoneSize.get();
        ZoneState zone = new ZoneState(PlayerIdentity.getPlayerUuid(player), level.m_46472_(), pos, baseSize, now,
                now + CommonConfig.ticksPerLog());
        // Progress is per player and outlives any single zone, so it is fetched here rather than
        // built fresh.
        PlayerProgress progress = zones.progressOf(PlayerIdentity.getPlayerUuid(player));
        CompoundTag stackTag = stack.m_41783_();
        // Eligible players start under a newbie shield
        boolean newbie = NewbieShields.canBeUnclaimed(zones, PlayerIdentity.getPlayerUuid(player), progress, stackTag);
        if (newbie) {
            // newbieUntil is an absolute time on the zone manager's clock, not a remaining
            // duration.
            zone.newbieUntil = now + NewbieShields.getNewbieDurationTicks();
        }
        // The zone has to be registered here, before the module restore below. applyCoreUpgrades
        // returns early when getZone(owner) is null, and it also needs the owner set on the block
        // entity first.
        zones.addZone(zone);
        progress.everPlaced = true;
        zones.m_77762_();
        // If the block at pos is not a CoreBlockEntity, the zone stays registered, but no owner is
        // set and no modules are restored.
        if (level.m_7702_(pos) instanceof CoreBlockEntity core) {
            core.setOwner(PlayerIdentity.getPlayerUuid(player));
            // Restore previously removed modules (Moving Day)
            if (stackTag != null && stackTag.m_128441_(modulesKey)) {
                core.getModuleHandler().deserializeNBT(stackTag.m_128469_(modulesKey));
                // The placer is passed so that the upgrade pass can send messages and grant
                // advancements to them, and can return any ejected module to their inventory.
                applyCoreUpgrades(server, core, player);
            }
        }
        player.m_5661_(Component.m_237110_("message.elsazo.core.placed", baseSize, baseSize), false);
        player.m_5661_(Component.m_237115_("message.elsazo.core.cap_lifted"), true);
        if (newbie) {
            player.m_213846_(Component.m_237110_("message.elsazo.newbie.started", CommonConfig.newPlayerShieldHours.get())
                    .m_130940_(ChatFormatting.AQUA));
        }
        level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.5f, 1f);
        level.m_5594_(null, pos, SoundEvents.f_11859_, SoundSource.BLOCKS, 1f, 0.8f);
        level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                40, 0.6, 0.6, 0.6, 0.05);
        // Materialise items the Moving Day ritual packed from chests into the inventory
        if (stackTag != null && stackTag.m_128441_(packedChestsKey)) {
            // Type 10 is the NBT compound tag type, so only compound entries of the list are read.
            for (var tag : stackTag.m_128437_(packedChestsKey, 10)) {
                ItemStack restored = ItemStack.m_41712_((CompoundTag) tag);
                // Entries that parse to an empty stack are skipped instead of being inserted.
                if (!restored.m_41619_()) {
                    player.m_150109_().m_150079_(restored);
                }
            }
        }
        zones.log("core placed by " + player.m_36316_().getName() + " at " + pos + " in " + level.m_46472_().m_135782_());
    }

    // ==== Upgrades ====

    public static void applyCoreUpgrades(MinecraftServer server, CoreBlockEntity core, @Nullable ServerPlayer player) {
        // Each module slot is compared with the value cached on the zone, and the zone changes
        // only when they differ, so repeated calls with unchanged modules alter nothing. Slot 0 is
        // ward, 1 alarm, 2 and 3 feed the size tier, 3 is reinforce, and 4 holds self defense or
        // camouflage. With a null player, no messages or advancements are sent and an ejected
        // module is dropped in the world.
        if (core.getOwner() == null) {
            return;
        }
        ZoneManager zones = ZoneManager.get(server);
        ZoneState zone = zones.getZone(core.getOwner());
        if (zone == null) {
            return;
        }
        int ward = core.getModuleTier(0);
        if (ward != zone.wardTier) {
            zone.wardTier = ward;
            // A changed ward tier clears any breach timer and restores integrity to the full
            // maximum, or to zero when the ward is removed.
            zone.wardBreachedUntil = 0L;
            zone.wardHp = ward == 0 ? 0L : WardGuard.getMaxIntegrity(server, zone);
            zones.log("ward tier " + ward + " on core of " + zone.ownerId);
            // Advancement for installing a ward
            if (ward > 0 && player != null) {
                dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(player, "ward_up");
            }
            // Losing the ward deactivates it for all allies too
            if (ward == 0) {
                // Every ally loses enterAllowed, not only the allies added under this ward.
                zone.allies.values().forEach(ally -> ally.enterAllowed = false);
            }
        }
        // Reinforce rescales the current ward integrity to the new maximum
        int reinforce = core.getModuleTier(3);
        if (reinforce != zone.reinforceTier) {
            // oldMax must be read before reinforceTier changes so that getMaxIntegrity still sees
            // the old tier. The ratio is kept: 50 of 100 HP with a new max of 300 gives round(50 *
            // 300 / 100) = 150, capped at newMax. When either maximum is zero, wardHp is left
            // untouched.
            long oldMax = zone.wardTier > 0 ? WardGuard.getMaxIntegrity(server, zone) : 0L;
            zone.reinforceTier = reinforce;
            long newMax = zone.wardTier > 0 ? WardGuard.getMaxIntegrity(server, zone) : 0L;
            if (oldMax > 0 && newMax > 0) {
                zone.wardHp = Math.min(newMax, Math.round(zone.wardHp * (double) newMax / oldMax));
            }
            zones.log("reinforce tier " + reinforce + " on core of " + zone.ownerId);
        }
        // Self Defense module in slot 4: on while it is socketed
        ItemStack selfStack = core.getModuleHandler().getStackInSlot(4);
        // Slot 4 holds a single stack, so self defense and camouflage can never both be on, and an
        // empty slot turns both off.
        boolean selfDefense = selfStack.m_41720_() instanceof ModuleItem mi
                && mi.getModuleType() == ModuleItem.ModuleTier.SELF_DEFENSE;
        if (selfDefense != zone.defense) {
            zone.defense = selfDefense;
            zones.log("self defense " + (selfDefense ? "on" : "off") + " on core of " + zone.ownerId);
        }
        // Camouflage module in the same slot: on while it is socketed
        boolean camo = selfStack.m_41720_() instanceof ModuleItem ci
                && ci.getModuleType() == ModuleItem.ModuleTier.CAMOUFLAGE;
        if (camo != zone.camo) {
            zone.camo = camo;
            zones.log("camouflage " + (camo ? "on" : "off") + " on core of " + zone.ownerId);
            ClaimCache.refreshCamouflage(server, zone);
        }
        int alarm = core.getModuleTier(1);
        if (alarm != zone.alarmTier) {
            zone.alarmTier = alarm;
            zones.log("alarm tier " + alarm + " on core of " + zone.ownerId);
            if (alarm > 0 && player != null) {
                dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(player, "alarm");
            }
        }
        // The size tier is the higher of the reinforce slot and slot 2. Tier 2 or more maps to
        // maxZoneSize, tier 1 to expandedZoneSize, and 0 to baseZoneSize.
        int reinforceTier = Math.max(reinforce, core.getModuleTier(2));
        int targetSize = reinforceTier >= 2 ? CommonConfig.maxZoneSize.get()
                : reinforceTier == 1 ? CommonConfig.expandedZoneSize.get() : CommonConfig.baseZoneSize.get();
        // The size only ever grows here; removing modules never shrinks zoneSize.
        if (targetSize > zone.zoneSize) {
            // No room for the larger zone: the reinforce module is ejected
            if (zones.overlapsZone(zone.dimension, zone.pos, targetSize, zone.ownerId)) {
                // The stack in slot 3 is removed and reinforceTier reset whenever the larger zone
                // does not fit, even when the higher tier came from slot 2.
                ItemStack ejected = core.getModuleHandler().getStackInSlot(3);
                core.getModuleHandler().setStackInSlot(3, ItemStack.f_41583_);
                zone.reinforceTier = 0;
                if (reinforce >= 2) { // a tier-2 reinforce is replaced by a tier-1 one
                    core.getModuleHandler().setStackInSlot(3, new ItemStack(ItemRegistry.stellaritePlating.get()));
                    zone.reinforceTier = 1;
                }
                if (player != null) {
                    // When a player is present the ejected stack goes into their inventory;
                    // otherwise it is dropped at the Core position.
                    player.m_150109_().m_150079_(ejected);
                    player.m_5661_(
                            Component.m_237110_("message.elsazo.zone.no_room",
                                    targetSize, targetSize, CommonConfig.minZoneGap.get()), true);
                } else {
                    Block.m_49840_(core.m_58904_(), zone.pos, ejected);
                }
            } else {
                // zoneSize is only raised once the overlap check has passed at the target size.
                zone.zoneSize = targetSize;
                if (player != null) {
                    player.m_5661_(Component.m_237110_("message.elsazo.zone.upgraded", targetSize, targetSize), false);
                    player.m_9236_().m_5594_(null, zone.pos, SoundEvents.f_12275_,
                            SoundSource.BLOCKS, 1f, 0.8f);
                    // 'Landlord': the maximum zone size is reached
                    if (targetSize >= CommonConfig.maxZoneSize.get()) {
                        dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(player, "landlord");
                    }
                }
                zones.log("zone of " + zone.ownerId + " upgraded to " + targetSize);
            }
        }
        zones.m_77762_();
        core.m_6596_();
    }

    /** Upgrades a zone to the target size; returns an error message, or null on success. */
    @Nullable
    public static Component upgradeZone(ServerPlayer player, ZoneState zone, int targetSize, int requiredSize) {
        // Returns a message at the first failing check, in the order already-at-size,
        // previous-size-missing, no-room. For example, with zoneSize 32, targetSize 64 and
        // requiredSize 48, it returns need_previous and changes nothing. Unlike applyCoreUpgrades,
        // it never reads or changes module slots.
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        if (zone.zoneSize >= targetSize) {
            return Component.m_237110_("message.elsazo.zone.already", zone.zoneSize, zone.zoneSize);
        }
        if (zone.zoneSize < requiredSize) {
            return Component.m_237110_("message.elsazo.zone.need_previous", requiredSize);
        }
        if (zones.overlapsZone(zone.dimension, zone.pos, targetSize, zone.ownerId)) {
            return Component.m_237110_("message.elsazo.zone.no_room", targetSize, targetSize, CommonConfig.minZoneGap.get());
        }
        zone.zoneSize = targetSize;
        zones.m_77762_();
        player.m_5661_(Component.m_237110_("message.elsazo.zone.upgraded", targetSize, targetSize), false);
        zones.log("zone of " + zone.ownerId + " upgraded to " + targetSize);
        return null;
    }

    // ==== Wipe / starvation / hijack / pickup ====

    public static void wipeCore(MinecraftServer server, ZoneState zone, String reason) {
        // With no attacker, the owner's EMC is removed without being credited to anyone.
        wipeCore(server, zone, reason, null);
    }

    /**
     * Wipes everything the owner possesses: Core, chests, books and EMC. An optional
     * <code>attacker</code> receives the owner's EMC.
     */
    public static void wipeCore(MinecraftServer server, ZoneState zone, String reason, @Nullable UUID attacker) {
        // Steps run in order: notify UltimaManager, protect the stash, remove chests, books, the
        // Core block and the zone, then settle EMC.
        ZoneManager zones = ZoneManager.get(server);
        UUID owner = zone.ownerId;
        // Notify the UltimaManager
        UltimaManager.onChestDestroyed(server, owner);
        // The zone is handed to StashProtection while the ZoneState is still whole, before
        // removeZone below.
        StashProtection.addTempZone(zone);
        // Discard the chests
        for (ChestLocation loc : zones.chestsOf(owner)) {
            ServerLevel chestLevel = server.m_129880_(loc.dimension);
            // A chest whose dimension cannot be found keeps its block, but its record is still
            // removed.
            if (chestLevel != null) {
                chestLevel.m_7471_(loc.pos, false);
            }
            zones.removeChest(loc.key);
        }
        // Clear the owner's books
        BookManager.wipeBooksOf(server, owner);
        // Core block
        ServerLevel level = server.m_129880_(zone.dimension);
        if (level != null) {
            if (level.m_7702_(zone.pos) instanceof CoreBlockEntity core) {
                // The chunk is released while the block entity still exists, since the block is
                // removed on the next step.
                core.releaseChunk();
            }
            level.m_7471_(zone.pos, false);
        }
        zones.removeZone(owner);
        // EMC: wipe the victim's bank
        var ownerEmc = dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(server, owner);
        // Only a positive bank is debited, by its own amount, which brings it to zero; a zero or
        // negative balance is left alone. This bank amount is not credited to the attacker here.
        if (ownerEmc.signum() > 0) {
            dev.elsazo.projecte.EmcKnowledgeManager.addEmc(server, owner, ownerEmc.negate());
        }
        ServerPlayer victim = PlayerIdentity.findPlayer(server, owner);
        if (victim != null) {
            // For an online victim, the attacker is credited only with the EMC extracted from the
            // player, and only when it is positive.
            var emcContents = PlayerEmcUtil.extractPlayerEmc(victim, null);
            if (attacker != null && emcContents.signum() > 0) {
                dev.elsazo.projecte.EmcKnowledgeManager.addEmc(server, attacker, emcContents);
            }
            dev.elsazo.projecte.EmcKnowledgeManager.settleStarEmc(victim, zones);
            dev.elsazo.projecte.EmcKnowledgeManager.syncKnowledge(victim, false);
        } else {
            // Offline victim: extract the EMC from the Bloom stock instead
            var bloomEmc = NovaSavedData.get(server).extractEmc(owner, null, java.util.Set.of());
            if (attacker != null && bloomEmc.signum() > 0) {
                dev.elsazo.projecte.EmcKnowledgeManager.addEmc(server, attacker, bloomEmc);
            }
            // transferZone runs only on this offline branch, and attacker may be null here.
            zones.transferZone(owner, attacker);
        }
        zones.log("core of " + owner + " wiped: " + reason);
    }

    public static void handleStarvation(MinecraftServer server, ZoneState zone) {
        // Effects play before wipeCore, while the Core block is still there; a missing dimension
        // skips them but not the wipe.
        ServerLevel level = server.m_129880_(zone.dimension);
        if (level != null) {
            level.m_5594_(null, zone.pos, SoundEvents.f_12556_, SoundSource.BLOCKS, 1.5f, 0.5f);
            level.m_8767_(ParticleTypes.f_123755_, zone.pos.m_123341_() + 0.5, zone.pos.m_123342_() + 0.5,
                    zone.pos.m_123343_() + 0.5, 60, 0.8, 0.8, 0.8, 0.05);
        }
        wipeCore(server, zone, "starvation");
        // The message and advancement come after the wipe and reach the owner only if they are
        // online.
        sendToPlayer(server, zone.ownerId, Component.m_237115_("message.elsazo.core.starved"));
        ServerPlayer owner = PlayerIdentity.findPlayer(server, zone.ownerId);
        if (owner != null) {
            dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(owner, "starved");
        }
    }

    /**
     * Hijacks another player's Core: the hijacker takes the owner's EMC and the Core is wiped.
     * Returns the appropriated EMC, or null if the hijack is refused.
     */
    @Nullable
    public static BigInteger hijackCore(ServerPlayer player, ZoneState zone) {
        MinecraftServer server = player.f_8924_;
        ZoneManager zones = ZoneManager.get(server);
        // Returns null without side effects for the player's own Core, or when requiresCore is on
        // and the hijacker has no Core.
        if (zone.ownerId.equals(PlayerIdentity.getPlayerUuid(player))) {
            return null; // Own Core: nothing to hijack
        }
        if (CommonConfig.requiresCore.get() && !zones.hasCore(PlayerIdentity.getPlayerUuid(player))) {
            player.m_5661_(Component.m_237115_("message.elsazo.hijack.need_core"), true);
            return null;
        }
        // The bank is read before wipeCore, which zeroes it, and a negative balance is clamped to
        // zero. With a bank of 500 the hijacker gains 500 here, plus whatever wipeCore extracts
        // from the victim.
        var stolen = dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(server, zone.ownerId).max(java.math.BigInteger.ZERO);
        dev.elsazo.projecte.EmcKnowledgeManager.setEmc(player, dev.elsazo.projecte.EmcKnowledgeManager.getEmc(player).add(stolen));
        ServerLevel level = server.m_129880_(zone.dimension);
        if (level != null) {
            level.m_5594_(null, zone.pos, net.minecraft.sounds.SoundEvents.f_12355_.m_203334_(), net.minecraft.sounds.SoundSource.BLOCKS, 3f, 0.8f);
            level.m_5594_(null, zone.pos, net.minecraft.sounds.SoundEvents.f_12563_, net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.6f);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_, zone.pos.m_123341_() + 0.5, zone.pos.m_123342_() + 1, zone.pos.m_123343_() + 0.5, 80, 1.0, 1.0, 1.0, 0.1);
        }
        dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(player, "hijack");
        // Scatter the owner's stash before the wipe
        if (level != null) {
            // The stash is scattered while the Core still exists, since wipeCore removes the
            // block.
            StashProtection.dropStashContents(level, zone.pos);
        }
        wipeCore(server, zone, "hijacked by " + player.m_36316_().getName() + " for " + stolen + " EMC", PlayerIdentity.getPlayerUuid(player));
        // Sent after the wipe; an offline owner gets no message.
        sendToPlayer(server, zone.ownerId, Component.m_237110_("message.elsazo.core.hijacked", player.m_5446_()));
        player.m_5661_(Component.m_237110_("message.elsazo.hijack.done", stolen.toString()), false);
        return stolen;
    }

    // ==== Moving Day ====

    /**
     * Checks whether a Core can be lifted. Returns a reason (an error message component)
     * or <code>null</code> if the pickup is allowed.
     */
    @Nullable
    public static Component checkPickup(ServerPlayer player, ZoneState zone) {
        // Checks run in order: total EMC, placement cooldown, per-player lockout, then
        // StorageHandler, whose result is returned as it is. The EMC test is strict, so a total
        // equal to the threshold passes. For example, with placedAt 1000, a cooldown of 72000 and
        // now 30000, 43000 ticks remain, shown as "35m 50s".
        ZoneManager zones = ZoneManager.get(player.f_8924_);
        long now = zones.now();
        BigInteger pickupEmcThreshold = BigInteger.valueOf(CommonConfig.pickupEmcThreshold.get());
        if (PlayerEmcUtil.getTotalEmc(player).compareTo(pickupEmcThreshold) > 0) {
            return Component.m_237110_("message.elsazo.core.pickup_emc", pickupEmcThreshold.toString());
        }
        long cooldownEnd = zone.placedAt + CommonConfig.pickupCooldownTicks.get();
        if (now < cooldownEnd) {
            return Component.m_237110_("message.elsazo.core.pickup_cooldown", formatDuration(cooldownEnd - now));
        }
        // The lockout is read from the calling player's progress, which pickUpCore sets after each
        // pickup.
        long lockEnd = zones.progressOf(PlayerIdentity.getPlayerUuid(player)).pickupLockedUntil;
        if (now < lockEnd) {
            return Component.m_237110_("message.elsazo.core.pickup_locked", formatDuration(lockEnd - now));
        }
        return StorageHandler.findCorePickup(player.f_8924_, zone);
    }

    /**
     * 'Moving Day' ritual: lifts the Core, chests and their contents into the inventory.
     */
    public static boolean pickUpCore(ServerPlayer player, ZoneState zone) {
        MinecraftServer server = player.f_8924_;
        ZoneManager zones = ZoneManager.get(server);
        Component denial = checkPickup(player, zone);
        if (denial != null) {
            player.m_5661_(denial, true);
            return false;
        }
        // Each chest is packed into the Core item
        ListTag packedChests = new ListTag();
        // A chest with no block entity at its location only has its record dropped, and it adds no
        // entry to the list.
        for (ChestLocation loc : zones.chestsOf(PlayerIdentity.getPlayerUuid(player))) {
            ChestBlockEntity chest = BookManager.chestAt(server, loc);
            if (chest == null) {
                zones.removeChest(loc.key);
                continue;
            }
            ItemStack packed = ChestManager.packChest(player, chest);
            packedChests.add(packed.m_41739_(new CompoundTag()));
        }
        // The Core itself: chests (as NBT) and modules preserved
        ItemStack coreStack = new ItemStack(ItemRegistry.coreItem.get());
        PackedItems.markPacked(coreStack, player);
        // The key is written only when at least one chest was packed, so placeCore's key check
        // skips empty lists.
        if (!packedChests.isEmpty()) {
            coreStack.m_41784_().m_128365_(packedChestsKey, packedChests);
        }
        ServerLevel level = server.m_129880_(zone.dimension);
        if (level != null) {
            if (level.m_7702_(zone.pos) instanceof CoreBlockEntity core) {
                core.releaseChunk();
                // Modules are saved whenever the Core block entity exists, even if every slot is
                // empty.
                coreStack.m_41784_().m_128365_(modulesKey, core.getModuleHandler().serializeNBT());
                // Return fuel to the inventory
                for (int i = 0; i < core.getFuelHandler().getSlots(); i++) {
                    ItemStack fuel = core.getFuelHandler().getStackInSlot(i);
                    if (!fuel.m_41619_()) {
                        // Copies of the fuel stacks are given, and the originals disappear with
                        // the block removed just below.
                        player.m_150109_().m_150079_(fuel.m_41777_());
                    }
                }
            }
            level.m_7471_(zone.pos, false);
        }
        zones.removeZone(PlayerIdentity.getPlayerUuid(player));
        // Set the lockout
        zones.progressOf(PlayerIdentity.getPlayerUuid(player)).pickupLockedUntil = zones.now() + CommonConfig.pickupLockoutTicks.get();
        zones.m_77762_();
        // The Core item is given last, after its tag holds both the chests and the modules.
        player.m_150109_().m_150079_(coreStack);
        dev.elsazo.projecte.EmcKnowledgeManager.syncKnowledge(player, false);
        player.m_5661_(Component.m_237115_("message.elsazo.core.pickup_done"), false);
        player.m_9236_().m_5594_(null, zone.pos, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.5f, 0.8f);
        player.m_9236_().m_5594_(null, zone.pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1f, 0.6f);
        dev.elsazo.advancement.AdvancementTriggers.grantAdvancement(player, "moving_day");
        zones.log("core picked up by " + player.m_36316_().getName() + " with " + packedChests.size() + " chests");
        return true;
    }

    // ==== Utilities ====

    /** Plays the alert sound to every player inside the zone. */
    public static void alertNearbyPlayers(ServerLevel level, ZoneState zone) {
        // Only the x and z coordinates are tested, so height is ignored, and the sound plays at
        // each matching player's position.
        for (ServerPlayer p : level.m_6907_()) {
            if (ZoneGeometry.isInRangeAt(zone.pos, zone.zoneSize, p.m_20185_(), p.m_20189_())) {
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11699_, SoundSource.BLOCKS, 1f, 0.6f);
            }
        }
    }

    public static void sendToPlayer(MinecraftServer server, UUID uuid, Component message) {
        // The message is silently dropped when the player is not online.
        ServerPlayer player = PlayerIdentity.findPlayer(server, uuid);
        if (player != null) {
            player.m_213846_(message);
        }
    }

    public static String formatDuration(long ticks) {
        // Uses 20 ticks per second, and negative input counts as zero. Only the two largest units
        // are shown, truncated: 1,800,000 ticks is 90000 s, which gives "1d 1h", and 59 ticks
        // gives "2s".
        long seconds = Math.max(0, ticks) / 20;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }
}
