/*
 * Holds one backpack entry per owner UUID in a map and converts it to and from a tag tree. get
 * looks the store up under DATA_NAME and hands load and the no-argument constructor to m_164861_
 * as its two factories. createPack and load both hook each entry's container so that item changes
 * call m_77762_ on the store. m_7176_ writes every entry into a "Packs" list, and load reads that
 * list back field for field.
 */
package dev.elsazo.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-wide saved store of backpacks, kept in the overworld's data storage.
 */
public class BackpackStore extends SavedData {
    private static final String DATA_NAME = "elsazo_backpacks";
    /**
     * Fixed size of every entry's container; m_7176_ stores slot indices as a byte, and load drops
     * any index at or above this count.
     */
    public static final int SLOT_COUNT = 41;

    /**
     * One backpack: owner, identity, name and created are fixed at construction, while dimension,
     * position, ultima and entityId stay writable.
     */
    public static final class BackpackEntry {
        public final UUID owner;
        public final UUID identity;
        public final String name;
        public ResourceKey<Level> dimension;
        public Vec3 position;
        public final long created;
        public final SimpleContainer items = new SimpleContainer(SLOT_COUNT);
        public boolean ultima;
        /**
         * Null when no entity is linked; m_7176_ then omits the "Entity" key, and load restores
         * null when that key is absent.
         */
        @Nullable public UUID entityId;

        BackpackEntry(UUID owner, UUID identity, String name, ResourceKey<Level> dimension, Vec3 position, long created) {
            this.owner = owner;
            this.identity = identity;
            this.name = name;
            this.dimension = dimension;
            this.position = position;
            this.created = created;
        }

        /**
         * True only when items.m_7983_() holds and the pack is not marked ultima.
         */
        public boolean canRemove() {
            return items.m_7983_() && !ultima;
        }
    }

    public final Map<UUID, BackpackEntry> packs = new HashMap<>();

    public static BackpackStore get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(BackpackStore::load, BackpackStore::new, DATA_NAME);
    }

    /**
     * Stamps created with the current wall-clock milliseconds. Entries are keyed by owner, so a
     * second pack for the same owner replaces the first entry in packs.
     */
    BackpackEntry createPack(UUID owner, UUID identity, String name, ResourceKey<Level> dimension, Vec3 position) {
        BackpackEntry entry = new BackpackEntry(owner, identity, name, dimension, position, System.currentTimeMillis());
        // The callback is attached before the entry is stored so later container changes reach
        // m_77762_; the explicit call below covers adding the entry itself.
        entry.items.m_19164_(container -> m_77762_());
        packs.put(owner, entry);
        m_77762_();
        return entry;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        for (BackpackEntry entry : packs.values()) {
            CompoundTag packTag = new CompoundTag();
            packTag.m_128362_("Owner", entry.owner);
            packTag.m_128362_("Identity", entry.identity);
            packTag.m_128359_("Name", entry.name);
            // Dimension is saved as its location string, and load rebuilds the key from this text
            // under Registries.f_256858_.
            packTag.m_128359_("Dim", entry.dimension.m_135782_().toString());
            packTag.m_128347_("X", entry.position.f_82479_);
            packTag.m_128347_("Y", entry.position.f_82480_);
            packTag.m_128347_("Z", entry.position.f_82481_);
            packTag.m_128356_("Created", entry.created);
            packTag.m_128379_("Ultima", entry.ultima);
            if (entry.entityId != null) {
                packTag.m_128362_("Entity", entry.entityId);
            }
            ListTag items = new ListTag();
            // Only stacks where m_41619_ is false are written, each with its index in a "Slot"
            // byte; indices 0 to 40 fit in a byte unchanged.
            for (int i = 0; i < SLOT_COUNT; i++) {
                ItemStack stack = entry.items.m_8020_(i);
                if (!stack.m_41619_()) {
                    CompoundTag itemTag = stack.m_41739_(new CompoundTag());
                    itemTag.m_128344_("Slot", (byte) i);
                    items.add(itemTag);
                }
            }
            packTag.m_128365_("Items", items);
            list.add(packTag);
        }
        tag.m_128365_("Packs", list);
        return tag;
    }

    private static BackpackStore load(CompoundTag tag) {
        BackpackStore store = new BackpackStore();
        // Reads "Packs" as a list of type 10 elements. If two entries share an owner, the one read
        // last wins, because each entry is put by owner.
        for (Tag element : tag.m_128437_("Packs", 10)) {
            CompoundTag packTag = (CompoundTag) element;
            ResourceKey<Level> dimension = ResourceKey.m_135785_(
                    Registries.f_256858_, new ResourceLocation(packTag.m_128461_("Dim")));
            BackpackEntry entry = new BackpackEntry(
                    packTag.m_128342_("Owner"), packTag.m_128342_("Identity"), packTag.m_128461_("Name"),
                    dimension, new Vec3(packTag.m_128459_("X"), packTag.m_128459_("Y"), packTag.m_128459_("Z")),
                    packTag.m_128454_("Created"));
            entry.ultima = packTag.m_128471_("Ultima");
            entry.entityId = packTag.m_128403_("Entity") ? packTag.m_128342_("Entity") : null;
            for (Tag itemElement : packTag.m_128437_("Items", 10)) {
                CompoundTag itemTag = (CompoundTag) itemElement;
                // Masking turns the signed byte back into 0 to 255. For example, byte -1 gives
                // 255, which fails the bound check and is skipped.
                int slot = itemTag.m_128445_("Slot") & 255;
                if (slot < SLOT_COUNT) {
                    entry.items.m_6836_(slot, ItemStack.m_41712_(itemTag));
                }
            }
            // The callback is attached only after the slots are filled, so restoring items does
            // not reach m_77762_ through it.
            entry.items.m_19164_(container -> store.m_77762_());
            store.packs.put(entry.owner, entry);
        }
        return store;
    }
}
