/*
 * Runs the /tickcontrol commands through the Brigadier dispatcher that
 * TickControllerCommands.register fills. Each test resets the static managers and config flags
 * first, since they carry over between tests. It then places 23 fans and one bearing on a server
 * level and ticks each once. Commands run as a console source at permission level 4, whose
 * messages are collected in output. Tests check the returned value (1 on success, 0 when the
 * command refuses an argument), the exact lines sent, and the manager and config state afterwards.
 */
package com.example.createtickcontroller.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each /tickcontrol command through the dispatcher that register fills, on a level of ticked Create block entities.
 */
class TickControllerCommandsTest {

    /**
     * Read once and used to check the blacklist listing, its completions, and that clear restores
     * these defaults.
     */
    private static final Set<String> DEFAULT_BLACKLIST = TickControllerManager.getDefaultBlacklistedTypes();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level = new ServerLevel();
    private final List<String> output = new ArrayList<>();
    /**
     * Level 4 passes the permission check that the last tests show refusing level 1.
     */
    private final CommandSourceStack console = new CommandSourceStack(message -> output.add(message.getString()), level, 4);

    @BeforeEach
    void setUp() {
        TickControllerCommands.register(dispatcher);
        TickControllerManager.resetAll();
        DynamicTickController.reset();
        TickControllerConfig.dynamicEnabled = false;
        TickControllerConfig.emergencyEnabled = true;
        // Twenty-three fans exceed what a position listing shows, which the list test relies on to
        // get a truncation line.
        for (int x = 0; x < 23; x++) {
            place(new EncasedFanBlockEntity(null, new BlockPos(x, 64, 0), null));
        }
        place(new MechanicalBearingBlockEntity(null, new BlockPos(0, 70, 5), null));
    }

    /** Places the block entity and ticks it once, which is when the mod starts tracking it. */
    private void place(SmartBlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.tick();
    }

    private int run(String command) throws CommandSyntaxException {
        // Clearing first means each assertion sees only the lines of the command just run.
        output.clear();
        return dispatcher.execute(command, console);
    }

    @Test
    void globalTickAndSyncReachTheManager() throws CommandSyntaxException {
        assertEquals(1, run("tickcontrol global tick 4"));
        assertEquals(List.of("Global tick divisor set to 4 - SmartBlockEntities tick every 4 server ticks"), output);
        assertEquals(4, TickControllerManager.getGlobalTickDivisor());

        // Brigadier's integer argument rejects 500 before the command runs, with its own message,
        // so the maximum accepted is 200; 0 is rejected the same way.
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> run("tickcontrol global tick 500"));
        assertEquals("Integer must not be more than 200, found 500", refused.getMessage());
        assertThrows(CommandSyntaxException.class, () -> run("tickcontrol global tick 0"));
        // Rejected commands leave the earlier divisor of 4 in place.
        assertEquals(4, TickControllerManager.getGlobalTickDivisor());

        run("tickcontrol global tick 10");
        // At 10 only the confirmation line is sent; at 11 a second, warning line follows.
        assertEquals(1, output.size());
        run("tickcontrol global tick 11");
        assertEquals("Warning: High divisor may cause visual stuttering!", output.get(1));

