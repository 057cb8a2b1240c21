// Stand-in for Forge's Capability: plain, written from this mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.function.Function;

import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * A capability key. In place of Forge's AttachCapabilitiesEvent, a capability may carry what it
 * attaches to each owner (an entity, say); {@link #attachedTo} hands that out.
 */
public class Capability<T> {
    private final String name;
    @Nullable
    private final Function<Object, T> attach;

    public Capability(String name) {
        this(name, null);
    }

    public Capability(String name, @Nullable Function<Object, T> attach) {
        this.name = name;
        this.attach = attach;
    }

    public String getName() {
        return name;
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    /** What this capability attaches to the owner, empty when it attaches nothing to it. */
    public LazyOptional<T> attachedTo(Object owner) {
        if (attach == null) {
            return LazyOptional.empty();
        }
        T value = attach.apply(owner);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> value);
    }

    @Override
    public String toString() {
        return name;
    }
}
