// Stand-in for Brigadier's literal node: matches its exact word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    /**
     * This parse takes only the reader and returns the literal text, while Brigadier's public
     * parse also takes a context builder, records the node there and returns nothing.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())
                && reader.getString().startsWith(literal, start)
                && (start + literal.length() == reader.getString().length() || reader.getString().charAt(start + literal.length()) == ' ')) {
            reader.setCursor(start + literal.length());
            return literal;
        }
        throw CommandSyntaxException.error("Expected literal " + literal, reader);
    }
}
