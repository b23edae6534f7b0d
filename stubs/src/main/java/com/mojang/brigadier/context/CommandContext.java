// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** The parsed state a command runs with: source, arguments by name, the command. */
public class CommandContext<S> {
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class, boolean.class, Boolean.class, byte.class, Byte.class,
            short.class, Short.class, char.class, Character.class);
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;
    private final CommandContext<S> child;

    /**
     * No equals or hashCode is defined, so two contexts compare by identity, unlike brigadier,
     * where contexts with equal fields are equal.
     */
    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range, CommandContext<S> child) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command;
        this.rootNode = rootNode; this.nodes = nodes; this.range = range; this.child = child;
    }

    public CommandContext<S> copyFor(S source) {
        return this.source == source ? this : new CommandContext<>(source, input, arguments, command, rootNode, nodes, range, child);
    }
    public CommandContext<S> getChild() { return child; }
    public CommandContext<S> getLastChild() { CommandContext<S> c = this; while (c.child != null) c = c.child; return c; }
    public Command<S> getCommand() { return command; }
    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        if (BOXES.getOrDefault(clazz, clazz).isAssignableFrom(result.getClass())) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
    }

    public StringRange getRange() { return range; }
    public String getInput() { return input; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public boolean hasNodes() { return !nodes.isEmpty(); }
}
