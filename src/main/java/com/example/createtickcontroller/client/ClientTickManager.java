/*
 * Holds the tick divisors known to the client and turns them into animation speed multipliers for
 * Create block entities. setDivisors replaces all values at once, and getDivisorForType looks up a
 * per-type divisor by simple class name, falling back to the global one. The multiplier is the
 * reciprocal of that divisor, floored at 1, and reset restores the unthrottled state.
 */
package com.example.createtickcontroller.client;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientTickManager {

    private static volatile int globalTickDivisor = 1;

    private static volatile int globalSyncDivisor = 1;

    private static final Map<String, Integer> typeTickDivisors = new ConcurrentHashMap<>();

    public static void setDivisors(int globalTick, int globalSync, Map<String, Integer> typeDivisors) {
        globalTickDivisor = globalTick;
        globalSyncDivisor = globalSync;
        // Clearing before putAll means a reader between the two calls sees no type entries and
        // gets the global divisor.
        typeTickDivisors.clear();
        typeTickDivisors.putAll(typeDivisors);
    }

    public static int getDivisorForType(String typeName) {
        Integer typeSpecific = typeTickDivisors.get(typeName);
        return typeSpecific != null ? typeSpecific : globalTickDivisor;
    }

    public static float getAnimationSpeedMultiplier(SmartBlockEntity be) {
        if (be == null) return 1.0f;
        String type = be.getClass().getSimpleName();
        int divisor = getDivisorForType(type);
        // Divisor 4 gives 0.25; a divisor of 0 or below is raised to 1, giving 1.0.
        return 1.0f / Math.max(1, divisor);
    }

    public static float getAnimationSpeedMultiplierForType(String typeName) {
        int divisor = getDivisorForType(typeName);
        return 1.0f / Math.max(1, divisor);
    }

    public static int getGlobalTickDivisor() {
        return globalTickDivisor;
    }

    public static int getGlobalSyncDivisor() {
        return globalSyncDivisor;
    }

    public static boolean isThrottlingActive() {
        return globalTickDivisor > 1 || !typeTickDivisors.isEmpty();
    }

    public static void reset() {
        globalTickDivisor = 1;
        globalSyncDivisor = 1;
        typeTickDivisors.clear();
    }
}
