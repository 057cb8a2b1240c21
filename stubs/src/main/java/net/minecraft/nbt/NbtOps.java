// Stand-in for Minecraft's NbtOps: plain, written from this mod's calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/** NBT as a codec format. */
public class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE */
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }
}
