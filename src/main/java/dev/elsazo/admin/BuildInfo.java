package dev.elsazo.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLEnvironment;

/** Whether the running jar is a developer build, read from {@code elsazo_build.properties}. */
public final class BuildInfo {
    /** True outside production, or when the bundled properties say {@code dev=true}. */
    public static final boolean DEV = load();

    private BuildInfo() {}

    private static boolean load() {
        // Not running from a production jar: always dev.
        if (!FMLEnvironment.production) return true;
        try (InputStream in = BuildInfo.class.getResourceAsStream("/elsazo_build.properties")) {
            // No properties file is treated as a production build.
            if (in == null) return false;
            Properties p = new Properties();
            p.load(in);
            // Anything but "true" (trimmed, any case) counts as false.
            return Boolean.parseBoolean(p.getProperty("dev", "false").trim());
        } catch (IOException e) {
            // An unreadable file is treated as a production build.
            return false;
        }
    }
}
