// Stand-in for Minecraft's NonNullList: real behaviour, written from this mod's calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list that holds no nulls; the fixed-size form is filled with a default. */
public class NonNullList<T> extends AbstractList<T> {
    private final List<T> list;
    private final T defaultValue;

    protected NonNullList(List<T> list, T defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        // This list can still grow or shrink, whereas Minecraft backs a sized list with a
        // fixed-size array, so add or remove there throws UnsupportedOperationException.
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public T set(int index, T value) {
        return list.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, T value) {
        list.add(index, Objects.requireNonNull(value));
    }

    @Override
    public T remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        if (defaultValue == null) {
            list.clear();
        } else {
            Collections.fill(list, defaultValue);
        }
    }
}
