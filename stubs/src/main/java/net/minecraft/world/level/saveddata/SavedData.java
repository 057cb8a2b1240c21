// Stand-in for Minecraft's SavedData: real behaviour, written from this mod's calls.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() { m_77760_(true); }
    public void setDirty() { m_77762_(); }
    /** setDirty(flag) */
    public void m_77760_(boolean v) { dirty = v; }
    /** isDirty */
    public boolean m_77764_() { return dirty; }

    /** save(file): written as a compressed NBT file when dirty */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) { net.minecraft.nbt.NbtIo.m_128947_(root, out); }
        } catch (IOException e) {
            System.err.println("Could not save data " + this + ": " + e);
        }
        m_77760_(false);
    }
}
