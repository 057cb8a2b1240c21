package dev.elsazo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dev.elsazo.network.NetworkHandler;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.ultima.SoulLedger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;

import standin.Host;

/**
 * The mod, started once for the whole test run through the stand-in host's own start code, and
 * the few ways the tests drive it as the host would: console lines, players, ticks.
 */
public final class TestHost {
    public static final Host HOST = start();

    private TestHost() {}

    private static Host start() {
        try {
            Host host = Host.start(false, Files.createTempDirectory("elsazo-run"));
            // A run near the configured weekly restart must not stop the shared server (config reloads included);
            // the auto restart test turns it on for itself.
            dev.elsazo.CommonConfig.autoRestartEnabled.set(false);
            dev.elsazo.admin.AutoRestart.enabled = false;
            return host;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static MinecraftServer server() {
        return HOST.server;
    }

    public static ServerLevel overworld() {
        return HOST.server.m_129783_();
    }

    /** The online player of that name, logging it in first if it is not online. */
    public static ServerPlayer player(String name) {
        ServerPlayer p = HOST.server.m_6846_().m_11255_(name);
        return p != null ? p : HOST.join(name);
    }

    /** Runs one console line (a command, join, leave, as, tick) and returns what was printed. */
    public static String console(String line) {
        return printed(() -> HOST.run(line));
    }

    /** Runs a command as the player (logged in first if needed) and returns what was printed. */
    public static String as(String name, String command) {
        player(name);
        return console("as " + name + " " + command);
    }

    /** Sends a message to the server as the player's client does, through the mod's channel; returns what was printed. */
    public static String send(ServerPlayer p, Object message) {
        var old = SimpleChannel.localPlayer;
        SimpleChannel.localPlayer = () -> p;
        try {
            return printed(() -> NetworkHandler.CHANNEL.sendToServer(message));
        } finally {
            SimpleChannel.localPlayer = old;
        }
    }

    private static boolean clientSetUp;

    /** Runs the action with this machine's client logged in as the player (the client dist set only while it runs,
     *  as the game's single player runs both sides); returns the screen open at its end. */
    public static Screen client(ServerPlayer p, Runnable action) {
        var dist = FMLEnvironment.dist;
        var old = SimpleChannel.localPlayer;
        Minecraft mc = Minecraft.m_91087_();
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            if (!clientSetUp) {
                clientSetUp = true;
                dev.elsazo.client.ClientRegistrationEvents.onClientSetup(new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
            }
            HOST.client(p);
            action.run();
            return mc.f_91080_;
        } finally {
            FMLEnvironment.dist = dist;
            SimpleChannel.localPlayer = old;
            mc.f_91080_ = null;
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        }
    }

    /** Presses the open screen's first active button showing that text, as a click on it does; returns what was printed. */
    public static String press(String text) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        Button button = (Button) screen.m_6702_().stream().filter(w -> w instanceof Button && w.f_93623_ && w.m_6035_().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("No active button " + text + " among "
                        + screen.m_6702_().stream().map(w -> w.m_6035_().getString()).toList()));
        return printed(button::m_5691_);
    }

    /** From now on keeps, in the list returned, what the server sends the player instead of sending it. */
    public static List<Packet<?>> sentTo(ServerPlayer p) {
        List<Packet<?>> sent = new ArrayList<>();
        p.f_8906_ = new ServerGamePacketListenerImpl(p) {
            @Override public void send(Packet<?> packet, PacketSendListener callback) { sent.add(packet); }
        };
        return sent;
    }

    /** Types the text into the open screen's first text box. */
    public static void type(String text) {
        Minecraft.m_91087_().f_91080_.m_6702_().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().m_94144_(text);
    }

    /** Uses the stack, put in the player's main hand, on the block at pos as the server does on a right-click with it. */
    public static InteractionResult use(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    /** Places a core for the player at pos as the server does on a right-click with the core item. */
    public static InteractionResult placeCore(ServerPlayer p, BlockPos pos) {
        p.m_6021_(pos.m_123341_() + 2.5, pos.m_123342_(), pos.m_123343_() + 2.5);
        return use(p, new ItemStack(ItemRegistry.coreItem.get()), pos);
    }

    /** Right-clicks the block at pos in the player's level with the main hand, as the game does; returns the block's answer. */
    public static InteractionResult click(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.m_284548_();
        return level.m_8055_(pos).m_60734_().m_6227_(level.m_8055_(pos), level, pos, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** Posts the player's break of that block on the Forge bus, as the game does before breaking it; returns whether it was cancelled. */
    public static boolean breakCancelled(ServerPlayer p, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent e = new BlockEvent.BreakEvent(overworld(), pos, state, p);
        MinecraftForge.EVENT_BUS.post(e);
        return e.isCanceled();
    }

    /** Runs body on an empty Ultima ledger (no Ultima, no souls), putting the server's ledger back after. */
    public static void noUltima(Runnable body) {
        SoulLedger l = SoulLedger.load(server());
        CompoundTag saved = l.m_7176_(new CompoundTag());
        try {
            l.reset();
            l.souls.clear();
            body.run();
        } finally {
            l.readFrom(saved);
        }
    }

    /** What the mod printed to the console and to players while the action ran. */
    public static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }
}
