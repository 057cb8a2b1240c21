/*
 * One game test calls StellarEventHandler.sustainPlayer by hand on a fake player and checks food
 * level and health after each call. The field f_19797_ is set before every call, and each expected
 * heal lines up with one of those values. Armour goes from none, to one piece, to the full
 * Stellarite set, to the full Celestium set. The test then sets a timestamp under
 * elsazo_no_fly_until in the player's persistent data and removes it again. Food is reset to 5
 * before the paused call, so the jump to 20 after the key is removed shows feeding has resumed.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.StellarEventHandler;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The armour sustenance: feeding the hunger bar, and the regeneration per set. */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class SustainTests {

    private static final String EMPTY = "empty";

    private SustainTests() {
    }

    /**
     * Every armour slot is overwritten, so a second call with true swaps the whole set.
     */
    private static void wear(FakePlayer player, boolean celestium) {
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(
                celestium ? ItemRegistry.celestiumHelmet.get() : ItemRegistry.stellariteHelmet.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(
                celestium ? ItemRegistry.celestiumChestplate.get() : ItemRegistry.stellariteChestplate.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(
                celestium ? ItemRegistry.celestiumLeggings.get() : ItemRegistry.stellariteLeggings.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(
                celestium ? ItemRegistry.celestiumBoots.get() : ItemRegistry.stellariteBoots.get()));
    }

    @GameTest(m_177046_ = EMPTY)
    public static void armorFeedsAndHeals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "Sustained"));
        // Food 5 and health 10 are baselines; any change from them shows that the call acted.
        player.m_36324_().m_38705_(5);
        player.m_21153_(10.0F);
        // The values traced below: 101 gives Stellarite no heal, 150 (a multiple of 50) gives +1,
        // and 175 (a multiple of 25 but not of 50) gives +1 only once Celestium is worn.
        player.f_19797_ = 100;

        // No armour: nothing happens.
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_36324_().m_38702_() == 5 && player.m_21223_() == 10.0F,
                "no armour: nothing");

        // One Stellarite piece is enough for the full hunger bar, but regeneration needs the set.
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.stellariteHelmet.get()));
        StellarEventHandler.sustainPlayer(player);
        // One call lifts food from 5 straight to 20.
        helper.m_246336_(player.m_36324_().m_38702_() == 20, "one piece: never hungry");
        helper.m_246336_(player.m_21223_() == 10.0F, "one piece: no regeneration");

        wear(player, false);
        player.f_19797_ = 101;
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_21223_() == 10.0F, "Stellarite heals only every 50 ticks");
        player.f_19797_ = 150;
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_21223_() == 11.0F,
                "full Stellarite: half a heart per 2.5 s (Regeneration I), was " + player.m_21223_());

        // Full Celestium: twice as fast.
        wear(player, true);
        player.f_19797_ = 175;
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_21223_() == 12.0F,
                "full Celestium: twice as often (Regeneration II), was " + player.m_21223_());

        // While grounded, nothing at all.
        var tag = player.getPersistentData().m_128469_("PlayerPersisted");
        // The key is set 400 past the server's current reading and then written back under the
        // same name.
        tag.m_128356_("elsazo_no_fly_until", level.m_7654_().m_129783_().m_46467_() + 400L);
        player.getPersistentData().m_128365_("PlayerPersisted", tag);
        player.m_36324_().m_38705_(5);
        // 200 is a multiple of both 25 and 50, so the lack of any heal here comes from the pause,
        // not from timing.
        player.f_19797_ = 200;
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_36324_().m_38702_() == 5 && player.m_21223_() == 12.0F,
                "paused while grounded");

        // The grounding is over: on again.
        tag.m_128473_("elsazo_no_fly_until");
        player.getPersistentData().m_128365_("PlayerPersisted", tag);
        // With the key removed, the same value 200 now gives food 20 and one point of health, 12
        // to 13.
        StellarEventHandler.sustainPlayer(player);
        helper.m_246336_(player.m_36324_().m_38702_() == 20 && player.m_21223_() == 13.0F,
                "back once it's over");
        helper.m_177412_();
    }
}
