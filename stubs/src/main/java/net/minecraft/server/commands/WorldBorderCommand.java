// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.border.WorldBorder;

/** /worldborder set|center|get (operators, level 2): the overworld's border, which the server has the other levels follow. */
public final class WorldBorderCommand {
    private static final SimpleCommandExceptionType ERROR_SAME_CENTER = new SimpleCommandExceptionType(Component.m_237115_("commands.worldborder.center.failed"));
    private static final SimpleCommandExceptionType ERROR_SAME_SIZE = new SimpleCommandExceptionType(Component.m_237115_("commands.worldborder.set.failed.nochange"));
    private static final SimpleCommandExceptionType ERROR_TOO_SMALL = new SimpleCommandExceptionType(Component.m_237115_("commands.worldborder.set.failed.small"));
    private static final DynamicCommandExceptionType ERROR_TOO_BIG = new DynamicCommandExceptionType(max -> Component.m_237110_("commands.worldborder.set.failed.big", max));

    private WorldBorderCommand() { }

    /**
     * Only set (without a time), center and get are registered in this stub; the game's command
     * also has add, damage, warning and a timed set.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("worldborder").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("distance", DoubleArgumentType.doubleArg(-WorldBorder.f_156701_, WorldBorder.f_156701_))
                        .executes(c -> setSize(c.getSource(), DoubleArgumentType.getDouble(c, "distance")))))
                .then(Commands.m_82127_("center").then(Commands.m_82129_("pos", new Column())
                        .executes(c -> setCenter(c.getSource(), c.getArgument("pos", double[].class)))))
                .then(Commands.m_82127_("get").executes(c -> getSize(c.getSource()))));
    }

    private static WorldBorder border(CommandSourceStack source) { return source.m_81377_().m_129783_().m_6857_(); }

    private static int getSize(CommandSourceStack source) {
        double size = border(source).m_61959_();
        source.m_288197_(() -> Component.m_237110_("commands.worldborder.get", String.format(Locale.ROOT, "%.0f", size)), false);
        return (int) Math.floor(size + 0.5);
    }

    private static int setSize(CommandSourceStack source, double size) throws CommandSyntaxException {
        WorldBorder border = border(source);
        double old = border.m_61959_();
        if (old == size) throw ERROR_SAME_SIZE.create();
        if (size < 1.0) throw ERROR_TOO_SMALL.create();
        if (size > WorldBorder.f_156701_) throw ERROR_TOO_BIG.create(String.format(Locale.ROOT, "%.1f", WorldBorder.f_156701_));
        border.m_61917_(size);
        source.m_288197_(() -> Component.m_237110_("commands.worldborder.set.immediate", String.format(Locale.ROOT, "%.1f", size)), true);
        return (int) (size - old);
    }

    /**
     * Unlike the game, which also rejects a centre farther than 29999984 blocks from the origin,
     * this stub sets any centre it parsed.
     */
    private static int setCenter(CommandSourceStack source, double[] pos) throws CommandSyntaxException {
        WorldBorder border = border(source);
        if (border.m_6347_() == pos[0] && border.m_6345_() == pos[1]) throw ERROR_SAME_CENTER.create();
        border.m_61949_(pos[0], pos[1]);
        source.m_288197_(() -> Component.m_237110_("commands.worldborder.center.success", String.format(Locale.ROOT, "%.2f", pos[0]), String.format(Locale.ROOT, "%.2f", pos[1])), true);
        return 0;
    }

    /** An x and z column: a whole number names the block, so it is taken at the block's middle (+0.5). */
    private static final class Column implements ArgumentType<double[]> {
        /**
         * The game's column argument also takes relative ~ coordinates from the source's position;
         * this parser reads plain numbers only.
         */
        @Override public double[] parse(StringReader reader) throws CommandSyntaxException {
            double x = coordinate(reader);
            if (!reader.canRead() || reader.peek() != ' ') throw new SimpleCommandExceptionType(Component.m_237115_("argument.pos2d.incomplete")).createWithContext(reader);
            reader.skip();
            return new double[] { x, coordinate(reader) };
        }
        private static double coordinate(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            double v = reader.readDouble();
            return reader.getString().substring(start, reader.getCursor()).contains(".") ? v : v + 0.5;
        }
    }
}
