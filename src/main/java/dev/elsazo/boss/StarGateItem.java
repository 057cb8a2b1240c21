package dev.elsazo.boss;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.MenuSync;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The gate as you carry it. Placement is refused in realm dimensions, outside
 * the placer's own core zone, and when the placer already has a gate in that
 * zone. Players in cleaning mode skip these checks.
 */
public class StarGateItem extends BlockItem {

    public StarGateItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
        // Only a server-side player outside cleaning mode is checked, so these rules are enforced
        // on the server alone.
        if (ctx.m_43723_() instanceof ServerPlayer p && !CleaningMode.isCleaningActive(p)) {
            var why = refusal(p, ctx);
            if (why != null) {
                MessageThrottle.sendError(p, Component.m_237115_(why));
                // The denial message is sent first and FAIL is returned, so the base placement
                // below never runs for a refused gate.
                MenuSync.refreshMenu(p);
                return InteractionResult.FAIL;
            }
        }
        return super.m_40576_(ctx);
    }

    /** The why as a key, or null to let the block down. */
    static @Nullable String refusal(ServerPlayer p, BlockPlaceContext ctx) {
        // The realm check comes first, so a player in a realm gets the realm message even if they
        // have no core.
        if (RealmService.isRealm(p.m_9236_()))
            return "message.elsazo.stargate.realm";

        // No core, a core in another dimension, or a position outside the zone all give the same
        // zone refusal.
        CoreRecord core = EmcRegistry.get(p.f_8924_).getCore(Identity.uuid(p));
        if (core == null || !core.dimension.equals(p.m_9236_().m_46472_())
                || !core.contains(ctx.m_8083_()))
            return "message.elsazo.stargate.zone";

        // One gate per core zone.
        if (BossState.get(p.f_8924_).gateIn(p.f_8924_, core) != null)
            return "message.elsazo.stargate.one";
        return null;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tip, @NotNull TooltipFlag flag) {
        // The first tooltip line depends on whether this item's block is a celestial star gate.
        boolean celestial = m_40614_() instanceof StarGateBlock g && g.celestial;
        tip.add(Component.m_237115_(celestial
                ? "tooltip.elsazo.celestial_gate" : "tooltip.elsazo.stargate")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.elsazo.stargate.rules")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
