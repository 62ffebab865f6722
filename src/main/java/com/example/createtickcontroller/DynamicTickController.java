/*
 * Derives a global tick divisor from server load and pushes it into TickControllerManager.
 * onServerTick samples average MSPT and converts it to TPS, then runs two independent interval
 * counters: one re-evaluates a config formula, the other steps an emergency divisor up or down.
 * The larger of the two becomes finalDivisor, which is forwarded only when it changes. All state
 * is static and shared with the command-facing getters and setters, and a manual override freezes
 * the whole loop until it is cleared.
 */
package com.example.createtickcontroller;

import com.example.createtickcontroller.config.FormulaEvaluator;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * 动态 TPS 控制器
 * <p>
 * 双系统设计：
 * 1. 动态调整系统：每 N tick 根据公式调整 divisor
 * 2. 应急加速系统：MSPT 超阈值时快速增加 divisor，回升时逐步恢复
 * <p>
 * 最终 divisor = max(动态divisor, 应急divisor)
 */
public class DynamicTickController {

    // 动态调整相关
    private static int ticksSinceLastDynamicUpdate = 0;
    private static double lastTps = 20.0;
    private static int dynamicDivisor = 1;

    // 应急加速相关
    private static int ticksSinceLastEmergencyUpdate = 0;
    private static double lastMspt = 50.0;
    private static int emergencyDivisor = 1;
    /**
     * Set on the first over-threshold step; cleared once recovery brings emergencyDivisor back to
     * 1, or when the system is disabled or reset.
     */
    private static boolean emergencyActive = false;

    // 最终结果
    private static int finalDivisor = 1;

    // 手动覆盖状态
    private static boolean manualOverride = false;

    /**
     * 每服务端 tick 调用（由 ServerTickEvent.Post 触发）
     */
    public static void onServerTick(MinecraftServer server) {
        // 手动覆盖时跳过自动调整
        if (manualOverride) {
            // While overridden nothing is sampled or forwarded, so the manager keeps the divisor
            // that was set by hand.
            return;
        }

        // 获取当前 MSPT 和计算 TPS
        lastMspt = getAverageTickTime(server);
        lastTps = msptToTps(lastMspt);

        // 1. 动态调整系统
        if (TickControllerConfig.dynamicEnabled) {
            ticksSinceLastDynamicUpdate++;
            // With an interval of 20 the formula runs on every 20th call; an interval of 0 or
            // below runs it on each call.
            if (ticksSinceLastDynamicUpdate >= TickControllerConfig.updateInterval) {
                ticksSinceLastDynamicUpdate = 0;
                updateDynamicDivisor();
            }
        } else {
            dynamicDivisor = 1;
        }

        // 2. 应急加速系统
        if (TickControllerConfig.emergencyEnabled) {
            ticksSinceLastEmergencyUpdate++;
            if (ticksSinceLastEmergencyUpdate >= TickControllerConfig.emergencyUpdateInterval) {
                ticksSinceLastEmergencyUpdate = 0;
                updateEmergencyDivisor();
            }
        } else {
            emergencyDivisor = 1;
            emergencyActive = false;
        }

        // 3. 计算最终 divisor（取较大值）
        int newFinalDivisor = Math.max(dynamicDivisor, emergencyDivisor);
        // finalDivisor caches the last value forwarded, so a divisor set elsewhere on the manager
        // stays until this computed value next differs.
        if (newFinalDivisor != finalDivisor) {
            finalDivisor = newFinalDivisor;
            // 静默版本仅在值实际变化时同步到客户端
            TickControllerManager.setGlobalTickDivisorSilent(finalDivisor);
        }
    }

    /**
     * 更新动态调整 divisor
     */
    private static void updateDynamicDivisor() {
        // 构建变量映射
        Map<String, Double> variables = new HashMap<>();
        variables.put("tps", lastTps);
        variables.put("targetTps", TickControllerConfig.targetTps);
        variables.put("mspt", lastMspt);

        try {
            // 计算公式
            double result = FormulaEvaluator.evaluate(TickControllerConfig.tpsFormula, variables);
            int divisor = (int) Math.round(result);

            // 限制在 min-max 范围内
            divisor = Math.max(TickControllerConfig.minDivisor, divisor);
            // The min clamp runs first, so if minDivisor exceeds maxDivisor the result is
            // maxDivisor. Example: with bounds 1 and 10, a result of 12.4 rounds to 12 and ends as
            // 10.
            divisor = Math.min(TickControllerConfig.maxDivisor, divisor);

            dynamicDivisor = divisor;

        } catch (Exception e) {
            // Any parse or evaluation error falls back to full speed for this interval; the next
            // interval tries the formula again.
            System.err.println("[CreateTickController] Formula evaluation error: " + e.getMessage());
            dynamicDivisor = 1;
        }
    }

