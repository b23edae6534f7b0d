// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

/** A parsed line: the context built so far, where the reader stopped, and the errors met. */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final ImmutableStringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, ImmutableStringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context; this.reader = reader; this.exceptions = exceptions;
    }
    public ParseResults(CommandContextBuilder<S> context) { this(context, new StringReader(""), Map.of()); }

    public CommandContextBuilder<S> getContext() { return context; }
    public ImmutableStringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
