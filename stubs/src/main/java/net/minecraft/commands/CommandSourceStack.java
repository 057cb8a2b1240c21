// Stand-in for Minecraft's CommandSourceStack: real behaviour, written from this mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Switching level here keeps the position as is, while Minecraft rescales x and z by the two
 * dimensions' coordinate scale.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    /** ERROR_NOT_PLAYER */
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("A player is required to run this command here"));
    /** ERROR_NOT_ENTITY */
    public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, pos, rot, level, permission, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source; this.worldPosition = pos; this.rotation = rot; this.level = level; this.permissionLevel = permission;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }

    /** The source stack of a player: its permission is the op level (4) when op, else 0. */
    public static CommandSourceStack of(ServerPlayer p) {
        // A player with op level 1 to 3 gets permission 0 here, whereas Minecraft gives the
        // player's actual op level.
        return new CommandSourceStack(new CommandSource() {
            @Override public void m_213846_(Component message) { p.m_213846_(message); }
            // Always true here; Minecraft's player accepts success messages only while the
            // sendCommandFeedback game rule is on.
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return true; }
        }, p.m_20182_(), new Vec2(p.m_146909_(), p.m_146908_()), p.m_284548_(), p.m_20310_(4) ? 4 : 0, p.m_36316_().getName(), p.m_5446_(), p.f_8924_, p);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) { return new CommandSourceStack(source, worldPosition, rotation, this.level, level, textName, displayName, server, entity, silent); }
    /** withMaximumPermission */
    public CommandSourceStack m_81358_(int level) { return level <= permissionLevel ? this : m_81325_(level); }
    /** withEntity */
    public CommandSourceStack m_81329_(Entity e) { return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, e.m_7755_().getString(), e.m_5446_(), server, e, silent); }
    /** withPosition */
    public CommandSourceStack m_81348_(Vec3 pos) { return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, silent); }
    /** withLevel */
    public CommandSourceStack m_81327_(ServerLevel l) { return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity, silent); }
    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() { return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true); }

    /** getTextName */
    public String m_81368_() { return textName; }
    /** getDisplayName */
    public Component m_81357_() { return displayName; }
    /** getServer */
    public MinecraftServer m_81377_() { return server; }
    /** getLevel */
    public ServerLevel m_81372_() { return level; }
    /** getPosition */
    public Vec3 m_81371_() { return worldPosition; }
    /** getRotation */
    public Vec2 m_81376_() { return rotation; }
    /** getEntity */
    public Entity m_81373_() { return entity; }
    /** getEntityOrException */
    public Entity m_81374_() throws CommandSyntaxException {
        if (entity == null) throw f_81287_.create();
        return entity;
    }
    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw f_81286_.create();
    }
    /** getPlayer */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }
    /** isPlayer */
    public boolean m_230897_() { return entity instanceof ServerPlayer; }
    @Override public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft also relays the message to operators when
        // it is true and the source informs admins.
        if (source.m_6999_() && !silent) source.m_213846_(message.get());
    }
    /** sendFailure */
    public void m_81352_(Component message) {
        if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(net.minecraft.ChatFormatting.RED));
    }
    /** sendSystemMessage */
    public void m_243053_(Component message) { if (!silent) source.m_213846_(message); }

    @Override public Collection<String> m_5982_() {
        return server == null ? java.util.List.of() : java.util.Arrays.asList(server.m_6846_().m_11291_());
    }
}