    /**
     * 更新应急加速 divisor
     */
    private static void updateEmergencyDivisor() {
        double threshold = TickControllerConfig.emergencyMsptThreshold;
        double recovery = TickControllerConfig.emergencyRecoveryMspt;
        int increment = TickControllerConfig.emergencyIncrement;
        int decrement = TickControllerConfig.emergencyDecrement;
        int maxDiv = TickControllerConfig.emergencyMaxDivisor;

        // Between the recovery and threshold values the divisor holds steady. Example with
        // increment 2, decrement 1 and max 8: hot steps go 1, 3, 5, 7, then cap at 8, and each
        // cool step after that drops it by 1 until it reaches 1.
        if (lastMspt > threshold) {
            // MSPT 超阈值，快速增加
            emergencyActive = true;
            emergencyDivisor = Math.min(emergencyDivisor + increment, maxDiv);
        } else if (lastMspt < recovery && emergencyDivisor > 1) {
            // MSPT 低于恢复阈值，逐步减少
            emergencyDivisor = Math.max(emergencyDivisor - decrement, 1);
            if (emergencyDivisor <= 1) {
                emergencyActive = false;
            }
        }
    }

    /**
     * 将 MSPT 转换为 TPS
     */
    private static double msptToTps(double mspt) {
        if (mspt <= 0) return 20.0;
        // Example: 100 ms gives 10 TPS, while 25 ms would give 40 and is capped at 20.
        return Math.min(20.0, 1000.0 / mspt);
    }

    /**
     * 获取平均 tick 时间（毫秒）
     */
    private static double getAverageTickTime(MinecraftServer server) {
        long[] tickTimes = server.getTickTimesNanos();
        if (tickTimes == null || tickTimes.length == 0) {
            return 50.0; // 默认值
        }

        // Example: samples of 30,000,000 and 40,000,000 ns average to 35,000,000 ns and are
        // returned as 35.0 ms; samples of 0 or below are left out.
        long sum = 0;
        int count = 0;
        for (long time : tickTimes) {
            if (time > 0) {
                sum += time;
                count++;
            }
        }

        if (count == 0) {
            return 50.0;
        }

        // 转换为毫秒
        return (sum / count) / 1_000_000.0;
    }

    // ==================== Getters ====================

    public static double getLastTps() {
        return lastTps;
    }

    public static double getLastMspt() {
        return lastMspt;
    }

    public static int getDynamicDivisor() {
        return dynamicDivisor;
    }

    public static int getEmergencyDivisor() {
        return emergencyDivisor;
    }

    public static int getFinalDivisor() {
        return finalDivisor;
    }

    public static boolean isEmergencyActive() {
        return emergencyActive;
    }

    /**
     * Reports false during a manual override even when the config enables the system, because no
     * automatic updates run then.
     */
    public static boolean isDynamicEnabled() {
        return TickControllerConfig.dynamicEnabled && !manualOverride;
    }

    public static boolean isEmergencyEnabled() {
        return TickControllerConfig.emergencyEnabled && !manualOverride;
    }

    public static boolean isManualOverride() {
        return manualOverride;
    }

    // ==================== Setters ====================

    /**
     * 设置手动覆盖模式
     */
    public static void setManualOverride(boolean override) {
        manualOverride = override;
        // With each counter already at its interval, the increment on the next tick passes the
        // check, so both systems update at once instead of waiting a full interval.
        if (!override) {
            // 解除覆盖时让计数器到达间隔，下一 tick 立即更新
            ticksSinceLastDynamicUpdate = TickControllerConfig.updateInterval;
            ticksSinceLastEmergencyUpdate = TickControllerConfig.emergencyUpdateInterval;
        }
    }

    /**
     * 重置应急状态
     */
    public static void resetEmergency() {
        emergencyDivisor = 1;
        emergencyActive = false;
        // Recomputed here so the manager falls back to the dynamic divisor right away rather than
        // on the next emergency step.
        finalDivisor = Math.max(dynamicDivisor, emergencyDivisor);
        // 使用静默版本
        TickControllerManager.setGlobalTickDivisorSilent(finalDivisor);
    }

    /**
     * 完全重置
     */
    public static void reset() {
        // Resets only local state; the manager's divisor keeps its value until a later tick
        // forwards a computed value other than 1.
        ticksSinceLastDynamicUpdate = 0;
        ticksSinceLastEmergencyUpdate = 0;
        lastTps = 20.0;
        lastMspt = 50.0;
        dynamicDivisor = 1;
        emergencyDivisor = 1;
        emergencyActive = false;
        finalDivisor = 1;
        manualOverride = false;
    }
}
