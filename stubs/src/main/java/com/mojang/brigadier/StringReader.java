// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A cursor over a command line. */
public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    @Override public String getString() { return string; }
    @Override public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private CommandSyntaxException error(String message) {
        // Each error here gets a new exception type, unlike brigadier, where these errors come
        // from the shared types in CommandSyntaxException.BUILT_IN_EXCEPTIONS, so comparing
        // getType() with those types never matches.
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(this);
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected " + kind);
        return number;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor; String n = readNumber("integer");
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + n + "'"); }
    }
    public long readLong() throws CommandSyntaxException {
        int start = cursor; String n = readNumber("long");
        try { return Long.parseLong(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + n + "'"); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String n = readNumber("double");
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + n + "'"); }
    }
    public float readFloat() throws CommandSyntaxException {
        int start = cursor; String n = readNumber("float");
        try { return Float.parseFloat(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid float '" + n + "'"); }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Expected quote to start a string");
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { cursor--; throw error("Invalid escape sequence '" + c + "' in quoted string"); }
                out.append(c); escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw error("Expected bool");
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }
}
