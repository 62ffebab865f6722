/*
 * Declares the mod's config spec in three sections, dynamic, emergency and blacklist, and copies
 * each value into public static fields whenever a config event arrives. The static block builds
 * the spec; push and pop nest each section, so keys such as enabled, updateInterval and maxDivisor
 * can repeat across sections. onLoad reads every handle and then hands the blacklist to
 * TickControllerManager, so other code can read the plain fields rather than the handles.
 */
package com.example.createtickcontroller.config;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = CreateTickController.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public class TickControllerConfig {

    /**
     * Used only while the static block runs; every define call on it adds a key to the section
     * currently pushed.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Handles into the loaded config; their get calls return current values and, for these, are
     * read only in onLoad.
     */
    private static final ModConfigSpec.BooleanValue DYNAMIC_ENABLED;
    private static final ModConfigSpec.ConfigValue<String> TPS_FORMULA;
    private static final ModConfigSpec.IntValue UPDATE_INTERVAL;
    private static final ModConfigSpec.IntValue MIN_DIVISOR;
    private static final ModConfigSpec.IntValue MAX_DIVISOR;
    private static final ModConfigSpec.DoubleValue TARGET_TPS;

    private static final ModConfigSpec.BooleanValue EMERGENCY_ENABLED;
    private static final ModConfigSpec.DoubleValue EMERGENCY_MSPT_THRESHOLD;
    private static final ModConfigSpec.DoubleValue EMERGENCY_RECOVERY_MSPT;
    private static final ModConfigSpec.IntValue EMERGENCY_INCREMENT;
    private static final ModConfigSpec.IntValue EMERGENCY_DECREMENT;
    private static final ModConfigSpec.IntValue EMERGENCY_UPDATE_INTERVAL;
    private static final ModConfigSpec.IntValue EMERGENCY_MAX_DIVISOR;

    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLACKLIST;

    static {
        // Each push must be matched by a pop before the next section starts, or later keys would
        // nest inside this one.
        BUILDER.comment("Dynamic Tick Control Configuration").push("dynamic");

        DYNAMIC_ENABLED = BUILDER
                .comment("Enable dynamic tick divisor based on server TPS formula")
                .define("enabled", false);

        // Stored as raw text with no validator, so any string is accepted here; whether it parses
        // is only found out by the code that evaluates tpsFormula.
        TPS_FORMULA = BUILDER
                .comment("Formula to calculate tick divisor based on TPS.",
                        "Available variables:",
                        "  tps - Current server TPS (0-20)",
                        "  targetTps - Target TPS (default 20)",
                        "Examples:",
                        "  '3 * (21 - tps)' - Divisor increases as TPS drops below 20",
                        "  '(20 - tps) * 2' - Gentler scaling",
                        "  'tps < 15 ? 10 : 1' - Binary: divisor 10 if TPS < 15, else 1",
                        "  'max(1, (20 - tps) * 5)' - Aggressive scaling with minimum of 1")
                .define("formula", "3 * (21 - tps)");

        UPDATE_INTERVAL = BUILDER
                .comment("How often to check TPS and update divisor (in ticks, 20 = 1 second)")
                .defineInRange("updateInterval", 20, 1, 200);

        // The ranges of minDivisor and maxDivisor are checked separately, so a config with
        // minDivisor above maxDivisor still loads.
        MIN_DIVISOR = BUILDER
                .comment("Minimum tick divisor (even if formula returns lower)")
                .defineInRange("minDivisor", 1, 1, 200);

        MAX_DIVISOR = BUILDER
                .comment("Maximum tick divisor (even if formula returns higher)")
                .defineInRange("maxDivisor", 50, 1, 200);

        TARGET_TPS = BUILDER
                .comment("Target TPS for formula calculations")
                .defineInRange("targetTps", 20.0, 1.0, 40.0);

        BUILDER.pop();

        BUILDER.comment("Emergency MSPT Protection",
                "Acts as a safety net when MSPT gets too high.",
                "Gradually increases divisor when struggling, decreases when recovering.",
                "Final divisor = max(dynamicDivisor, emergencyDivisor)")
                .push("emergency");

        EMERGENCY_ENABLED = BUILDER
                .comment("Enable emergency MSPT protection")
                .define("enabled", true);

        EMERGENCY_MSPT_THRESHOLD = BUILDER
                .comment("MSPT threshold to trigger emergency mode (milliseconds per tick)",
                        "50ms = 20 TPS, 55ms ~ 18 TPS, 100ms = 10 TPS")
                .defineInRange("msptThreshold", 55.0, 20.0, 500.0);

        // As with the divisor pair, nothing ties this to msptThreshold: both ranges allow, say,
        // recoveryMspt 60 with msptThreshold 55.
        EMERGENCY_RECOVERY_MSPT = BUILDER
                .comment("MSPT threshold to start recovery (decrease divisor)",
                        "Should be lower than msptThreshold to avoid oscillation")
                .defineInRange("recoveryMspt", 45.0, 10.0, 500.0);

        EMERGENCY_INCREMENT = BUILDER
                .comment("How much to increase divisor each step when MSPT is too high")
                .defineInRange("increment", 2, 1, 50);

        EMERGENCY_DECREMENT = BUILDER
                .comment("How much to decrease divisor each step during recovery")
                .defineInRange("decrement", 1, 1, 50);

        EMERGENCY_UPDATE_INTERVAL = BUILDER
                .comment("How often to check MSPT and adjust (in ticks)")
                .defineInRange("updateInterval", 10, 1, 100);

        EMERGENCY_MAX_DIVISOR = BUILDER
                .comment("Maximum divisor the emergency system can reach")
                .defineInRange("maxDivisor", 100, 1, 200);

        BUILDER.pop();

        BUILDER.comment("Blacklist Configuration",
                "Block entities in this list will NEVER be throttled by the global divisor.",
                "They can still have type-specific divisors set manually.",
                "Use the simple class name (e.g., 'MillstoneBlockEntity')")
                .push("blacklist");

        // Used as the default value for the types key.
        List<String> defaultBlacklist = List.of(
                "PackagerBlockEntity",
                "StationBlockEntity",
                "SignalBlockEntity",
                "TrackBlockEntity",
                "SequencedGearshiftBlockEntity"
        );

        // Empty lists are allowed; the validator accepts any String element, so names that match
        // no class load without error, and the supplier gives an empty string for new entries.
        BLACKLIST = BUILDER
                .comment("List of block entity types to exclude from global tick throttling.",
                        "These will always tick at full speed unless a type-specific divisor is set.")
                .defineListAllowEmpty("types", defaultBlacklist, () -> "", obj -> obj instanceof String);

        BUILDER.pop();

        // SPEC is a blank static final declared further down; assigning it here is legal because
        // the static block is the only place it is set, and build must follow the last pop.
        SPEC = BUILDER.build();
    }

    /**
     * Gives other code the handle itself, so it can read or set the list without going through the
     * fields below.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> getBlacklistConfig() {
        return BLACKLIST;
    }

    public static final ModConfigSpec SPEC;

    /**
     * Defaults repeat those in the spec so code that runs before the first config event sees the
     * same values; changing a default means editing both places.
     */
    public static boolean dynamicEnabled = false;
    public static String tpsFormula = "3 * (21 - tps)";
    public static int updateInterval = 20;
    public static int minDivisor = 1;
    public static int maxDivisor = 50;
    public static double targetTps = 20.0;

    public static boolean emergencyEnabled = true;
    public static double emergencyMsptThreshold = 55.0;
    public static double emergencyRecoveryMspt = 45.0;
    public static int emergencyIncrement = 2;
    public static int emergencyDecrement = 1;
    public static int emergencyUpdateInterval = 10;
    public static int emergencyMaxDivisor = 100;

    /**
     * Runs for every ModConfigEvent this subscriber receives without checking which config or
     * which event subtype, and re-reads every value each time.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        dynamicEnabled = DYNAMIC_ENABLED.get();
        tpsFormula = TPS_FORMULA.get();
        updateInterval = UPDATE_INTERVAL.get();
        minDivisor = MIN_DIVISOR.get();
        maxDivisor = MAX_DIVISOR.get();
        targetTps = TARGET_TPS.get();

        emergencyEnabled = EMERGENCY_ENABLED.get();
        emergencyMsptThreshold = EMERGENCY_MSPT_THRESHOLD.get();
        emergencyRecoveryMspt = EMERGENCY_RECOVERY_MSPT.get();
        emergencyIncrement = EMERGENCY_INCREMENT.get();
        emergencyDecrement = EMERGENCY_DECREMENT.get();
        emergencyUpdateInterval = EMERGENCY_UPDATE_INTERVAL.get();
        emergencyMaxDivisor = EMERGENCY_MAX_DIVISOR.get();

        loadBlacklistFromConfig();
    }

    /**
     * Also callable on its own to re-apply the list without re-reading the other values.
     */
    public static void loadBlacklistFromConfig() {
        List<? extends String> configBlacklist = BLACKLIST.get();
        TickControllerManager.setBlacklistFromConfig(configBlacklist);
    }

    public static void saveBlacklistToConfig(List<String> blacklist) {
        // A fresh ArrayList is passed, so later changes to the caller's list do not reach the
        // stored config value.
        BLACKLIST.set(new ArrayList<>(blacklist));
    }
}
