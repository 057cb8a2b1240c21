// Stand-in for Minecraft's FriendlyByteBuf: real behaviour, written from this mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Minecraft's packet buffer over a real netty ByteBuf (it shares the wrapped buffer's bytes). */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends io.netty.buffer.DuplicatedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /**
     * Reads and writes move only this buffer's own reader and writer indices, while the bytes are
     * shared; Minecraft's FriendlyByteBuf passes every call to the wrapped buffer, indices
     * included, so there reads and writes also move the source's indices.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    // ---- var ints and longs ----
    public static int m_130053_(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }
    /** readVarInt */
    public int m_130242_() {
        int value = 0, size = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << size++ * 7;
            if (size > 5) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }
    public int readVarInt() { return m_130242_(); }
    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
        return this;
    }
    public FriendlyByteBuf writeVarInt(int value) { return m_130130_(value); }
    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << size++ * 7;
            if (size > 10) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }
    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) { writeByte((int) (value & 127L) | 128); value >>>= 7; }
        writeByte((int) value);
        return this;
    }
    /** writeVarIntArray */
    public FriendlyByteBuf m_130089_(int[] values) { m_130130_(values.length); for (int v : values) m_130130_(v); return this; }
    public FriendlyByteBuf writeVarIntArray(int[] values) { return m_130089_(values); }
    /** readVarIntArray */
    public int[] m_130100_() { return m_130116_(readableBytes()); }
    /** readVarIntArray(max) */
    public int[] m_130116_(int max) {
        int n = m_130242_();
        if (n > max) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = m_130242_();
        return out;
    }
    public int[] readVarIntArray(int max) { return m_130116_(max); }
    /** writeLongArray */
    public FriendlyByteBuf m_130091_(long[] values) { m_130130_(values.length); for (long v : values) writeLong(v); return this; }
    /** readLongArray */
    public long[] m_130094_() { int n = m_130242_(); long[] out = new long[n]; for (int i = 0; i < n; i++) out[i] = readLong(); return out; }
    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); writeBytes(bytes); return this; }
    /** readByteArray */
    public byte[] m_130052_() { byte[] b = new byte[m_130242_()]; readBytes(b); return b; }

    // ---- strings ----
    /** readUtf */
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }
    public String readUtf() { return m_130277_(); }
    /** readUtf(max) */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int len = m_130242_();
        // These length checks throw IllegalStateException, where Minecraft throws netty's
        // DecoderException, so a caller that catches DecoderException will not catch these.
        if (len > maxBytes) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxBytes + ")");
        if (len < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public String readUtf(int maxLength) { return m_130136_(maxLength); }
    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s) { return m_130070_(s); }
    /** writeUtf(s, max) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Minecraft throws netty's EncoderException for an overlong string; this stub throws
        // IllegalStateException instead.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { return m_130072_(s, maxLength); }
    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }
    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    // ---- values ----
    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }
    public UUID readUUID() { return m_130259_(); }
    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public FriendlyByteBuf writeUUID(UUID id) { return m_130077_(id); }
    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }
    public BlockPos readBlockPos() { return m_130135_(); }
    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) { writeLong(pos.m_121878_()); return this; }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return m_130064_(pos); }
    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return m_130066_(type); }
    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return m_130068_(value); }
    /** readNbt */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        byte type = readByte();
        if (type == 0) return null;
        readerIndex(start);
        // The tag is read with no size limit, unlike Minecraft, which caps a tag read from the
        // network with an NbtAccounter.
        try { return net.minecraft.nbt.NbtIo.m_128928_(new java.io.DataInputStream(new ByteBufInputStream(this))); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }
    public CompoundTag readNbt() { return m_130260_(); }
    /** writeNbt */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        try { net.minecraft.nbt.NbtIo.m_128941_(tag, new java.io.DataOutputStream(new ByteBufOutputStream(this))); }
        catch (IOException e) { throw new IllegalStateException(e); }
        return this;
    }
    public FriendlyByteBuf writeNbt(CompoundTag tag) { return m_130079_(tag); }
    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        // The item is read as a registry-name string, while Minecraft sends the item's numeric
        // registry id as a VarInt, so this stub's item bytes do not match the game's format.
        ResourceLocation id = m_130281_();
        int count = readByte();
        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        ItemStack stack = new ItemStack(item == null ? net.minecraft.world.item.Items.f_41852_ : item, count);
        stack.m_41751_(m_130260_());
        return stack;
    }
    public ItemStack readItem() { return m_130267_(); }
    /** writeItem */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) { writeBoolean(false); return this; }
        writeBoolean(true);
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // This stub writes the registry name as a string where Minecraft writes a VarInt registry
        // id, and it writes an unregistered item as air.
        m_130085_(id == null ? new ResourceLocation("air") : id);
        writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }
    public FriendlyByteBuf writeItem(ItemStack stack) { return m_130055_(stack); }
    /** readComponent */
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }
    /** writeComponent */
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }
    /** readDate */
    public Date m_130282_() { return new Date(readLong()); }
    /** writeDate */
    public FriendlyByteBuf m_130075_(Date d) { writeLong(d.getTime()); return this; }

    // ---- collections ----
    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {}

    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}

    /** readCollection */
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }
    /** writeCollection */
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T v : values) writer.accept(this, v);
    }
    /** readList */
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) { return m_236838_(ArrayList::new, reader); }
    /** readMap */
    public <K, V, M extends Map<K, V>> M m_236841_(IntFunction<M> factory, Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) {
        int n = m_130242_();
        M out = factory.apply(n);
        for (int i = 0; i < n; i++) { K k = keyReader.apply(this); out.put(k, valueReader.apply(this)); }
        return out;
    }
    /** readMap (HashMap) */
    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) { return m_236841_(HashMap::new, keyReader, valueReader); }
    /** writeMap */
    public <K, V> void m_236831_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keyWriter, BiConsumer<FriendlyByteBuf, V> valueWriter) {
        m_130130_(map.size());
        map.forEach((k, v) -> { keyWriter.accept(this, k); valueWriter.accept(this, v); });
    }
    /** readOptional */
    public <T> Optional<T> m_236860_(Function<FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty(); }
    /** writeOptional */
    public <T> void m_236835_(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        if (value.isPresent()) { writeBoolean(true); writer.accept(this, value.get()); } else writeBoolean(false);
    }
    /** readNullable */
    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }
    /** writeNullable */
    public <T> void m_182687_(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        if (value != null) { writeBoolean(true); writer.accept(this, value); } else writeBoolean(false);
    }
}
