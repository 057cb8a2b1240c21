// The stand-in host's scan of the class path for the @Mod class, the @Mod.EventBusSubscriber and the @GameTestHolder classes, as Forge's loader does.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModScan {
    static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    static final String GAME_TESTS = "Lnet/minecraftforge/gametest/GameTestHolder;";

    /** The names of the classes annotated @Mod, @Mod.EventBusSubscriber and @GameTestHolder, read without loading them. */
    final List<String> mods = new ArrayList<>();
    final List<String> subscribers = new ArrayList<>();
    final List<String> gameTestHolders = new ArrayList<>();
    /** The data and assets files of the mod (paths inside the class path), for the host to load. */
    final List<String> resources = new ArrayList<>();

    ModScan() throws IOException {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        String rel = root.relativize(file).toString().replace(File.separatorChar, '/');
                        if (rel.endsWith(".class")) {
                            try (InputStream in = Files.newInputStream(file)) {
                                read(in);
                            }
                        } else if (rel.startsWith("data/") || rel.startsWith("assets/")) {
                            resources.add(rel);
                        }
                    }
                }
            } else if (entry.endsWith(".jar") && Files.isRegularFile(root) && isModJar(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry je = e.nextElement();
                        if (je.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(je)) {
                                read(in);
                            }
                        } else if (!je.isDirectory() && (je.getName().startsWith("data/") || je.getName().startsWith("assets/"))) {
                            resources.add(je.getName());
                        }
                    }
                }
            }
        }
    }

    /** A jar is scanned only when it carries a mods.toml, as Forge only loads mod jars, or is the stand-ins' (the game's, Forge's and ProjectE's data). */
    private static boolean isModJar(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            return file.getEntry("META-INF/mods.toml") != null || file.getEntry("standin/Host.class") != null;
        }
    }

    private void read(InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    mods.add(name);
                } else if (SUBSCRIBER.equals(descriptor)) {
                    subscribers.add(name);
                } else if (GAME_TESTS.equals(descriptor)) {
                    gameTestHolders.add(name);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
