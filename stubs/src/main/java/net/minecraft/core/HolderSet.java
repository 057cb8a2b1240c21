// Stand-in for Minecraft's HolderSet: plain, written from this mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** size */
    default int m_203632_() {
        int size = 0;
        for (Holder<T> ignored : this) {
            size++;
        }
        return size;
    }

    /** A tag's members. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        /**
         * Contents are fixed at construction here; Minecraft binds a named set's contents later,
         * when tags load.
         */
        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents.addAll(contents);
        }

        /** key */
        public TagKey<T> m_203661_() {
            return key;
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
