package dev.elsazo.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Whether this is a dev build: always outside production, otherwise the {@code dev} key of
 * {@code /elsazo_build.properties} (false when the file is missing or unreadable).
 */
public final class DevBuild {
    /**
     * Read once when the class initialises. Changing the properties file needs a restart.
     */
    public static final boolean IS_DEV = readDevFlag();

    private DevBuild() {}

    private static boolean readDevFlag() {
        // Outside production the file is never read.
        if (!FMLEnvironment.production) return true;     // dev environment: always dev
        try (InputStream in = DevBuild.class.getResourceAsStream("/elsazo_build.properties")) {
            if (in == null) return false;
            Properties props = new Properties();
            props.load(in);
            // The default is "false". parseBoolean ignores case, and any value other than "true"
            // gives false.
            return Boolean.parseBoolean(props.getProperty("dev", "false").trim());
        } catch (IOException e) {
            return false;
        }
    }
}
