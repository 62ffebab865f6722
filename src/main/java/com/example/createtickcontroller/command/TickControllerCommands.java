/*
 * Builds the /tickcontrol command tree with Brigadier and adds a /tc alias that redirects into it,
 * both limited to permission level 2. Each leaf calls one private static handler. The handler
 * reads or changes state held by TickControllerManager, TickControllerConfig and
 * DynamicTickController, then answers in styled chat components. Handlers that change a setting
 * pass true to sendSuccess, so the server also echoes the change to other operators and the log.
 * Read-only reports and no-op replies pass false and reach only the sender. A handler returns 1
 * when the command was handled, including no-op cases, and 0 only after sendFailure.
 */
package com.example.createtickcontroller.command;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Commands for controlling SmartBlockEntity tick rates.
 *
 * Usage:
 * /tickcontrol status              - Show current tick control status
 * /tickcontrol list                - List SmartBlockEntity types with counts
 * /tickcontrol list <type>         - List positions of specific type
 * /tickcontrol global tick <div>   - Set global tick divisor (1-200)
 * /tickcontrol global sync <div>   - Set global sync divisor (1-200)
 * /tickcontrol type <name> <div>   - Set per-type tick divisor
 * /tickcontrol type <name> reset   - Reset type to global settings
 * /tickcontrol blacklist           - Show blacklisted types
 * /tickcontrol blacklist add <type>    - Add type to blacklist
 * /tickcontrol blacklist remove <type> - Remove type from blacklist
 * /tickcontrol blacklist clear     - Clear all blacklisted types
 * /tickcontrol reset               - Reset all settings to defaults
 * /tc                              - Alias for /tickcontrol
 */
public class TickControllerCommands {

    // Suggestion provider for type names
    private static final SuggestionProvider<CommandSourceStack> TYPE_SUGGESTIONS = (context, builder) -> {
        // Fetched anew on every suggestion request, so the offered names always match what
        // getAllTypeNames returns at that moment rather than a list fixed at registration.
        Set<String> types = TickControllerManager.getAllTypeNames();
        return SharedSuggestionProvider.suggest(types, builder);
    };

