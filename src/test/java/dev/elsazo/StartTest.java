/*
 * Drives the mod end to end through the one server that TestHost starts for the whole run, so
 * every test here shares its registries, players, zones and config files. Each test must therefore
 * put back any shared state it changes, as the ward tiers and config values are reset at the end
 * of the tests that set them. Client checks run inside TestHost.client, which sets the client dist
 * only for the action and clears the client's screen, player and level afterwards. Handlers are
 * reached by calling ClientRegistrationEvents' static methods with fresh events, or by posting
 * events on a private bus where their classes are registered. Drawn text is captured through a
 * recording GuiGraphics, and printed output through TestHost.printed.
 */
package dev.elsazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameTests;

import dev.elsazo.advancement.AdvancementTriggers;
import dev.elsazo.bloom.BloomRegistry;
import dev.elsazo.client.ClientRegistrationEvents;
import dev.elsazo.client.HudOverlay;
import dev.elsazo.client.LogoutWarningOverlay;
import dev.elsazo.client.ScreenShake;
import dev.elsazo.client.ScreenSizeHandler;
import dev.elsazo.client.ZoomEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;
import net.minecraftforge.fml.common.Mod;
import dev.elsazo.client.stellar.KeyBindings;
import dev.elsazo.compat.jei.EmcJeiPlugin;
import dev.elsazo.compat.jei.SuperCraftingCategory;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.gametest.D20Tests;
import net.minecraft.gametest.framework.GameTestHelper;
import dev.elsazo.event.BloodMoonEvent;
import dev.elsazo.registry.BlockEntityRegistry;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.registry.ItemRegistry;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** The start and what it joins (configs, client registration, JEI, advancements, gametests). */
class StartTest {
    @Test
    void registersAreAttachedAndTheServerRuns() {
        // Calling server() first loads TestHost, whose static HOST starts the mod before any
        // registry lookup below; the returned server itself is not needed here.
        TestHost.server();
        assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation(ElsaZo.MODID, "guide_book")));
        assertEquals(BlockRegistry.coreBlock.get(), ForgeRegistries.BLOCKS.getValue(new ResourceLocation(ElsaZo.MODID, "core")));
        assertNotNull(ItemRegistry.items);
        // console returns what the command printed, so the boss status command is checked by its
        // printed heading rather than by any returned value.
        assertTrue(TestHost.console("elsazo boss status").contains("Realm bosses"));
    }

    /** The client half of the start: the client mod events, posted to ClientRegistrationEvents' listeners as a client would. */
    @Test
    void clientRegistrationReachesKeysOverlaysRenderersAndColours() {
        // Registry holders such as coreBlockEntity and trainingDummy can only be resolved once the
        // host has started, so the server is touched before any event is built.
        TestHost.server();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        ClientRegistrationEvents.onRegisterKeyMappings(keys);
        assertTrue(keys.getKeys().contains(KeyBindings.HELP_KEY));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        ClientRegistrationEvents.onRegisterGuiOverlays(overlays);
        assertTrue(overlays.getOverlays().keySet().containsAll(List.of("special_map", "zone_hud", "first_steps", "key_help")));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ClientRegistrationEvents.onRegisterRenderers(renderers);
        assertTrue(renderers.getBlockEntityRenderers().containsKey(BlockEntityRegistry.coreBlockEntity.get()));
        assertTrue(renderers.getEntityRenderers().containsKey(EntityRegistry.trainingDummy.get()));
        RegisterColorHandlersEvent.Item colours = new RegisterColorHandlersEvent.Item();
        ClientRegistrationEvents.onRegisterItemColors(colours);
        assertTrue(colours.getColors().containsKey(BloomRegistry.STARBLOOM_ITEM.get()));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        ClientRegistrationEvents.onRegisterReloadListeners(reload);
        // Exactly one client reload listener is expected, so adding or removing one in
        // ClientRegistrationEvents must update this count.
        assertEquals(1, reload.getListeners().size());
    }

    /** The texts an overlay or screen draws, as it draws them. */
    static GuiGraphics drawing(List<String> drawn) {
        // Only the two overridden text calls record anything: each appends the component's plain
        // string to drawn in call order, so callers clear the list between renders that they want
        // to check separately.
        return new GuiGraphics() {
            @Override public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { drawn.add(text.getString()); return 0; }
            @Override public void m_280653_(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }
        };
    }

    /** The client handlers, on the client bus, compute from the overlay, key and tick events they subscribe to:
     *  the zone HUD in one's own zone and a stranger's, the key help and its Shift cycle, the mine's logout warning,
     *  recall zoom and screen shake. */
    @Test
    void clientOverlaysAndHandlersComputeFromTheirEvents() {
        // A private bus means the posted key, FOV, camera, tick and screen events reach only the
        // five classes registered below, not the global Forge bus.
        IEventBus bus = BusBuilder.builder().build();
        for (Class<?> c : List.of(HudOverlay.class, ScreenSizeHandler.class, LogoutWarningOverlay.class, ZoomEvents.class, ScreenShake.class)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // This checks that each class declares the client dist and the Forge bus, so
            // registering it here mirrors where the game registers it; a class without the
            // annotation fails with a NullPointerException instead of this message.
            assertTrue(List.of(sub.value()).contains(Dist.CLIENT) && sub.bus() == Mod.EventBusSubscriber.Bus.FORGE, c.getName());
            bus.register(c);
        }
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        ClientRegistrationEvents.onRegisterGuiOverlays(overlays);
        List<String> drawn = new ArrayList<>();
        // The zone HUD is rendered at partial tick 0 on a 427 by 240 screen; the same runnable is
        // reused for the owner and for the stranger, so drawn must be cleared between them.
        Runnable hud = () -> overlays.getOverlays().get("zone_hud").render(new ForgeGui(), drawing(drawn), 0f, 427, 240);
        ServerPlayer owner = TestHost.player("HudOwner");
        // These far-off coordinates keep this zone apart from the core placed at -56 000, 64, 56
        // 000 by the blood moon test in the same shared server.
        BlockPos core = new BlockPos(-52_000, 64, 52_000);
        ZoneManager.get(TestHost.server()).addZone(new dev.elsazo.data.ZoneState(
                dev.elsazo.data.PlayerIdentity.getPlayerUuid(owner), net.minecraft.world.level.Level.f_46428_, core, 32, 0, 0));
        owner.m_6021_(core.m_123341_() + 2, 64, core.m_123343_());
        TestHost.client(owner, () -> {
            // the held item the server gives reaches the client with its ticks
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.stellaritePickaxe.get()));
            // Twenty ticks pass before rendering, so that the zone and held-item state the HUD
            // reads has reached the client.
            TestHost.console("tick 20");
            hud.run();
            assertTrue(drawn.contains("Your zone"), drawn.toString());
            // the help key held shows the key help for the held item; Shift + the help key cycles the HUD
            KeyBindings.HELP_KEY.m_7249_(true);
            drawn.clear();
            overlays.getOverlays().get("key_help").render(new ForgeGui(), drawing(drawn), 0f, 427, 240);
            KeyBindings.HELP_KEY.m_7249_(false);
            // Holding the help key with the pickaxe draws a "Keys for ..." heading and the line
            // "Open the market", so both the key-help header and the item's entries are checked.
            assertTrue(drawn.contains("Open the market") && drawn.stream().anyMatch(t -> t.startsWith("Keys for ")), drawn.toString());
            Screen.setShiftDown(true);
            String said = TestHost.printed(() -> {
                // Three Shift+H presses step the HUD through first steps hidden, hidden and
                // everything shown, which brings it back to the mode it started in; this is the
                // same order that ClientConfig.cycleHudMode follows below.
                for (int i = 0; i < 3; i++) bus.post(new InputEvent.Key(GLFW.GLFW_KEY_H, 0, GLFW.GLFW_PRESS, GLFW.GLFW_MOD_SHIFT));
            });
            Screen.setShiftDown(false);
            assertTrue(said.contains("HUD: first steps hidden") && said.contains("HUD: hidden") && said.contains("HUD: everything shown"), said);

            // a recall crystal charging over the client's ticks narrows the view; let go, the view is whole again
            owner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(dev.elsazo.gadget.Gadgets.RECALL_CRYSTAL_ITEM.get()));
            // One tick puts the crystal into the client's hand before it is used; the twenty ticks
            // after the use give the charge time to narrow the view.
            TestHost.console("tick 1");
            Minecraft.m_91087_().f_91074_.m_6672_(net.minecraft.world.InteractionHand.MAIN_HAND);
            TestHost.console("tick 20");
            // A fresh event with a base FOV of 70 is posted, and the zoom handler is expected to
            // lower it while the crystal charges.
            ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(null, 0.0, 70.0, true);
            bus.post(fov);
            assertTrue(fov.getFOV() < 70.0, String.valueOf(fov.getFOV()));
            Minecraft.m_91087_().f_91074_.m_21253_();
            // A new event is needed because the first one has already been changed; after the
            // release the FOV must come back as exactly 70.
            ViewportEvent.ComputeFov whole = new ViewportEvent.ComputeFov(null, 0.0, 70.0, true);
            bus.post(whole);
            assertEquals(70.0, whole.getFOV());
            // a siege hit on the player's ward (set up, then taken down for the stranger's visit below) shakes the camera
            // until it has run out with the client ticks
            var zone = ZoneManager.get(TestHost.server()).getZone(PlayerIdentity.getPlayerUuid(owner));
            zone.wardTier = 1;
            zone.wardHp = WardGuard.getMaxIntegrity(TestHost.server(), zone);
            // The hit lands 20 blocks east of the core, and only then is a shake expected; the
            // tier goes back to 0 right after, before the stranger visits.
            dev.elsazo.core.WardGuard.siegeHit(TestHost.overworld(), core.m_7918_(20, 0, 0), null, null);
            zone.wardTier = 0;
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f);
            bus.post(angles);
            assertTrue(angles.getYaw() != 0f || angles.getPitch() != 0f);
            // Thirty-six END-phase client ticks must be enough for the shake to run out, since the
            // yaw posted afterwards has to be exactly zero.
            for (int i = 0; i < 36; i++) bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            ViewportEvent.ComputeCameraAngles still = new ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f);
            bus.post(still);
            assertEquals(0f, still.getYaw());
        });
        ServerPlayer stranger = TestHost.player("HudStranger");
        stranger.m_6021_(core.m_123341_() - 2, 64, core.m_123343_());
        drawn.clear();
        TestHost.client(stranger, () -> {
            TestHost.console("tick 20");
            hud.run();
            // A player standing in someone else's zone sees the owner's name, here HudOwner,
            // instead of "Your zone".
            assertTrue(drawn.contains("HudOwner's zone"), drawn.toString());
        });

        // in the mine, the pause screen warns against logging out and tells where one returns
        ServerPlayer miner = TestHost.player("HudMiner");
        miner.m_6021_(3300, 70, -3300);
        miner.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.stellaritePickaxe.get()));
        drawn.clear();
        TestHost.client(miner, () -> {
            TestHost.send(miner, dev.elsazo.network.PickaxeSettingsPacket.miningWorld());
            TestHost.console("tick 1");
            net.minecraft.client.gui.screens.PauseScreen pause = new net.minecraft.client.gui.screens.PauseScreen(true);
            Minecraft.m_91087_().m_91152_(pause);
            // The Render.Post event is posted on the private bus with the recording graphics, so
            // only LogoutWarningOverlay among the registered handlers is expected to draw on the
            // pause screen.
            bus.post(new ScreenEvent.Render.Post(pause, drawing(drawn), 0, 0, 0f));
            TestHost.send(miner, dev.elsazo.network.PickaxeSettingsPacket.miningWorld());
        });
        // The return point repeats the miner's own position, 3300, 70, -3300, together with the
        // dimension's name.
        assertTrue(drawn.contains("Don't log out here!") && drawn.contains("You will return to 3300, 70, -3300 in overworld"), drawn.toString());
    }

    /** The common config is written to disk and applied when the file is edited (max nights never below min); the HUD cycle. */
    @Test
    void configFilesAreAppliedOnReloadAndTheHudCycles() throws Exception {
        // The config folder is the sibling named config of the path the server reports here, where
        // the host wrote both TOML files at start.
        Path config = TestHost.server().m_6237_().toPath().getParent().resolve("config");
        Path file = config.resolve("elsazo-common.toml");
        assertTrue(Files.readString(file).contains("minNights = 10"));
        assertTrue(Files.exists(config.resolve("elsazo-client.toml")));
        // Writing minNights 12 and maxNights 5 tests the clamp: after the reload, maxNights
        // becomes 12, because the maximum is never allowed below the minimum.
        Files.writeString(file, Files.readString(file).replace("minNights = 10", "minNights = 12").replace("maxNights = 40", "maxNights = 5"));
        // A single tick is enough for the edited file to be read back into BloodMoonEvent.
        TestHost.console("tick 1");
        assertEquals(12, BloodMoonEvent.minNights);
        assertEquals(12, BloodMoonEvent.maxNights);
        // The file's reload turned the weekly restart on again; the shared server keeps it off (TestHost).
        CommonConfig.autoRestartEnabled.set(false);
        ModConfig common = new ModConfig(ModConfig.Type.COMMON, CommonConfig.spec, "elsazo-common.toml");
        CommonConfig.minNights.set(10);
        CommonConfig.maxNights.set(40);
        // Setting 10 and 40 on the spec values and posting Reloading on the mod bus restores the
        // defaults for later tests, without editing the file again.
        TestHost.HOST.modBus.post(new ModConfigEvent.Reloading(common));
        assertEquals(40, BloodMoonEvent.maxNights);

        List<String> steps = new ArrayList<>();
        // Each call with false returns the translation key of the mode it moved to: first steps
        // hidden, then none, then all, which ends where it began.
        for (int i = 0; i < 3; i++) steps.add(ClientConfig.cycleHudMode(false));
        assertEquals(List.of("hud.elsazo.cycle_no_steps", "hud.elsazo.cycle_none", "hud.elsazo.cycle_all"), steps);
        assertEquals("hud.elsazo.cycle_none", ClientConfig.cycleHudMode(true));
        assertTrue(Files.readString(config.resolve("elsazo-client.toml")).contains("showHud = false"));
        ClientConfig.cycleHudMode(true);
    }

    /** The JEI plugin's super crafting recipes (from the client level, which holds what the server sent), info
     *  pages and catalyst; every info page has its text. */
    @Test
    void jeiPluginRegistersInfoPagesWithText() {
        List<String> pages = new ArrayList<>();
        List<Object> recipes = new ArrayList<>();
        // The recipes come from the client level, so registration runs inside a client session.
        // Only the two methods the test needs are overridden, and each checks its inputs as it
        // receives them.
        TestHost.client(TestHost.player("StartJei"), () -> new EmcJeiPlugin().registerRecipes(new IRecipeRegistration() {
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) {
                assertEquals(SuperCraftingCategory.RECIPE_TYPE, type);
                recipes.addAll(added);
            }
            @Override public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... text) {
                assertFalse(((ItemStack) ingredient).m_41619_());
                for (Component c : text) pages.add(c.getString());
            }
        }));
        assertTrue(recipes.size() >= 3, recipes.toString());
        // More than 25 info text lines are expected in all, since one item's page may carry
        // several lines.
        assertTrue(pages.size() > 25);
        // A translatable component with no translation returns its key from getString, so any line
        // still starting with "jei.elsazo." points to a missing lang entry.
        assertTrue(pages.stream().noneMatch(p -> p.startsWith("jei.elsazo.")), pages.toString());
        List<ItemStack> catalysts = new ArrayList<>();
        new EmcJeiPlugin().registerRecipeCatalysts((stack, types) -> {
            assertEquals(SuperCraftingCategory.RECIPE_TYPE, types[0]);
            catalysts.add(stack);
        });
        // Only the first catalyst is checked: it must be the item form of the super crafting table
        // block.
        assertEquals(BlockRegistry.superCraftingTableBlock.get().m_5456_(), catalysts.get(0).m_41720_());
    }

    /** Each advancement the code grants has its data, and granting awards its trigger criterion. */
    @Test
    void advancementsTheCodeGrantsHaveTheirData() throws Exception {
        ServerPlayer p = TestHost.player("StartAdv");
        // Every public String field of AdvancementTriggers, except TRIGGER, is taken as an
        // advancement path, so adding such a constant requires a matching JSON file.
        for (var f : AdvancementTriggers.class.getFields()) {
            if (f.getType() != String.class || f.getName().equals("TRIGGER")) continue;
            String path = (String) f.get(null);
            // A missing JSON file gives a null stream, so this line throws instead of failing an
            // assertion.
            String json = new String(getClass().getClassLoader().getResourceAsStream("data/elsazo/advancements/" + path + ".json").readAllBytes());
            assertTrue(json.contains("\"trigger\""), path);
            AdvancementTriggers.grantAdvancement(p, path);
            // Granting must complete the criterion named "trigger" in the player's advancement
            // progress, which is the criterion the JSON is checked to contain.
            assertTrue(p.m_8960_().has(new ResourceLocation(ElsaZo.MODID, path), "trigger"), path);
        }
    }

    /** The blood moon GameTest, run in a server whose players hold wards, leaves their wards as it found them. */
    @Test
    void theBloodMoonGameTestLeavesThePlayersWardsWhole() {
        ServerPlayer p = TestHost.player("GtWard");
        // This core sits apart from the zone at -52 000, 64, 52 000 that the client test adds, so
        // the two tests' wards never meet.
        assertTrue(TestHost.placeCore(p, new BlockPos(-56_000, 64, 56_000)).m_19077_());
        var zone = ZoneManager.get(TestHost.server()).getZone(PlayerIdentity.getPlayerUuid(p));
        zone.wardTier = 1;
        long full = zone.wardHp = WardGuard.getMaxIntegrity(TestHost.server(), zone);
        // The GameTest runs at an origin far from every core, so any change to the ward comes from
        // the blood moon logic rather than from blocks placed nearby.
        var helper = new GameTestHelper(TestHost.overworld(), new BlockPos(99_000, 100, 99_000), new BlockPos(1, 1, 1));
        helper.start(D20Tests::bloodMoonWeakensWards);
        assertTrue(helper.done() && helper.error() == null, String.valueOf(helper.error()));
        // The ward's integrity must equal the full value recorded before the run; the tier is then
        // cleared for later tests.
        assertEquals(full, zone.wardHp);
        zone.wardTier = 0;
    }

    /** The host's runner (--gametest) runs every GameTest of the mod in the server, each at its own origin, and all pass:
     *  each @GameTest method among the mod's compiled classes, its class a @GameTestHolder or not, has its passed line. */
    @Test
    void everyGameTestPassesInTheHost() throws Exception {
        List<String> failed = new ArrayList<>();
        String out = TestHost.printed(() -> {
            try {
                // Exceptions are wrapped because Runnable cannot throw checked ones; failed
                // collects the names of the tests that did not pass.
                failed.addAll(GameTests.run(TestHost.server()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(List.of(), failed);
        // At least 101 lines ending in ": passed" are expected, as a floor that keeps the runner
        // from quietly running only a few tests.
        assertTrue(out.lines().filter(l -> l.endsWith(": passed")).count() > 100, out);
        // The mod's compiled classes are found through the code source of ElsaZo, so the walk
        // covers that class's output folder.
        Path classes = Path.of(ElsaZo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.util.Set<String> expected = new java.util.TreeSet<>();
        try (var files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Every @GameTest method of the mod, whether its class is a @GameTestHolder or not.
                if (!new String(Files.readAllBytes(f), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Lnet/minecraft/gametest/framework/GameTest;")) continue;
                String name = classes.relativize(f).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                // Passing false loads the class without running its static initialisers, since
                // only its methods' annotations are read.
                Class<?> c = Class.forName(name, false, getClass().getClassLoader());
                for (var m : c.getDeclaredMethods()) {
                    // Names are recorded as lowercased "Class.method", so
                    // D20Tests.bloodMoonWeakensWards becomes "d20tests.bloodmoonweakenswards", the
                    // form the runner prints.
                    if (m.isAnnotationPresent(net.minecraft.gametest.framework.GameTest.class)) expected.add((c.getSimpleName() + "." + m.getName()).toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        // Each line of the form "GameTest <name>: passed" is cut down to <name>. Both sides are
        // compared as TreeSets, so order and duplicates do not matter, but any missing or extra
        // test fails the test.
        assertEquals(expected, new java.util.TreeSet<>(out.lines().filter(l -> l.startsWith("GameTest ") && l.endsWith(": passed"))
                .map(l -> l.substring("GameTest ".length(), l.length() - ": passed".length())).toList()));
    }
}
