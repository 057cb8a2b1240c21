// Stand-in for Minecraft's GameProfileArgument: real behaviour, written from this mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/** A player name (looked up among online players, then the profile cache), or @a, @s, @p. */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    /** ERROR_UNKNOWN_PLAYER */
    public static final SimpleCommandExceptionType f_94580_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("That player does not exist"));

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).m_6474_(ctx.getSource());
    }

    /** gameProfile */
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        // Only the one letter after '@' is read here; Minecraft parses full selectors, including
        // bracketed arguments and @r.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            return source -> {
                List<GameProfile> out = new ArrayList<>();
                switch (kind) {
                    case 'a' -> { for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) out.add(p.m_36316_()); }
                    // @p gives the source's own player here; Minecraft picks the player nearest
                    // the source position.
                    case 's', 'p' -> out.add(source.m_81375_().m_36316_());
                    default -> throw f_94580_.create();
                }
                if (out.isEmpty()) throw f_94580_.create();
                return out;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
            if (online != null) return List.of(online.m_36316_());
            return List.of(source.m_81377_().m_129927_().m_10996_(name).orElseThrow(f_94580_::create));
        };
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online names are offered here; Minecraft also suggests selectors such as @a.
        if (context.getSource() instanceof SharedSuggestionProvider p) return SharedSuggestionProvider.m_82970_(p.m_5982_(), builder);
        return Suggestions.empty();
    }

    @FunctionalInterface
    public interface Result {
        /** getNames */
        Collection<GameProfile> m_6474_(CommandSourceStack source) throws CommandSyntaxException;
    }
}
