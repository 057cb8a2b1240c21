// Stand-in for Minecraft's Ingredient: real behaviour, written from this mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Items by id, or an item tag; empty matches only an empty stack. */
public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of(), List.of());

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty() && tags.isEmpty()) return stack.m_41619_();
        if (stack.m_41619_()) return false;
        for (Item item : items) if (stack.m_150930_(item)) return true;
        for (TagKey<Item> tag : tags) if (stack.m_204117_(tag)) return true;
        return false;
    }

    /** isEmpty */
    public boolean m_43947_() {
        return items.isEmpty() && tags.isEmpty();
    }

    /** getItems: one stack of each matching item, the listed items first, then the tags' items */
    public ItemStack[] m_43908_() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) stacks.add(new ItemStack(item));
        // A tag with no items adds nothing here. Forge instead shows a barrier stack named after
        // the empty tag.
        for (TagKey<Item> tag : tags) {
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                if (item.builtInTags().contains(tag)) stacks.add(new ItemStack(item));
            }
        }
        return stacks.toArray(new ItemStack[0]);
    }

    /** fromJson(element, allowEmpty) */
    public static Ingredient m_288218_(JsonElement json, boolean allowEmpty) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        JsonArray values = new JsonArray();
        if (json.isJsonArray()) values = json.getAsJsonArray(); else values.add(json);
        for (JsonElement e : values) {
            JsonObject o = e.getAsJsonObject();
            // An entry with both item and tag is read as an item here, whereas the game throws.
            // The game also rejects minecraft:air, which this accepts.
            if (o.has("item")) {
                ResourceLocation id = new ResourceLocation(o.get("item").getAsString());
                Item item = ForgeRegistries.ITEMS.getValue(id);
                if (!ForgeRegistries.ITEMS.containsKey(id)) throw new JsonSyntaxException("Unknown item '" + id + "'");
                items.add(item);
            } else if (o.has("tag")) {
                tags.add(ItemTags.create(new ResourceLocation(o.get("tag").getAsString())));
            } else {
                throw new JsonSyntaxException("Expected item or tag");
            }
        }
        if (!allowEmpty && items.isEmpty() && tags.isEmpty()) throw new JsonSyntaxException("Item array cannot be empty");
        return new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

    /** fromNetwork: the items are sent one by one */
    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        // Forge sends -1 to mark a custom ingredient and then reads it by its serializer. Here a
        // count of -1 runs the loop zero times and gives an empty ingredient.
        int n = buf.m_130242_();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < n; i++) items.add(buf.m_130267_().m_41720_());
        return new Ingredient(List.copyOf(items), List.of());
    }

    /** toNetwork */
    public void m_43923_(FriendlyByteBuf buf) {
        List<Item> all = new ArrayList<>(items);
        for (TagKey<Item> tag : tags)
            for (Item item : ForgeRegistries.ITEMS.getValues()) if (new ItemStack(item).m_204117_(tag)) all.add(item);
        buf.m_130130_(all.size());
        for (Item item : all) buf.m_130055_(new ItemStack(item));
    }
}
