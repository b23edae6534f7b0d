// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses typed lines against it and runs them. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }
    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getReader().getString();
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            String what = parse.getContext().getRange().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new SimpleCommandExceptionType(new LiteralMessage(what)).createWithContext(parse.getReader());
        }
        CommandContext<S> context = parse.getContext().build(input);
        if (context.getCommand() == null)
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command")).createWithContext(parse.getReader());
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
    }

    /** Tries every usable child at the reader; keeps the branch that read furthest with the fewest errors. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from a child's parse propagates from here, where Brigadier
                // turns it into a CommandSyntaxException recorded for that child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data")).createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(soFar, original, errors);
        // Brigadier sorts only on whether input is left and whether errors were met, keeping the
        // first child among ties. The extra cursor key here prefers the branch that read furthest.
        potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
                .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1)
                .thenComparingInt(p -> -p.getReader().getCursor()));
        return potentials.get(0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Suggestions for the word that ends at {@code cursor}, from the children of the last node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        String full = parse.getReader().getString(), input = full.substring(0, cursor);
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        for (ParsedCommandNode<S> n : context.getNodes()) {
            if (n.getRange().getEnd() < cursor) { parent = n.getNode(); start = n.getRange().getEnd() + 1; }
        }
        CommandContext<S> built = context.build(input);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                // Suggestions are joined at once and runtime failures are dropped as well, where
                // Brigadier combines the futures and skips only CommandSyntaxException.
                all.add(child.listSuggestions(built, new SuggestionsBuilder(input, Math.min(start, cursor))).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(full, all));
    }
}
