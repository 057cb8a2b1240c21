package dev.elsazo.boss;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The two guardians, each tied to its own realm dimension.
 */
public enum BossKind {

    /**
     * Each name is a dimension path under the elsazo namespace, for example elsazo:starfall.
     */
    STELLARITE("starfall"),
    CELESTIUM("celestial_throne");

    public final ResourceKey<Level> realm;

    BossKind(String dim) {
        this.realm = ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("elsazo", dim));
    }

    /** {@code "stellarite"} / {@code "celestium"}. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Stellarite always opens; Celestium only when the celestial gate
     * is the one used.
     */
    public boolean opensOn(boolean celestialGate) {
        return this == STELLARITE || celestialGate;
    }

    /** Which guardian a Realm belongs to, or {@code null} if it isn't one. */
    public static @Nullable BossKind ofRealm(ResourceKey<Level> dim) {
        // Any dimension that is not one of these realms, including the overworld, gives null.
        for (BossKind k : values()) if (k.realm.equals(dim)) return k;
        return null;
    }

    /** Parse {@link #key()} back; {@code null} for anything else. */
    public static @Nullable BossKind byKey(String s) {
        // Case is ignored, so "STELLARITE" also parses. A null or unknown string gives null.
        for (BossKind k : values()) if (k.key().equalsIgnoreCase(s)) return k;
        return null;
    }
}
