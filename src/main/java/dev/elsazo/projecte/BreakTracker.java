/*
 * For a player breaking with a ProjectE item, the first break event in a server tick records a
 * ray-traced origin, face and target in lastBreaks, keyed by m_20148_(). Later breaks in that same
 * tick are allowed only on that target or in the plane around the origin; any other break is
 * cancelled. The first break of a later tick replaces the record, and this class never clears it.
 */
package dev.elsazo.projecte;

import dev.elsazo.core.TrackedCollections;
import dev.elsazo.stellar.StellarPickaxe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

// Within one tick, a player using a ProjectE item may only break the first block
// and blocks in the 3x3 plane around the looked-at block's face.
@Mod.EventBusSubscriber(modid = "elsazo")
public final class BreakTracker {

    private record BreakRecord(long tick, BlockPos origin, Direction face, BlockPos target) {
    }

    private static final Map<UUID, BreakRecord> lastBreaks = TrackedCollections.registerMap(new HashMap<>());

    private BreakTracker() {
    }

    private static boolean isProjectEItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135827_().equals("projecte");
    }

    /**
     * HIGH priority puts a cancel here ahead of PowerZoneHandler.onBreak, which runs at LOWEST and
     * skips cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        ItemStack stack = player.m_21205_();
        // An off-hand ProjectE item counts only when the main hand is not a Stellar pickaxe.
        boolean usesProjectE = isProjectEItem(stack)
                || !(stack.m_41720_() instanceof StellarPickaxe) && isProjectEItem(player.m_21206_());
        if (!usesProjectE) return;

        long tick = player.f_8924_.m_129921_();
        BreakRecord last = lastBreaks.get(player.m_20148_());
        if (last != null && last.tick() == tick) {
            BlockPos pos = event.getPos();
            if (pos.equals(last.target()) || isAdjacentAlongAxis(last.origin(), last.face(), pos)) {
                // Allowed breaks in the same tick leave the record unchanged, so every later check
                // in the tick uses the first origin.
                return;
            }
            event.setCanceled(true);
            return;
        }

        // When the 64-block ray trace hits no block, the broken position becomes the origin with
        // face UP, which gives a horizontal plane.
        HitResult hit = player.m_19907_(64.0D, 1.0F, false);
        BlockPos origin = event.getPos();
        Direction face = Direction.UP;
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            origin = blockHit.m_82425_();
            face = blockHit.m_82434_();
        }
        lastBreaks.put(player.m_20148_(), new BreakRecord(tick, origin.m_7949_(), face, event.getPos().m_7949_()));
    }

    /**
     * Example: face UP (axis Y) with origin (0,64,0). Target (1,64,-1) passes with dy 0, dx 1 and
     * dz 1; target (0,63,0) fails with dy 1.
     */
    private static boolean isAdjacentAlongAxis(BlockPos origin, Direction face, BlockPos target) {
        int dx = Math.abs(target.m_123341_() - origin.m_123341_());
        int dy = Math.abs(target.m_123342_() - origin.m_123342_());
        int dz = Math.abs(target.m_123343_() - origin.m_123343_());
        return switch (face.m_122434_()) {
            case X -> dx == 0 && dy <= 1 && dz <= 1;
            case Y -> dy == 0 && dx <= 1 && dz <= 1;
            case Z -> dz == 0 && dx <= 1 && dy <= 1;
        };
    }
}
