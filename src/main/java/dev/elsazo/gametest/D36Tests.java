/*
 * Checks the Mega guard and army rules through Forge game tests, each running on the server level
 * the helper supplies. Most tests register a zone or army under a fresh random UUID, call the code
 * under test directly and assert the outcome. The finally blocks then remove those entries and
 * mark ArmyData changed, so the shared saved data is left as it was. The damage test compares the
 * god's health before and after each hit, the Barracks test toggles god slots and a stored Block,
 * the name test round-trips ArmyData through its save tag, and the packing test stamps item stacks
 * and checks who may place them.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.data.PackedItems;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.GuardEvents;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;
import dev.elsazo.stellar.guard.mega.MegaGuardType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the gods (Mega guards), the Barracks lock, the stored owner name and packed
 * items.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class D36Tests {

    /**
     * Every test names this template; with the class prefix turned off, the name is used as
     * written.
     */
    private static final String EMPTY = "empty";

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private D36Tests() {
    }

    /** A god takes only a capped plain hit, and ProjectE's charged attacks do nothing to it. */
    @GameTest(m_177046_ = EMPTY)
    public static void godsTakeThePlainHit(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();

        MegaBossEntity god = GuardRegistry.megaEntity.get().m_20615_(level);
        // If the entity can't be created, the test fails and returns before any zone or army
        // exists, so there is nothing to clean up.
        if (god == null) {
            helper.m_177284_("a Mega guard should be creatable");
            return;
        }
        UUID owner = UUID.randomUUID();
        ZoneManager zones = ZoneManager.get(server);
        ArmyData armies = ArmyData.get(server);

        // These coordinates are far from the other tests' zones, so a zone lookup here can't hit
        // theirs.
        BlockPos home = new BlockPos(9_400_000, 64, 9_400_000);
        zones.addZone(new ZoneState(owner, level.m_46472_(), home,
                100, zones.now(), zones.now() + 100L));
        // The army is created up front so that the finally block always has an entry to remove.
        armies.getOrCreate(owner);

        try {
            god.init(owner, MegaGuardType.SUN);

            ServerPlayer knight = new ServerPlayer(server, level,
                    new GameProfile(UUID.randomUUID(), "GodSlayer"));
            // The player stands 3.5 blocks off home on x and mid-block on z, close enough for the
            // targeting check below to treat him as an intruder.
            knight.m_7678_(home.m_123341_() + 3.5D, home.m_123342_(), home.m_123343_() + 0.5D, 0.0F, 0.0F);
            knight.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ItemRegistry.stellariteSword.get()));

            helper.m_246336_(MegaGuardManager.isTargetable(server, owner, knight),
                    "the attacker is an intruder in the god's zone");

            // The largest loss allowed for a 300-point hit is that hit scaled by the god's damage
            // factor, plus half a point of slack for float rounding. For example, a factor of 0.1
            // gives 30.5.
            float ceiling = 300.0F * god.getDamageTakenFactor() + 0.5F;

            float before = god.m_21223_();
            god.m_6469_(level.m_269111_().m_269075_(knight), 300.0F);
            // The damage dealt is measured as the drop in the god's health, not taken from the
            // value passed in.
            float dealt = before - god.m_21223_();
            helper.m_246336_(god.m_6084_() && dealt > 0 && dealt <= ceiling,
                    "a Stellarite Sword hit should take at most " + ceiling + " off the Sun, took " + dealt);

            // No Star Power against a god, even at low health.
            knight.m_21153_(2.0F);
            // The attacker is first dropped to 2 health for the low-health case. The god's hurt
            // cooldown is then cleared so this second hit isn't ignored for following the first.
            god.f_19802_ = 0;
            before = god.m_21223_();
            god.m_6469_(level.m_269111_().m_269075_(knight), 300.0F);
            dealt = before - god.m_21223_();
            helper.m_246336_(god.m_6084_() && dealt > 0 && dealt <= ceiling, "no Star Power against a god: took " + dealt);

            // ProjectE's charged attacks (Katar, Morningstar) hit through this damage type.
            java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.damagesource.DamageType>> peAttack =
                    level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_)
                            .m_203636_(net.minecraft.resources.ResourceKey.m_135785_(
                                    net.minecraft.core.registries.Registries.f_268580_,
                                    new net.minecraft.resources.ResourceLocation(
                                            "projecte", "player_attack")));
            // A failed assertion stops the test here, before peAttack.get() below could throw on a
            // missing damage type.
            helper.m_246336_(peAttack.isPresent(), "ProjectE's player_attack damage type is loaded");

            god.f_19802_ = 0;
            float withdrawn = god.m_21223_();
            // A 5,000-point hit from this damage type must leave the health exactly unchanged, not
            // just capped.
            god.m_6469_(new net.minecraft.world.damagesource.DamageSource(peAttack.get(), knight), 5_000.0F);
            helper.m_246336_(god.m_21223_() == withdrawn,
                    "ProjectE's charged attacks (Katar, Morningstar) should do nothing to a god");
            helper.m_177412_();
        } finally {
            // The test zone and army are removed, and the army data is marked changed so the
            // removal is saved.
            zones.removeZone(owner);
            armies.all().remove(owner);
            armies.m_77762_();
        }
    }

    /** Raiders can't break the Barracks while a god lives or a Block is stored in it. */
    @GameTest(m_177046_ = EMPTY)
    public static void barracksLockedWhileGodsLive(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ArmyData armies = ArmyData.get(server);
        UUID owner = UUID.randomUUID();
        UUID knight = UUID.randomUUID();
        BlockPos barracks = new BlockPos(9_300_000, 64, 9_300_000);
        try {
            ArmyData.Army army = armies.getOrCreate(owner);
            // The lock only applies to this exact position in this dimension, and the checks below
            // rely on both.
            army.dimension = Level.f_46428_;
            army.barracks = barracks;
            army.celestium = true;

            // A new army has no god slots filled, so raiders start out able to break the Barracks.
            helper.m_277053_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks, knight),
                    "no gods: it breaks as before");
            // Filling any one slot of the god array counts as a living god.
            army.megaGuards[2] = UUID.randomUUID();
            helper.m_246336_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks, knight),
                    "one god alive: raiders can't break it");
            // The owner is checked against the same locked army and still gets false.
            helper.m_277053_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks, owner),
                    "its owner always can");
            // One block above the Barracks, or in another dimension, the lock doesn't apply.
            helper.m_277053_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks.m_7494_(), knight),
                    "only the army's own Barracks");
            helper.m_277053_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46429_, barracks, knight),
                    "in its own dimension");

            // Emptying the slot puts the army back in its no-gods state, so only megaStored
            // decides the next check.
            army.megaGuards[2] = null;
            helper.m_277053_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks, knight),
                    "all three down: it can be broken");

            // A stored Block keeps it locked as well.
            army.megaStored = 1L;
            helper.m_246336_(GuardEvents.isGuardedAgainst(server, owner, Level.f_46428_, barracks, knight),
                    "asleep with a Block to wake on: still locked - a raider inside wakes them");
            helper.m_177412_();
        } finally {
            armies.all().remove(owner);
            armies.m_77762_();
        }
    }

    /** The owner's name is stored with the army and read back after a reload. */
    @GameTest(m_177046_ = EMPTY)
    public static void trinityKeepsItsOwnersName(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        UUID owner = UUID.randomUUID();
        ArmyData armies = ArmyData.get(server);
        try {
            // The name is set on the live army. The assertion below writes the data to a fresh tag
            // and loads a new ArmyData from it, simulating a restart.
            armies.getOrCreate(owner).ownerName = "Dev#2";

            // A restart is a save reload: the name must come back AND reach the bars.
            helper.m_246336_("Dev#2".equals(ArmyData.load(armies.m_7176_(new net.minecraft.nbt.CompoundTag()))
                    .find(owner).ownerName), "the name survives a restart");
            // The name is read from the live data with no player of that UUID online.
            helper.m_246336_("Dev#2".equals(MegaGuardManager.getGuardName(server, owner)),
                    "the bars read the stored name, online or not");

            // No stored name + nobody online: the short id, exactly as before.
            armies.getOrCreate(owner).ownerName = "";
            // With an empty stored name, the name falls back to the first 8 characters of the UUID
            // string, for example "123e4567" from "123e4567-e89b-...".
            helper.m_246336_(MegaGuardManager.getGuardName(server, owner)
                    .equals(owner.toString().substring(0, 8)), "no stored name and nobody online as it: the short id, as before");
            helper.m_177412_();
        } finally {
            armies.all().remove(owner);
            armies.m_77762_();
        }
    }

    /** A packed item may only be placed by its packer; an unstamped one by anyone. */
    @GameTest(m_177046_ = EMPTY)
    public static void packedItemsKnowTheirOwner(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // Both players are created only to supply UUIDs and a packer; neither one joins the world.
        net.minecraft.server.level.ServerPlayer packer = new net.minecraft.server.level.ServerPlayer(
                server, helper.m_177100_(), new com.mojang.authlib.GameProfile(UUID.randomUUID(), "Packer"));
        net.minecraft.server.level.ServerPlayer outsider = new net.minecraft.server.level.ServerPlayer(
                server, helper.m_177100_(), new com.mojang.authlib.GameProfile(UUID.randomUUID(), "Looter"));

        // Older Cores carry no markings and work for anyone.
        net.minecraft.world.item.ItemStack fresh = new net.minecraft.world.item.ItemStack(
                dev.elsazo.registry.ItemRegistry.coreItem.get());
        // An unstamped stack reports true for any UUID.
        helper.m_246336_(PackedItems.isPackedBy(fresh, dev.elsazo.data.PlayerIdentity.getPlayerUuid(outsider)),
                "an unstamped (fresh or older) Core works for anyone");

        // A stamped Core is its packer's — and nobody else's.
        PackedItems.markPacked(fresh, packer);
        // After stamping, only the packer's UUID matches.
        helper.m_246336_(PackedItems.isPackedBy(fresh, dev.elsazo.data.PlayerIdentity.getPlayerUuid(packer)),
                "its packer may place it");
        helper.m_277053_(PackedItems.isPackedBy(fresh, dev.elsazo.data.PlayerIdentity.getPlayerUuid(outsider)),
                "nobody else may");

        // A copy of a packed chest keeps its packer's stamp.
        net.minecraft.world.item.ItemStack box = new net.minecraft.world.item.ItemStack(
                dev.elsazo.registry.ItemRegistry.packedChestItem.get());
        PackedItems.markPacked(box, packer);
        // The copy is checked against the outsider, so a false result means the stamp carried over
        // to the copy.
        helper.m_277053_(PackedItems.isPackedBy(box.m_41777_(), dev.elsazo.data.PlayerIdentity.getPlayerUuid(outsider)),
                "a copy of a packed chest is still its packer's");
        helper.m_177412_();
    }
}
