// Stand-in for Forge's LazyOptional: plain, written from this mod's calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value made on first use, which its owner can invalidate. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private Supplier<T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T get() {
        if (!resolved && supplier != null) {
            value = supplier.get();
            resolved = true;
        }
        return supplier == null ? null : value;
    }

    public boolean isPresent() {
        return get() != null;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(get());
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) {
            consumer.accept(v);
        }
    }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T v = get();
        return v == null ? empty() : of(() -> mapper.apply(v));
    }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }

    /**
     * Unlike Forge's, this tells no listeners, since there is no addListener; it only drops the
     * supplier, so later calls act empty.
     */
    public void invalidate() {
        supplier = null;
        value = null;
    }
}
