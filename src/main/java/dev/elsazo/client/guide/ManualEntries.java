/*
 * Defines the manual's content as a fixed table built in code: chapters() returns the chapters in
 * display order, each with an icon id and zero or more item pages, and each page carries a set of
 * attribute flags. The private helpers it() and ch() keep the table short, with it() adding the
 * mod namespace to page ids and ch() copying pages into a list per chapter. Pages store only an id
 * string and look up their Item in the Forge registry when item() is called. Each flag supplies an
 * icon stack and a translation key derived from its constant name.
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

/** Chapters and item pages shown in the in-game manual. */
public final class ManualEntries {

    /** Attribute flags shown on an item page, each with its own icon. */
    public enum Signal {
        /**
         * Each flag wraps a vanilla item as its icon; the ItemStack is built once per constant
         * when the enum loads, so every page showing that flag shares the same stack object.
         */
        ZONE_ONLY(Items.f_42276_), OWNER_ONLY(Items.f_42680_),
        BLAST_PROOF(Items.f_41999_), LIMITED(Items.f_42351_),
        UPKEEP(Items.f_42524_), MODULE(Items.f_42617_),
        PERMANENT(Items.f_41829_), NO_EMC(Items.f_42127_),
        RAID(Items.f_42383_), EXPLOSIVE(Items.f_41996_);
        public final ItemStack icon;

        Signal(net.minecraft.world.item.Item icon) {
            this.icon = new ItemStack(icon);
        }

