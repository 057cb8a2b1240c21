// Stand-in for authlib's GameProfile: plain, written from this mod's calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * Carries no property map, unlike authlib's GameProfile, which exposes one through getProperties.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public boolean isComplete() { return id != null && name != null && !name.isBlank(); }

    @Override public boolean equals(Object o) { return o instanceof GameProfile g && Objects.equals(g.id, id) && Objects.equals(g.name, name); }
    @Override public int hashCode() { return Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
