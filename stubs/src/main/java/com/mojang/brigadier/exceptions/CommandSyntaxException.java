// Stand-in for Brigadier's command syntax error: a message and where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException error(String text, StringReader reader) {
        return new CommandSyntaxException(null, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    public CommandExceptionType getType() { return type; }
    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        String m = message.getString();
        // Appends the whole input. Brigadier instead shows at most ten characters before the
        // cursor, prefixed with "..." when cut, and ends with <--[HERE].
        return input != null && cursor >= 0 ? m + " at position " + cursor + ": " + input : m;
    }
}