    /**
     * The /tickcontrol tree must be registered before the alias, because the /tc redirect looks up
     * the "tickcontrol" node by name on the dispatcher root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check on the root literal guards every subcommand below it.
        // IntegerArgumentType.integer(1, 200) makes Brigadier reject values outside 1..200 before
        // any handler runs, so the handlers never receive zero or negative divisors. Under type
        // <name>, the integer argument and the "reset" literal sit side by side, and Brigadier
        // picks whichever one parses. Blacklist remove suggests only the currently blacklisted
        // names, not all known types.
        dispatcher.register(
            Commands.literal("tickcontrol")
                .requires(cs -> cs.hasPermission(2)) // OP level 2

                // /tickcontrol status
                .then(Commands.literal("status")
                    .executes(ctx -> showStatus(ctx.getSource())))

                // /tickcontrol list
                .then(Commands.literal("list")
                    .executes(ctx -> listTypes(ctx.getSource()))
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests(TYPE_SUGGESTIONS)
                        .executes(ctx -> listTypePositions(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "type")
                        ))))

                // /tickcontrol global tick <divisor>
                // /tickcontrol global sync <divisor>
                .then(Commands.literal("global")
                    .then(Commands.literal("tick")
                        .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200))
                            .executes(ctx -> setGlobalTick(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "divisor")
                            ))))
                    .then(Commands.literal("sync")
                        .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200))
                            .executes(ctx -> setGlobalSync(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "divisor")
                            )))))

                // /tickcontrol type <name> <divisor>
                // /tickcontrol type <name> reset
                .then(Commands.literal("type")
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(TYPE_SUGGESTIONS)
                        .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200))
                            .executes(ctx -> setTypeDivisor(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                IntegerArgumentType.getInteger(ctx, "divisor")
                            )))
                        .then(Commands.literal("reset")
                            .executes(ctx -> resetType(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name")
                            )))))

                // /tickcontrol blacklist (list blacklisted types)
                // /tickcontrol blacklist add <type>
                // /tickcontrol blacklist remove <type>
                // /tickcontrol blacklist clear
                .then(Commands.literal("blacklist")
                    .executes(ctx -> showBlacklist(ctx.getSource()))
                    .then(Commands.literal("add")
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests(TYPE_SUGGESTIONS)
                            .executes(ctx -> addToBlacklist(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "type")
                            ))))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                TickControllerManager.getBlacklistedTypes(), builder))
                            .executes(ctx -> removeFromBlacklist(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "type")
                            ))))
                    .then(Commands.literal("clear")
                        .executes(ctx -> clearBlacklist(ctx.getSource()))))

                // /tickcontrol dynamic - show dynamic status
                // /tickcontrol dynamic pause - freeze auto-adjustment
                // /tickcontrol dynamic resume - resume auto-adjustment
                // /tickcontrol dynamic reset - reset divisors to 1
                .then(Commands.literal("dynamic")
                    .executes(ctx -> showDynamicStatus(ctx.getSource()))
                    .then(Commands.literal("pause")
                        .executes(ctx -> pauseDynamic(ctx.getSource())))
                    .then(Commands.literal("resume")
                        .executes(ctx -> resumeDynamic(ctx.getSource())))
                    .then(Commands.literal("reset")
                        .executes(ctx -> resetDynamic(ctx.getSource()))))

                // /tickcontrol reset
                .then(Commands.literal("reset")
                    .executes(ctx -> resetAll(ctx.getSource())))

                // Default: show status
                .executes(ctx -> showStatus(ctx.getSource()))
        );

        // Register /tc alias
        dispatcher.register(
            Commands.literal("tc")
                .requires(cs -> cs.hasPermission(2))
                .redirect(dispatcher.getRoot().getChild("tickcontrol"))
                .executes(ctx -> showStatus(ctx.getSource()))
        );
    }

    /**
     * Read-only report sent only to the sender (broadcast flag false). It also runs when
     * /tickcontrol or /tc is given no subcommand.
     */
    private static int showStatus(CommandSourceStack source) {
        // Each reply goes through a Supplier lambda, so any local it uses must be effectively
        // final; the values are therefore read into locals first.
        source.sendSuccess(() -> Component.literal("=== Create Tick Controller ===")
            .withStyle(ChatFormatting.GOLD), false);

        // Both divisors are read once, so every line of this report shows the same snapshot. For
        // example, tickDiv 4 prints a yellow "4 (1/4 ticks)", while 1 prints a green "1 (normal)".
        int tickDiv = TickControllerManager.getGlobalTickDivisor();
        int syncDiv = TickControllerManager.getGlobalSyncDivisor();

        // Global settings
        source.sendSuccess(() -> Component.literal("Global Tick Divisor: ")
            .append(Component.literal(String.valueOf(tickDiv))
                .withStyle(tickDiv == 1 ? ChatFormatting.GREEN : ChatFormatting.YELLOW))
            .append(Component.literal(tickDiv == 1 ? " (normal)" : " (1/" + tickDiv + " ticks)")
                .withStyle(ChatFormatting.GRAY)), false);

        source.sendSuccess(() -> Component.literal("Global Sync Divisor: ")
            .append(Component.literal(String.valueOf(syncDiv))
                .withStyle(syncDiv == 1 ? ChatFormatting.GREEN : ChatFormatting.YELLOW))
            .append(Component.literal(syncDiv == 1 ? " (normal)" : " (1/" + syncDiv + " syncs)")
                .withStyle(ChatFormatting.GRAY)), false);

        // Per-type overrides
        Map<String, Integer> typeOverrides = TickControllerManager.getAllTypeTickDivisors();
        // The header and the override lines appear only when at least one per-type divisor is set.
        if (!typeOverrides.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Type Overrides:").withStyle(ChatFormatting.AQUA), false);
            for (Map.Entry<String, Integer> entry : typeOverrides.entrySet()) {
                String type = entry.getKey();
                // Unboxed into a per-iteration local so the lambda below captures a plain int for
                // this entry.
                int div = entry.getValue();
                source.sendSuccess(() -> Component.literal("  " + type + ": ")
                    .append(Component.literal(String.valueOf(div)).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" (1/" + div + " ticks)").withStyle(ChatFormatting.GRAY)), false);
            }
        }

