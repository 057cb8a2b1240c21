package dev.elsazo.boss;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The two realm boss events, and the dimension each one is hunted in. */
public enum BossType {
    /**
     * The string is the realm path in the elsazo namespace; changing it changes the dimension key.
     * The constant name also feeds key().
     */
    STELLARITE("starfall"),
    CELESTIUM("celestial_throne");

    public final ResourceKey<Level> realm;

    BossType(String realmPath) {
        this.realm = ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("elsazo", realmPath));
    }

    /** The lower-case name of this event. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Stellarite always opens; the other event only once Stellarite has been cleared. */
    public boolean opensOn(boolean stellariteCleared) {
        return this == STELLARITE || stellariteCleared;
    }

    /**
     * Null for any dimension that is not a boss realm.
     */
    @Nullable
    public static BossType ofRealm(ResourceKey<Level> level) {
        for (BossType type : values()) {
            if (type.realm.equals(level)) return type;
        }
        return null;
    }

    /**
     * Matches ignoring case. An unknown key, or null, gives null.
     */
    @Nullable
    public static BossType byKey(String key) {
        for (BossType type : values()) {
            if (type.key().equalsIgnoreCase(key)) return type;
        }
        return null;
    }
}
