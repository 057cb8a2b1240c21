/*
 * Game tests for the Stellarite ore. One test reads the server's registries: it checks that a
 * biome modifier with the id in ID is present, and that each of four listed biomes carries a
 * placed feature with that id in its generation steps. The other test builds a stone slab at a
 * fixed absolute position and forces the static StellarFeature.spawnChance to 100. It then runs
 * the feature's placement directly with a fixed seed and checks how many ore blocks appeared and
 * at what height. The finally block restores spawnChance and clears the area, so later tests see
 * the original chance and no leftover blocks.
 */
package dev.elsazo.gametest;

import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.FeatureRegistry;
import dev.elsazo.stellar.StellarFeature;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The ores: is the feature there, does it land under the highest rock of a mountain, and is
 * it sparse.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class StellariteTests {

    private static final String EMPTY = "empty";
    /**
     * ID serves twice: as the biome modifier's key and as the location of the placed-feature key
     * built in the first test.
     */
    private static final ResourceLocation ID = new ResourceLocation("elsazo", "stellarite_ore");

    private StellariteTests() {
    }

    @GameTest(m_177046_ = EMPTY)
    public static void mountainsCarryStellarite(GameTestHelper helper) {
        var registries = helper.m_177100_().m_7654_().m_206579_();

        helper.m_246336_(registries.m_175515_(ForgeRegistries.Keys.BIOME_MODIFIERS).m_7804_(ID),
                "the biome modifier elsazo:stellarite_ore is loaded");

        // Matching on a full resource key compares both the registry and the location, not just
        // the location string.
        var key = ResourceKey.m_135785_(Registries.f_256988_, ID);
        // Each biome gets its own check, so a failure names the biome that lacks the feature.
        for (var biomeId : List.of(Biomes.f_186758_, Biomes.f_186759_, Biomes.f_186765_, Biomes.f_186754_)) {
            var biome = registries.m_175515_(Registries.f_256952_).m_123013_(biomeId);
            // generates is OR-ed over every placed feature in every step and never reset inside
            // the loops, so one match anywhere in the biome is enough.
            boolean generates = false;
            for (var step : biome.m_47536_().m_47818_()) {
                for (var placed : step) {
                    generates |= placed.m_203565_(key);
                }
            }
            helper.m_246336_(generates, biomeId.m_135782_() + " generates Stellarite");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void oreLandsUnderHighRock(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // origin is used directly as a level position, not made relative to the test structure.
        // With Y 0, the offsets below give absolute heights: the slab spans Y 120 to 140, with
        // extra layers at 141 and 142.
        BlockPos origin = new BlockPos(9000 + 24, 0, 9000 + 24);
        // spawnChance is static, so the test's value would be seen by any other placement;
        // savedChance lets the finally block put it back even when a check fails.
        int savedChance = StellarFeature.spawnChance;
        try {
            // A 16x16 slab of stone from Y 120 to 140, with two more layers on top.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 120; y <= 140; y++) {
                        level.m_7731_(origin.m_7918_(x, y, z), Blocks.f_50069_.m_49966_(), 2);
                    }
                    level.m_7731_(origin.m_7918_(x, 141, z), Blocks.f_50127_.m_49966_(), 2);
                    level.m_7731_(origin.m_7918_(x, 142, z), Blocks.f_50127_.m_49966_(), 2);
                }
            }

            // Every roll succeeds for the test.
            StellarFeature.spawnChance = 100;
            var generator = level.m_7726_().m_8481_();
            // The fixed seed 42 makes the random rolls repeat from run to run, so the count and
            // heights checked below are reproducible.
            FeaturePlaceContext<NoneFeatureConfiguration> context = new FeaturePlaceContext<>(
                    Optional.empty(), level, generator, RandomSource.m_216335_(42L), origin,
                    NoneFeatureConfiguration.f_67816_);

            // The feature's placement is called by hand on this context, and its boolean result
            // must be true.
            helper.m_246336_(((StellarFeature) FeatureRegistry.stellariteOreFeature.get()).m_142674_(context),
                    "a chunk of high rock gets a vein");

            int found = 0;
            // A vein wanders a block or two from its seed; cover the slab and its border.
            for (int x = -1; x < 17; x++) {
                for (int z = -1; z < 17; z++) {
                    for (int y = 130; y <= 155; y++) {
                        if (level.m_8055_(origin.m_7918_(x, y, z)).m_60713_(BlockRegistry.stellariteOreBlock.get())) {
                            found++;
                            // Just below the top of the slab.
                            helper.m_246336_(y >= 134 && y <= 139,
                                    "just under the rock surface (Y " + y + ")");
                        }
                    }
                }
            }
            // Rare by design: 1 to 3 ore.
            helper.m_246336_(found >= 1 && found <= 3, "a vein of 1-3 ore (" + found + ")");
            helper.m_177412_();
        } finally {
            // The chance is restored before the blocks are cleared, so it is back even if clearing
            // throws.
            StellarFeature.spawnChance = savedChance;
            // Clearing covers Y 120 to 142 over the same border columns as the scan, which removes
            // the slab, both top layers and any ore placed in that box.
            for (int x = -1; x < 17; x++) {
                for (int z = -1; z < 17; z++) {
                    for (int y = 120; y <= 142; y++) {
                        level.m_7731_(origin.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }
}