        // Blacklisted types (ignore global divisor)
        Set<String> blacklisted = TickControllerManager.getBlacklistedTypes();
        // The blacklist section is skipped entirely when the set is empty.
        if (!blacklisted.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Blacklisted (ignore global):")
                .withStyle(ChatFormatting.RED), false);
            for (String type : blacklisted) {
                source.sendSuccess(() -> Component.literal("  - " + type)
                    .withStyle(ChatFormatting.WHITE), false);
            }
        }

        // Dynamic & Emergency control status
        if (TickControllerConfig.dynamicEnabled || TickControllerConfig.emergencyEnabled) {
            // All five values are read up front, so the single Auto-Adjust line reflects one
            // consistent read of the controller.
            boolean isPaused = DynamicTickController.isManualOverride();
            double tps = DynamicTickController.getLastTps();
            double mspt = DynamicTickController.getLastMspt();
            int finalDiv = DynamicTickController.getFinalDivisor();
            boolean emergencyActive = DynamicTickController.isEmergencyActive();

            MutableComponent autoStatus = Component.literal("Auto-Adjust: ");
            // Paused takes precedence, so a paused controller shows PAUSED even while emergency
            // mode is active; EMERGENCY shows only when not paused.
            if (isPaused) {
                autoStatus.append(Component.literal("PAUSED")
                    .withStyle(ChatFormatting.YELLOW));
            } else if (emergencyActive) {
                autoStatus.append(Component.literal("EMERGENCY")
                    .withStyle(ChatFormatting.RED));
            } else {
                autoStatus.append(Component.literal("OK")
                    .withStyle(ChatFormatting.GREEN));
            }
            // TPS keeps one decimal and MSPT is rounded to a whole number. For example, tps 19.87,
            // mspt 48.6 and div 2 give " (19.9 TPS, 49ms, div=2)".
            autoStatus.append(Component.literal(String.format(" (%.1f TPS, %.0fms, div=%d)", tps, mspt, finalDiv))
                .withStyle(ChatFormatting.GRAY));
            // autoStatus is fully built before this call, and the supplier returns that same
            // instance.
            source.sendSuccess(() -> autoStatus, false);
        }

        // Server tick counter
        source.sendSuccess(() -> Component.literal("Server Tick: ")
            .append(Component.literal(String.valueOf(TickControllerManager.getTickCounter()))
                .withStyle(ChatFormatting.AQUA)), false);

        // Entity count
        ServerLevel level = source.getLevel();
        // Counts cover only the level the sender is in, taken from source.getLevel(). For example,
        // {A=3, B=5} prints "8 across 2 types".
        Map<String, Integer> counts = TickControllerManager.countEntitiesByType(level);
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        source.sendSuccess(() -> Component.literal("Tracked Entities: ")
            .append(Component.literal(String.valueOf(total)).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" across " + counts.size() + " types")
                .withStyle(ChatFormatting.GRAY)), false);

        // Always returns 1; the report has no failure path.
        return 1;
    }

    /**
     * Lists each type with its count in the sender's level, marks per-type overrides, and makes
     * each line clickable to drill into positions.
     */
    private static int listTypes(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Map<String, Integer> counts = TickControllerManager.countEntitiesByType(level);

        // No entities in the level is not treated as a failure: the sender gets a yellow notice
        // and the result is still 1.
        if (counts.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No SmartBlockEntities found in loaded chunks.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("=== SmartBlockEntity Types ===")
            .withStyle(ChatFormatting.GOLD), false);

        // Running sum of every type's count, printed after the loop.
        int total = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String type = entry.getKey();
            int count = entry.getValue();
            total += count;

            // Check for per-type override
            Integer customDivisor = TickControllerManager.getTypeTickDivisor(type);
            // A type with a per-type divisor of 5 gets " [1/5]" appended in yellow. Types without
            // an override, including blacklisted ones, get nothing extra.
            String divisorInfo = customDivisor != null ? " [1/" + customDivisor + "]" : "";

            MutableComponent line = Component.literal("  ")
                .append(Component.literal(type).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(count)).withStyle(ChatFormatting.AQUA));

            if (customDivisor != null) {
                line.append(Component.literal(divisorInfo).withStyle(ChatFormatting.YELLOW));
            }

            // Add clickable to list positions
            line.withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/tickcontrol list " + type))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Click to show positions"))));

            // The click runs "/tickcontrol list <type>" as the player who clicks, so it still
            // passes through the level-2 permission check.
            source.sendSuccess(() -> line, false);
        }

        // total is changed inside the loop and so is not effectively final; this copy lets the
        // lambda capture it.
        int finalTotal = total;
        source.sendSuccess(() -> Component.literal("Total: ")
            .append(Component.literal(String.valueOf(finalTotal)).withStyle(ChatFormatting.GREEN))
            .append(Component.literal(" entities").withStyle(ChatFormatting.GRAY)), false);

        return 1;
    }

    /**
     * Shows up to 20 positions of one type, each clickable to teleport, then reports how many more
     * exist.
     */
    private static int listTypePositions(CommandSourceStack source, String typeName) {
        ServerLevel level = source.getLevel();
        // 20 is passed as the limit, which keeps the chat output bounded for common types.
        List<BlockPos> positions = TickControllerManager.getEntityPositions(typeName, level, 20);

        // An unknown name and a known type with no entities in this level produce the same yellow
        // message and return 1.
        if (positions.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No entities of type '" + typeName + "' found.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("=== " + typeName + " Positions ===")
            .withStyle(ChatFormatting.GOLD), false);

        // The click runs "/tp @s x y z" as the clicking player, placing them at the block's own
        // coordinates.
        for (BlockPos pos : positions) {
            MutableComponent line = Component.literal("  ")
                .append(Component.literal("[" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "]")
                    .withStyle(ChatFormatting.AQUA));

            // Add clickable teleport
            line.withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/tp @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Click to teleport"))));

            source.sendSuccess(() -> line, false);
        }

        // Show if there are more than shown
        Map<String, Integer> counts = TickControllerManager.countEntitiesByType(level);
        int totalOfType = counts.getOrDefault(typeName, 0);
        // For example, 35 entities of the type with 20 positions shown prints "... and 15 more".
        // Nothing is printed when everything fit.
        if (totalOfType > positions.size()) {
            // Copied into a final local because the lambda cannot call positions.size() on a
            // reassigned variable.
            int showing = positions.size();
            source.sendSuccess(() -> Component.literal("... and " + (totalOfType - showing) + " more")
                .withStyle(ChatFormatting.GRAY), false);
        }

        return 1;
    }

    /**
     * The divisor is already limited to 1..200 by the argument type. The change is broadcast, and
     * the explanation line reads "tick every N server ticks".
     */
    private static int setGlobalTick(CommandSourceStack source, int divisor) {
        TickControllerManager.setGlobalTickDivisor(divisor);

        source.sendSuccess(() -> Component.literal("Global tick divisor set to " + divisor)
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - SmartBlockEntities tick every " + divisor + " server ticks")
                .withStyle(ChatFormatting.GRAY)), true);

        // The warning goes only to the sender, without broadcast. It shows for 11 and above, so 10
        // does not trigger it.
        if (divisor > 10) {
            source.sendSuccess(() -> Component.literal("Warning: High divisor may cause visual stuttering!")
                .withStyle(ChatFormatting.YELLOW), false);
        }

        return 1;
    }

    /**
     * Sets the global sync divisor and broadcasts the change; the range 1..200 is enforced by the
     * argument type.
     */
    private static int setGlobalSync(CommandSourceStack source, int divisor) {
        TickControllerManager.setGlobalSyncDivisor(divisor);

        source.sendSuccess(() -> Component.literal("Global sync divisor set to " + divisor)
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - notifyUpdate() calls reduced by " + divisor + "x")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    /**
     * Applies a per-type tick divisor, but only to names that getAllTypeNames currently reports.
     */
    private static int setTypeDivisor(CommandSourceStack source, String typeName, int divisor) {
        // Validate type name
        Set<String> allTypes = TickControllerManager.getAllTypeNames();
        // An unknown name stops here with a red failure and result 0, and no divisor is stored.
        if (!allTypes.contains(typeName)) {
            // Try to find close matches
            String suggestion = allTypes.stream()
                .filter(t -> t.toLowerCase().contains(typeName.toLowerCase()))
                .findFirst()
                .orElse(null);

            MutableComponent msg = Component.literal("Unknown type: " + typeName)
                .withStyle(ChatFormatting.RED);

            if (suggestion != null) {
                msg.append(Component.literal(". Did you mean '").withStyle(ChatFormatting.GRAY))
                   .append(Component.literal(suggestion).withStyle(ChatFormatting.YELLOW))
                   .append(Component.literal("'?").withStyle(ChatFormatting.GRAY));
            }

            // sendFailure makes the command report failure; together with returning 0, callers see
            // it as unsuccessful.
            source.sendFailure(msg);
            return 0;
        }

        // Reached only for a name found in the known-type set.
        TickControllerManager.setTypeTickDivisor(typeName, divisor);

        source.sendSuccess(() -> Component.literal(typeName + " tick divisor set to " + divisor)
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - ticks every " + divisor + " server ticks")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    /**
     * Unlike setTypeDivisor, the name is not checked against the known types before it is passed
     * on. The confirmation is broadcast after the call returns.
     */
    private static int resetType(CommandSourceStack source, String typeName) {
        TickControllerManager.resetType(typeName);

        source.sendSuccess(() -> Component.literal(typeName + " reset to global settings")
            .withStyle(ChatFormatting.GREEN), true);

        return 1;
    }

    /**
     * Delegates the whole reset to TickControllerManager.resetAll and broadcasts a single
     * confirmation.
     */
    private static int resetAll(CommandSourceStack source) {
        TickControllerManager.resetAll();

        source.sendSuccess(() -> Component.literal("All tick control settings reset to defaults")
            .withStyle(ChatFormatting.GREEN), true);

        return 1;
    }

    // === Blacklist commands ===

    private static int showBlacklist(CommandSourceStack source) {
        // Lists the blacklisted types, which the messages describe as ignoring the global tick
        // divisor.
        Set<String> blacklisted = TickControllerManager.getBlacklistedTypes();

        // With an empty set the reply explains that every type uses the global divisor, and the
        // method returns 1.
        if (blacklisted.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Blacklist is empty.")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(" All types use global divisor.")
                    .withStyle(ChatFormatting.GRAY)), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("=== Blacklisted Types ===")
            .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("These types ignore the global tick divisor:")
            .withStyle(ChatFormatting.GRAY), false);

        // SUGGEST_COMMAND only fills the chat box with the remove command, so the player must
        // still press enter to confirm the removal.
        for (String type : blacklisted) {
            MutableComponent line = Component.literal("  - ")
                .append(Component.literal(type).withStyle(ChatFormatting.WHITE));

            // Add clickable remove
            line.withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                    "/tickcontrol blacklist remove " + type))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Click to remove from blacklist"))));

            source.sendSuccess(() -> line, false);
        }

        return 1;
    }

    /**
     * Uses the same unknown-name check and near-match hint as setTypeDivisor before it touches the
     * blacklist.
     */
    private static int addToBlacklist(CommandSourceStack source, String typeName) {
        // Validate type name
        Set<String> allTypes = TickControllerManager.getAllTypeNames();
        if (!allTypes.contains(typeName)) {
            String suggestion = allTypes.stream()
                .filter(t -> t.toLowerCase().contains(typeName.toLowerCase()))
                .findFirst()
                .orElse(null);

            MutableComponent msg = Component.literal("Unknown type: " + typeName)
                .withStyle(ChatFormatting.RED);

            if (suggestion != null) {
                msg.append(Component.literal(". Did you mean '").withStyle(ChatFormatting.GRAY))
                   .append(Component.literal(suggestion).withStyle(ChatFormatting.YELLOW))
                   .append(Component.literal("'?").withStyle(ChatFormatting.GRAY));
            }

            source.sendFailure(msg);
            return 0;
        }

        // A duplicate add changes nothing. It replies in yellow to the sender only, without
        // broadcast, and still returns 1.
        if (TickControllerManager.isBlacklisted(typeName)) {
            source.sendSuccess(() -> Component.literal(typeName + " is already blacklisted.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        // Reached only for a known type that is not yet blacklisted, so every broadcast here
        // reports a real change.
        TickControllerManager.addToBlacklist(typeName);

        source.sendSuccess(() -> Component.literal(typeName + " added to blacklist")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - will ignore global tick divisor")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    /**
     * Membership in the blacklist is the only check here. A name not in it gets a yellow notice,
     * with no broadcast and result 1.
     */
    private static int removeFromBlacklist(CommandSourceStack source, String typeName) {
        if (!TickControllerManager.isBlacklisted(typeName)) {
            source.sendSuccess(() -> Component.literal(typeName + " is not in the blacklist.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        TickControllerManager.removeFromBlacklist(typeName);

        source.sendSuccess(() -> Component.literal(typeName + " removed from blacklist")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - will now use global tick divisor")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    private static int clearBlacklist(CommandSourceStack source) {
        // The size is read before clearing so the broadcast can report how many entries were
        // removed. For example, 3 entries give "Blacklist cleared (3 types removed)".
        Set<String> blacklisted = TickControllerManager.getBlacklistedTypes();
        int count = blacklisted.size();

        // Clearing an already empty blacklist is a no-op with a yellow notice and no broadcast.
        if (count == 0) {
            source.sendSuccess(() -> Component.literal("Blacklist is already empty.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        TickControllerManager.clearBlacklist();

        source.sendSuccess(() -> Component.literal("Blacklist cleared (" + count + " types removed)")
            .withStyle(ChatFormatting.GREEN), true);

        return 1;
    }

    // === Dynamic control commands ===

    private static int showDynamicStatus(CommandSourceStack source) {
        // Reports on both systems whether or not they are enabled; only the detail lines depend on
        // the config flags.
        source.sendSuccess(() -> Component.literal("=== Dynamic & Emergency Systems ===")
            .withStyle(ChatFormatting.GOLD), false);

        // Current TPS/MSPT
        boolean isPaused = DynamicTickController.isManualOverride();
        double tps = DynamicTickController.getLastTps();
        double mspt = DynamicTickController.getLastMspt();

        // The TPS colour is green at 18.0 and above, yellow from 15.0 up to below 18.0, and red
        // below 15.0. For example, 16.4 shows yellow.
        source.sendSuccess(() -> Component.literal("Current: ")
            .append(Component.literal(String.format("%.1f TPS", tps))
                .withStyle(tps >= 18.0 ? ChatFormatting.GREEN :
                          tps >= 15.0 ? ChatFormatting.YELLOW : ChatFormatting.RED))
            .append(Component.literal(String.format(" (%.1fms)", mspt))
                .withStyle(ChatFormatting.GRAY)), false);

        // Manual override status
        if (isPaused) {
            // This line appears only while the manual override is set.
            source.sendSuccess(() -> Component.literal("Status: ")
                .append(Component.literal("PAUSED (manual override)")
                    .withStyle(ChatFormatting.YELLOW)), false);
        }

        // Dynamic system
        source.sendSuccess(() -> Component.literal("--- Dynamic (Formula) ---")
            .withStyle(ChatFormatting.AQUA), false);

        // The flag is read once so the Enabled line and the detail block below agree even if the
        // config changes mid-report.
        boolean dynamicEnabled = TickControllerConfig.dynamicEnabled;
        source.sendSuccess(() -> Component.literal("  Enabled: ")
            .append(Component.literal(dynamicEnabled ? "Yes" : "No")
                .withStyle(dynamicEnabled ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        // The divisor and formula lines are printed only when the dynamic system is enabled.
        if (dynamicEnabled) {
            int dynamicDiv = DynamicTickController.getDynamicDivisor();
            source.sendSuccess(() -> Component.literal("  Divisor: ")
                .append(Component.literal(String.valueOf(dynamicDiv))
                    .withStyle(ChatFormatting.WHITE)), false);
            // The configured formula string is shown as stored.
            source.sendSuccess(() -> Component.literal("  Formula: ")
                .append(Component.literal(TickControllerConfig.tpsFormula)
                    .withStyle(ChatFormatting.GRAY)), false);
        }

        // Emergency system
        source.sendSuccess(() -> Component.literal("--- Emergency (MSPT) ---")
            .withStyle(ChatFormatting.RED), false);

        boolean emergencyEnabled = TickControllerConfig.emergencyEnabled;
        source.sendSuccess(() -> Component.literal("  Enabled: ")
            .append(Component.literal(emergencyEnabled ? "Yes" : "No")
                .withStyle(emergencyEnabled ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        if (emergencyEnabled) {
            // Both values are read together so the status word and the divisor colour match; the
            // divisor turns red only while emergency is active.
            boolean emergencyActive = DynamicTickController.isEmergencyActive();
            int emergencyDiv = DynamicTickController.getEmergencyDivisor();

            source.sendSuccess(() -> Component.literal("  Status: ")
                .append(Component.literal(emergencyActive ? "ACTIVE" : "Standby")
                    .withStyle(emergencyActive ? ChatFormatting.RED : ChatFormatting.GREEN)), false);
            source.sendSuccess(() -> Component.literal("  Divisor: ")
                .append(Component.literal(String.valueOf(emergencyDiv))
                    .withStyle(emergencyActive ? ChatFormatting.RED : ChatFormatting.WHITE)), false);
            // The thresholds are rounded to whole milliseconds, so a value of 50.0 prints "50ms".
            source.sendSuccess(() -> Component.literal("  Threshold: ")
                .append(Component.literal(String.format("%.0fms", TickControllerConfig.emergencyMsptThreshold))
                    .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" | Recovery: "))
                .append(Component.literal(String.format("%.0fms", TickControllerConfig.emergencyRecoveryMspt))
                    .withStyle(ChatFormatting.GRAY)), false);
        }

        // Final applied divisor
        int finalDiv = DynamicTickController.getFinalDivisor();
        // The " = max(dynamic, emergency)" text is a fixed label. The number shown is whatever
        // getFinalDivisor returns.
        source.sendSuccess(() -> Component.literal("--- Result ---")
            .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("  Final Divisor: ")
            .append(Component.literal(String.valueOf(finalDiv))
                .withStyle(ChatFormatting.GREEN))
            .append(Component.literal(" = max(dynamic, emergency)")
                .withStyle(ChatFormatting.GRAY)), false);

        return 1;
    }

    /**
     * Fails with result 0 when neither dynamic nor emergency mode is enabled in the config.
     */
    private static int pauseDynamic(CommandSourceStack source) {
        if (!TickControllerConfig.dynamicEnabled && !TickControllerConfig.emergencyEnabled) {
            source.sendFailure(Component.literal("Neither dynamic nor emergency mode is enabled in config."));
            return 0;
        }

        // Pausing twice is a no-op: a yellow notice to the sender, no broadcast, result 1.
        if (DynamicTickController.isManualOverride()) {
            source.sendSuccess(() -> Component.literal("Auto-adjustment is already paused.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        // Only the manual override flag is set here; the divisors are left as they are.
        DynamicTickController.setManualOverride(true);

        source.sendSuccess(() -> Component.literal("Auto-adjustment paused")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - dynamic & emergency systems frozen")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    /**
     * Mirrors pauseDynamic: same config check and same no-op handling when already active.
     */
    private static int resumeDynamic(CommandSourceStack source) {
        if (!TickControllerConfig.dynamicEnabled && !TickControllerConfig.emergencyEnabled) {
            source.sendFailure(Component.literal("Neither dynamic nor emergency mode is enabled in config."));
            return 0;
        }

        if (!DynamicTickController.isManualOverride()) {
            source.sendSuccess(() -> Component.literal("Auto-adjustment is already active.")
                .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        // Clears the manual override flag; nothing else is changed here.
        DynamicTickController.setManualOverride(false);

        source.sendSuccess(() -> Component.literal("Auto-adjustment resumed")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - dynamic & emergency systems active")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }

    /**
     * Unlike pause and resume, there is no config-flag check, so this runs even when both systems
     * are disabled.
     */
    private static int resetDynamic(CommandSourceStack source) {
        DynamicTickController.reset();
        // Runs after the controller reset, and forces the global tick divisor to 1 regardless of
        // its earlier value.
        TickControllerManager.setGlobalTickDivisor(1);

        source.sendSuccess(() -> Component.literal("Dynamic & Emergency systems reset")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(" - divisors set to 1")
                .withStyle(ChatFormatting.GRAY)), true);

        return 1;
    }
}