        public String key() {
            // Derived from the constant name, e.g. ZONE_ONLY gives
            // "manual.elsazo.signal.zone_only", so renaming a constant changes its translation
            // key.
            return "manual.elsazo.signal." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The id holds the full namespaced id, and the flag set is the one built by it(), stored
     * without a copy.
     */
    public record ItemPage(String id, EnumSet<Signal> signals) {
        public Item item() {
            // Resolved from the registry on every call rather than cached; the id splits at its
            // colon into namespace and path, so an id containing characters a resource location
            // rejects fails here, not when the page is built.
            return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        }
    }

    /**
     * The icon is a full id string kept unresolved here, and items may be empty, as for chapters
     * such as power or commands that have only a title and icon.
     */
    public record Chapter(String id, String icon, List<ItemPage> items) {
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ManualEntries() {
    }

    /**
     * Prepends "elsazo:", e.g. it("core", B, U, L) has id "elsazo:core". Repeated flags collapse
     * in the set, and no flags give an empty set.
     */
    private static ItemPage it(String id, Signal... s) {
        // Starts from an empty set and adds the flags, because EnumSet.copyOf throws on an empty
        // collection that is not an EnumSet, and many pages have no flags.
        EnumSet<Signal> set = EnumSet.noneOf(Signal.class);
        // List.of throws on a null element, so a null flag in the varargs fails the whole table
        // build.
        set.addAll(java.util.List.of(s));
        return new ItemPage("elsazo:" + id, set);
    }

    private static Chapter ch(String id, String icon, ItemPage... items) {
        // Copies the pages into an ArrayList, giving each chapter its own mutable list, while
        // List.of rejects a null page.
        return new Chapter(id, icon, new ArrayList<>(java.util.List.of(items)));
    }

    /**
     * Builds a new list on each call, in the chapter order given here. Chapter icons are full ids
     * with their namespace, because only it() adds the "elsazo:" prefix.
     */
    public static List<Chapter> chapters() {
        // Single-letter aliases for the flags keep each it() call in the table short.
        Signal Z = Signal.ZONE_ONLY, O = Signal.OWNER_ONLY, B = Signal.BLAST_PROOF,
                L = Signal.LIMITED, U = Signal.UPKEEP, M = Signal.MODULE, P = Signal.PERMANENT,
                N = Signal.NO_EMC, R = Signal.RAID, X = Signal.EXPLOSIVE;
        // The returned outer list is immutable and its order is the chapter order; chapter item
        // lists stay mutable, but each call rebuilds them, so changes to one result do not reach
        // the next.
        return List.of(
                ch("welcome", "elsazo:guide_book", it("guide_book")),
                ch("core", "elsazo:core", it("core", B, U, L)),
                ch("zone", "elsazo:stellarite_plating", it("stellarite_plating", M, P, N), it("celestium_plating", M, P, N)),
                ch("chests", "elsazo:crystal_chest", it("basic_chest", Z, B, L), it("crystal_chest", Z, B, L), it("god_chest", Z, B)),
                ch("books", "elsazo:book", it("book")),
                ch("power", "minecraft:sunflower"),
                ch("ward", "elsazo:ward_shell_2", it("ward_shell_1", M), it("ward_shell_2", M), it("ward_shell_3", M), it("ward_shell_4", M, N), it("self_defense", M)),
                ch("alarm", "elsazo:tracker_ward", it("tripline", M), it("tracker_ward", M)),
                ch("allies", "minecraft:player_head"),
                ch("guilds", "minecraft:white_banner"),
                ch("guards", "elsazo:barracks", it("barracks", Z, L, U, B), it("celestium_barracks", Z, L, U, B), it("guard_post", Z, O, B)),
                ch("trinity", "elsazo:celestium_block"),
                ch("forcefield", "elsazo:forcefield_emitter", it("forcefield_controller", Z, L, U, B), it("forcefield_emitter", Z, O, B)),
                ch("theft", "elsazo:book"),
                ch("siege", "elsazo:siege_charge", it("siege_charge", R, X)),
                ch("hijack", "elsazo:hijack_tool", it("hijack_tool", R)),
                ch("pickup", "elsazo:pickup_tool", it("pickup_tool")),
                ch("bounty", "elsazo:bounty_board", it("bounty_board", Z, O, L, B)),
                ch("drone", "elsazo:scout_drone", it("scout_drone", R)),
                ch("gadgets", "elsazo:smoke_bomb", it("smoke_bomb", R), it("emp_grenade", R), it("recall_crystal"), it("soul_seeker"), it("ward_scanner")),
                ch("stellarite", "elsazo:stellarite_ingot", it("stellarite_ore", N), it("stellarite_bit", N),
                        it("stellarite_ingot", N), it("stellarite_block", N), it("celestium_ingot", N), it("celestium_block", N)),
                ch("contract", "elsazo:stellarite_driller", it("contract"), it("stellarite_driller", Z, L, U, N),
                        it("celestium_driller", Z, L, U, N), it("astral_driller", Z, L, U, N)),
                ch("gear", "elsazo:celestium_sword", it("stellarite_helmet", N), it("stellarite_chestplate", N),
                        it("stellarite_leggings", N), it("stellarite_boots", N), it("stellarite_sword", N),
                        it("stellarite_pickaxe", N), it("celestium_helmet", N), it("celestium_chestplate", N),
                        it("celestium_leggings", N), it("celestium_boots", N), it("celestium_sword", N),
                        it("celestium_multitool", N), it("celestium_pickaxe", N)),
                ch("mining", "elsazo:celestium_pickaxe"),
                ch("ultima", "elsazo:ultima", it("ultima", L, N), it("soul_chest", Z, O, L, B), it("soul", N), it("ultima_obelisk", N)),
                ch("realms", "elsazo:stargate", it("stargate", Z, L, B, N), it("celestial_gate", Z, L, B, N),
                        it("stellarite_heart", N), it("celestium_heart", N)),
                ch("trade", "elsazo:trade_block", it("trade_block", N)),
                ch("shop", "elsazo:shop", it("shop", Z, O, L, B)),
                ch("market", "elsazo:market_board", it("market_board")),
                ch("bloodmoon", "elsazo:ultima_obelisk"),
                ch("raidlog", "minecraft:writable_book"),
                ch("logout", "minecraft:chest"),
                ch("map", "elsazo:special_map", it("special_map", R)),
                ch("crafting", "elsazo:super_crafting_table", it("super_crafting_table"), it("storage_gem"),
                        it("storage_gem_block"), it("crystal_store_gem"), it("solid_storage_cell")),
                ch("commands", "minecraft:command_block"));
    }
}
