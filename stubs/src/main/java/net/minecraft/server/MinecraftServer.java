// Stand-in for Minecraft's MinecraftServer: real behaviour, written from this mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The stand-in server: its levels by dimension, its players, a tick count and a task queue. */
public class MinecraftServer implements java.util.concurrent.Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList(this);
    private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Path worldDir;
    private Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    /** tickCount */
    protected int f_129766_;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // the world folder exists while a server runs (the mod writes files at its root)
        try { java.nio.file.Files.createDirectories(worldDir); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Adds a level (the host does this when it starts the server). */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return m_129880_(key); }
    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** levelKeys */
    public java.util.Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }
    /** getPlayerList */
    public net.minecraft.server.players.PlayerList m_6846_() { return playerList; }
    public net.minecraft.server.players.PlayerList getPlayerList() { return playerList; }
    /** getProfileCache */
    public net.minecraft.server.players.GameProfileCache m_129927_() { return profileCache; }
    /** getTickCount */
    public int m_129921_() { return f_129766_; }
    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11309_(); }
    /** isDedicatedServer */
    public boolean m_6982_() { return true; }
    /** isSingleplayer */
    public boolean m_129792_() { return false; }
    /** isRunning */
    public boolean m_130010_() { return running; }
    /** halt */
    public void m_7570_(boolean wait) { running = false; }
    /** getWorldPath */
    public Path m_129843_(net.minecraft.world.level.storage.LevelResource r) { return worldDir.resolve(r.m_78187_()).normalize(); }
    /** getServerDirectory */
    public java.io.File m_6237_() { return worldDir.toFile(); }

    /** isSameThread */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    /** Makes the current thread the server thread (the host calls this from its loop). */
    public void setServerThread(Thread t) { serverThread = t; }

    /** execute: run now on the server thread, else queued for the next tick */
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }
    /** submit */
    public java.util.concurrent.CompletableFuture<Void> m_18707_(Runnable task) { return java.util.concurrent.CompletableFuture.runAsync(task, this); }
    /** tell: queue for the next tick */
    public void m_6937_(Runnable task) { synchronized (tasks) { tasks.add(task); } }

    /**
     * tickServer: one server tick as Forge runs it: ServerTickEvent START, the queued tasks, each level's
     * tick between its LevelTickEvent START and END, then ServerTickEvent END.
     */
    public void m_5705_(java.util.function.BooleanSupplier haveTime) {
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        bus.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, haveTime, this));
        f_129766_++;
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) break;
            r.run();
        }
        for (ServerLevel level : new java.util.ArrayList<>(levels.values())) {
            bus.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            bus.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.END, level, haveTime));
        }
        bus.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, haveTime, this));
    }

    /** One server tick (see m_5705_). */
    public void tickServer() { m_5705_(() -> true); }

    /** saveEverything: writes every level's saved data */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.m_8643_(null, flush, false);
        return true;
    }

    /** getCommands */
    public net.minecraft.commands.Commands m_129892_() { return commands; }
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    /** createCommandSourceStack: the console */
    public net.minecraft.commands.CommandSourceStack m_129893_() {
        ServerLevel o = m_129783_();
        return new net.minecraft.commands.CommandSourceStack(net.minecraft.commands.CommandSource.console(), o == null ? net.minecraft.world.phys.Vec3.f_82478_ : net.minecraft.world.phys.Vec3.m_82528_(o.m_220360_()), net.minecraft.world.phys.Vec2.f_82462_, o, 4, "Server", net.minecraft.network.chat.Component.m_237113_("Server"), this, null);
    }

    public Collection<ServerLevel> levels() { return levels.values(); }
    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();
    /** registryAccess */
    public net.minecraft.core.RegistryAccess m_206579_() { return registryAccess; }
    public net.minecraft.core.RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return m_129921_(); }
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    /** getRecipeManager */
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() { return recipeManager; }
    private final net.minecraft.server.ServerAdvancementManager advancementManager = new net.minecraft.server.ServerAdvancementManager();
    /** getAdvancements */
    public net.minecraft.server.ServerAdvancementManager m_129889_() { return advancementManager; }
}
