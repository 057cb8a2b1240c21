// The stand-in host's GameTest runner: runs the mod's @GameTest methods in the overworld, one after another, as the game's test server does.
package standin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

public final class GameTests {
    /** Far from where players build: test i stands at ORIGIN + (SPACING * i, 0, 0). */
    private static final BlockPos ORIGIN = new BlockPos(100_000, 100, 100_000);
    private static final int SPACING = 128;

    private GameTests() {}

    /**
     * Runs the tests of the enabled namespaces (forge.enabledGameTestNamespaces, all when unset), each at its own
     * origin until it succeeds, fails or times out; prints one line per test and a total; returns the failed ones.
     */
    public static List<String> run(MinecraftServer server) throws Exception {
        String enabled = System.getProperty("forge.enabledGameTestNamespaces", "").strip();
        List<Method> tests = new ArrayList<>();
        for (String name : new ModScan().gameTestHolders) {
            Class<?> holder = Class.forName(name);
            if (!enabled.isEmpty() && !List.of(enabled.split(",")).contains(holder.getAnnotation(GameTestHolder.class).value())) continue;
            for (Method m : holder.getDeclaredMethods()) if (m.isAnnotationPresent(GameTest.class)) tests.add(m);
        }
        tests.sort(Comparator.comparing(GameTests::name));
        List<String> failed = new ArrayList<>();
        ServerLevel level = server.m_129783_();
        // Each test runs alone until it ends, before the next one is placed. The game's runner
        // starts a batch of tests together, ticks them side by side and runs @BeforeBatch and
        // @AfterBatch methods, none of which happens here.
        for (int i = 0; i < tests.size(); i++) {
            Method m = tests.get(i);
            // Only timeoutTicks is read from @GameTest, so setupTicks, rotationSteps and required
            // are ignored. Every failure therefore counts, while the game does not fail the run
            // for a test marked not required.
            int timeout = m.getAnnotation(GameTest.class).m_177042_();
            BlockPos origin = ORIGIN.m_7918_(SPACING * i, 0, 0);
            GameTestHelper helper = new GameTestHelper(level, origin, place(level, origin, m));
            helper.start(h -> {
                try {
                    m.invoke(null, h);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            while (!helper.done() && helper.ticks() < timeout) {
                server.tickServer();
                helper.tick();
            }
            String why = helper.error() != null ? String.valueOf(helper.error())
                    : helper.done() ? null : "didn't succeed or fail within " + timeout + " ticks";
            System.out.println("GameTest " + name(m) + (why == null ? ": passed" : ": FAILED: " + why));
            if (why != null) failed.add(name(m) + ": " + why);
        }
        System.out.println("GameTests: " + tests.size() + " run, " + (tests.size() - failed.size()) + " passed, " + failed.size() + " failed");
        return failed;
    }

    private static String name(Method m) {
        return m.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." + m.getName().toLowerCase(Locale.ROOT);
    }

    /** Clears the test's space and places its template (data/NS/structures/NAME.nbt) at origin; returns the template's size. */
    private static BlockPos place(ServerLevel level, BlockPos origin, Method m) throws Exception {
        Class<?> holder = m.getDeclaringClass();
        String name = m.getAnnotation(GameTest.class).m_177046_();
        name = name.isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : name;
        PrefixGameTestTemplate prefix = m.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? m.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null || prefix.value()) name = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + name;
        ResourceLocation id = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(holder.getAnnotation(GameTestHolder.class).value(), name);
        CompoundTag template;
        try (InputStream in = GameTests.class.getClassLoader().getResourceAsStream("data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt")) {
            if (in == null) throw new IllegalStateException("Missing test structure " + id);
            template = NbtIo.m_128939_(in);
        }
        ListTag s = template.m_128437_("size", 3);
        BlockPos size = new BlockPos(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2));
        for (int x = 0; x < size.m_123341_(); x++) for (int y = 0; y < size.m_123342_(); y++) for (int z = 0; z < size.m_123343_(); z++) {
            level.m_7731_(origin.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
        }
        ListTag palette = template.m_128437_("palette", 10);
        ListTag blocks = template.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            ListTag pos = blocks.m_128728_(i).m_128437_("pos", 3);
            String block = palette.m_128728_(blocks.m_128728_(i).m_128451_("state")).m_128461_("Name");
            // Only the palette's Name is used, at the block's default state. Block state
            // properties, block-entity nbt and the template's entities are not placed, unlike the
            // game.
            level.m_7731_(origin.m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    ForgeRegistries.BLOCKS.getValue(new ResourceLocation(block)).m_49966_(), 3);
        }
        return size;
    }
}
