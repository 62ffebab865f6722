// Replacement for Brigadier's CommandDispatcher (not served by any registry): the command tree, parsing, running and completion.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Locale;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the words of input (split at single spaces) and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Words come from splitting at single spaces, so there are no quoted strings and a double
        // space gives an empty word, unlike Brigadier, which reads the input with a StringReader.
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = parse(List.of(input.split(" ", -1)), context);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** The completions for the last, partly typed word of input; none where the words before it don't parse. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Returns Suggestions directly, where Brigadier returns a CompletableFuture of them; the
        // futures that providers return are ignored, and only what they add to the builder counts.
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        try {
            CommandNode<S> node = parse(start == 0 ? List.of() : List.of(input.substring(0, start - 1).split(" ", -1)), context);
            node = node.getRedirect() != null ? node.getRedirect() : node;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() == null) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                        builder.suggest(child.getName());
                    }
                } else if (child.getCustomSuggestions() != null) {
                    child.getCustomSuggestions().getSuggestions(context, builder);
                }
            }
        } catch (CommandSyntaxException e) {
            return new Suggestions(List.of());
        }
        return builder.build();
    }

    /**
     * Walks from the root one word at a time, over the children the source may use: a literal of that name
     * first, else the first argument that parses it. A redirecting node goes on at its target's children.
     */
    private CommandNode<S> parse(List<String> words, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (String word : words) {
            node = node.getRedirect() != null ? node.getRedirect() : node;
            node = child(node, word, context);
        }
        return node;
    }

    /**
     * The first argument child that parses the word wins, where Brigadier tries every argument
     * child and keeps the best parse.
     */
    private CommandNode<S> child(CommandNode<S> node, String word, CommandContext<S> context) throws CommandSyntaxException {
        S source = context.getSource();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                return child;
            }
        }
        CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null && child.canUse(source)) {
                try {
                    context.putArgument(child.getName(), child.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
        }
        throw error;
    }
}
