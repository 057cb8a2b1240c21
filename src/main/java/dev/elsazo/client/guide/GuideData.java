/*
 * Holds the fixed content table for the guide: a list of named sections, each with an icon id and
 * the items it covers, and for each item a set of SignalType markers. getSections builds the whole
 * table again on every call through createEntry, which adds the mod namespace and packs the
 * markers into an EnumSet. SignalType supplies each marker's icon stack and translation key.
 * ItemEntry resolves its id against the Forge item registry only when getItem is called. Several
 * sections have empty entry lists and carry only a name and an icon id.
 */
package dev.elsazo.client.guide;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class GuideData
{
    /**
     * Only static members are used, so the private constructor keeps instances from being made.
     */
    private GuideData() {}

    /**
     * Markers attached to guide items, each carrying the ItemStack used as its icon and a
     * translation key built from its constant name.
     */
    public enum SignalType
    {
        /**
         * Declaration order fixes ordinal() and therefore the iteration order of every EnumSet of
         * signals, so reordering constants changes the order signals come out of an entry's set.
         */
        ZONE_ONLY(Items.f_42276_),
        OWNER_ONLY(Items.f_42680_),
        BLAST_PROOF(Items.f_41999_),
        LIMITED(Items.f_42351_),
        UPKEEP(Items.f_42524_),
        MODULE(Items.f_42617_),
        PERMANENT(Items.f_41829_),
        NO_EMC(Items.f_42127_),
        RAID(Items.f_42383_),
        EXPLOSIVE(Items.f_41996_);

        /**
         * One stack is created per constant when the enum is initialised and shared by every use
         * of that constant, so changes made to it would show everywhere it appears.
         */
        public final ItemStack icon;

        SignalType(Item item)
        {
            this.icon = new ItemStack(item);
        }

        public String key()
        {
            // For example, NO_EMC gives "manual.elsazo.signal.no_emc". Renaming a constant changes
            // its translation key.
            return "manual.elsazo.signal." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One guide item: a fully namespaced registry id plus the signals shown for it. Entries built
     * by createEntry always have a non-null set, which may be empty.
     */
    public record ItemEntry(String id, EnumSet<SignalType> signals)
    {
        /**
         * Looks the id up in the Forge item registry on every call rather than caching the Item,
         * so it reflects the registry at the moment it is called.
         */
        public Item getItem()
        {
            return ForgeRegistries.ITEMS.getValue(new ResourceLocation(this.id));
        }

        /**
         * Returns the same value as the record accessor id().
         */
        public String getId()
        {
            return this.id;
        }

        /**
         * Returns the entry's own set, not a copy, so changes made through it alter this entry.
         */
        public EnumSet<SignalType> getSignals()
        {
            return this.signals;
        }
    }

    /**
     * A guide section: its name, a fully namespaced icon id (some use the minecraft namespace),
     * and its entries. In getSections every entries list is a mutable ArrayList, empty for
     * text-only sections.
     */
    public record Section(String name, String iconId, List<ItemEntry> entries)
    {

    }

    /**
     * Turns a bare item id and any number of signals into an ItemEntry. Passing no signals is
     * allowed and yields an entry with an empty set.
     */
    private static ItemEntry createEntry(String id, SignalType... signals)
    {
        // Starting from noneOf instead of EnumSet.of handles the zero-signal case, because
        // EnumSet.of needs at least one element.
        EnumSet<SignalType> set = EnumSet.noneOf(SignalType.class);
        // Repeated signals collapse into one, and List.of throws NullPointerException if any
        // signal passed in is null.
        set.addAll(List.of(signals));

        // The mod namespace is always prepended, for example "core" becomes "elsazo:core", so ids
        // here must be given without a namespace.
        return new ItemEntry("elsazo:" + id, set);
    }

    // Builds the guide's sections; every call returns new, mutable entry lists.
    public static List<Section> getSections()
    {
        // Sections come back in the order written. The outer list from List.of cannot be modified,
        // so adding or removing a section means editing this table. Each call builds new Section
        // and ItemEntry objects.
        return List.of(
            new Section("welcome", "elsazo:guide_book", new ArrayList<>(List.of(
                createEntry("guide_book"))
            )),

            new Section("core", "elsazo:core", new ArrayList<>(List.of(
                createEntry("core", SignalType.BLAST_PROOF, SignalType.UPKEEP, SignalType.LIMITED))
            )),

            new Section("zone", "elsazo:stellarite_plating", new ArrayList<>(List.of(
                createEntry("stellarite_plating", SignalType.MODULE, SignalType.PERMANENT, SignalType.NO_EMC),
                createEntry("celestium_plating", SignalType.MODULE, SignalType.PERMANENT, SignalType.NO_EMC))
            )),

            new Section("chests", "elsazo:crystal_chest", new ArrayList<>(List.of(
                createEntry("basic_chest", SignalType.ZONE_ONLY, SignalType.BLAST_PROOF, SignalType.LIMITED),
                createEntry("crystal_chest", SignalType.ZONE_ONLY, SignalType.BLAST_PROOF, SignalType.LIMITED),
                createEntry("god_chest", SignalType.ZONE_ONLY, SignalType.BLAST_PROOF))
            )),

            new Section("books", "elsazo:book", new ArrayList<>(List.of(
                createEntry("book"))
            )),

            new Section("power", "elsazo:starbloom", new ArrayList<>(List.of(
                createEntry("starbloom", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED),
                createEntry("nova_star", SignalType.NO_EMC))
            )),

            new Section("ward", "elsazo:ward_shell_2", new ArrayList<>(List.of(
                createEntry("ward_shell_1", SignalType.MODULE),
                createEntry("ward_shell_2", SignalType.MODULE),
                createEntry("ward_shell_3", SignalType.MODULE),
                createEntry("ward_shell_4", SignalType.MODULE, SignalType.NO_EMC),
                createEntry("self_defense", SignalType.MODULE))
            )),

            new Section("alarm", "elsazo:tracker_ward", new ArrayList<>(List.of(
                createEntry("tripline", SignalType.MODULE),
                createEntry("tracker_ward", SignalType.MODULE))
            )),

            new Section("allies", "minecraft:player_head", new ArrayList<>()
            ),

            new Section("guilds", "minecraft:white_banner", new ArrayList<>()
            ),

            new Section("guards", "elsazo:barracks", new ArrayList<>(List.of(
                createEntry("barracks", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.BLAST_PROOF),
                createEntry("celestium_barracks", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.BLAST_PROOF),
                createEntry("guard_post", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.BLAST_PROOF))
            )),

            new Section("trinity", "elsazo:celestium_block", new ArrayList<>()
            ),

            new Section("forcefield", "elsazo:forcefield_emitter", new ArrayList<>(List.of(
                createEntry("forcefield_controller", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.BLAST_PROOF),
                createEntry("forcefield_emitter", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.BLAST_PROOF))
            )),

            new Section("theft", "elsazo:book", new ArrayList<>()
            ),

            new Section("siege", "elsazo:siege_charge", new ArrayList<>(List.of(
                createEntry("siege_charge", SignalType.RAID, SignalType.EXPLOSIVE))
            )),

            new Section("hijack", "elsazo:hijack_tool", new ArrayList<>(List.of(
                createEntry("hijack_tool", SignalType.RAID))
            )),

            new Section("pickup", "elsazo:pickup_tool", new ArrayList<>(List.of(
                createEntry("pickup_tool"))
            )),

            new Section("bounty", "elsazo:bounty_board", new ArrayList<>(List.of(
                createEntry("bounty_board", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF))
            )),

            new Section("drone", "elsazo:scout_drone", new ArrayList<>(List.of(
                createEntry("scout_drone", SignalType.RAID))
            )),

            new Section("gadgets", "elsazo:smoke_bomb", new ArrayList<>(List.of(
                createEntry("smoke_bomb", SignalType.RAID),
                createEntry("emp_grenade", SignalType.RAID),
                createEntry("recall_crystal"),
                createEntry("soul_seeker"),
                createEntry("ward_scanner"))
            )),

            new Section("stellarite", "elsazo:stellarite_ingot", new ArrayList<>(List.of(
                createEntry("stellarite_ore", SignalType.NO_EMC),
                createEntry("stellarite_bit", SignalType.NO_EMC),
                createEntry("stellarite_ingot", SignalType.NO_EMC),
                createEntry("stellarite_block", SignalType.NO_EMC),
                createEntry("celestium_ingot", SignalType.NO_EMC),
                createEntry("celestium_block", SignalType.NO_EMC))
            )),

            new Section("contract", "elsazo:stellarite_driller", new ArrayList<>(List.of(
                createEntry("contract"),
                createEntry("stellarite_driller", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.NO_EMC),
                createEntry("celestium_driller", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.NO_EMC),
                createEntry("astral_driller", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.UPKEEP, SignalType.NO_EMC))
            )),

            new Section("gear", "elsazo:celestium_sword", new ArrayList<>(List.of(
                createEntry("stellarite_helmet", SignalType.NO_EMC),
                createEntry("stellarite_chestplate", SignalType.NO_EMC),
                createEntry("stellarite_leggings", SignalType.NO_EMC),
                createEntry("stellarite_boots", SignalType.NO_EMC),
                createEntry("stellarite_sword", SignalType.NO_EMC),
                createEntry("stellarite_pickaxe", SignalType.NO_EMC),
                createEntry("stellarite_axe", SignalType.NO_EMC),
                createEntry("celestium_helmet", SignalType.NO_EMC),
                createEntry("celestium_chestplate", SignalType.NO_EMC),
                createEntry("celestium_leggings", SignalType.NO_EMC),
                createEntry("celestium_boots", SignalType.NO_EMC),
                createEntry("celestium_sword", SignalType.NO_EMC),
                createEntry("celestium_multitool", SignalType.NO_EMC),
                createEntry("celestium_pickaxe", SignalType.NO_EMC),
                createEntry("celestium_axe", SignalType.NO_EMC))
            )),

            new Section("mining", "elsazo:celestium_pickaxe", new ArrayList<>()
            ),

            new Section("storage", "elsazo:celestium_chest", new ArrayList<>(List.of(
                createEntry("stellarite_chest", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF),
                createEntry("celestium_chest", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF))
            )),

            new Section("ultima", "elsazo:ultima", new ArrayList<>(List.of(
                createEntry("ultima", SignalType.LIMITED, SignalType.NO_EMC),
                createEntry("soul_chest", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF),
                createEntry("soul", SignalType.NO_EMC),
                createEntry("ultima_obelisk", SignalType.NO_EMC))
            )),

            new Section("lore", "elsazo:celestium_heart", new ArrayList<>()
            ),

            new Section("realms", "elsazo:stargate", new ArrayList<>(List.of(
                createEntry("stargate", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF, SignalType.NO_EMC),
                createEntry("celestial_gate", SignalType.ZONE_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF, SignalType.NO_EMC),
                createEntry("stellarite_heart", SignalType.NO_EMC),
                createEntry("celestium_heart", SignalType.NO_EMC))
            )),

            new Section("trade", "elsazo:trade_block", new ArrayList<>(List.of(
                createEntry("trade_block", SignalType.NO_EMC))
            )),

            new Section("shop", "elsazo:shop", new ArrayList<>(List.of(
                createEntry("shop", SignalType.ZONE_ONLY, SignalType.OWNER_ONLY, SignalType.LIMITED, SignalType.BLAST_PROOF))
            )),
            new Section("market", "elsazo:market_board", new ArrayList<>(List.of(
                createEntry("market_board"))
            )),

            new Section("bloodmoon", "elsazo:ultima_obelisk", new ArrayList<>()
            ),

            new Section("raidlog", "minecraft:writable_book", new ArrayList<>()
            ),
            new Section("logout", "minecraft:chest", new ArrayList<>()
            ),

            new Section("map", "elsazo:special_map", new ArrayList<>(List.of(
                createEntry("special_map", SignalType.RAID))
            )),
            new Section("crafting", "elsazo:super_crafting_table", new ArrayList<>(List.of(
                createEntry("super_crafting_table"),
                createEntry("storage_gem"),
                createEntry("storage_gem_block"),
                createEntry("crystal_store_gem"),
                createEntry("solid_storage_cell"))
            )),

            new Section("commands", "minecraft:command_block", new ArrayList<>()
            )
        );
    }
}
