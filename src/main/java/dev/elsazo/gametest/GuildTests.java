/*
 * Game tests that drive the guild system through static calls on GuildManager and GuildFeatures,
 * with fake players standing in for players and each condition passed with a failure message to
 * the helper's m_246336_. Manager calls report success as null and a refusal as a message key such
 * as "message.elsazo.guild.no_perm", so most checks compare those keys. Tests that need a guild
 * found one under a name no other test uses, through found(), and disband it at the end. Guild,
 * zone and ULTIMA ledger state is reached per server, so tests that add zones or change the ledger
 * undo that in finally blocks. Some tests write guild fields directly, such as perk levels, kill
 * counts or lastSeen, to reach a state without paying for it or waiting.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.guild.GuildSavedData;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.ultima.SoulLedger;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Guild game tests: founding costs an ingot, joining and invites, the
 * Owner / Co-Owner / Officer / Member ranks and their permissions - Invite,
 * Kick, Kick Officers, Locate Guild - as well as no-raid waits, friendly fire,
 * kills and power, teleports, perks and saving.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class GuildTests {
    private GuildTests() {}

    private static final String EMPTY = "empty";

    /**
     * Each call builds a GameProfile with a fresh random UUID, so two calls with the same name
     * still give two separate identities.
     */
    private static FakePlayer fake(ServerLevel level, String name) {
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    private static UUID id(ServerPlayer player) {
        // Members, invites, ranks, requests and protections are keyed by the UUID this returns, so
        // every lookup in these tests goes through it.
        return PlayerIdentity.getPlayerUuid(player);
    }

    private static void ingot(ServerPlayer player) {
        // Gives the player one celestiumIngot, since an ItemStack built from an item holds a count
        // of 1. Founding, recolouring and perks spend these, and ingots() counts what is left.
        player.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get()));
    }

    private static int ingots(ServerPlayer player) {
        // Walks each slot and adds the count of every stack that matches celestiumIngot, so ingots
        // split over several stacks still add up to one total.
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) total += stack.m_41613_();
        }
        return total;
    }

    /** Founds a guild for the player, first dropping a leftover guild of that name. */
    private static GuildSavedData.Guild found(GameTestHelper helper, ServerPlayer player, String name) {
        // Dropping the name first lets a rerun found the guild again; if a guild of that name were
        // left behind, create would refuse with name_taken, as foundingCostsAnIngot shows.
        GuildManager.disbandByName(player.f_8924_, name, "test cleanup");
        ingot(player);
        // Colour index 3 picks GUILD_COLORS[3]. The refusal key, if any, goes into the failure
        // message.
        String error = GuildManager.create(player, name, 3);
        helper.m_246336_(error == null, "founding " + name + " failed: " + error);
        // create returns only an error string, so the new guild is fetched afterwards by the
        // founder's id.
        return GuildManager.findGuild(player.f_8924_, id(player));
    }

    private static void join(GameTestHelper helper, GuildSavedData.Guild guild,
                             ServerPlayer owner, ServerPlayer joiner) {
        // A closed guild refuses requestJoin (see joiningRules), so this helper needs the guild
        // open.
        helper.m_246336_(GuildManager.requestJoin(joiner, guild.id) == null, "request to join");
        helper.m_246336_(GuildManager.acceptRequest(owner, id(joiner)) == null, "accept the request");
        // The check reads the members map of the same guild object the caller holds, so the accept
        // is expected to update that live object.
        helper.m_246336_(guild.members.containsKey(id(joiner)), "now a member");
    }

    /** The translation key of a translatable message, else the message's string form. */
    private static String key(Component message) {
        // A null message fails the instanceof test and falls through to String.valueOf, which
        // gives "null". A null blocker therefore never equals a message key. A message that isn't
        // translatable gives its string form.
        return message != null && message.m_214077_() instanceof TranslatableContents contents
            ? contents.m_237508_() : String.valueOf(message);
    }

    // ------------------------------------------------------------------
    // The name filter: a few clean names get through, and each kind of
    // refusal is pinned down with its reason.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void nameFilter(GameTestHelper helper) {
        // clean handles get through
        for (String good : java.util.List.of("SKY", "KNIGHT", "GRAPE", "SPICY", "SHORE", "JANUS", "ASHTON", "TITAN", "FURY", "BACON", "ESSEX", "RED7", "X9")) {
            // The accepted names include digits (RED7, X9) and run from 2 characters (X9) to 6
            // (ASHTON). The name_length refusals below use 1 (A) and 7 (SEVENNN), one step outside
            // each end.
            helper.m_246336_(dev.elsazo.guild.NameFilter.validateName(good) == null, good + " is a fine name");
        }

        // everything scheming or vile is turned away, with *why*
        for (String[] bad : new String[][] {
            {"A",       "name_length"},
            {"SEVENNN", "name_length"},
            {"SK Y",    "name_chars"},
            {"SKY!",    "name_chars"},
            {"ADMIN",   "name_reserved"},
            {"MOD",     "name_reserved"},
            {"4DM1N",   "name_reserved"},   // leetspeak is the same word
            {"FUUCK",   "name_bad"},
            {"5H1T",    "name_bad"},        // and so is this
            {"XFUCKX",  "name_bad"},        // buried in a name
            {"ASSHAT",  "name_bad"},
            {"KKKING",  "name_bad"},
            {"NAZI",    "name_bad"},
        }) {
            // Each pair holds a candidate and the suffix of its expected key. For example,
            // {"SEVENNN", "name_length"} must give exactly "message.elsazo.guild.name_length", so
            // a name refused for a different reason also fails the check.
            String error = dev.elsazo.guild.NameFilter.validateName(bad[0]);
            helper.m_246336_(("message.elsazo.guild." + bad[1]).equals(error),
                bad[0] + " should be refused as " + bad[1] + " but was " + error);
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Founding costs an ingot, and a name that is refused costs nothing.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void foundingCostsAnIngot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The founder is set up without found(), so the GTFND name is cleared by hand below before
        // any create.
        FakePlayer founder = fake(level, "Founder");
        FakePlayer copy = fake(level, "Copycat");
        GuildManager.disbandByName(level.m_7654_(), "GTFND", "test cleanup");

        // no ingot, no guild
        helper.m_246336_(
            "message.elsazo.guild.need_ingot".equals(GuildManager.create(founder, "GTFND", 0)),
            "no ingot, no guild");

        // and a name that is refused costs nothing
        ingot(founder);
        // The founder holds the ingot given just above while the bad name is tried, so the next
        // check can show that the name is checked before payment.
        helper.m_246336_(
            "message.elsazo.guild.name_bad".equals(GuildManager.create(founder, "FUCK", 0)),
            "bad name refused");
        // A count of 1 means the refusal for the name left the ingot untouched.
        helper.m_246336_(ingots(founder) == 1, "a refused name costs nothing");

        // a proper founding: name up-cased, colour kept, ingot spent
        helper.m_246336_(GuildManager.create(founder, "gtfnd", 5) == null, "founded");
        GuildSavedData.Guild guild = GuildManager.findGuild(founder.f_8924_, id(founder));
        // Lowercase "gtfnd" is expected back as "GTFND", and the colour index 5 passed to create
        // is expected to map to GUILD_COLORS[5].
        helper.m_246336_(guild != null && guild.name.equals("GTFND") && guild.color == GuildManager.GUILD_COLORS[5],
            "upper-cased name, picked colour");
        helper.m_246336_(ingots(founder) == 0, "the ingot was spent");
        helper.m_246336_(guild.getRank(id(founder)) == GuildSavedData.Rank.OWNER, "the founder owns it");

        // names are unique - any case
        ingot(copy);
        // Copycat holds an ingot, so need_ingot can't be the answer. The clash with "GTFND" in any
        // case must be the reason.
        helper.m_246336_(
            "message.elsazo.guild.name_taken".equals(GuildManager.create(copy, "GtFnD", 0)),
            "names are unique, any case");

        // one guild at a time
        ingot(founder);
        // The founder gets an ingot first, so the refusal must come from already being in GTFND.
        // That ingot survives the refusal and pays for the recolour just below, leaving 0.
        helper.m_246336_(
            "message.elsazo.guild.already_in".equals(GuildManager.create(founder, "GTOTH", 0)),
            "one guild at a time");

        // the colour is changeable too, for an ingot
        helper.m_246336_(GuildManager.setColor(founder, 9) == null
            && guild.color == GuildManager.GUILD_COLORS[9]
            && ingots(founder) == 0, "recoloured for an ingot");
        // With 0 ingots after the recolour, colour 10 is refused with need_ingot.
        helper.m_246336_(
            "message.elsazo.guild.need_ingot".equals(GuildManager.setColor(founder, 10)),
            "no ingot, no new colour");

        GuildManager.disband(founder);
        helper.m_246336_(GuildManager.findGuild(founder.f_8924_, id(founder)) == null, "disbanded");
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Joining: requests to an open guild, invites that must be accepted,
    // and the member cap.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void joiningRules(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        level.m_7654_();
        FakePlayer owner = fake(level, "GjOwner");
        FakePlayer joiner = fake(level, "GjB");
        FakePlayer bystander = fake(level, "GjC");
        // The joiner comes in through join() and so holds the plain Member rank, which the no_perm
        // checks below rely on.
        GuildSavedData.Guild guild = found(helper, owner, "GTJOIN");
        join(helper, guild, owner, joiner);

        // closing the guild - but only the Owner may
        helper.m_246336_(GuildManager.toggleOpen(owner) == null && !guild.open, "requests closed");
        // The bystander's request is turned away only because the guild was just closed.
        helper.m_246336_("message.elsazo.guild.closed".equals(GuildManager.requestJoin(bystander, guild.id)),
            "a closed guild takes no requests");
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.toggleOpen(joiner)),
            "a Member can't open it");
        // Reopens the guild: the filler loop below joins through requestJoin, which a closed guild
        // refuses.
        GuildManager.toggleOpen(owner);

        // inviting by name: an unknown name fails, a known one is invited
        helper.m_246336_("message.elsazo.guild.unknown_player".equals(GuildManager.invite(owner, "NoSuchPlayerXyz")),
            "unknown names refused");
        // The joiner is a Member, and the default permissions give Invite only from Officer up
        // (see ranksAndPerms).
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.sendInvite(joiner, id(bystander))),
            "Members can't invite by default");
        // A pending invite is stored in guild.invites under the bystander's id.
        helper.m_246336_(GuildManager.sendInvite(owner, id(bystander)) == null && guild.invites.containsKey(id(bystander)),
            "invited");
        // A second invite to the same id, while the first is pending, is refused with
        // already_invited.
        helper.m_246336_("message.elsazo.guild.already_invited".equals(GuildManager.sendInvite(owner, id(bystander))),
            "no invite spam");

        // accepting the invite joins
        helper.m_246336_(GuildManager.acceptInvite(bystander, guild.id) == null && guild.members.containsKey(id(bystander)),
            "invite accepted");

        // filling the guild to the cap turns the next one away
        java.util.List<FakePlayer> extra = new java.util.ArrayList<>();
        // The owner, joiner and bystander make 3 members, so 12 fillers, GjX0 to GjX11, bring the
        // count to 15. Each one goes through join(), which checks its own steps.
        while (guild.members.size() < 15) {
            FakePlayer filler = fake(level, "GjX" + extra.size());
            extra.add(filler);
            join(helper, guild, owner, filler);
        }
        // A sixteenth player is refused with full. No Roster perk is bought here; perksLevelUp
        // shows Roster levels raising this limit to 18 and 25.
        helper.m_246336_("message.elsazo.guild.full".equals(GuildManager.requestJoin(fake(level, "GjLate"), guild.id)),
            "15 is the cap");

        GuildManager.disband(owner);
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Ranks and permissions: the Owner is protected, 2 Co-Owners but no
    // more, and each permission gates exactly one action.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void ranksAndPerms(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = fake(level, "GrA");
        FakePlayer second = fake(level, "GrB");
        FakePlayer officer = fake(level, "GrC");
        FakePlayer commoner = fake(level, "GrD");
        FakePlayer third = fake(level, "GrE");
        FakePlayer fourth = fake(level, "GrF");
        // Together with the five joins below, the guild has six members, all starting as Members.
        GuildSavedData.Guild guild = found(helper, owner, "GTRANK");
        for (FakePlayer member : java.util.List.of(second, officer, commoner, third, fourth)) {
            join(helper, guild, owner, member);
        }

        // Co-Owners: two is the limit, and only the Owner makes them
        helper.m_246336_(GuildManager.setRank(owner, id(second), GuildSavedData.Rank.CO_OWNER) == null, "B co-owner");
        // From here the variable officer holds the Co-Owner rank, and commoner gets the Officer
        // rank two calls down. The checks below depend on that mapping, not on the variable names.
        helper.m_246336_(GuildManager.setRank(owner, id(officer), GuildSavedData.Rank.CO_OWNER) == null, "C co-owner");
        // Second and officer already fill both Co-Owner places, so commoner is refused with
        // co_full.
        helper.m_246336_("message.elsazo.guild.co_full".equals(GuildManager.setRank(owner, id(commoner), GuildSavedData.Rank.CO_OWNER)),
            "2 Co-Owners at most");
        helper.m_246336_(GuildManager.setRank(owner, id(commoner), GuildSavedData.Rank.OFFICER) == null, "D officer");
        // The cap would also refuse this, yet no_perm is expected. A Co-Owner asking is expected
        // to fail on rank before the cap is looked at.
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.setRank(second, id(third), GuildSavedData.Rank.CO_OWNER)),
            "only the Owner makes Co-Owners");

        // the default permissions: Officers invite, Members don't
        helper.m_246336_(guild.hasPermission(id(commoner), GuildSavedData.Permission.INVITE)
            && !guild.hasPermission(id(third), GuildSavedData.Permission.INVITE),
            "default perms: Officers invite, Members don't");

        // kicking: an Officer can't touch a Co-Owner, but can kick a Member
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.kick(commoner, id(second))),
            "an Officer can't kick a Co-Owner");
        // Commoner, an Officer, removes third, a Member. Third also leaves the members map, which
        // later checks count on.
        helper.m_246336_(GuildManager.kick(commoner, id(third)) == null && !guild.members.containsKey(id(third)),
            "an Officer kicks a Member");

        // only the Owner edits permissions; a Co-Owner can't touch those
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.setPermission(second, GuildSavedData.Rank.OFFICER,
            GuildSavedData.Permission.KICK_MEMBERS, false)), "only the Owner edits perms");
        // ... and the Owner strips Officers' kicking
        helper.m_246336_(GuildManager.setPermission(owner, GuildSavedData.Rank.OFFICER,
            GuildSavedData.Permission.KICK_MEMBERS, false) == null, "the Owner takes kicking from Officers");
        // KICK_MEMBERS was removed from the OFFICER rank as a whole, so commoner is refused when
        // kicking fourth.
        helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildManager.kick(commoner, id(fourth))),
            "... and now they can't");
        // Second is a Co-Owner, whose permission set was not edited, so the same kick of fourth
        // goes through.
        helper.m_246336_(GuildManager.kick(second, id(fourth)) == null, "a Co-Owner still can");

        // the Owner can't simply walk out
        helper.m_246336_("message.elsazo.guild.owner_leave".equals(GuildManager.leave(owner)),
            "the Owner hands it over before leaving");
        // After the handover B is Owner, and A and C (held in officer) are Co-Owners: two, within
        // the cap.
        helper.m_246336_(GuildManager.transferOwner(owner, id(second)) == null
            && guild.getRank(id(second)) == GuildSavedData.Rank.OWNER
            && guild.getRank(id(owner)) == GuildSavedData.Rank.CO_OWNER,
            "handed to B");

        // claiming Owner needs the Owner to have been inactive for 14 days
        long now = System.currentTimeMillis();
        // B became Owner moments ago, so no inactivity is on record yet and A may not claim.
        helper.m_246336_(!GuildManager.canClaim(guild, id(owner), now), "not before 14 days");
        // 1296000000 ms divided by 86400000 ms per day is 15 days, one day past the 14-day limit.
        // Only B's entry, the current Owner's, is backdated.
        guild.lastSeen.put(id(second), now - 1296000000L);
        // Both Co-Owners, A and C (the variable officer), may claim once the Owner counts as
        // inactive.
        helper.m_246336_(GuildManager.canClaim(guild, id(owner), now)
            && GuildManager.canClaim(guild, id(officer), now), "Co-Owners may claim");
        // an Officer can't claim while a Co-Owner is still around ...
        helper.m_246336_(!GuildManager.canClaim(guild, id(commoner), now),
            "an Officer can't while Co-Owners are there");
        // ... and A, now a Co-Owner, claims it back
        helper.m_246336_(GuildManager.claim(owner) == null
            && guild.getRank(id(owner)) == GuildSavedData.Rank.OWNER
            && guild.getRank(id(second)) == GuildSavedData.Rank.CO_OWNER,
            "A claimed it");

        // Owner is Owner again after the claim, so this disband is expected to go through.
        GuildManager.disband(owner);
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Leaving, being kicked or disbanding starts a no-raid wait against the
    // old guildmates.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void leavingMeansNoRaid(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        FakePlayer owner = fake(level, "GlA");
        FakePlayer member = fake(level, "GlB");
        FakePlayer staying = fake(level, "GlC");
        FakePlayer outsider = fake(level, "GlOut");
        GuildSavedData.Guild guild = found(helper, owner, "GTLEAV");
        join(helper, guild, owner, member);
        join(helper, guild, owner, staying);

        // The checks after B leaves show the argument order: the first id is the one barred from
        // raiding, and the second is the target.
        helper.m_246336_(GuildManager.isNoRaid(server, id(owner), id(member)),
            "guildmates never raid each other");
        helper.m_246336_(!GuildManager.isNoRaid(server, id(owner), id(outsider)),
            "outsiders are fair game");

        // B leaves: for 45 minutes B cannot raid anyone it just left
        helper.m_246336_(GuildManager.leave(member) == null && !guild.members.containsKey(id(member)), "B left");
        // B's protection covers both the Owner and the member who stayed.
        helper.m_246336_(GuildManager.isNoRaid(server, id(member), id(owner))
            && GuildManager.isNoRaid(server, id(member), id(staying)),
            "B can't raid them for now");
        // The outsider was never a guildmate of B, so B may raid them.
        helper.m_246336_(!GuildManager.isNoRaid(server, id(member), id(outsider)),
            "... only them");
        // until() is compared with System.currentTimeMillis(), so it is an epoch-millisecond
        // deadline, and this difference is the time remaining.
        long leaveMs = GuildSavedData.get(server).getRaidProtection(id(member)).until()
            - System.currentTimeMillis();
        // 45 minutes is 2,700,000 ms. The lower bound of 44 minutes (2,640,000 ms) allows for the
        // time spent since leave().
        helper.m_246336_(leaveMs > 44 * 60_000 && leaveMs <= 45 * 60_000L,
            "45 minutes");

        // ... and rejoining or founding is fenced off for the hour too
        ingot(member);
        // Any refusal key passes here; the second half checks that B's hop deadline still lies
        // ahead. The ingot given just before matches founding's cost.
        helper.m_246336_(GuildManager.create(member, "GTHOP", 0) != null
            && GuildSavedData.get(server).getHopUntil(id(member)) > System.currentTimeMillis(),
            "an hour before joining or founding another");

        // A kick shows the same fence
        helper.m_246336_(GuildManager.kick(owner, id(staying)) == null
            && GuildManager.isNoRaid(server, id(staying), id(owner)),
            "kicked: the same");

        // Clearing the protection stands in for the wait running out
        GuildSavedData.get(server).clearProtection(id(member));
        // clearProtection drops B's whole entry, so B is no longer barred from the Owner.
        helper.m_246336_(!GuildManager.isNoRaid(server, id(member), id(owner)),
            "after the wait they may");

        // disbanding puts the former members under the no-raid wait as well
        join(helper, guild, owner, outsider);
        GuildManager.disband(owner);
        // Both directions are checked: the Owner who disbanded is barred from the outsider, and
        // the outsider from the Owner.
        helper.m_246336_(GuildManager.isNoRaid(server, id(owner), id(outsider))
            && GuildManager.isNoRaid(server, id(outsider), id(owner)),
            "no 'disband, then raid your members'");
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // A guildmate can't arm a siege charge at a guildmate's ward.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void guildmatesCantSiege(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ZoneManager zones = ZoneManager.get(level.m_7654_());
        FakePlayer sieger = fake(level, "GsA");
        FakePlayer ally = fake(level, "GsB");
        GuildSavedData.Guild guild = found(helper, sieger, "GTSIEG");
        join(helper, guild, sieger, ally);

        BlockPos base = helper.m_177449_(new BlockPos(1, 1, 1));
        // The ward belongs to the sieger, and the ally is a guildmate. The start and end times
        // span from now() to 100 past it.
        ZoneState zone = new ZoneState(id(sieger), level.m_46472_(), base, 8, zones.now(),
            zones.now() + 100L);
        // wardTier 1 with wardHp 1000 marks the ward as armed; an unarmed ward would not show
        // the refusal.
        zone.wardTier = 1;
        zone.wardHp = 1000L;
        // The zone is registered on the server-wide ZoneManager, so the finally block below
        // removes it even if a check throws.
        zones.addZone(zone);
        try {
            BlockPos wall = base.m_122030_(6).m_7495_();
            ItemStack charge = new ItemStack(ItemRegistry.siegeCharge.get());
            ally.m_21008_(InteractionHand.MAIN_HAND, charge);
            ally.m_6034_(wall.m_123341_() + 0.5, wall.m_123342_() + 1, wall.m_123343_() + 2.5);
            // The hit result aims at the UP face of the wall block, so a placed charge would fill
            // the position checked after the call.
            BlockPlaceContext context = new BlockPlaceContext(ally, InteractionHand.MAIN_HAND, charge,
                new BlockHitResult(Vec3.m_82512_(wall), Direction.UP, wall, false));

            // The item's m_40576_ is called directly with the built context, so no click or event
            // path is involved. FAIL is the expected result.
            helper.m_246336_(ItemRegistry.siegeCharge.get()
                .m_40576_(context) == InteractionResult.FAIL, "a guildmate can't arm a charge at your ward");
            // Besides the FAIL result, no siege charge block may have appeared above the wall.
            helper.m_246336_(!level.m_8055_(wall.m_7494_()).m_60713_(BlockRegistry.siegeChargeBlock.get()),
                "no charge placed");
        } finally {
            // Removal is keyed by the zone owner's id, matching the id the ZoneState was built
            // with.
            zones.removeZone(id(sieger));
            GuildManager.disband(sieger);
        }
        helper.m_177412_();
    }

    /**
     * Builds LivingAttackEvent objects by hand and passes them straight to GuildManager.onAttack,
     * so the result is read from the event's canceled flag with no event bus involved. The same
     * victim, ally, is hit for 5 first by a guildmate and then by an outsider.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void noFriendlyFire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        FakePlayer owner = fake(level, "GfA");
        FakePlayer ally = fake(level, "GfB");
        FakePlayer enemy = fake(level, "GfC");
        // The new guild is not kept in a variable; it is reached through owner when it is
        // disbanded.
        join(helper, found(helper, owner, "GTFIRE"), owner, ally);

        LivingAttackEvent teamHit = new LivingAttackEvent(ally,
            level.m_269111_().m_269075_(owner), 5F);
        GuildManager.onAttack(teamHit);
        helper.m_246336_(teamHit.isCanceled(), "a guildmate's hit does nothing");

        LivingAttackEvent outsiderHit = new LivingAttackEvent(ally,
            level.m_269111_().m_269075_(enemy), 5F);
        GuildManager.onAttack(outsiderHit);
        helper.m_246336_(!outsiderHit.isCanceled(), "an outsider's hit lands");

        // ... and guildmates are allies for abilities only, never for base access
        helper.m_246336_(dev.elsazo.bounty.BountyManager.isAllied(server, id(owner), id(ally))
            && !dev.elsazo.bounty.BountyManager.isPartnered(server, id(owner), id(ally)),
            "allies for abilities - but no base access");
        // The enemy is in no guild with the owner, so isAllied is false for that pair.
        helper.m_246336_(!dev.elsazo.bounty.BountyManager.isAllied(server, id(owner), id(enemy)),
            "outsiders aren't");

        GuildManager.disband(owner);
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Kills count once per target (and never against guildmates) and feed the
    // kill-score; power is land + kills*5, amplified while a member holds ULTIMA.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void killsAndPower(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ZoneManager zones = ZoneManager.get(server);
        FakePlayer owner = fake(level, "GkA");
        FakePlayer owner2 = fake(level, "GkB");
        FakePlayer mate = fake(level, "GkMate");
        FakePlayer rival = fake(level, "GkVictim");

        // GTLAND gets land only and GTWAR gets kills only, which keeps the two power sums apart.
        // Rival stays in no guild.
        GuildSavedData.Guild guild = found(helper, owner, "GTLAND");
        GuildSavedData.Guild rivalGuild = found(helper, owner2, "GTWAR");
        join(helper, rivalGuild, owner2, mate);
        // The zone belongs to GTLAND's owner, and its 100 is what the land part of power is
        // expected to reflect.
        zones.addZone(new ZoneState(id(owner), level.m_46472_(), helper.m_177449_(new BlockPos(1, 1, 1)),
            100, zones.now(), zones.now() + 100L));

        // save and restore the global ULTIMA state around the test
        SoulLedger ledger = SoulLedger.load(server);
        // active and holder belong to the server-wide SoulLedger and are changed below, so their
        // old values are kept for the finally block.
        boolean wasAvailable = ledger.active;
        UUID previousHolder = ledger.holder;
        try {
            // a kill counts, once per target
            GuildManager.onDeath(new LivingDeathEvent(rival, level.m_269111_().m_269075_(owner2)));
            helper.m_246336_(rivalGuild.seasonKills == 1L && rivalGuild.allKills == 1L,
                "a kill counts, this season and all-time");

            // The identical event a second time must leave seasonKills at 1.
            GuildManager.onDeath(new LivingDeathEvent(rival, level.m_269111_().m_269075_(owner2)));
            helper.m_246336_(rivalGuild.seasonKills == 1L,
                "the same victim again within 30 min doesn't (no farming)");

            // Mate is in GTWAR with owner2, so this kill adds nothing.
            GuildManager.onDeath(new LivingDeathEvent(mate, level.m_269111_().m_269075_(owner2)));
            helper.m_246336_(rivalGuild.seasonKills == 1L, "killing a guildmate never counts");

            // Power is read from the ranking score through power(), not from a field on the guild.
            double landScore = power(server, guild);   // land 100, kills 0, ULTIMA off
            double awardedPower = power(server, rivalGuild); // land 0, kills 5
            helper.m_246336_(Math.abs(landScore - 100.0) < 1.0, "100x100 zone = 100 power, was " + landScore);
            // One kill at 5 power each gives 5.0; the land tolerance above is wider than this one.
            helper.m_246336_(Math.abs(awardedPower - 5.0) < 0.01, "a kill = 5 power, was " + awardedPower);

            // while a member holds ULTIMA, the guild's power is amplified (x1.5)
            ledger.active = true;
            // Mate is a GTWAR member, so making mate the holder boosts GTWAR: 5 × 1.5 = 7.5, while
            // GTLAND stays at 100.
            ledger.holder = id(mate);
            double boosted = power(server, rivalGuild);
            helper.m_246336_(Math.abs(boosted - 7.5) < 0.01, "x1.5 while a member holds ULTIMA");

            // ranking orders by power: land-only before kill-only
            java.util.List<GuildManager.GuildRanking> ranking = GuildManager.computeRanking(server);
            // -1 marks a guild not found in the ranking, so both guilds must be present for the
            // later comparison to pass.
            int landRank = -1;
            int warRank = -1;
            for (int i = 0; i < ranking.size(); i++) {
                // Entries are matched by object identity with the guilds founded above.
                if (ranking.get(i).guild() == guild) {
                    landRank = i;
                } else if (ranking.get(i).guild() == rivalGuild) {
                    warRank = i;
                }
            }
            // The ranking is computed with the boost still on, so GTLAND at 100 must come ahead of
            // GTWAR at 7.5.
            helper.m_246336_(landRank >= 0 && warRank > landRank, "ranked by power");
        } finally {
            // Restores the ledger before the zone and guilds are removed, whether or not a check
            // threw.
            ledger.active = wasAvailable;
            ledger.holder = previousHolder;
            zones.removeZone(id(owner));
            GuildManager.disband(owner);
            GuildManager.disband(owner2);
        }
        helper.m_177412_();
    }

    private static double power(MinecraftServer server, GuildSavedData.Guild guild) {
        // Recomputes the whole ranking on every call and returns the score of the entry whose
        // guild is this same object. If none matches it returns -1.0, which none of the tolerance
        // checks accept.
        for (GuildManager.GuildRanking ranking : GuildManager.computeRanking(server)) {
            if (ranking.guild() == guild) return ranking.score();
        }
        return -1.0;
    }

    // ------------------------------------------------------------------
    // Teleporting to a guildmate: guildmates only, never into a ward the
    // player can't enter, and on a cooldown.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void teleportRules(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ZoneManager zones = ZoneManager.get(server);
        FakePlayer owner = fake(level, "GtA");
        FakePlayer mate = fake(level, "GtB");
        FakePlayer far = fake(level, "GtC");
        FakePlayer other = fake(level, "GtBase");
        // Far and other stay outside the guild: far is the non-guildmate target, and other is used
        // only to own a ward.
        join(helper, found(helper, owner, "GTTELE"), owner, mate);

        BlockPos spot = helper.m_177449_(new BlockPos(1, 2, 1));
        // The three players stand in a row along x, at offsets of 0.5, 3.5 and 5.5 from spot.
        owner.m_6034_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        mate.m_6034_(spot.m_123341_() + 3.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        far.m_6034_(spot.m_123341_() + 5.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        try {
            // targets are guildmates only
            helper.m_246336_("message.elsazo.guild.no_perm".equals(key(GuildManager.teleportBlocker(owner, far))),
                "only to guildmates");
            // Mate is a guildmate, no ward covers mate yet and no cooldown has started, so nothing
            // blocks the teleport.
            helper.m_246336_(GuildManager.teleportBlocker(owner, mate) == null,
                "a guildmate in the open: fine");

            // a ward is never a destination - claim one right on them
            ZoneState ward = new ZoneState(id(other), level.m_46472_(), mate.m_20183_(), 8,
                zones.now(), zones.now() + 100L);
            ward.wardTier = 1;
            // Tier 1 with 1000 ward HP arms the ward, as in guildmatesCantSiege. The ward belongs
            // to other, whom the owner may not enter on.
            ward.wardHp = 1000L;   // armed
            zones.addZone(ward);
            // key() turns the returned Component into its translation key for the comparison.
            helper.m_246336_("message.elsazo.guild.tp_ward".equals(key(GuildManager.teleportBlocker(owner, mate))),
                "never into a ward you can't enter");
            // The ward is removed before the cooldown check, so tp_ward can't be what blocks the
            // teleport there.
            zones.removeZone(id(other));

            // the 5-minute cooldown between teleports
            GuildManager.markLeft(id(owner));
            // markLeft on the owner starts the cooldown that teleportBlocker then reports as
            // tp_cooldown.
            helper.m_246336_("message.elsazo.guild.tp_cooldown".equals(key(GuildManager.teleportBlocker(owner, mate))),
                "5 minutes between teleports");
            // More than 4 minutes (240,000 ms) of the 5-minute (300,000 ms) cooldown must remain.
            helper.m_246336_(GuildManager.teleportCooldownLeft(server, id(owner)) > 4 * 60_000L,
                "about 5 minutes left");
        } finally {
            // Repeats the removal for when an exception leaves the try before the ward is removed.
            zones.removeZone(id(other));
            GuildManager.disband(owner);
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Perks: bought with ingots that any member may contribute, up to level
    // 3, and each level shows up in its effect.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void perksLevelUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ZoneManager zones = ZoneManager.get(server);
        FakePlayer owner = fake(level, "GpA");
        FakePlayer member = fake(level, "GpB");
        GuildSavedData.Guild guild = found(helper, owner, "GTPERK");
        join(helper, guild, owner, member);
        // The ordinal indexes both guild.perks (levels) and guild.perkProgress (ingots paid toward
        // the next level).
        int rally = GuildFeatures.PerkType.RALLY.ordinal();

        try {
            // a Member may contribute too, but not without ingots
            helper.m_246336_("message.elsazo.guild.need_ingots".equals(GuildFeatures.buyPerk(member, GuildFeatures.PerkType.RALLY, 4)),
                "no ingots, no gift");
            // The member now holds 3 ingots, one short of the 4 that Rally 1 costs.
            for (int i = 0; i < 3; i++) ingot(member);

            // The Member gives all 3 held, short of the 4 needed - the level
            // doesn't rise yet
            helper.m_246336_(GuildFeatures.buyPerk(member, GuildFeatures.PerkType.RALLY, 10) == null
                    && guild.perkProgress[rally] == 3 && ingots(member) == 0 && guild.perks[rally] == 0,
                "a Member gave 3 of the 4");

            // ... and the Owner finishing it buys Rally 1 - for the last ingot
            ingot(owner);
            // The owner holds 2 ingots.
            ingot(owner);
            // Up to 10 are offered, but only the missing amount is expected to be taken.
            helper.m_246336_(GuildFeatures.buyPerk(owner, GuildFeatures.PerkType.RALLY, 10) == null,
                "the Owner finishes it");
            // Rally 1 costs 4 and 3 were already paid, so 4 − 3 = 1 ingot is taken and 2 − 1 = 1
            // is left. The progress counter resets to 0 at the level-up.
            helper.m_246336_(guild.perks[rally] == 1 && guild.perkProgress[rally] == 0 && ingots(owner) == 1,
                "Rally 1, and only 1 more ingot was taken");
            // 3 × 60,000 = 180,000 ms.
            helper.m_246336_(GuildFeatures.getRallyCooldown(guild) == 3 * 60_000L,
                "Rally 1: 3 minutes between teleports");

            // each level builds on the one before
            int roster = GuildFeatures.PerkType.ROSTER.ordinal();
            // Levels are written straight into the array, so no ingots are spent on them.
            guild.perks[roster] = 1;
            // Roster 1 lifts the base cap of 15 from joiningRules to 18.
            helper.m_246336_(GuildFeatures.getMemberLimit(guild) == 18, "Roster 1: 18");
            guild.perks[roster] = 3;
            helper.m_246336_(GuildFeatures.getMemberLimit(guild) == 25, "Roster 3: 25");

            // and the top level is the top
            guild.perks[GuildFeatures.PerkType.FLAIR.ordinal()] = 3;
            // The owner now holds 2 ingots, so need_ingots can't hide the perk_maxed refusal.
            ingot(owner);
            helper.m_246336_("message.elsazo.guild.perk_maxed".equals(GuildFeatures.buyPerk(owner, GuildFeatures.PerkType.FLAIR, 1)),
                "level 3 is the top");

            // The Banner is the Owner's to set, and the emblem joins the tag
            helper.m_246336_(GuildFeatures.setBanner(owner, 0) == null, "the Owner picks an emblem");
            // The tag is expected as "[" + BANNER_SYMBOLS[0] + "GTPERK]", with the emblem right
            // before the name.
            helper.m_246336_(GuildFeatures.guildTag(guild).getString().equals(
                "[" + GuildFeatures.BANNER_SYMBOLS[0] + "GTPERK]"), "emblem in the tag");
            helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildFeatures.setBanner(member, 1)),
                "only the Owner");

            // Drill Guild 3: +15% inside the zone - not far outside it
            BlockPos home = helper.m_177449_(new BlockPos(1, 1, 1));
            // The zone belongs to the owner of GTPERK and is centred on home, so home lies inside
            // it.
            ZoneState drillZone = new ZoneState(id(owner), level.m_46472_(), home, 32,
                zones.now(), zones.now() + 100L);
            zones.addZone(drillZone);
            guild.perks[GuildFeatures.PerkType.DRILL.ordinal()] = 3;
            // The multiplier is compared with exact double equality against 1.15 and 1.0.
            helper.m_246336_(GuildFeatures.getDrillMultiplier(server, level.m_46472_(), home) == 1.15,
                "Drill Guild 3: +15% at home");
            // home.m_122030_(500) lies far beyond a zone of 32 centred on home.
            helper.m_246336_(GuildFeatures.getDrillMultiplier(server, level.m_46472_(), home.m_122030_(500)) == 1.0,
                "nothing outside the zone");

            // Setting a beacon needs the perk: without it nothing is set
            int beacon = GuildFeatures.PerkType.BEACON.ordinal();
            // Without the BEACON perk the owner gets no_perm, the same key that a Member gets for
            // lacking the rank.
            helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildFeatures.setBeacon(owner, 0)),
                "not before the perk");
            guild.perks[beacon] = 1;
            // The owner is moved to home, inside drillZone, before setting the beacon, so the
            // beacon lies in the zone that is armed later.
            owner.m_6034_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            helper.m_246336_("message.elsazo.guild.no_perm".equals(GuildFeatures.setBeacon(member, 0)),
                "a Member can't set it");
            helper.m_246336_(GuildFeatures.setBeacon(owner, 0) == null, "the Owner sets beacon 1 at home");
            // A 200 delay for a 10 s channel, as the check's message says; this matches 20 ticks
            // per second.
            helper.m_246336_(GuildFeatures.getBeaconDelay(owner) == 200, "a 10 s channel at level 1");
            guild.perks[beacon] = 2;
            // Level 2 halves the delay to 100, and asking through the member shows that the level
            // applies to the whole guild.
            helper.m_246336_(GuildFeatures.getBeaconDelay(member) == 100, "5 s at level 2, for everyone");

            // With the ward armed, a member who can't enter the zone can't
            // travel to the beacon; the zone's owner still can
            drillZone.wardTier = 1;
            // drillZone is armed by changing the object already passed to addZone, so the test
            // expects the manager to read that same instance.
            drillZone.wardHp = 1000L;
            // A non-null message from locateBeacon is a refusal; null means the trip is allowed.
            helper.m_246336_(GuildFeatures.locateBeacon(member).message() != null,
                "B isn't an ally: the ward keeps them out");
            helper.m_246336_(GuildFeatures.locateBeacon(owner).message() == null, "the Owner goes home");
        } finally {
            // drillZone was registered under the owner's id, so one removal by that id clears it.
            zones.removeZone(id(owner));
            GuildManager.disband(owner);
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // Guild state survives a save and load.
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void stateSavesAndLoads(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        FakePlayer owner = fake(level, "GvA");
        FakePlayer officer = fake(level, "GvB");
        FakePlayer asker = fake(level, "GvAsk");
        FakePlayer leaver = fake(level, "GvLeave");

        GuildSavedData.Guild guild = found(helper, owner, "GTSAVE");
        join(helper, guild, owner, officer);
        join(helper, guild, owner, leaver);
        // The officer variable really becomes an Officer here, unlike in ranksAndPerms.
        GuildManager.setRank(owner, id(officer), GuildSavedData.Rank.OFFICER);
        // LOCATE is removed from the whole Member rank, not from one player.
        GuildManager.setPermission(owner, GuildSavedData.Rank.MEMBER, GuildSavedData.Permission.LOCATE, false);
        // The guild is still open after found(), so the asker's request stays pending.
        GuildManager.requestJoin(asker, guild.id);
        // The leaver leaves just before the save, which gives them a raid protection and a hop
        // deadline to round-trip.
        GuildManager.leave(leaver);
        // Kill counts are set directly to distinct values, 7 and 12, so a mix-up between them
        // would show.
        guild.seasonKills = 7L;
        guild.allKills = 12L;

        try {
            // Writes the live data into a fresh CompoundTag and builds a separate instance from it
            // with load. Every check below reads the reloaded data.
            GuildSavedData reloaded = GuildSavedData.load(GuildSavedData.get(server).m_7176_(new CompoundTag()));
            GuildSavedData.Guild loaded = reloaded.getGuild(guild.id);
            helper.m_246336_(loaded != null && loaded.name.equals("GTSAVE")
                && loaded.color == guild.color && loaded.open == guild.open,
                "name, colour, requests");
            // Two members remain: the owner and the officer. The leaver left, and the asker only
            // has a pending request.
            helper.m_246336_(loaded.getRank(id(owner)) == GuildSavedData.Rank.OWNER
                && loaded.getRank(id(officer)) == GuildSavedData.Rank.OFFICER
                && loaded.members.size() == 2, "members and ranks");
            // The officer's permissions are the Officer defaults: Invite, but not Kick Officers.
            helper.m_246336_(!loaded.hasPermission(id(officer), GuildSavedData.Permission.KICK_OFFICERS)
                && loaded.hasPermission(id(officer), GuildSavedData.Permission.INVITE), "officer perms");
            // Permissions are stored per rank, so the edit shows up in the MEMBER set.
            helper.m_246336_(!loaded.permissions.get(GuildSavedData.Rank.MEMBER)
                    .contains(GuildSavedData.Permission.LOCATE), "the edited member perms");
            helper.m_246336_(loaded.requests.containsKey(id(asker)), "join requests");
            helper.m_246336_(loaded.seasonKills == 7L && loaded.allKills == 12L, "kills");
            // Identity with loaded means the player-to-guild lookup in the reloaded instance
            // points at the guild object that load built.
            helper.m_246336_(reloaded.getGuildOf(id(officer)) == loaded, "who's in which");
            // The leaver's protection must list the owner among its protected ids, and the hop
            // deadline must still lie ahead after the reload.
            helper.m_246336_(reloaded.getRaidProtection(id(leaver)) != null
                && reloaded.getRaidProtection(id(leaver)).protectedIds().contains(id(owner))
                && reloaded.getHopUntil(id(leaver)) > System.currentTimeMillis(), "no-raid and hop waits");
        } finally {
            // Disbands the live guild through the manager. The reloaded instance is only read.
            GuildManager.disband(owner);
        }
        helper.m_177412_();
    }
}