        assertEquals(1, run("tickcontrol global sync 3"));
        assertEquals(List.of("Global sync divisor set to 3 - notifyUpdate() calls reduced by 3x"), output);
        assertEquals(3, TickControllerManager.getGlobalSyncDivisor());
    }

    @Test
    void statusIsTheDefaultAndHasAnAlias() throws CommandSyntaxException {
        TickControllerManager.setTypeTickDivisor("EncasedFanBlockEntity", 6);
        run("tickcontrol status");
        List<String> status = List.copyOf(output);
        assertEquals("=== Create Tick Controller ===", status.get(0));
        assertEquals("Global Tick Divisor: 1 (normal)", status.get(1));
        // A type with its own divisor is listed as its value followed by the fraction of ticks it
        // runs.
        assertTrue(status.contains("  EncasedFanBlockEntity: 6 (1/6 ticks)"));
        assertTrue(status.containsAll(DEFAULT_BLACKLIST.stream().map(t -> "  - " + t).toList()));
        assertTrue(status.contains("Auto-Adjust: OK (20.0 TPS, 50ms, div=1)"));
        // 23 fans plus 1 bearing give 24 entities across 2 types, and this count is the last
        // status line.
        assertEquals("Tracked Entities: 24 across 2 types", status.get(status.size() - 1));

        // The bare command, the status subcommand and the tc alias are expected to print identical
        // lines.
        run("tickcontrol");
        assertEquals(status, output);
        run("tc status");
        assertEquals(status, output);
        run("tc");
        assertEquals(status, output);

        // With both the dynamic and the emergency system off, status omits the Auto-Adjust line.
        TickControllerConfig.emergencyEnabled = false;
        run("tickcontrol status");
        assertTrue(output.stream().noneMatch(line -> line.startsWith("Auto-Adjust")));
    }

    @Test
    void listCountsTypesAndPositions() throws CommandSyntaxException {
        TickControllerManager.setTypeTickDivisor("MechanicalBearingBlockEntity", 4);
        run("tickcontrol list");
        // Types are counted from the source's level, and a type with a divisor gets a [1/n]
        // marker.
        assertEquals(List.of("=== SmartBlockEntity Types ===", "  EncasedFanBlockEntity: 23",
                "  MechanicalBearingBlockEntity: 1 [1/4]", "Total: 24 entities"), output);

        run("tickcontrol list EncasedFanBlockEntity");
        // 22 lines are the header, 20 positions and "... and 3 more" for the remaining 3 of 23
        // fans.
        assertEquals(22, output.size());
        assertEquals("... and 3 more", output.get(21));
        run("tickcontrol list MechanicalBearingBlockEntity");
        assertEquals(List.of("=== MechanicalBearingBlockEntity Positions ===", "  [0, 70, 5]"), output);
        run("tickcontrol list Nope");
        assertEquals(List.of("No entities of type 'Nope' found."), output);

        output.clear();
        // A source on an empty level gets the no-entities message, because listing reads the
        // source's own level.
        dispatcher.execute("tickcontrol list", new CommandSourceStack(m -> output.add(m.getString()), new ServerLevel(), 4));
        assertEquals(List.of("No SmartBlockEntities found in loaded chunks."), output);
    }

    @Test
    void typeSetsAndResetsKnownTypesOnly() throws CommandSyntaxException {
        assertEquals(1, run("tickcontrol type EncasedFanBlockEntity 5"));
        assertEquals(List.of("EncasedFanBlockEntity tick divisor set to 5 - ticks every 5 server ticks"), output);
        assertEquals(5, TickControllerManager.getTypeTickDivisor("EncasedFanBlockEntity"));

        // Types unknown to the tracker are refused with 0 and store nothing. For "fan" a tracked
        // type is suggested; for "Windmill" no suggestion is expected, since no windmill bearing
        // was placed.
        assertEquals(0, run("tickcontrol type fan 3"));
        assertEquals(List.of("Unknown type: fan. Did you mean 'EncasedFanBlockEntity'?"), output);
        assertEquals(0, run("tickcontrol type Windmill 3"));
        assertEquals(List.of("Unknown type: Windmill"), output);
        assertEquals(null, TickControllerManager.getTypeTickDivisor("Windmill"));

        assertEquals(1, run("tickcontrol type EncasedFanBlockEntity reset"));
        assertEquals(List.of("EncasedFanBlockEntity reset to global settings"), output);
        assertEquals(null, TickControllerManager.getTypeTickDivisor("EncasedFanBlockEntity"));
    }

    @Test
    void blacklistCommandsChangeTheListAndTheConfig() throws CommandSyntaxException {
        run("tickcontrol blacklist");
        // The listing is two lines plus one per blacklisted type.
        assertEquals(2 + DEFAULT_BLACKLIST.size(), output.size());

        // Only tracked types can be blacklisted; adding also writes the name to the config list.
        assertEquals(0, run("tickcontrol blacklist add Nope"));
        assertEquals(List.of("Unknown type: Nope"), output);
        run("tickcontrol blacklist add EncasedFanBlockEntity");
        assertEquals(List.of("EncasedFanBlockEntity added to blacklist - will ignore global tick divisor"), output);
        assertTrue(TickControllerConfig.getBlacklistConfig().get().contains("EncasedFanBlockEntity"));
        run("tickcontrol blacklist add EncasedFanBlockEntity");
        assertEquals(List.of("EncasedFanBlockEntity is already blacklisted."), output);

        run("tickcontrol blacklist remove MechanicalBearingBlockEntity");
        assertEquals(List.of("MechanicalBearingBlockEntity is not in the blacklist."), output);
        // Removing every default entry leaves only the added fan in the config list.
        for (String type : DEFAULT_BLACKLIST) {
            run("tickcontrol blacklist remove " + type);
        }
        assertEquals(List.of("EncasedFanBlockEntity"), TickControllerConfig.getBlacklistConfig().get());

        run("tickcontrol blacklist clear");
        // Clear counts only the entries beyond the defaults, here 1, and puts the defaults back in
        // both the manager and the config.
        assertEquals(List.of("Blacklist cleared (1 types removed)"), output);
        assertEquals(DEFAULT_BLACKLIST, TickControllerManager.getBlacklistedTypes());
        assertEquals(DEFAULT_BLACKLIST, Set.copyOf(TickControllerConfig.getBlacklistConfig().get()));

        // With the defaults removed as well, the listing and clear both report an empty blacklist.
        for (String type : DEFAULT_BLACKLIST) {
            run("tickcontrol blacklist remove " + type);
        }
        run("tickcontrol blacklist");
        assertEquals(List.of("Blacklist is empty. All types use global divisor."), output);
        run("tickcontrol blacklist clear");
        assertEquals(List.of("Blacklist is already empty."), output);
    }

    @Test
    void dynamicPauseResumeAndReset() throws CommandSyntaxException {
        run("tickcontrol dynamic");
        // Dynamic is off and emergency on, so both an "Enabled: No" and an "Enabled: Yes" line
        // appear, one per system.
        assertTrue(output.containsAll(List.of("  Enabled: No", "  Enabled: Yes", "  Status: Standby", "  Threshold: 55ms | Recovery: 45ms")));

        run("tickcontrol dynamic pause");
        assertEquals(List.of("Auto-adjustment paused - dynamic & emergency systems frozen"), output);
        assertTrue(DynamicTickController.isManualOverride());
        run("tickcontrol dynamic pause");
        assertEquals(List.of("Auto-adjustment is already paused."), output);
        run("tickcontrol dynamic");
        // While paused the status line reads PAUSED instead of Standby.
        assertTrue(output.contains("Status: PAUSED (manual override)"));

        run("tickcontrol dynamic resume");
        assertFalse(DynamicTickController.isManualOverride());
        run("tickcontrol dynamic resume");
        assertEquals(List.of("Auto-adjustment is already active."), output);

        TickControllerConfig.emergencyEnabled = false;
        // Pausing is refused with 0 when neither system is enabled, since there is nothing to
        // freeze.
        assertEquals(0, run("tickcontrol dynamic pause"));
        assertEquals(List.of("Neither dynamic nor emergency mode is enabled in config."), output);

        TickControllerManager.setGlobalTickDivisor(7);
        // Dynamic reset brings the global divisor set just before it back to 1.
        assertEquals(1, run("tickcontrol dynamic reset"));
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
    }

    @Test
    void resetRestoresEveryDefault() throws CommandSyntaxException {
        run("tickcontrol global tick 6");
        run("tickcontrol global sync 2");
        run("tickcontrol type EncasedFanBlockEntity 3");
        run("tickcontrol blacklist add MechanicalBearingBlockEntity");
        // One reset undoes the global tick and sync divisors, the type divisor and the added
        // blacklist entry.
        assertEquals(1, run("tickcontrol reset"));
        assertEquals(List.of("All tick control settings reset to defaults"), output);
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
        assertEquals(1, TickControllerManager.getGlobalSyncDivisor());
        assertTrue(TickControllerManager.getAllTypeTickDivisors().isEmpty());
        // The blacklist returns to the defaults, not to an empty set.
        assertEquals(DEFAULT_BLACKLIST, TickControllerManager.getBlacklistedTypes());
    }

    @Test
    void sourcesBelowLevelTwoAreRefused() {
        CommandSourceStack player = new CommandSourceStack(message -> output.add(message.getString()), level, 1);
        // A level-1 source does not see the command at all, so parsing fails with a syntax
        // exception, nothing is sent and no completion is offered.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tickcontrol global tick 4", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tc status", player));
        assertTrue(output.isEmpty());
        assertEquals(List.of(), dispatcher.getCompletionSuggestions("t", player).getList());
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
    }

    @Test
    void typeNamesAreCompleted() {
        // Type arguments complete from tracked type names matching the typed prefix; a bare "t"
        // offers both roots in sorted order.
        assertEquals(List.of("EncasedFanBlockEntity"), dispatcher.getCompletionSuggestions("tickcontrol type Enc", console).getList());
        assertEquals(List.of("tc", "tickcontrol"), dispatcher.getCompletionSuggestions("t", console).getList());
        // blacklist remove offers the current blacklist, sorted.
        assertEquals(DEFAULT_BLACKLIST.stream().sorted().toList(),
                dispatcher.getCompletionSuggestions("tickcontrol blacklist remove ", console).getList());
        assertEquals(List.of("EncasedFanBlockEntity", "MechanicalBearingBlockEntity"),
                dispatcher.getCompletionSuggestions("tc list ", console).getList());
    }
}
