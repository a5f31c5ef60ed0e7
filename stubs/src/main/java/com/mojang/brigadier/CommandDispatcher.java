// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: the command tree and its parsing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Brigadier parses every usable child and keeps the best complete parse; this stub keeps the first
 * child that parses at each word and never backtracks to another.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word (literals before arguments, a node the source may not use is skipped)
     * and runs the command of the node where the text ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                reader.setCursor(reader.getCursor() + 1);
            }
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (boolean literals : new boolean[] {true, false}) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (next != null || child.isLiteral() != literals || !child.canUse(source)) continue;
                    int start = reader.getCursor();
                    try {
                        Object value = child.parse(reader);
                        if (value != null && (!reader.canRead() || reader.peek() == ' ')) {
                            if (!child.isLiteral()) arguments.put(child.getName(), value);
                            next = child;
                        } else {
                            reader.setCursor(start);
                        }
                    } catch (CommandSyntaxException e) {
                        reader.setCursor(start);
                        failure = e;
                    }
                }
            }
            if (next == null) {
                throw failure != null ? failure
                        : new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor() + ": " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
