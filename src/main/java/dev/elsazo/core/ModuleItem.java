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
 * A module that can be installed into one of the module slots of a {@link CoreBlockEntity}.
 *
 * <p>Each module belongs to one slot family and has a tier within it; a slot only accepts
 * its own family, and tiers are installed in order.
 */
public class ModuleItem extends Item {

    /**
     * Fixed per item; one item class serves every module.
     */
    private final ModuleTier module;

    // ── Module definitions ───────────────────────────────────────────────
    public enum ModuleType {
        /**
         * Order must match the module slot indices, because installModule reads values()[index]
         * and shift-click uses ordinal().
         */
        SHIELD,
        ALARM,
        ZONE,
        REINFORCE,
        CAMO
    }

    /** Every module the Shield Core can hold. */
    public enum ModuleTier {
        // ── Zone family ──────────────────────────────────────────────
        ZONE_EXPANDED(ModuleType.ZONE, 1),
        ZONE_FORTIFIED(ModuleType.ZONE, 2),

        // ── Alarm family ─────────────────────────────────────────────
        TRIPLINE(ModuleType.ALARM, 1),
        TRACKER_WARD(ModuleType.ALARM, 2),
        // ── Shield family ─────────────────────────────────────────────
        WARD_1(ModuleType.SHIELD, 1),
        WARD_2(ModuleType.SHIELD, 2),
        WARD_3(ModuleType.SHIELD, 3),
        WARD_4(ModuleType.SHIELD, 4),

        // ── Reinforce family ─────────────────────────────────────────
        PLATING_1(ModuleType.REINFORCE, 1),
        PLATING_2(ModuleType.REINFORCE, 2),

        // ── Camo family ──────────────────────────────────────────────
        CAMOUFLAGE(ModuleType.CAMO, 1),
        /**
         * Both camo modules are tier 1, so the camo slot holds only one of them. The menu tells
         * them apart by identity, not by tier.
         */
        SELF_DEFENSE(ModuleType.CAMO, 1);

        /**
         * The slot this module occupies.
         */
        public final ModuleType type;
        /**
         * Tier within that slot, used as install order.
         */
        public final int tier;

        ModuleTier(ModuleType type, int tier) {
            this.type = type;
            this.tier = tier;
        }
    }

    /**
     * @param module   what this item becomes when installed
     * @param properties Forge item properties
     */
    public ModuleItem(ModuleTier module, Item.Properties properties) {
        super(properties);
        this.module = module;
    }

    /**
     * @return the concrete module this item installs
     */
    public ModuleTier getModuleType() {
        return module;
    }

    /**
     * @return the slot family this module fits into
     */
    public ModuleType getSlotType() {
        return module.type;
    }

    /**
     * @return tier within this module's family (1 = entry, 4 = capstone)
     */
    public int getTier() {
        return module.tier;
    }

    /** @return the tier of an item stack, 0 if not a module (used to compare install eligibility). */
    public static int tierOf(ItemStack stack) {
        // Non-modules give 0; installModule rejects them earlier through slotOf.
        return stack.m_41720_() instanceof ModuleItem mi ? mi.getTier() : 0;
    }

    /**
     * @return the slot family of an item stack, or {@code null} if not a module.
     */
    @Nullable
    public static ModuleType slotOf(ItemStack stack) {
        return stack.m_41720_() instanceof ModuleItem mi ? mi.getSlotType() : null;
    }

    /**
     * Modules of tier 3 and up render with the enchantment-glint effect.
     */
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // Only WARD_3 and WARD_4 reach tier 3 or more.
        return module.tier >= 3;
    }

    // ── Tooltip ──────────────────────────────────────────────────────────
    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Translation keys come from the lowercased constant names, for example
        // tooltip.elsazo.module.ward_1, so renaming a constant changes its key.
        tooltip.add(Component.m_237115_("tooltip.elsazo.module." + module.name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.elsazo.module.slot",
                Component.m_237115_("gui.elsazo.core.slot." + module.type.name().toLowerCase(Locale.ROOT)),
                module.tier)
                .m_130940_(ChatFormatting.DARK_GRAY));
        // WARD_4 gets its own requirement line instead of "requires tier 3", because the menu also
        // lets it replace ward 2.
        if (module == ModuleTier.WARD_4) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.module.requires_ward4").m_130940_(ChatFormatting.DARK_GRAY));
        } else if (module.tier > 1) {
            tooltip.add(Component.m_237110_("tooltip.elsazo.module.requires", module.tier - 1)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
