/*
 * An enum that serves as both the tool tier and the armour material for the stellarite and
 * celestium grades, each holding fixed stats. registerTiers chains them in tool ordering after
 * netherite. Several interface methods return constants, including zeros, while the stored
 * per-piece defence and toughness are exposed only through nominalDefense and nominalToughness.
 */
package dev.elsazo.stellar;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.TierSortingRegistry;

import dev.elsazo.registry.ItemRegistry;

public enum StellarTier implements ArmorMaterial, Tier {
    /**
     * The arguments are, in order: name, level, speed, attackBonus, enchantValue, defensePerPiece
     * and toughness.
     */
    STELLARITE("stellarite", 5, 64.0f, 15.0f, 22, 12, 6.0f),
    CELESTIUM("celestium", 6, 512.0f, 25.0f, 30, 20, 10.0f);

    private final String name;
    private final int level;
    private final float speed;
    private final float attackBonus;
    private final int enchantValue;
    private final int defensePerPiece;
    private final float toughness;

    /**
     * This resolves to the tag "elsazo:needs_stellarite_tool", which getTag returns for
     * STELLARITE.
     */
    public static final TagKey<Block> NEEDS_STELLARITE =
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("elsazo", "needs_stellarite_tool"));

    StellarTier(String name, int level, float speed, float attackBonus, int enchantValue, int defensePerPiece, float toughness) {
        this.name = name;
        this.level = level;
        this.speed = speed;
        this.attackBonus = attackBonus;
        this.enchantValue = enchantValue;
        this.defensePerPiece = defensePerPiece;
        this.toughness = toughness;
    }

    /**
     * The after-lists chain NETHERITE, then STELLARITE, then CELESTIUM, and both before-lists are
     * empty.
     */
    public static void registerTiers() {
        TierSortingRegistry.registerTier(STELLARITE,
                ResourceLocation.fromNamespaceAndPath("elsazo", "stellarite"),
                List.of(Tiers.NETHERITE), List.of());
        TierSortingRegistry.registerTier(CELESTIUM,
                ResourceLocation.fromNamespaceAndPath("elsazo", "celestium"),
                List.of(STELLARITE), List.of());
    }

    @Override public int m_6609_() { return 0; }
    @Override public float m_6624_() { return speed; }
    @Override public float m_6631_() { return attackBonus; }
    @Override public int m_6604_() { return level; }
    @Override public int m_6601_() { return enchantValue; }
    @Override public Ingredient m_6282_() { return Ingredient.f_43901_; }
    /**
     * CELESTIUM does not have its own tag and returns Forge's NEEDS_NETHERITE_TOOL tag instead.
     */
    public TagKey<Block> getTag() { return this == STELLARITE ? NEEDS_STELLARITE : Tags.Blocks.NEEDS_NETHERITE_TOOL; }

    /**
     * Both per-type methods return 0 for every armour type.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return 0; }
    @Override public int m_7366_(ArmorItem.Type type) { return 0; }

    public int nominalDefense() { return defensePerPiece; }

    @Override public SoundEvent m_7344_() {
        return this == STELLARITE ? SoundEvents.f_11673_ : SoundEvents.f_11679_;
    }

    /**
     * The name gets the mod namespace, for example "elsazo:celestium".
     */
    @Override public String m_6082_() { return "elsazo:" + name; }
    @Override public float m_6651_() { return 0.0f; }
    public float nominalToughness() { return toughness; }
    /**
     * This is 0.5 for STELLARITE and 1.0 for CELESTIUM.
     */
    @Override public float m_6649_() { return this == STELLARITE ? 0.5f : 1.0f; }
    public String id() { return name; }
    public boolean isCelestium() { return this == CELESTIUM; }
    /**
     * ItemRegistry.celestiumIngot is looked up on every call rather than stored.
     */
    public static Item celestiumIngot() { return ItemRegistry.celestiumIngot.get(); }
}
