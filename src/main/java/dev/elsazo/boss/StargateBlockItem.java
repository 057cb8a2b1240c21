/*
 * Gates the stargate's block item behind server-side checks. The item override asks
 * getPlacementError for a translation key, and any key turns the attempt into FAIL after a
 * throttled error message and a menu refresh. getPlacementError tests in a fixed order: the realm
 * first, then the player's zone and dimension, then a gate conflict from BossSaveData, so a player
 * sees only the first rule broken. The tooltip picks its text from the wrapped block.
 */
package dev.elsazo.boss;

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

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.core.MenuSync;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block item for the stargate. Placement by a server player is refused inside
 * a realm, outside the player's zone, or when another gate conflicts.
 */
public class StargateBlockItem extends BlockItem {

    public StargateBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        // Only a ServerPlayer not in cleaning mode is checked. On the client, or in cleaning mode,
        // the call goes straight to the superclass with no checks.
        if (context.m_43723_() instanceof ServerPlayer player && !CleaningMode.isCleaningActive(player)) {
            String problem = getPlacementError(player, context);
            if (problem != null) {
                MessageThrottle.sendError(player, Component.m_237115_(problem));
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
        }
        return super.m_40576_(context);
    }

    /** @return the translation key of the reason the gate cannot be placed here, or null when it can. */
    static @Nullable String getPlacementError(ServerPlayer player, BlockPlaceContext context) {
        if (RealmTeleport.isRealm(player.m_9236_())) {
            return "message.elsazo.stargate.realm";
        }
        ZoneState zone = ZoneManager.get(player.f_8924_)
                .getZone(PlayerIdentity.getPlayerUuid(player));
        // A player with no zone, a zone in another dimension, or a context.m_8083_() position
        // outside the zone all get the same zone key.
        if (zone == null
                || !zone.dimension.equals(player.m_9236_().m_46472_())
                || !zone.isWithinZone(context.m_8083_())) {
            return "message.elsazo.stargate.zone";
        }
        BossSaveData data = BossSaveData.get(player.f_8924_);
        // Any non-null result from findConflict for this zone refuses the gate.
        if (data.findConflict(player.f_8924_, zone) != null) {
            return "message.elsazo.stargate.one";
        }
        return null;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The celestial gate text appears only when the wrapped block is a RealmBlock whose
        // hasRing is set; every other block gets the stargate text.
        boolean forged = m_40614_() instanceof RealmBlock realm && realm.hasRing;
        tooltip.add(Component.m_237115_(forged ? "tooltip.elsazo.celestial_gate" : "tooltip.elsazo.stargate")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.elsazo.stargate.rules").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
