// Stand-in for Minecraft's Commands: plain, written from this mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

/**
 * The dispatcher starts empty here, while Minecraft's Commands registers every vanilla command
 * when constructed.
 */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    /** dispatcher */
    private final CommandDispatcher<CommandSourceStack> f_82090_ = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return f_82090_; }

    /** performPrefixedCommand: a leading slash is dropped */
    public int m_230957_(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        return m_242611_(f_82090_.parse(command, source), command);
    }

    /** performCommand: runs it; a syntax error or a failure is told to the source, and 0 returned */
    public int m_242611_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return f_82090_.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            // A literal message is sent here; Minecraft sends the translated "command failed" text
            // with the exception shown on hover.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);
        /** includeIntegrated */
        public final boolean f_82144_;
        /** includeDedicated */
        public final boolean f_82145_;
        CommandSelection(boolean integrated, boolean dedicated) { this.f_82144_ = integrated; this.f_82145_ = dedicated; }
    }
}
