// The stand-in host: one short main class that does what Forge and a dedicated server do for this mod, and no more.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Host {
    public final MinecraftServer server;
    public final IEventBus modBus;
    public final Object mod;
    private final Path runDir;
    private final List<ModConfig> configs;
    /** The class path's files that the scan found (the data that reload reads again). */
    private final List<String> resources;

    private Host(MinecraftServer server, IEventBus modBus, Object mod, Path runDir, List<ModConfig> configs, List<String> resources) {
        this.server = server;
        this.modBus = modBus;
        this.mod = mod;
        this.runDir = runDir;
        this.configs = configs;
        this.resources = resources;
    }

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        boolean gametest = List.of(args).contains("--gametest");
        // The GameTests play in a world of their own, so the user's run/ stays as it was.
        Host host = start(client, gametest ? Files.createTempDirectory("elsazo-gametest") : Path.of("run"));
        if (gametest) {
            boolean passed = GameTests.run(host.server).isEmpty();
            host.stop();
            System.exit(passed ? 0 : 1);
        }
        host.console(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    /** Loads the mod as Forge does, then starts the server with its levels. */
    public static Host start(boolean client, Path runDir) throws Exception {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModScan scan = new ModScan();
        Class<?> modClass = Class.forName(scan.mods.get(0));
        IEventBus modBus = BusBuilder.builder().build();
        FMLJavaModLoadingContext ctx = new FMLJavaModLoadingContext(modBus);
        Object mod = construct(modClass, ctx);
        for (String name : scan.subscribers) {
            Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (List.of(sub.value()).contains(FMLEnvironment.dist)) {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        for (ModConfig config : ctx.getConfigs()) {
            loadConfig(runDir.resolve("config").resolve(config.getFileName()), config.getSpec());
            modBus.post(new ModConfigEvent.Loading(config));
        }
        moze_intel.projecte.gameObjs.registries.PEItems.register();
        for (IForgeRegistry<?> registry : ForgeRegistries.ALL) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (client) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new RegisterGuiOverlaysEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new EntityRenderersEvent.AddLayers(Map.of(), Map.of(), null));
            modBus.post(new RegisterColorHandlersEvent.Block());
            modBus.post(new RegisterColorHandlersEvent.Item());
            modBus.post(new RegisterClientReloadListenersEvent());
        }
        modBus.post(new FMLLoadCompleteEvent());
        List<Recipe<?>> recipes = loadData(scan.resources, runDir.resolve("world").resolve("datapacks"));

        MinecraftServer server = new MinecraftServer(Files.createDirectories(runDir.resolve("world")));
        server.setServerThread(Thread.currentThread());
        server.m_129894_().m_44024_(recipes);
        List<ResourceKey<Level>> dimensions = new ArrayList<>(List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_));
        for (String path : scan.resources) {
            String[] p = path.split("/");
            if (p.length != 4 || !p[0].equals("data") || !p[3].endsWith(".json")) continue;
            ResourceLocation id = new ResourceLocation(p[1], p[3].substring(0, p[3].length() - 5));
            switch (p[2]) {
                case "damage_type" -> {
                    JsonObject json = read(path).getAsJsonObject();
                    server.registryAccess().m_175515_(Registries.f_268580_).register(id,
                            new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
                }
                case "advancements" -> server.m_129889_().add(new net.minecraft.advancements.Advancement(id));
                case "dimension" -> dimensions.add(ResourceKey.m_135785_(Registries.f_256858_, id));
                default -> { }
            }
        }
        // The game's own damage types (vanilla data, which the host has no copy of), as DamageSources makes them.
        for (java.lang.reflect.Field f : net.minecraft.world.damagesource.DamageTypes.class.getFields()) {
            ResourceLocation name = ((ResourceKey<?>) f.get(null)).m_135782_();
            if (!server.registryAccess().m_175515_(Registries.f_268580_).m_7804_(name)) {
                server.registryAccess().m_175515_(Registries.f_268580_).register(name, new DamageType(name.m_135815_(), 0.1f));
            }
        }
        BiomeModifiers.load(server, scan.resources);
        for (ResourceKey<Level> key : dimensions) {
            server.addLevel(new ServerLevel(server, key));
        }
        for (ServerLevel level : server.m_129785_()) {
            level.loadBlocks();
            net.minecraftforge.common.world.ForgeChunkManager.validateTickets(level);
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.DEDICATED));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Host(server, modBus, mod, runDir, ctx.getConfigs(), scan.resources);
    }

    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext ctx) throws ReflectiveOperationException {
        for (Constructor<?> c : modClass.getConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                return c.newInstance(ctx);
            }
        }
        return modClass.getConstructor().newInstance();
    }

    /** Reads the config file (flat "key = value" lines under [section] headers) into the spec, then writes it back whole (and on each save). */
    static void loadConfig(Path file, ForgeConfigSpec spec) throws IOException {
        Map<String, String> read = new HashMap<>();
        if (Files.exists(file)) {
            String section = "";
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).strip() + ".";
                } else if (!line.isEmpty() && !line.startsWith("#") && line.contains("=")) {
                    int eq = line.indexOf('=');
                    read.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                }
            }
        }
        for (Map.Entry<String, ForgeConfigSpec.ConfigValue<?>> e : spec.getValues().entrySet()) {
            if (read.containsKey(e.getKey())) {
                set(e.getValue(), read.get(e.getKey()));
            }
        }
        spec.setConfig(() -> {
            try {
                saveConfig(file, spec);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        saveConfig(file, spec);
    }

    private static void saveConfig(Path file, ForgeConfigSpec spec) throws IOException {
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues().values()) {
            List<String> path = value.getPath();
            String head = String.join(".", path.subList(0, path.size() - 1));
            if (!head.equals(section)) {
                out.append(section == null ? "" : "\n").append(head.isEmpty() ? "" : "[" + head + "]\n");
                section = head;
            }
            out.append(path.get(path.size() - 1)).append(" = ").append(toToml(value.get())).append('\n');
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
        written.put(file, Files.getLastModifiedTime(file));
    }

    /** Each config file's time as the host last wrote it: another time is an edit (see watchConfigs). */
    private static final Map<Path, java.nio.file.attribute.FileTime> written = new HashMap<>();

    /** Forge's config watcher: a file edited since the host wrote it is read again, corrected, written back, and Reloading posted. */
    private void watchConfigs() {
        try {
            for (ModConfig config : configs) {
                Path file = runDir.resolve("config").resolve(config.getFileName());
                if (Files.exists(file) && !Files.getLastModifiedTime(file).equals(written.get(file))) {
                    loadConfig(file, config.getSpec());
                    modBus.post(new ModConfigEvent.Reloading(config));
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Sets the value read; text of the wrong type goes in as it is, so the spec corrects it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(ForgeConfigSpec.ConfigValue value, String text) {
        Object current = value.get();
        Object parsed;
        try {
            JsonElement json = JsonParser.parseString(text);
            if (current instanceof Boolean) parsed = json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : text;
            else if (current instanceof Integer) parsed = json.getAsLong() == json.getAsInt() ? (Object) json.getAsInt() : (Object) json.getAsLong();
            else if (current instanceof Long) parsed = json.getAsLong();
            else if (current instanceof Double) parsed = json.getAsDouble();
            else if (current instanceof Enum<?> e) parsed = Enum.valueOf(e.getDeclaringClass(), json.getAsString());
            else if (current instanceof List<?>) {
                List<Object> list = new ArrayList<>();
                json.getAsJsonArray().forEach(el -> list.add(el.isJsonPrimitive() && el.getAsJsonPrimitive().isString() ? el.getAsString() : el.getAsNumber()));
                parsed = list;
            } else parsed = json.getAsString();
        } catch (RuntimeException wrongType) {
            parsed = text;
        }
        value.set(parsed);
    }

    private static String toToml(Object v) {
        if (v instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (v instanceof Enum<?> e) return "\"" + e.name() + "\"";
        if (v instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(o -> parts.add(toToml(o)));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(v);
    }

    /** Loads the mod's data that the code looks up: lang (for Component text), block and item tags, recipes, loot tables;
     *  from the class path and, as the game stacks them on it, the world's data packs (datapacks/PACK/data/NS/...). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Recipe<?>> loadData(List<String> resources, Path datapacks) throws IOException {
        List<String> files = new ArrayList<>(resources);
        List<java.net.URL> packs = new ArrayList<>();
        if (Files.isDirectory(datapacks)) {
            try (var dirs = Files.list(datapacks)) {
                for (Path pack : (Iterable<Path>) dirs.filter(d -> Files.isDirectory(d.resolve("data"))).sorted()::iterator) {
                    packs.add(pack.toUri().toURL());
                    try (var walk = Files.walk(pack.resolve("data"))) {
                        walk.filter(Files::isRegularFile).forEach(f -> files.add(pack.relativize(f).toString().replace(java.io.File.separatorChar, '/')));
                    }
                }
            }
        }
        data = new java.net.URLClassLoader(packs.toArray(java.net.URL[]::new), Host.class.getClassLoader());
        Map<String, String> lang = new HashMap<>();
        List<Recipe<?>> recipes = new ArrayList<>();
        for (String path : new java.util.LinkedHashSet<>(files)) {
            String[] p = path.split("/", 4);
            if (p.length < 4 || !path.endsWith(".json")) continue;
            String name = p[3].substring(0, p[3].length() - 5);
            // A file that fails is logged and skipped, as the game loads the rest.
            try {
                if (p[0].equals("assets") && p[2].equals("lang") && name.equals("en_us")) {
                    read(path).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                } else if (p[0].equals("data") && p[2].equals("tags") && (name.startsWith("blocks/") || name.startsWith("items/"))) {
                    boolean blocks = name.startsWith("blocks/");
                    ResourceLocation tag = new ResourceLocation(p[1], name.substring(name.indexOf('/') + 1));
                    for (JsonElement el : tagValues(path)) {
                        ResourceLocation id = new ResourceLocation(el.isJsonObject() ? el.getAsJsonObject().get("id").getAsString() : el.getAsString());
                        Block b = blocks && ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
                        Item i = !blocks && ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
                        if (b != null) {
                            b.builtInTags().add(TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), tag));
                        } else if (i != null) {
                            i.builtInTags().add(TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tag));
                        }
                    }
                } else if (p[0].equals("data") && p[2].equals("tags") && name.startsWith("damage_type/")) {
                    TagKey<DamageType> tag = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(p[1], name.substring(name.indexOf('/') + 1)));
                    for (JsonElement el : tagValues(path)) {
                        Holder.TAG_MEMBERS.computeIfAbsent(tag, t -> new java.util.HashSet<>()).add(new ResourceLocation(el.getAsString()));
                    }
                } else if (p[0].equals("data") && p[2].equals("recipes")) {
                    JsonObject json = read(path).getAsJsonObject();
                    RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.get("type").getAsString()));
                    if (serializer != null) {
                        recipes.add((Recipe<?>) serializer.m_6729_(new ResourceLocation(p[1], name), json));
                    } else {
                        System.out.println("Parsing error loading recipe " + p[1] + ":" + name + ": Invalid or unsupported recipe type '" + json.get("type").getAsString() + "'");
                    }
                } else if (p[0].equals("data") && p[2].equals("loot_tables")) {
                    // Each roll of each pool picks one of the pool's item entries (Block.getDrops applies their functions).
                    List<List<JsonObject>> rolls = new ArrayList<>();
                    for (JsonElement pool : read(path).getAsJsonObject().getAsJsonArray("pools")) {
                        List<JsonObject> entries = new ArrayList<>();
                        for (JsonElement el : pool.getAsJsonObject().getAsJsonArray("entries")) {
                            if (new ResourceLocation(el.getAsJsonObject().get("type").getAsString()).equals(new ResourceLocation("item"))) entries.add(el.getAsJsonObject());
                        }
                        for (int i = pool.getAsJsonObject().get("rolls").getAsInt(); i > 0; i--) rolls.add(entries);
                    }
                    Block.LOOT_TABLES.put(new ResourceLocation(p[1], name), rolls);
                }
            } catch (RuntimeException e) {
                System.out.println("Couldn't parse data file " + path + ": " + e);
            }
        }
        Language.m_128114_(new Language(lang));
        return recipes;
    }

    /** Where the data is read from: the class path, then the world's data packs that loadData found. */
    private static ClassLoader data = Host.class.getClassLoader();

    /** A tag's values from every data pack that has the tag (the mod's, the vanilla data and the world's), as tags merge. */
    static com.google.gson.JsonArray tagValues(String path) throws IOException {
        com.google.gson.JsonArray values = new com.google.gson.JsonArray();
        for (java.net.URL url : java.util.Collections.list(data.getResources(path))) {
            try (InputStream in = url.openStream()) {
                values.addAll(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values"));
            }
        }
        return values;
    }

    static JsonElement read(String path) throws IOException {
        try (InputStream in = data.getResourceAsStream(path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Reads console lines until `stop` or the end of the input. */
    public void console(Reader input) throws IOException {
        BufferedReader in = new BufferedReader(input);
        System.out.println("Stand-in host ready: a command, join NAME, leave NAME, op NAME, as NAME COMMAND, tick N, reload, stop");
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!run(line.strip())) break;
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // A slip in the line (a player not online, a word missing, not a number) is told, and the console goes on.
                System.out.println("Can't run \"" + line.strip() + "\": " + (e instanceof IndexOutOfBoundsException ? "a word is missing" : e.getMessage()));
            }
        }
    }

    /** Runs one console line; false after `stop` or once the server has halted. */
    public boolean run(String line) {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1]);
            case "leave" -> leave(w[1]);
            case "op" -> {
                server.m_6846_().m_5749_(player(w[1]).m_36316_());
                System.out.println("Made " + w[1] + " a server operator");
            }
            case "as" -> server.m_129892_().m_230957_(CommandSourceStack.of(player(w[1])), w[2]);
            case "tick" -> {
                for (int i = Integer.parseInt(w[1]); i > 0 && server.m_130010_(); i--) {
                    server.tickServer();
                    watchConfigs();
                    // A logged-in client ticks beside its server.
                    if (net.minecraft.client.Minecraft.m_91087_().f_91074_ != null) {
                        clientTick();
                    }
                }
            }
            case "reload" -> reload();
            case "stop" -> {
                stop();
                return false;
            }
            default -> server.m_129892_().m_230957_(server.m_129893_(), line);
        }
        // The server halted itself (the mod's scheduled restart): it stops as on `stop`.
        if (!server.m_130010_()) {
            stop();
            return false;
        }
        return true;
    }

    /** The game's reload: loads the data again (the class path's and the world's data packs), then syncs it to every player. */
    public void reload() {
        try {
            server.m_129894_().m_44024_(loadData(resources, runDir.resolve("world").resolve("datapacks")));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), null));
    }

    /** Logs a stand-in player in, with the same offline UUID each time for the same name. */
    public ServerPlayer join(String name) {
        if (server.m_6846_().m_11255_(name) != null) throw new IllegalArgumentException("A player named " + name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_129783_().m_7967_(p);
        server.m_6846_().addPlayer(p);
        if (SimpleChannel.localPlayer.get() == null) {
            SimpleChannel.localPlayer = () -> server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
        }
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), p));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        if (FMLEnvironment.dist == Dist.CLIENT && net.minecraft.client.Minecraft.m_91087_().f_91074_ == null) {
            client(p);
        }
        return p;
    }

    /** Logs this machine's client in as the player, as the game's client joins its server: a level of the
     *  player's dimension holding the recipes the server sends and the server's clock and day cycle rule, the local player at its place and look
     *  with its inventory, the game mode;
     *  what the client sends goes to the server as that player. */
    public net.minecraft.client.player.LocalPlayer client(ServerPlayer p) {
        var connection = new net.minecraft.client.multiplayer.ClientPacketListener();
        connection.m_105141_().m_44024_(server.m_129894_().m_44051_());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        mc.f_91073_ = new net.minecraft.client.multiplayer.ClientLevel(p.m_9236_().m_46472_(), connection);
        mc.f_91074_ = new net.minecraft.client.player.LocalPlayer(mc.f_91073_, connection, p.m_36316_());
        place(p);
        time(p.m_284548_());
        slots(p);
        mc.f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        SimpleChannel.localPlayer = () -> p;
        return mc.f_91074_;
    }

    /** The server's time packet: the client level takes the level's game time, day time and day cycle rule. */
    private static void time(ServerLevel l) {
        var c = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        c.m_104637_(l.m_46467_());
        c.m_104746_(l.m_46468_());
        c.daylight = l.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_);
    }

    /** The local player takes its server player's place and look, as the position packet brings it. */
    public static void place(ServerPlayer p) {
        net.minecraft.client.Minecraft.m_91087_().f_91074_.m_19890_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
    }

    /** The server player's slots that differ from the client player's, copied over, as the game's slot updates bring them. */
    private static void slots(ServerPlayer p) {
        var from = p.m_150109_();
        var to = net.minecraft.client.Minecraft.m_91087_().f_91074_.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) {
            if (!net.minecraft.world.item.ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
    }

    /** One tick of this machine's client, as the game's client runs it: first what the server sent (a new level when
     *  its player is in another dimension, as the respawn packet makes it; the chunks sent of its level; the slots that changed; its place and look, as
     *  the position packets bring them), then the level's clock (the server's every 20 ticks, as its time packet brings
     *  it; else one tick on, the day only under the day cycle rule, but for a new level, which has the server's) and the local
     *  player's tick, between the client tick events. */
    private void clientTick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        ServerPlayer p = player(mc.f_91074_.m_36316_().getName());
        boolean sameLevel = p.m_9236_().m_46472_().equals(mc.f_91073_.m_46472_());
        if (!sameLevel) client(p);
        for (var c : p.f_8906_.chunks.values()) if (c.m_62953_().m_46472_().equals(mc.f_91073_.m_46472_())) mc.f_91073_.m_7726_().chunks.put(c.m_7697_(), c);
        p.f_8906_.chunks.clear();
        slots(p);
        place(p);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
        if (server.m_129921_() % 20 == 0) time(p.m_284548_()); else if (sameLevel) mc.f_91073_.advanceTime();
        mc.f_91074_.m_8119_();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
    }

    public void leave(String name) {
        ServerPlayer p = player(name);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_36316_().getName().equals(name)) {
            // this machine's client leaves with its player
            mc.f_91080_ = null;
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.m_6846_().m_11286_(p);
        p.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    /** Stops the server: stopping events, saved data written. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.m_195514_(true, true, true);
        server.m_7570_(false);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
