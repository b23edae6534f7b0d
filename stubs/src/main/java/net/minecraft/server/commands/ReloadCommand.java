// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;

/** /reload (operators, level 2): the data packs found again and the server's data read again through them. */
public final class ReloadCommand {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ReloadCommand() { }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(c -> {
            CommandSourceStack source = c.getSource();
            source.m_288197_(() -> Component.m_237115_("commands.reload.success"), true);
            try {
                // Minecraft reloads asynchronously and reports a failure later; here the reload
                // runs to the end inside the command.
                source.m_81377_().reloadResources();
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to execute reload", e);
                source.m_81352_(Component.m_237115_("commands.reload.failure"));
            }
            return 0;
        }));
    }
}
