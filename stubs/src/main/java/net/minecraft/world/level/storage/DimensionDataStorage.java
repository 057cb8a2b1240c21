// Stand-in for Minecraft's DimensionDataStorage: real behaviour, written from this mod's calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one level by name, loaded from and saved to NAME.dat in its data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    /** computeIfAbsent */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T found = m_164858_(load, name);
        if (found != null) return found;
        T made = create.get();
        m_164855_(name, made);
        return made;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            File f = file(name);
            if (f.exists()) {
                // Only IOException is caught, so a load function that throws propagates, and old
                // data is not upgraded by its DataVersion; Minecraft's storage does both.
                try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                    CompoundTag root = net.minecraft.nbt.NbtIo.m_128939_(in);
                    d = load.apply(root.m_128469_("data"));
                } catch (java.io.IOException e) {
                    System.err.println("Error loading saved data: " + name + ": " + e);
                }
            }
            cache.put(name, d);
        }
        return (T) d;
    }

    /** set */
    public synchronized void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** save: writes the dirty ones */
    public synchronized void m_78151_() {
        cache.forEach((name, d) -> { if (d != null) d.m_77757_(file(name)); });
    }
}
