/*
 * World-level saved data that holds every vault, keyed by owner UUID and then by ChestType, and
 * kept in the overworld's data storage under one name. Vaults are created lazily, and the data is
 * marked dirty when a vault is created or an owner is removed. Saving writes the vault list, and
 * loading rebuilds the two-level map from it.
 */
package dev.elsazo.storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VaultSavedData extends SavedData {
    private static final String DATA_NAME = "elsazo_storage";
    private final Map<UUID, EnumMap<ChestType, ItemStorage>> vaultsByOwner = new HashMap<>();

    public static VaultSavedData get(MinecraftServer server) {
        // Always reads the overworld's storage, whichever level the caller is in.
        return server.m_129783_().m_8895_().m_164861_(VaultSavedData::loadVaults, VaultSavedData::new, DATA_NAME);
    }

    @Nullable
    public ItemStorage getVault(UUID owner, ChestType type) {
        EnumMap<ChestType, ItemStorage> ownerVaults = this.vaultsByOwner.get(owner);
        return ownerVaults == null ? null : ownerVaults.get(type);
    }

    public ItemStorage getOrCreateVault(UUID owner, ChestType type) {
        // Dirty is set only when a new vault is created; an existing vault is returned without
        // marking anything.
        return this.vaultsByOwner.computeIfAbsent(owner, ignored -> new EnumMap<>(ChestType.class))
                .computeIfAbsent(type, ignored -> {
                    m_77762_();
                    return new ItemStorage(this, owner, type);
                });
    }

    public List<ItemStorage> getAllVaults() {
        List<ItemStorage> allVaults = new ArrayList<>();
        this.vaultsByOwner.values().forEach(ownerVaults -> allVaults.addAll(ownerVaults.values()));
        return allVaults;
    }

    public void removeAll(UUID owner) {
        if (this.vaultsByOwner.remove(owner) != null) {
            m_77762_();
        }
    }

    @Override
    @NotNull
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag vaults = new ListTag();
        for (ItemStorage vault : getAllVaults()) {
            // A vault is skipped only when hasItems() is false and isEmpty() is true.
            if (vault.hasItems() || !vault.isEmpty()) {
                vaults.add(vault.save());
            }
        }
        tag.m_128365_("vaults", vaults);
        return tag;
    }

    private static VaultSavedData loadVaults(CompoundTag tag) {
        VaultSavedData data = new VaultSavedData();
        ListTag vaults = tag.m_128437_("vaults", 10);
        for (int index = 0; index < vaults.size(); index++) {
            ItemStorage vault = ItemStorage.load(data, vaults.m_128728_(index));
            data.vaultsByOwner
                    .computeIfAbsent(vault.owner, ignored -> new EnumMap<>(ChestType.class))
                    .put(vault.type, vault);
        }
        return data;
    }
}
