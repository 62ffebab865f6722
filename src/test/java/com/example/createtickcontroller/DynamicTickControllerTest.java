/*
 * Checks the formula evaluator directly, then drives DynamicTickController through onServerTick
 * and reads the divisor it pushes into TickControllerManager. reset restores the static
 * controllers and config fields before each test, because they carry over between tests. The ticks
 * helper fills the whole tick-time array, so every sample the controller reads equals the given
 * milliseconds from the first call.
 */
package com.example.createtickcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.config.FormulaEvaluator;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The formula and emergency systems, driven through onServerTick by the server's recorded tick times.
 */
class DynamicTickControllerTest {

    private final MinecraftServer server = new MinecraftServer();

    @BeforeEach
    void reset() {
        DynamicTickController.reset();
        TickControllerManager.resetAll();
        // Emergency stays on and the cap starts high so that it does not limit the rises in the
        // emergency test until that test lowers it to 6.
        TickControllerConfig.dynamicEnabled = false;
        TickControllerConfig.emergencyEnabled = true;
        TickControllerConfig.tpsFormula = "3 * (21 - tps)";
        TickControllerConfig.emergencyMaxDivisor = 100;
    }

    /** Runs onServerTick the given number of times with every recorded tick taking mspt milliseconds. */
    private void ticks(int count, long mspt) {
        // Milliseconds are converted to nanoseconds; 80 ms becomes 80,000,000 in every slot.
        Arrays.fill(server.getTickTimesNanos(), mspt * 1_000_000);
        for (int i = 0; i < count; i++) {
            DynamicTickController.onServerTick(server);
        }
    }

    private static double eval(String formula, double tps) {
        // mspt is derived from tps, e.g. 20 tps gives 1000 / 20 = 50 ms, which is why "mspt /
        // targetTps" gives 50 / 20 = 2.5.
        return FormulaEvaluator.evaluate(formula, Map.of("tps", tps, "targetTps", 20.0, "mspt", 1000 / tps));
    }

    @Test
    void formulaRules() {
        assertEquals(3, eval("3 * (21 - tps)", 20));
        // 3 * (21 - 15) = 18.
        assertEquals(18, eval("3 * (21 - tps)", 15));
        assertEquals(1, eval("tps < 15 ? 10 : 1", 20));
        assertEquals(10, eval("tps < 15 ? 10 : 1", 12));
        assertEquals(1, eval("max(1, (20 - tps) * 5)", 20));
        assertEquals(0, eval("(20 - tps) * 2", 20));
        assertEquals(14, eval("2+3*4", 20));
        assertEquals(1, eval("8 - 4 - 3", 20));
        assertEquals(2.5, eval("10 / 2 / 2", 20));
        // Unary minus binds tighter than '*', giving -(5) * 2 = -10.
        assertEquals(-10, eval("-(2 + 3) * 2", 20));
        assertEquals(5, eval("- -5", 20));
        assertEquals(1, eval("tps >= 20", 20) * eval("tps <= 20", 20) * eval("tps > 19.5", 20));
        assertEquals(0, eval("tps < 20", 20) + eval("tps > 20", 20));
        // At tps 15 the first condition is false and the nested one true, so the result is 2.
        assertEquals(2, eval("tps < 10 ? 1 : tps < 18 ? 2 : 3", 15));
        // Comparison binds looser than '+', so this reads (1 + 1) > 1 and the condition comes
        // last.
        assertEquals(7, eval("1 + 1 > 1 ? 7 : 9", 20));
        assertEquals(5, eval("min(2, 3) + max(2, 3)", 20));
        assertEquals(2.5, eval("mspt / targetTps", 20));
    }

    @Test
    void badFormulasThrowWithTheReason() {
        // Each formula fails in a different rule: a missing operand, a missing ',' or ')', a
        // leftover token, an empty formula, an unknown character, a missing ':' and a missing ','.
        for (String formula : new String[] {"3 *", "max(1", "tps tps", "", "(1 + 2", "2 $ 3", "1 ? 2", "max(1 2)"}) {
            assertThrows(IllegalArgumentException.class, () -> eval(formula, 20), formula);
        }
        assertTrue(assertThrows(IllegalArgumentException.class, () -> eval("nosuch * 2", 20)).getMessage().contains("nosuch"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> eval("pow(2, 3)", 20)).getMessage().contains("pow"));
    }

    @Test
    void dynamicDivisorFollowsTheFormulaEachInterval() {
        TickControllerConfig.dynamicEnabled = true;
        // Nineteen ticks are expected to leave the divisor at 1. The twentieth applies the
        // formula: 50 ms gives tps 20, so 3 * (21 - 20) = 3.
        ticks(19, 50);
        assertEquals(1, DynamicTickController.getDynamicDivisor());
        ticks(1, 50);
        assertEquals(3, DynamicTickController.getDynamicDivisor());
        assertEquals(3, TickControllerManager.getGlobalTickDivisor());

        TickControllerConfig.tpsFormula = "nosuch * 2";
        // A formula naming an unknown variable is expected to drop the global divisor back to 1 at
        // the next interval.
        ticks(20, 50);
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());

        TickControllerConfig.tpsFormula = "500";
        ticks(20, 50);
        // A formula result of 500 is expected to be capped at 50.
        assertEquals(50, TickControllerManager.getGlobalTickDivisor());

        TickControllerConfig.dynamicEnabled = false;
        // Turning the dynamic system off is expected to restore divisor 1 within a single tick.
        ticks(1, 50);
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
    }

    @Test
    void emergencyRisesOverThresholdAndFallsBelowRecovery() {
        ticks(9, 80);
        assertEquals(1, DynamicTickController.getEmergencyDivisor());
        // The tenth tick over the threshold switches emergency on and raises the divisor from 1 to
        // 3; each further ten-tick interval adds 2 more.
        ticks(1, 80);
        assertTrue(DynamicTickController.isEmergencyActive());
        assertEquals(3, TickControllerManager.getGlobalTickDivisor());
        ticks(10, 80);
        assertEquals(5, TickControllerManager.getGlobalTickDivisor());
        TickControllerConfig.emergencyMaxDivisor = 6;
        // The cap is read live, so lowering it mid-emergency limits the next rise to 6.
        ticks(20, 80);
        assertEquals(6, TickControllerManager.getGlobalTickDivisor());

        // 50 ms is expected to lie between the recovery and threshold levels, so the divisor
        // holds.
        ticks(30, 50);
        assertEquals(6, TickControllerManager.getGlobalTickDivisor());
        // At 30 ms the divisor is expected to fall by 1 per ten-tick interval: four intervals take
        // 6 down to 2, and emergency stays active.
        ticks(40, 30);
        assertEquals(2, TickControllerManager.getGlobalTickDivisor());
        assertTrue(DynamicTickController.isEmergencyActive());
        ticks(10, 30);
        // One more interval reaches 1, at which point emergency is switched off.
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
        assertFalse(DynamicTickController.isEmergencyActive());
    }

    @Test
    void manualOverrideFreezesBothSystems() {
        ticks(10, 80);
        // The override freezes both systems, so fifty overloaded ticks keep the divisor at 3.
        DynamicTickController.setManualOverride(true);
        ticks(50, 80);
        assertEquals(3, TickControllerManager.getGlobalTickDivisor());
        DynamicTickController.setManualOverride(false);
        // One tick after resuming is expected to apply the next emergency step, 3 to 5.
        ticks(1, 80);
        assertEquals(5, TickControllerManager.getGlobalTickDivisor());
    }
}
