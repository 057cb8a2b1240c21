package dev.elsazo.core;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One installable core module. A module has a {@link Type} (which slot it
 * fits, one of five) and a {@link #tier()} within that type; every tier above
 * 1 names its prerequisite in the tooltip.
 */
public class CoreModuleItem extends Item {

    public enum Type {
        /** Ward generator. */
        SHIELD,
        /** Alarm unit. */
        ALARM,
        /** Zone expander. */
        ZONE,
        /** Reinforcement plating. */
        REINFORCE,
        /** Camouflage slot; also holds the self-defense module. */
        CAMO
    }

    /**
     * Each kind fixes its slot type and its tier within that type. Tiers start at 1, which leaves
     * 0 free to mean "no module" in tierOf. CAMOUFLAGE and SELF_DEFENSE are both tier 1 of CAMO,
     * so only the kind tells them apart.
     */
    public enum Kind {
        ZONE_EXPANDED(Type.ZONE, 1),
        ZONE_FORTIFIED(Type.ZONE, 2),
        TRIPLINE(Type.ALARM, 1),
        TRACKER_WARD(Type.ALARM, 2),
        WARD_1(Type.SHIELD, 1),
        WARD_2(Type.SHIELD, 2),
        WARD_3(Type.SHIELD, 3),
        WARD_4(Type.SHIELD, 4),
        PLATING_1(Type.REINFORCE, 1),
        PLATING_2(Type.REINFORCE, 2),
        CAMOUFLAGE(Type.CAMO, 1),
        /** Shares the camo slot with camouflage. */
        SELF_DEFENSE(Type.CAMO, 1);

        public final Type type;
        public final int tier;

        Kind(Type type, int tier) {
            this.type = type;
            this.tier = tier;
        }
    }

    private final Kind kind;

    public CoreModuleItem(Kind kind, Properties props) {
        super(props);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    public Type type() {
        return kind.type;
    }

    public int tier() {
        return kind.tier;
    }

    /** The tier a stack carries in a slot, 0 when it isn't a module at all. */
    public static int tierOf(ItemStack stack) {
        // Empty stacks and non-module items both give 0, so a 0 cannot tell an empty slot from an
        // item that doesn't belong there.
        return stack.m_41720_() instanceof CoreModuleItem m ? m.tier() : 0;
    }

    /** The Type a stack fits — null for non-modules. */
    @Nullable
    public static Type typeOf(ItemStack stack) {
        return stack.m_41720_() instanceof CoreModuleItem m ? m.type() : null;
    }

    // Tiers 3 and up glint.
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return kind.tier >= 3;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // The key is built from the lowercased constant name, so WARD_3 reads
        // "tooltip.elsazo.module.ward_3". Renaming a constant needs a matching language entry.
        tooltip.add(Component.m_237115_("tooltip.elsazo.module." + kind.name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.elsazo.module.slot",
                        Component.m_237115_("gui.elsazo.core.slot." + kind.type.name().toLowerCase(Locale.ROOT)),
                        kind.tier)
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The prerequisite line; ward 4 names its own requirement instead of
        // the tier below.
        if (kind == Kind.WARD_4) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.module.requires_ward4")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else if (kind.tier > 1) {
            // Names the tier directly below, so PLATING_2 requires tier 1. Tier-1 kinds get no
            // prerequisite line.
            tooltip.add(Component.m_237110_("tooltip.elsazo.module.requires", kind.tier - 1)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
