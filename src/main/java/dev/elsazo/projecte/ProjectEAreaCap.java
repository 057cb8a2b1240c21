package dev.elsazo.projecte;

import dev.elsazo.core.TransientState;
import dev.elsazo.stellar.StellarPickaxeItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Caps area breaking with ProjectE / ProjectExpansion tools at a 3x3. The first break a player makes
 * in a tick records the block they are looking at and its face; further breaks in the same tick are
 * cancelled unless they are the first block or lie in the 3x3 around that block on the face's plane.
 * A Stellar Pickaxe in the main hand is not capped because of a ProjectE item in the offhand.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProjectEAreaCap {

    /** The first break of a player's swing: its tick, the looked-at centre, the hit face and the broken block. */
    private record Swing(long tick, BlockPos centre, Direction face, BlockPos first) {}

    /** Per-player current swing, tick-stamped so an old one is simply replaced. */
    private static final Map<UUID, Swing> SWINGS = TransientState.track(new HashMap<>());

    private ProjectEAreaCap() {}

    private static boolean isProjectE(final ItemStack s) {
        if (s.m_41619_()) return false;
        final ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        return id != null && (id.m_135827_().equals("projecte") || id.m_135827_().equals("projectexpansion"));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;

        final ItemStack main = p.m_21205_();
        // A ProjectE item in the main hand is always capped. The offhand only counts when the main
        // hand is not a Stellar Pickaxe.
        final boolean pe = isProjectE(main)
                || (!(main.m_41720_() instanceof StellarPickaxeItem) && isProjectE(p.m_21206_()));
        if (!pe) return;

        // The server tick groups all breaks of one swing. A stored swing from any earlier tick is
        // replaced below.
        final long tick = p.f_8924_.m_129921_();
        Swing sw = SWINGS.get(p.m_20148_());
        if (sw != null && sw.tick() == tick) {
            // A further break in the same swing: allow only the first block or the 3x3.
            if (!event.getPos().equals(sw.first()) && !within3x3(sw.centre(), sw.face(), event.getPos())) {
                // Only the extra break is cancelled; the first block of the swing is never
                // cancelled here.
                event.setCanceled(true);
            }
            return;
        }

        // A new swing: centre it on the block the player is looking at, else on the broken block.
        final HitResult hit = p.m_19907_(64.0, 1.0F, false);
        BlockPos centre = event.getPos();
        Direction face = Direction.UP;
        // If the ray finds no block, the centre falls back to the broken block with face UP. The
        // 3x3 then lies in the horizontal plane.
        if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
            centre = bhr.m_82425_();
            face = bhr.m_82434_();
        }
        sw = new Swing(tick, centre.m_7949_(), face, event.getPos().m_7949_());
        // There is one entry per player, overwritten on each new swing.
        SWINGS.put(p.m_20148_(), sw);
    }

    /** Is {@code p} within the 3x3 around {@code c} on {@code face}'s plane (centre included)? */
    private static boolean within3x3(final BlockPos c, final Direction face, final BlockPos p) {
        // Example: a NORTH face (Z axis) at centre (10,64,5). (11,63,5) passes, but (10,64,6)
        // fails because it is one block deeper.
        final int dx = Math.abs(p.m_123341_() - c.m_123341_());
        final int dy = Math.abs(p.m_123342_() - c.m_123342_());
        final int dz = Math.abs(p.m_123343_() - c.m_123343_());
        return switch (face.m_122434_()) {
            case X -> dx == 0 && dy <= 1 && dz <= 1;
            case Y -> dy == 0 && dx <= 1 && dz <= 1;
            case Z -> dz == 0 && dx <= 1 && dy <= 1;
        };
    }

}
