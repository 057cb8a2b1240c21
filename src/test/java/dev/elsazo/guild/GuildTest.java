/*
 * Drives guild founding, membership, chat, perks and the client guild screen through the same
 * entry points the game uses: GuildActionPacket sent with TestHost.send, direct GuildManager and
 * GuildFeatures calls, chat events posted to the Forge bus and commands run with TestHost.as or
 * TestHost.console. GuildManager's create, invite and requestJoin return null on success and a
 * message key naming the broken rule otherwise, and the tests assert on those keys. Client steps
 * run inside TestHost.client on a private event bus that GuildClientHandler is registered on, and
 * buttons are pressed by their label text.
 */
package dev.elsazo.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

/** A guild founded from the screen, its chat through /g, and the admin's /elsazo guild list. */
class GuildTest {

    @Test
    void foundChatAndList() {
        ServerPlayer founder = TestHost.player("GuildFounder");
        // One celestium ingot is the founding fee; the founder holds none after founding.
        founder.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get()));
        // The name is sent in lower case and stored as GTEST, so names are upper-cased when a
        // guild is created.
        TestHost.send(founder, new GuildActionPacket(GuildManager.GuildAction.CREATE, PlayerIdentity.getPlayerUuid(founder), 3, "gtest"));
        GuildSavedData.Guild guild = GuildManager.findGuild(TestHost.server(), PlayerIdentity.getPlayerUuid(founder));
        assertNotNull(guild);
        assertEquals("GTEST", guild.name);
        assertEquals(GuildSavedData.Rank.OWNER, guild.getRank(PlayerIdentity.getPlayerUuid(founder)));
        assertFalse(founder.m_150109_().m_36063_(new ItemStack(ItemRegistry.celestiumIngot.get())));

        // /g turns guild chat on: what the founder says goes to the guild, not to everyone
        assertTrue(TestHost.as("GuildFounder", "g").contains("Guild chat on"));
        // Cancelling the chat event keeps the founder's line out of public chat once guild chat is
        // on.
        ServerChatEvent chat = new ServerChatEvent(founder, "hello guild", Component.m_237113_("hello guild"));
        MinecraftForge.EVENT_BUS.post(chat);
        assertTrue(chat.isCanceled());

        assertTrue(TestHost.console("elsazo guild list").contains("GTEST"));

        // on the client, the guild screen's key is registered with the mod's keys
        net.minecraftforge.client.event.RegisterKeyMappingsEvent keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
        // The registration handler is called directly with a fresh event, so the check needs no
        // real client start-up.
        dev.elsazo.client.ClientRegistrationEvents.onRegisterKeyMappings(keys);
        assertTrue(keys.getKeys().contains(dev.elsazo.client.guild.GuildClientHandler.guildKey));
        // its key opens the guild screen; the Settings tab's toggle closes requests, and the update redraws the screen
        var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
        bus.register(dev.elsazo.client.guild.GuildClientHandler.class);
        boolean open = guild.open;
        // TestHost.client runs the steps as the founder's client and returns the screen left open,
        // which must be the guild screen.
        var screen = TestHost.client(founder, () -> {
            bus.post(new net.minecraftforge.client.event.InputEvent.Key(org.lwjgl.glfw.GLFW.GLFW_KEY_U, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0));
            TestHost.press("Settings");
            // The first press finds the button by the label for the current state and flips it;
            // the second press can find its button only if the screen was redrawn with the new
            // label, and flipping twice brings the guild back to its start, as checked below.
            TestHost.press(open ? "Requests: open" : "Requests: closed");
            TestHost.press(open ? "Requests: closed" : "Requests: open");
        });
        assertInstanceOf(dev.elsazo.client.guild.GuildScreen.class, screen);
        assertEquals(open, guild.open);
    }

    @Test
    void foundingRules() {
        ServerPlayer p = TestHost.player("GuildHopeful");
        ServerPlayer q = TestHost.player("GuildCopycat");
        // Without an ingot the create fails before the name is even looked at.
        assertEquals("message.elsazo.guild.need_ingot", GuildManager.create(p, "HOPE", 0));
        p.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get()));
        // A name with a hyphen fails the character rule, and the ingot is still there afterwards,
        // so a refused create takes no fee.
        assertEquals("message.elsazo.guild.name_chars", GuildManager.create(p, "A-B", 0));
        assertTrue(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.celestiumIngot.get())));
        assertNull(GuildManager.create(p, "hope", 0));
        q.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get()));
        // HoPe clashes with the stored HOPE, so the taken-name check ignores case.
        assertEquals("message.elsazo.guild.name_taken", GuildManager.create(q, "HoPe", 0));
        // out of a guild, /g says so and turns nothing on
        assertTrue(TestHost.as("GuildCopycat", "g").contains("You are in no guild"));

        // an invite to a name nobody has is refused; a real one is accepted from the screen
        assertEquals("message.elsazo.guild.unknown_player", GuildManager.invite(p, "NoSuchGuildie"));
        // Inviting an online player succeeds; the invitee then accepts by sending the guild's id
        // in an ACCEPT_INVITE packet.
        assertNull(GuildManager.invite(p, "GuildCopycat"));
        GuildSavedData.Guild hope = GuildManager.findGuild(TestHost.server(), PlayerIdentity.getPlayerUuid(p));
        TestHost.send(q, new GuildActionPacket(GuildManager.GuildAction.ACCEPT_INVITE, hope.id));
        assertTrue(hope.members.containsKey(PlayerIdentity.getPlayerUuid(q)));
        // Once a member, the player can no longer found a guild of their own.
        assertEquals("message.elsazo.guild.already_in", GuildManager.create(q, "OTHER", 0));
    }

    @Test
    void aJoinRequestIsAcceptedFromTheScreen() {
        ServerPlayer owner = TestHost.player("GuildKeeper");
        ServerPlayer asker = TestHost.player("GuildAsker");
        ServerPlayer invited = TestHost.player("GuildInvitee");
        owner.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get()));
        assertNull(GuildManager.create(owner, "KEEP", 0));
        GuildSavedData.Guild g = GuildManager.findGuild(TestHost.server(), PlayerIdentity.getPlayerUuid(owner));
        assertNull(GuildManager.invite(owner, "GuildInvitee"));
        assertNull(GuildManager.requestJoin(asker, g.id));
        // the Requests tab counts the one request; its row accepts the asker, the invite stays open
        var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
        bus.register(dev.elsazo.client.guild.GuildClientHandler.class);
        TestHost.client(owner, () -> {
            bus.post(new net.minecraftforge.client.event.InputEvent.Key(org.lwjgl.glfw.GLFW.GLFW_KEY_U, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0));
            // The tab label counts one: the join request is listed there, while the pending invite
            // is not counted.
            TestHost.press("Requests (1)");
            TestHost.press("Accept");
        });
        assertTrue(g.members.containsKey(PlayerIdentity.getPlayerUuid(asker)));
        // Accepting the asker leaves the separate invite in place.
        assertTrue(g.invites.containsKey(PlayerIdentity.getPlayerUuid(invited)));
    }

    @Test
    void perksFillWithDonatedIngots() {
        ServerPlayer p = TestHost.player("GuildDonor");
        p.m_150109_().m_36054_(new ItemStack(ItemRegistry.celestiumIngot.get(), 4));
        assertNull(GuildManager.create(p, "PERKS", 0));
        GuildSavedData.Guild g = GuildManager.findGuild(TestHost.server(), PlayerIdentity.getPlayerUuid(p));
        // founding took 1 of the 4; the first flair level takes 2 of the 5 offered, the last ingot starts the next bar
        int flair = GuildFeatures.PerkType.FLAIR.ordinal();
        // The packet's number packs the perk's ordinal into the bits from 16 up and the ingot
        // count into the low 16 bits, so for an ordinal of 0 the value is just 5.
        TestHost.send(p, new GuildActionPacket(GuildManager.GuildAction.DONATE, new java.util.UUID(0, 0), (flair << 16) | 5, ""));
        assertEquals(1, g.perks[flair]);
        TestHost.send(p, new GuildActionPacket(GuildManager.GuildAction.DONATE, new java.util.UUID(0, 0), (flair << 16) | 4, ""));
        assertEquals(1, g.perkProgress[flair]);
        assertFalse(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.celestiumIngot.get())));
        // With no ingots left, buying a perk level directly fails with the need_ingots key.
        assertEquals("message.elsazo.guild.need_ingots", GuildFeatures.buyPerk(p, GuildFeatures.PerkType.FLAIR, 1));
    }
}
