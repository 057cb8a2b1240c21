// Stand-in for Minecraft's Holder: plain, written from this mod's calls.
package net.minecraft.core;

public interface Holder<T> {
    T m_203334_();

    /** direct: a holder of a value that is in no registry */
    static <T> Holder<T> m_205709_(T value) { return new Reference<>(value); }

    /** The members of the data registries' tags (damage types), by tag: filled by the host from the data packs. */
    java.util.Map<net.minecraft.tags.TagKey<?>, java.util.Set<net.minecraft.resources.ResourceLocation>> TAG_MEMBERS = new java.util.concurrent.ConcurrentHashMap<>();

    /** is(tag): tags are loaded by the host; a holder with none is in none */
    default boolean m_203656_(net.minecraft.tags.TagKey<T> tag) { return false; }

    /** is(key) */
    default boolean m_203565_(net.minecraft.resources.ResourceKey<T> key) { return false; }

    /** unwrapKey */
    default java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }

    class Reference<T> implements Holder<T> {
        private T value;

        public Reference(T value) {
            this.value = value;
        }

        private net.minecraft.resources.ResourceKey<T> key;

        public Reference(net.minecraft.resources.ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public net.minecraft.resources.ResourceKey<T> m_205785_() { return key; }

        @Override
        public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.ofNullable(key); }

        @Override
        public boolean m_203565_(net.minecraft.resources.ResourceKey<T> key) { return key.equals(this.key); }

        @Override
        public boolean m_203656_(net.minecraft.tags.TagKey<T> tag) {
            return key != null && TAG_MEMBERS.getOrDefault(tag, java.util.Set.of()).contains(key.m_135782_());
        }

        @Override
        public T m_203334_() {
            return value;
        }
    }
}
