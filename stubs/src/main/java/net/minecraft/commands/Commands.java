// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.slf4j.Logger;

/** The server's command dispatcher, and running a typed command line through it. */
public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands this host holds, registered first; the host then posts RegisterCommandsEvent for the mods'. */
    public Commands() {
        // Minecraft registers all its built-in commands; only these two are here.
        net.minecraft.server.commands.WorldBorderCommand.register(dispatcher);
        net.minecraft.server.commands.ReloadCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); } // literal
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {                  // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }        // getDispatcher

    /** Runs "/cmd ..." or "cmd ...". */
    public int m_230957_(CommandSourceStack source, String command) {                     // performPrefixedCommand
        command = command.startsWith("/") ? command.substring(1) : command;
        return m_242611_(dispatcher.parse(command, source), command);
    }

    /** Posts CommandEvent (which may cancel or rewrite the parse), runs it, reports errors to the source; 0 on failure. */
    public int m_242611_(ParseResults<CommandSourceStack> parse, String command) {       // performCommand
        CommandSourceStack source = parse.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.getException() instanceof Exception e) throw e;
                return 1;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                // Minecraft styles the rest red and uses a translated marker; here it is plain
                // text.
                source.m_81352_(Component.m_237113_((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at) + e.getInput().substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237115_("command.failed"));
            return 0;
        }
    }
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
