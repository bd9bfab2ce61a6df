// Stand-in for Brigadier's dispatcher: registers literal trees and parses/executes input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /** Finds the path of nodes the whole input matches (literals before arguments) and binds the arguments. */
    public CommandContext<S> parse(StringReader reader, S source) throws CommandSyntaxException {
        // Brigadier's parse returns ParseResults and never throws. This parse throws on failure
        // and returns the bound context, raising the last argument error it collected before the
        // generic unknown-command one.
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandNode<S> end = walk(root, new StringReader(reader), source, arguments, errors);
        if (end == null) {
            if (!errors.isEmpty()) throw errors.get(errors.size() - 1);
            throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        }
        reader.setCursor(reader.getString().length());
        return new CommandContext<>(source, reader.getString(), arguments, end.getCommand());
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
            List<CommandSyntaxException> errors) {
        if (!reader.canRead()) return node.getCommand() != null ? node : null;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) children.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) children.add(c);
        int start = reader.getCursor();
        // Every usable child is tried in turn, with backtracking. Once a literal matches the next
        // word, Brigadier tries only that literal and no argument siblings.
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.error("Expected whitespace to end one argument", reader);
                }
                Map<String, Object> nested = new LinkedHashMap<>(args);
                if (!(child instanceof LiteralCommandNode)) nested.put(child.getName(), value);
                CommandNode<S> end = walk(child, reader, source, nested, errors);
                if (end != null) {
                    args.clear();
                    args.putAll(nested);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) errors.add(e);
            }
        }
        reader.setCursor(start);
        return null;
    }
}
