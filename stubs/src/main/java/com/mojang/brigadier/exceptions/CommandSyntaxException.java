// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // The stack trace is never recorded here, unlike brigadier, where
        // ENABLE_COMMAND_STACK_TRACES (true by default) sets both the suppression and stack trace
        // flags.
        super(message.getString(), null, true, false);
        this.type = type; this.message = message; this.input = input; this.cursor = cursor;
    }

    @Override public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }
    public Message getRawMessage() { return message; }
    /** The few characters before the error position, followed by "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
