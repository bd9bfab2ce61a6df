// Stand-in for Brigadier's string reader: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public String getRead() { return string.substring(0, cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readWhile(java.util.function.IntPredicate ok) {
        int start = cursor;
        while (canRead() && ok.test(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readUnquotedString() { return readWhile(c -> isAllowedInUnquotedString((char) c)); }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw CommandSyntaxException.error("Expected quote to start a string", this);
        skip();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            // Any character after a backslash is kept here, while Brigadier accepts only the quote
            // character or a backslash there and rejects any other as an invalid escape.
            if (escaped) {
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw CommandSyntaxException.error("Unclosed quoted string", this);
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    private String readNumber() { return readWhile(c -> c >= '0' && c <= '9' || c == '.' || c == '-'); }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error("Invalid integer '" + n + "'", this);
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try {
            return Long.parseLong(n);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error("Invalid long '" + n + "'", this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error("Invalid double '" + n + "'", this);
        }
    }

    public float readFloat() throws CommandSyntaxException { return (float) readDouble(); }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String s = readString();
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        cursor = start;
        throw CommandSyntaxException.error("Invalid bool, expected true or false but found '" + s + "'", this);
    }
}
