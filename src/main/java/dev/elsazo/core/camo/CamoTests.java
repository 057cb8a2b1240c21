package dev.elsazo.core.camo;

import com.mojang.authlib.GameProfile;

import dev.elsazo.ElsaZo;
import dev.elsazo.core.ClaimCache;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.gadget.WardScanner;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for cloaking. Each negative ("the outsider can't see X") is paired,
 * in the same test, with a positive on the player who should see it ("...but
 * the owner can").
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class CamoTests {
    /**
     * Every test below uses the template named by EMPTY.
     */
    private CamoTests() {}

    private static final String EMPTY = "empty";

    /** A real player, placed in the world at (x, 100, z). */
    private static ServerPlayer mock(GameTestHelper test, String name, double x, double z) {
        // The profile gets a random UUID, so a mocked player is a stranger to any zone unless it
        // is added as an ally.
        ServerPlayer player = new ServerPlayer(test.m_177100_().m_7654_(),
            test.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        player.m_7678_(x, 100, z, 0, 0);
        return player;
    }

    /** The gates: the camo module, Ward III and no breach. Only a zone that
     * passes all of them is hidden. */
    @GameTest(m_177046_ = EMPTY)
    public static void camouflageRules(GameTestHelper test) {
        // The zone has a random owner; only the gates read by ClaimCache.isActive matter here.
        ZoneState zone = new ZoneState(UUID.randomUUID(), test.m_177100_().m_46472_(),
            BlockPos.f_121853_, 100, 0, 100);
        long now = 1000;
        zone.camo = true;
        zone.wardTier = 3;
        zone.wardHp = 500;
        test.m_246336_(ClaimCache.isActive(zone, now), "module + Ward III + shell up: hidden");
        // Each step breaks one gate and restores it before the next, so every false result comes
        // from that gate alone.
        zone.wardTier = 2;
        test.m_277053_(ClaimCache.isActive(zone, now), "needs Ward III");
        zone.wardTier = 3;
        zone.wardBreachedUntil = now + 100;
        test.m_277053_(ClaimCache.isActive(zone, now), "a breach drops the disguise");
        // The breach is cleared first, so the last check fails on the missing module alone.
        zone.wardBreachedUntil = 0;
        zone.camo = false;
        test.m_277053_(ClaimCache.isActive(zone, now), "no module, no disguise");
        test.m_177412_();
    }

    /**
     * A player who can't see the zone sees the <em>untouched world</em>: the
     * disguise built for a chunk should match the chunk the server generates
     * there.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 600)
    public static void disguiseIsTheUntouchedLand(GameTestHelper test) {
        ServerLevel level = test.m_177100_();
        // These chunk coordinates differ from the other tests' chunks, so their disguises and
        // zones never meet.
        int cx = 1875, cz = -1875;
        // Both corners are the same chunk, so the disguise holds exactly one chunk.
        var disguise = CamoCache.buildDisguise(level, cx, cz, cx, cz);
        var shown = disguise.getPalettes(new ChunkPos(cx, cz));
        test.m_246336_(shown != null, "the chunk was built");

        // Held against what the server actually generated; up to 0.5% of the
        // blocks may differ.
        LevelChunkSection[] real = level.m_6325_(cx, cz).m_7103_();
        long same = 0, total = 0;
        // This assumes the disguise has at least as many sections as the real chunk; a shorter one
        // ends the test with an index error.
        for (int h = 0; h < real.length; h++) {
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                total++;
                if (real[h].m_62982_(x, y, z) == shown[h].m_63087_(x, y, z)) same++;
            }
        }
        // The generator's class is logged so a low match count can be traced to the generator in
        // use.
        ElsaZo.LOGGER.info("[camouflage test] {} generator: disguise matches {} / {} blocks",
            level.m_7726_().m_8481_().getClass().getSimpleName(), same, total);
        // For example, 24 sections give 98,304 blocks, so at least 97,813 must match and at most
        // 491 may differ.
        test.m_246336_(same >= total * 0.995,
            "the disguise should match the untouched land: " + same + " / " + total + " blocks");
        test.m_177412_();
    }

    /**
     * The disguise is a thing that's <em>sent</em>, not a thing that was done to
     * the chunk: building it must leave every block of the real chunk as it was.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 600)
    public static void disguiseNeverTouchesTheRealChunk(GameTestHelper test) {
        ServerLevel level = test.m_177100_();
        int cx = 1875, cz = 1875;
        ChunkPos pos = new ChunkPos(cx, cz);

        // The chunk underneath, as the server made it.
        LevelChunk real = level.m_6325_(cx, cz);
        LevelChunkSection[] sections = real.m_7103_();
        // 4096 states per section, stored at h * 4096 + i.
        BlockState[] before = new BlockState[sections.length * 4096];
        for (int h = 0; h < sections.length; h++)
            for (int i = 0; i < 4096; i++)
                before[h * 4096 + i] = sections[h].m_62982_(i & 15, i >> 8 & 15, i >> 4 & 15);

        // A disguise that is clearly not what's under it: every block in the
        // chunk is <em>something else</em>.
        List<BlockState> theme = BuiltInRegistries.f_256975_.m_123024_().map(Block::m_49966_)
            .filter(state -> !state.m_60795_() && !state.m_155947_()).limit(40).toList();
        PalettedContainer<BlockState>[] invented = new PalettedContainer[sections.length];
        for (int h = 0; h < sections.length; h++) {
            invented[h] = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(),
                PalettedContainer.Strategy.f_188137_);
            // Sections 0, 3, 6 and so on stay all air, so some fake sections are empty while the
            // real ones under them are not.
            if (h % 3 == 0) continue; // every third section stays all air
            for (int i = 0; i < 4096; i++) {
                int x = i & 15, y = i >> 8 & 15, z = i >> 4 & 15;
                // (x + 3y + 7z + h) mod the theme size spreads the chosen states across every axis
                // and section.
                invented[h].m_63127_(x, y, z, theme.get((x + 3 * y + 7 * z + h) % theme.size()));
            }
        }

        // A size-16 zone at the chunk's corner block covers only part of the chunk, which the
        // assertion below checks.
        ZoneState zone = new ZoneState(UUID.randomUUID(), level.m_46472_(),
            new BlockPos(cx * 16, 64, cz * 16), 16, 0, 100);
        CamoCache.Disguise disguise = new CamoCache.Disguise();
        disguise.palettes.put(pos.m_45588_(), invented);
        CamoCache.CacheKey key = CamoCache.keyFor(zone);
        try {
            // The disguise must be stored under keyFor(zone), because buildDisguisedChunk reads it
            // through the zone. It is evicted in finally so a failed assertion leaves nothing
            // cached for other tests.
            CamoCache.store(key, disguise);
            List<ZoneState> hiding = List.of(zone);

            // Part of the chunk only, so real and fake columns are interleaved.
            boolean[] columns = ChunkDisguiser.computeColumnMask(pos, hiding);
            int fake = 0;
            for (boolean column : columns) fake += column ? 1 : 0;
            test.m_246336_(fake > 0 && fake < 256, "the zone covers part of the chunk: " + fake + " columns");

            // What a stranger is told, against what the server actually has.
            LevelChunkSection[] shown = ChunkDisguiser.buildDisguisedChunk(level, real, hiding, columns).m_7103_();
            for (int h = 0; h < sections.length; h++) {
                for (int i = 0; i < 4096; i++) {
                    int x = i & 15, y = i >> 8 & 15, z = i >> 4 & 15;
                    // Columns in the mask must show the invented states; all other columns must
                    // show the snapshot taken before anything was built.
                    BlockState want = columns[z * 16 + x] ? invented[h].m_63087_(x, y, z) : before[h * 4096 + i];
                    // Comparing with == works because block states are shared instances.
                    test.m_246336_(shown[h].m_62982_(x, y, z) == want,
                        "section " + h + " at " + x + "," + y + "," + z + ": shown " + shown[h].m_62982_(x, y, z) + ", should be " + want);
                    // The real chunk never blinked.
                    test.m_246336_(sections[h].m_62982_(x, y, z) == before[h * 4096 + i],
                        "the real chunk changed at section " + h);
                }
            }
            // Asked twice: nothing left behind by the first build gets in the
            // way of the second.
            test.m_246336_(ChunkDisguiser.buildDisguisedChunk(level, real, hiding, columns) != null,
                "and again (nothing left behind by the first)");
            test.m_177412_();
        } finally { CamoCache.evict(key); }
    }

    /** Who is sent the disguise, and what a stranger can see or scan of a
     * hidden zone. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 600)
    public static void outsidersSeeTheDisguise(GameTestHelper test) {
        ServerLevel level = test.m_177100_();
        ZoneManager manager = ZoneManager.get(level.m_7654_());
        int cx = -1875, cz = 1875; // the chunk no other test here puts a base in
        BlockPos center = new BlockPos(cx * 16 + 8, 64, cz * 16 + 8);
        UUID owner = UUID.randomUUID();
        ZoneState zone = new ZoneState(owner, level.m_46472_(), center, 16,
            manager.now(), manager.now() + 100);
        zone.camo = true;
        zone.wardTier = 3;
        zone.wardHp = 500;

        // The owner is built with the zone's owner UUID; mock would give it a random one.
        ServerPlayer ownerPlayer = new ServerPlayer(level.m_7654_(), level, new GameProfile(owner, "Owner"));
        ownerPlayer.m_7678_(center.m_123341_() + 40, 100, center.m_123343_(), 0, 0);
        ServerPlayer ally = mock(test, "Friend", center.m_123341_() + 40, center.m_123343_());
        ServerPlayer stranger = mock(test, "Stranger", center.m_123341_() + 40, center.m_123343_());
        // The ally is trusted only through this entry keyed by its UUID.
        zone.allies.put(ally.m_20148_(), new AccessSettings("Friend"));

        CamoCache.CacheKey key = CamoCache.keyFor(zone);
        ChunkPos pos = new ChunkPos(cx, cz);
        // disguisedChunkPacket returns null for a chunk that isn't loaded, so the chunk is loaded
        // before anything is asked of it.
        level.m_6325_(cx, cz); // load the real chunk
        try {
            CamoCache.store(key, CamoCache.buildDisguise(level, cx, cz, cx, cz));
            manager.addZone(zone);
            // The claim list is global. It is cleared in finally so other tests don't see this
            // zone.
            ClaimCache.setClaims(Map.of(level.m_46472_(), List.of(zone)));

            // A null packet means the real chunk is sent.
            test.m_246336_(ChunkDisguiser.disguisedChunkPacket(stranger, level, pos) != null,
                "a stranger is sent the disguise");
            test.m_246336_(ChunkDisguiser.disguisedChunkPacket(ownerPlayer, level, pos) == null,
                "the owner gets the real chunk");
            test.m_246336_(ChunkDisguiser.disguisedChunkPacket(ally, level, pos) == null,
                "and so does an ally");

            // A pig inside the zone: hidden from the stranger, shown to the owner.
            Pig pig = EntityType.f_20510_.m_20615_(level);
            test.m_246336_(pig != null, "a pig");
            // The pig stands 6 blocks above the zone's centre, inside the cloaked columns.
            pig.m_6027_(center.m_123341_() + 0.5, center.m_123342_() + 6, center.m_123343_() + 0.5);
            test.m_277053_(pig.m_6459_(stranger), "things inside aren't shown to a stranger");
            test.m_246336_(pig.m_6459_(ownerPlayer), "the owner sees them");

            // The ward scanner only reads the base from close to its wall.
            stranger.m_7678_(center.m_123341_() + 30, 70, center.m_123343_() + 0.5, 90, 0);
            // With the wall 8 blocks from the centre, standing at +30 is 22 blocks off it and +13
            // is 5 blocks off it.
            test.m_246336_(WardScanner.findTarget(stranger, manager.now()) == null,
                "22 blocks off the wall: nothing to scan");
            stranger.m_7678_(center.m_123341_() + 13, 70, center.m_123343_() + 0.5, 90, 0);
            test.m_246336_(WardScanner.findTarget(stranger, manager.now()) == zone,
                "at the wall (5 blocks): it reads the base");
            test.m_177412_();
        } finally {
            // Claims, the zone and the cached disguise are all undone even when an assertion
            // fails.
            ClaimCache.setClaims(Map.of());
            manager.removeZone(owner);
            CamoCache.evict(key);
        }
    }
}
