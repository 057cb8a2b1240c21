/*
 * Defines an obelisk block with a fixed three-tier shape and a block entity that holds four text
 * lines. The block hands out a ticker only on the server. There, serverTick rebuilds the lines
 * from SoulLedger, UltimaHall and BloodMoonEvent state on a staggered 100-tick schedule. When the
 * rebuilt lines differ from the stored ones, it stores them and issues a block update. The update
 * tag and packet then carry the lines to clients under keys L0 to L3, and the tag-reading override
 * copies them back into the array.
 */
package dev.elsazo.ultima;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import dev.elsazo.event.BloodMoonEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Obelisk block whose block entity periodically rebuilds four status lines
 * on the server and syncs them to clients.
 */
public class ObeliskBlock extends BaseEntityBlock {
    /**
     * Union of three centred, stacked boxes: a 14-wide base from height 0 to 3, an 8-wide shaft
     * from 3 to 13 and a 4-wide tip from 13 to 16.
     */
    private static final VoxelShape shape = Shapes.m_83124_(
            m_49796_(1, 0, 1, 15, 3, 15),
            m_49796_(4, 3, 4, 12, 13, 12),
            m_49796_(6, 13, 6, 10, 16, 10));

    public ObeliskBlock(Properties p) { super(p); }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState s) { return RenderShape.MODEL; }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState s, @NotNull BlockGetter g, @NotNull BlockPos p,
                                        @NotNull CollisionContext c) {
        return shape;
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new ObeliskBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            @NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // No ticker is returned on the client side, so lines are rebuilt only on the server and
        // clients get them solely through the sync packet.
        if (level.f_46443_) return null;
        // The helper returns the lambda only when the requested type matches the obelisk entity
        // type, which is why be can call serverTick.
        return m_152132_(type, ModItems.OBELISK_BLOCK_ENTITY.get(),
                (lvl, pos, st, be) -> be.serverTick());
    }

    public static class ObeliskBlockEntity extends BlockEntity {
        /**
         * Always exactly four entries; both tag methods loop over this length, so changing the
         * count changes which L-keys are written and read.
         */
        private String[] lines = {"", "", "", ""};

        public ObeliskBlockEntity(BlockPos pos, BlockState state) {
            super(ModItems.OBELISK_BLOCK_ENTITY.get(), pos, state);
        }

        public String[] getLines() { return lines; }

        void serverTick() {
            // Each obelisk refreshes once every 100 ticks, staggered by its position
            if (f_58857_ == null || f_58857_.m_46467_() % 100 != (f_58858_.m_121878_() & 63)) return;
            String[] now = buildLines(f_58857_.m_7654_());
            // Comparing contents skips the block update and network sync on refreshes where
            // nothing changed.
            if (!Arrays.equals(now, lines)) {
                this.lines = now;
                // The same state is passed as old and new, so the update only prompts the entity
                // data to be resent through the packet below.
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            }
        }

        private static String[] buildLines(@Nullable MinecraftServer server) {
            // With no server, four blanks are returned, matching the initial array.
            if (server == null) return new String[]{"", "", "", ""};
            SoulLedger ledger = SoulLedger.load(server);
            UltimaHall hall = UltimaHall.get(server);
            String l1 = "";
            String l2;
            if (!ledger.active) {
                l2 = Component.m_237115_("gui.elsazo.obelisk.none").getString();
            } else {
                // The hall's name takes priority, and the ledger's name is used only when the
                // hall's name is empty.
                String holder = hall.holderName.isEmpty() ? ledger.holderName : hall.holderName;
                String loc = ledger.where == SoulLedger.SoulLocation.CHEST ? "gui.elsazo.obelisk.chest"
                        : ledger.where == SoulLedger.SoulLocation.BACKPACK ? "gui.elsazo.obelisk.backpack"
                        : "gui.elsazo.obelisk.held";
                l2 = Component.m_237110_(loc, holder).getString();
                // Elapsed time is the current time of the server's level minus hall.since, then
                // formatted by UltimaHall.formatTicks.
                long now = server.m_129783_().m_46467_();
                l1 = Component.m_237110_("gui.elsazo.obelisk.stats",
                        UltimaHall.formatTicks(now - hall.since), hall.kills, ledger.souls.size()).getString();
            }
            BloodMoonEvent bm = BloodMoonEvent.get(server);
            long remaining = bm.nightsUntilNext(server);
            // An active blood moon wins, then zero nights remaining reads as tonight, and
            // otherwise the remaining count is shown.
            String l3 = bm.active
                    ? Component.m_237115_("gui.elsazo.obelisk.moon_now").getString()
                    : remaining == 0
                        ? Component.m_237115_("gui.elsazo.obelisk.moon_tonight").getString()
                        : Component.m_237110_("gui.elsazo.obelisk.moon_in", remaining).getString();
            // The holder and location line comes before the stats line, and with no active ledger
            // the third line stays empty.
            return new String[]{"ULTIMA", l2, l1, l3};
        }

        @Override
        public @NotNull CompoundTag m_5995_() {
            CompoundTag tag = new CompoundTag();
            for (int i = 0; i < lines.length; i++) tag.m_128359_("L" + i, lines[i]);
            return tag;
        }

        @Override
        public void m_142466_(@NotNull CompoundTag tag) {
            super.m_142466_(tag);
            // A tag without L0 leaves the current lines untouched; otherwise all four are
            // overwritten in place, so arrays already returned by getLines see the change.
            if (!tag.m_128441_("L0")) return;
            for (int i = 0; i < lines.length; i++) lines[i] = tag.m_128461_("L" + i);
        }

        @Nullable
        @Override
        public Packet<ClientGamePacketListener> m_58483_() {
            // The packet is built from this entity's update tag, so clients receive the same
            // L-keys.
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }
    }
}
