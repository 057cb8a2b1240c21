package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.advancement.Advancements;
import dev.elsazo.book.BookService;
import dev.elsazo.chest.ChestService;
import dev.elsazo.chest.EmcChestBlockEntity;
import dev.elsazo.data.ChestRecord;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.PackedBy;
import dev.elsazo.data.PlayerState;
import dev.elsazo.data.ZoneMath;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.projecte.StarEmc;
import dev.elsazo.registry.ModItems;
import dev.elsazo.ultima.UltimaService;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The core's gameplay logic: placement validation, registration, zone upgrades,
 * full wipes (starvation / hijack), pickup and its lockout, and base alarms.
 */
public final class CoreService {

    private CoreService() {
    }

    /** NBT key carrying the packed chests inside a core item. */
    public static final String TAG_PACKED = "PackedChests";

    /** NBT key carrying the module slots' contents. */
    public static final String TAG_MODULES = "Modules";

    // --- placement ------------------------------------------------------

    /**
     * Checks whether the player may place a core here; a refusal is shown to
     * the player.
     */
    public static boolean checkPlacement(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The checks run in this order and stop at the first refusal: one core per player, then
        // overlap, then claim rules.
        EmcRegistry reg = EmcRegistry.get(player.f_8924_);
        if (reg.hasCore(Identity.uuid(player))) {
            player.m_5661_(Component.m_237115_("message.elsazo.core.already_owned"), true);
            return false;
        }
        int maxSize = CommonConfig.maxZoneSize.get();
        // Overlap is tested at the maximum zone size, not the base size. The spot must therefore
        // have room for the largest zone the core can reach.
        if (reg.wouldOverlap(level.m_46472_(), pos, maxSize, Identity.uuid(player))) {
            player.m_5661_(Component.m_237110_("message.elsazo.core.overlap",
                    CommonConfig.maxZoneSize.get(), CommonConfig.maxZoneSize.get(), CommonConfig.minZoneGap.get()), true);
            return false;
        }
        Component refusal = ClaimRules.refusal(level, pos, maxSize);
        if (refusal != null) {
            player.m_5661_(refusal.m_6881_().m_130940_(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Registers a freshly placed core, restores modules carried by the item
     * and hands back the chests packed into it.
     */
    public static void register(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack coreItem) {
        MinecraftServer server = player.f_8924_;
        EmcRegistry reg = EmcRegistry.get(server);
        long now = reg.now();
        int baseSize = CommonConfig.baseZoneSize.get();
        CoreRecord rec = new CoreRecord(Identity.uuid(player), level.m_46472_(), pos, baseSize, now,
                now + CommonConfig.ticksPerLog());
        PlayerState state = reg.playerState(Identity.uuid(player));
        // Must run before hasEverPlacedCore is set below, because the same state object is passed
        // in.
        boolean qualified = NewPlayerShield.qualifies(reg, Identity.uuid(player), state, coreItem.m_41783_());
        if (qualified) {
            rec.newPlayerShieldUntil = now + NewPlayerShield.ticks();
        }
        reg.putCore(rec);
        state.hasEverPlacedCore = true;
        reg.m_77762_();

        CompoundTag itemTag = coreItem.m_41783_();
        // The record was stored above, so syncModules can find it. Without a core block entity
        // here, the saved modules are not restored.
        if (level.m_7702_(pos) instanceof CoreBlockEntity be) {
            be.setOwner(Identity.uuid(player));
            if (itemTag != null && itemTag.m_128441_(TAG_MODULES)) {
                be.modules().deserializeNBT(itemTag.m_128469_(TAG_MODULES));
                // Passing the placer as actor means that a zone growth without room hands the
                // plating back to them.
                syncModules(server, be, player);
            }
        }
        player.m_5661_(Component.m_237110_("message.elsazo.core.placed", baseSize, baseSize), false);
        player.m_5661_(Component.m_237115_("message.elsazo.core.cap_lifted"), true);
        if (qualified) {
            player.m_213846_(Component.m_237110_("message.elsazo.newbie.started",
                    CommonConfig.newPlayerShieldHours.get()).m_130940_(ChatFormatting.AQUA));
        }

        // Placement feedback: sounds and a particle burst.
        level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.5F, 1.0F);
        level.m_5594_(null, pos, SoundEvents.f_11859_, SoundSource.BLOCKS, 1.0F, 0.8F);
        level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                40, 0.6, 0.6, 0.6, 0.05);

        // Chests packed into the core item go back into the player's inventory.
        CompoundTag tag = coreItem.m_41783_();
        if (tag != null && tag.m_128441_(TAG_PACKED)) {
            // Entries of any other tag type are not returned. Entries that parse to an empty stack
            // are skipped.
            ListTag list = tag.m_128437_(TAG_PACKED, 10); // 10 = compound tag type
            for (Tag t : list) {
                ItemStack book = ItemStack.m_41712_((CompoundTag) t);
                if (!book.m_41619_()) {
                    player.m_150109_().m_150079_(book);
                }
            }
        }
        reg.audit("core placed by " + player.m_36316_().getName() + " at " + pos + " in " + level.m_46472_().m_135782_());
    }

    /**
     * Mirrors the core's slotted modules into its record: ward tier, reinforce
     * tier, self-defense, camouflage, alarm tier and zone size. A zone growth
     * without room hands the plating back to the actor instead.
     */
    public static void syncModules(MinecraftServer server, CoreBlockEntity be, @Nullable ServerPlayer actor) {
        if (be.owner() == null) return;
        EmcRegistry reg = EmcRegistry.get(server);
        CoreRecord rec = reg.getCore(be.owner());
        if (rec == null) return;

        // Slot indices follow the order of Type: 0 shield, 1 alarm, 2 zone, 3 reinforce, 4 camo.
        // Reordering either one breaks this mapping.
        int ward = be.moduleTier(0);
        if (ward != rec.wardTier) {
            rec.wardTier = ward;
            // Any tier change, up or down, clears the breach and refills the pool to the new
            // maximum.
            rec.wardBreachedUntilTick = 0L;
            // Wardless means wide open — the pool empties with the ward.
            rec.wardHp = ward == 0 ? 0 : WardService.maxHp(server, rec);
            reg.audit("ward tier " + ward + " on core of " + rec.owner);
            if (ward > 0 && actor != null) Advancements.grant(actor, "ward_up");
            if (ward == 0) {
                // Without a ward, no ally keeps ward entry.
                rec.allies.values().forEach(ally -> ally.enterWard = false);
            }
        }
        // A reinforce change scales the remaining ward pool proportionally to
        // the new maximum.
        int reinforce = be.moduleTier(3);
        if (reinforce != rec.reinforceTier) {
            // The old maximum must be read before reinforceTier changes. Both maxima use the ward
            // tier already updated above. Example: with a pool of 300 and a maximum going from 400
            // to 600, the pool becomes 450. When either maximum is 0, the pool is left alone.
            long oldMax = rec.wardTier > 0 ? WardService.maxHp(server, rec) : 0L;
            rec.reinforceTier = reinforce;
            long newMax = rec.wardTier > 0 ? WardService.maxHp(server, rec) : 0L;
            if (oldMax > 0 && newMax > 0) {
                rec.wardHp = Math.min(newMax, Math.round((double) rec.wardHp * newMax / oldMax));
            }
            reg.audit("reinforce tier " + reinforce + " on core of " + rec.owner);
        }
        // The camo slot holds either the camouflage or the self-defense module.
        ItemStack nookSlot = be.modules().getStackInSlot(4);
        // Both flags read the same slot, so at most one of selfDefense and camouflage is true.
        boolean defense = nookSlot.m_41720_() instanceof CoreModuleItem m
                && m.kind() == CoreModuleItem.Kind.SELF_DEFENSE;
        if (defense != rec.selfDefense) {
            rec.selfDefense = defense;
            reg.audit("self defense " + (defense ? "on" : "off") + " on core of " + rec.owner);
        }
        boolean camo = nookSlot.m_41720_() instanceof CoreModuleItem mm
                && mm.kind() == CoreModuleItem.Kind.CAMOUFLAGE;
        if (camo != rec.camouflage) {
            rec.camouflage = camo;
            reg.audit("camouflage " + (camo ? "on" : "off") + " on core of " + rec.owner);
            Camouflage.moduleChanged(server, rec);
        }
        int alarm = be.moduleTier(1);
        if (alarm != rec.alarmTier) {
            rec.alarmTier = alarm;
            reg.audit("alarm tier " + alarm + " on core of " + rec.owner);
            if (alarm > 0 && actor != null) Advancements.grant(actor, "alarm");
        }
        // Plating counts as a zone tier too, so a tier-2 plate alone grows the zone to the maximum
        // size. The zone only grows here; removing modules never shrinks it.
        int zone = Math.max(reinforce, be.moduleTier(2));
        int targetSize = zone >= 2 ? CommonConfig.maxZoneSize.get()
                : zone == 1 ? CommonConfig.expandedZoneSize.get() : CommonConfig.baseZoneSize.get();
        if (targetSize > rec.zoneSize) {
            if (reg.wouldOverlap(rec.dimension, rec.pos, targetSize, rec.owner)) {
                // No room to grow: the plating comes back out; a tier-2 plate
                // leaves a tier-1 plate in the slot.
                ItemStack back = be.modules().getStackInSlot(3);
                be.modules().setStackInSlot(3, ItemStack.f_41583_);
                rec.reinforceTier = 0;
                if (reinforce >= 2) {
                    be.modules().setStackInSlot(3, new ItemStack(ModItems.STELLARITE_PLATING.get()));
                    rec.reinforceTier = 1;
                }
                if (actor != null) {
                    actor.m_150109_().m_150079_(back);
                    actor.m_5661_(Component.m_237110_("message.elsazo.zone.no_room",
                            targetSize, targetSize, CommonConfig.minZoneGap.get()), true);
                } else {
                    ServerLevel coreLevel = server.m_129880_(rec.dimension);
                    if (coreLevel != null) Block.m_49840_(coreLevel, rec.pos, back);
                }
            } else {
                rec.zoneSize = targetSize;
                if (actor != null) {
                    actor.m_5661_(Component.m_237110_("message.elsazo.zone.upgraded", targetSize, targetSize), false);
                    actor.m_9236_().m_5594_(null, rec.pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 1.0F, 0.8F);
                    if (targetSize >= CommonConfig.maxZoneSize.get()) {
                        Advancements.grant(actor, "landlord");
                    }
                }
                reg.audit("zone of " + rec.owner + " upgraded to " + targetSize);
            }
        }
        // Saved on every call, even when nothing changed.
        reg.m_77762_();
        be.m_6596_();
    }

    /** Upgrades an existing core's zone; returns the refusal, or null on success. */
    @Nullable
    public static Component upgradeZone(ServerPlayer owner, CoreRecord rec, int newSize, int requiredCurrent) {
        EmcRegistry reg = EmcRegistry.get(owner.f_8924_);
        // Refusals come in this order: already that size, previous size missing, no room. Only a
        // success changes and saves the record.
        if (rec.zoneSize >= newSize) {
            return Component.m_237110_("message.elsazo.zone.already", rec.zoneSize, rec.zoneSize);
        }
        if (rec.zoneSize < requiredCurrent) {
            return Component.m_237110_("message.elsazo.zone.need_previous", requiredCurrent);
        }
        if (reg.wouldOverlap(rec.dimension, rec.pos, newSize, rec.owner)) {
            return Component.m_237110_("message.elsazo.zone.no_room",
                    newSize, newSize, CommonConfig.minZoneGap.get());
        }
        rec.zoneSize = newSize;
        reg.m_77762_();
        owner.m_5661_(Component.m_237110_("message.elsazo.zone.upgraded", newSize, newSize), false);
        reg.audit("zone of " + rec.owner + " upgraded to " + newSize);
        return null;
    }

    // --- the wipe -------------------------------------------------------

    /** Wipe without a star beneficiary. */
    public static void wipe(MinecraftServer server, CoreRecord rec, String reason) {
        wipe(server, rec, reason, null);
    }

    /**
     * Destroys a core: its chests, the owner's books, the core block and the
     * registry record. The owner's banked EMC is burned; their star EMC is
     * drained and credited to the beneficiary, if there is one.
     */
    public static void wipe(MinecraftServer server, CoreRecord rec, String reason, @Nullable UUID starBeneficiary) {
        EmcRegistry reg = EmcRegistry.get(server);
        UUID owner = rec.owner;
        // These run before any record is removed, while the core and its chests are still
        // registered.
        UltimaService.onBaseWiped(server, owner);
        StashRules.freed(rec);

        // Remove every chest of the owner.
        for (ChestRecord chest : reg.chestsOf(owner)) {
            // A chest whose dimension can't be found keeps its block but still loses its record.
            ServerLevel chestLevel = server.m_129880_(chest.dimension);
            if (chestLevel != null) {
                chestLevel.m_7471_(chest.pos, false);
            }
            reg.removeChest(chest.key);
        }
        // All books of the owner go with the base.
        BookService.destroyBooksOf(server, owner);

        // The core block itself.
        ServerLevel coreLevel = server.m_129880_(rec.dimension);
        if (coreLevel != null) {
            // The chunk is released before the block is removed, while the block entity still
            // exists.
            if (coreLevel.m_7702_(rec.pos) instanceof CoreBlockEntity be) be.releaseChunk();
            coreLevel.m_7471_(rec.pos, false);
        }

        // The core record is removed before the EMC steps below, so they see the owner without a
        // core.
        reg.removeCore(owner);

        // The owner's banked EMC is burned. Star EMC goes to the beneficiary,
        // or burns as well when there is none; offline owners are drained later.
        BigInteger banked = KnowledgeSync.readEmc(server, owner);
        // Only a positive balance is burned; a zero or negative balance is left as is.
        if (banked.signum() > 0) {
            KnowledgeSync.changeEmc(server, owner, banked.negate());
        }
        ServerPlayer op = Identity.find(server, owner);
        if (op != null) {
            // Star EMC is drained only from an online player. An offline owner's drain is queued
            // with the same beneficiary, which may be null.
            BigInteger stars = StarEmc.drain(op, null);
            if (starBeneficiary != null && stars.signum() > 0) {
                KnowledgeSync.changeEmc(server, starBeneficiary, stars);
            }
            // Clamp the now coreless owner's EMC and resync it.
            KnowledgeSync.clampCorelessEmc(op, reg);
            KnowledgeSync.reconcile(op, false);
        } else {
            reg.queueStarDrain(owner, starBeneficiary);
        }
        reg.audit("core of " + owner + " wiped: " + reason);
    }

    // --- wipe causes --------------------------------------------------

    /** Starvation: sound and particles at the core, then a full wipe. */
    public static void starve(MinecraftServer server, CoreRecord rec) {
        ServerLevel level = server.m_129880_(rec.dimension);
        if (level != null) {
            level.m_5594_(null, rec.pos, SoundEvents.f_12556_, SoundSource.BLOCKS, 1.5F, 0.5F);
            level.m_8767_(ParticleTypes.f_123755_, rec.pos.m_123341_() + 0.5, rec.pos.m_123342_() + 0.5,
                    rec.pos.m_123343_() + 0.5, 60, 0.8, 0.8, 0.8, 0.05);
        }
        wipe(server, rec, "starvation");
        messageOwner(server, rec.owner, Component.m_237115_("message.elsazo.core.starved"));
        ServerPlayer op = Identity.find(server, rec.owner);
        if (op != null) Advancements.grant(op, "starved");
    }

    /**
     * Hijack: the raider receives the owner's entire banked EMC, then the base
     * is wiped. Returns the stolen amount, or null when refused.
     */
    @Nullable
    public static BigInteger hijack(ServerPlayer raider, CoreRecord rec) {
        MinecraftServer server = raider.f_8924_;
        EmcRegistry reg = EmcRegistry.get(server);
        // Hijacking your own core is refused without a message.
        if (rec.owner.equals(Identity.uuid(raider))) return null;
        if (CommonConfig.requiresCore.get() && !reg.hasCore(Identity.uuid(raider))) {
            raider.m_5661_(Component.m_237115_("message.elsazo.hijack.need_core"), true);
            return null;
        }

        // The owner's banked EMC moves to the raider in full.
        BigInteger stolen = KnowledgeSync.readEmc(server, rec.owner).max(BigInteger.ZERO);
        KnowledgeSync.setEmc(raider, KnowledgeSync.getEmc(raider).add(stolen));

        ServerLevel level = server.m_129880_(rec.dimension);
        if (level != null) {
            // Hijack fanfare.
            level.m_5594_(null, rec.pos, SoundEvents.f_12355_.m_203334_(), SoundSource.BLOCKS, 3.0F, 0.8F);
            level.m_5594_(null, rec.pos, SoundEvents.f_12563_, SoundSource.BLOCKS, 1.0F, 0.6F);
            level.m_8767_(ParticleTypes.f_123745_, rec.pos.m_123341_() + 0.5, rec.pos.m_123342_() + 1,
                    rec.pos.m_123343_() + 0.5, 80, 1.0, 1.0, 1.0, 0.1);
        }
        Advancements.grant(raider, "hijack");
        // The core drops its loot.
        if (level != null) {
            // Loot is dropped before the wipe removes the core block.
            StashRules.dropCoreLoot(level, rec.pos);
        }
        // Then the base is wiped; the owner's star EMC goes to the raider.
        wipe(server, rec, "hijacked by " + raider.m_36316_().getName() + " for " + stolen + " EMC", Identity.uuid(raider));
        // The owner is told if online.
        messageOwner(server, rec.owner, Component.m_237110_("message.elsazo.core.hijacked", raider.m_5446_()));
        raider.m_5661_(Component.m_237110_("message.elsazo.hijack.done", stolen.toString()), false);
        return stolen;
    }

    // --- pickup (relocation) ------------------------------------------

    /** Why picking the base up is not (yet) possible, null = allowed. */
    @Nullable
    public static Component pickupBlockedReason(ServerPlayer owner, CoreRecord rec) {
        EmcRegistry reg = EmcRegistry.get(owner.f_8924_);
        long now = reg.now();
        BigInteger threshold = BigInteger.valueOf(CommonConfig.pickupEmcThreshold.get());
        // Only a total strictly above the threshold blocks the pickup; exactly the threshold is
        // allowed.
        if (StarEmc.total(owner).compareTo(threshold) > 0) {
            return Component.m_237110_("message.elsazo.core.pickup_emc", threshold.toString());
        }
        // The cooldown counts from placement, and the lockout below counts from the last pickup.
        long cooldownEnd = rec.placedTick + CommonConfig.pickupCooldownTicks.get();
        if (now < cooldownEnd) {
            return Component.m_237110_("message.elsazo.core.pickup_cooldown", formatTicks(cooldownEnd - now));
        }
        long lockedUntil = reg.playerState(Identity.uuid(owner)).pickupLockedUntilTick;
        if (now < lockedUntil) {
            return Component.m_237110_("message.elsazo.core.pickup_locked", formatTicks(lockedUntil - now));
        }
        return null;
    }

    /**
     * Picks the base up: packs every chest and the core's modules into a core
     * item, returns the core's storage to the owner, starts the pickup
     * lockout, removes the record and hands the item over.
     */
    public static boolean pickup(ServerPlayer owner, CoreRecord rec) {
        MinecraftServer server = owner.f_8924_;
        EmcRegistry reg = EmcRegistry.get(server);
        Component blocked = pickupBlockedReason(owner, rec);
        if (blocked != null) {
            owner.m_5661_(blocked, true);
            return false;
        }

        // Pack every chest into the item.
        ListTag packed = new ListTag();
        // Chests are packed before the core block is removed. register hands each packed stack
        // back on the next placement.
        for (ChestRecord chest : reg.chestsOf(Identity.uuid(owner))) {
            EmcChestBlockEntity be = BookService.blockEntity(server, chest);
            if (be != null) {
                packed.add(ChestService.packChest(owner, be).m_41739_(new CompoundTag()));
            } else {
                // Desynced record: drop the stale entry rather than block the pickup.
                reg.removeChest(chest.key);
            }
        }

        ItemStack coreItem = new ItemStack(ModItems.CORE.get());
        PackedBy.stamp(coreItem, owner);
        if (!packed.isEmpty()) {
            coreItem.m_41784_().m_128365_(TAG_PACKED, packed);
        }

        ServerLevel level = server.m_129880_(rec.dimension);
        if (level != null) {
            if (level.m_7702_(rec.pos) instanceof CoreBlockEntity be) {
                be.releaseChunk();
                // Modules are serialized and the storage is copied out before the block is removed
                // below. Once the block is gone, both are lost.
                coreItem.m_41784_().m_128365_(TAG_MODULES, be.modules().serializeNBT());
                // The core's storage goes to the player's inventory.
                for (int i = 0; i < be.storage().getSlots(); i++) {
                    ItemStack s = be.storage().getStackInSlot(i);
                    if (!s.m_41619_()) {
                        owner.m_150109_().m_150079_(s.m_41777_());
                    }
                }
            }
            // The block is removed even when no core block entity is found, which yields an item
            // without modules.
            level.m_7471_(rec.pos, false);
        }

        reg.removeCore(Identity.uuid(owner));
        PlayerState state = reg.playerState(Identity.uuid(owner));
        // The lockout runs from the moment of pickup, and pickupBlockedReason checks against it.
        state.pickupLockedUntilTick = reg.now() + CommonConfig.pickupLockoutTicks.get();
        reg.m_77762_();

        if (!owner.m_150109_().m_150079_(coreItem)) {
            // Inventory full: drop the core item rather than lose the base.
            owner.m_36176_(coreItem, false);
        }
        // Runs after the record is removed, so the owner is resynced without a core.
        KnowledgeSync.reconcile(owner, false);
        owner.m_5661_(Component.m_237115_("message.elsazo.core.pickup_done"), false);
        // Relocation feedback sounds.
        owner.m_9236_().m_5594_(null, rec.pos, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.5F, 0.8F);
        owner.m_9236_().m_5594_(null, rec.pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 0.6F);
        Advancements.grant(owner, "moving_day");
        reg.audit("core picked up by " + owner.m_36316_().getName() + " with " + packed.size() + " chests");
        return true;
    }

    // --- alarms -------------------------------------------------------

    /** Every player inside the zone hears a warning sound. */
    public static void alarm(ServerLevel level, CoreRecord rec) {
        for (ServerPlayer p : level.m_6907_()) {
            // Only x and z are tested, so height is ignored. Only players in this level are
            // considered.
            if (ZoneMath.contains(rec.pos, rec.zoneSize, p.m_20185_(), p.m_20189_())) {
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11699_, SoundSource.BLOCKS, 1.0F, 0.6F);
            }
        }
    }

    // --- helpers ------------------------------------------------------

    /** Notifies the owner in chat if they are online. */
    public static void messageOwner(MinecraftServer server, UUID owner, Component message) {
        ServerPlayer p = Identity.find(server, owner);
        if (p != null) {
            p.m_213846_(message);
        }
    }

    /** Formats a tick count as a short duration such as "2d 3h" or "5m 10s". */
    public static String formatTicks(long ticks) {
        // Uses 20 ticks per second, and negative counts show as "0s". Only the largest unit and
        // the next one are shown: 190,000 ticks is 9,500 s, giving "2h 38m", and 1,800,000 ticks
        // gives "1d 1h".
        long seconds = Math.max(0, ticks) / 20;
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long secs = seconds % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + secs + "s";
        return secs + "s";
    }
}
