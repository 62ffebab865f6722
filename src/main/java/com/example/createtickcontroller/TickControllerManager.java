/*
 * Decides whether a Create SmartBlockEntity may run its tick on a given server tick, and holds the
 * settings that decision reads. shouldTick keys on the entity's simple class name, applies the
 * blacklist, picks a per-type or the global divisor, and staggers entities by a position hash so
 * throttled work spreads across ticks. Setters clamp values and push changes to clients through
 * NetworkHandler; blacklist edits are also written to the config. A weakly held set of tracked
 * entities backs the counting and position queries, and each of them locks that set because it is
 * not thread-safe.
 */
package com.example.createtickcontroller;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.network.NetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Tick 控制管理器 - 核心逻辑
 * <p>
 * 实现 Tick 降频算法：
 * - 全局 tick divisor：控制所有 Create 实体的 tick 频率
 * - 按类型 divisor：为特定实体类型设置独立的 tick 频率
 * - 黑名单系统：某些类型跳过 tick 控制（支持配置）
 * - 分批 tick：将实体分散到不同的 tick 周期执行
 */
public class TickControllerManager {

    // 全局 tick divisor（1 = 每 tick 执行，2 = 每 2 tick，以此类推）
    private static int globalTickDivisor = 1;

    // 全局同步 divisor（用于网络同步）
    private static int globalSyncDivisor = 1;

    // 服务器 tick 计数器
    private static long tickCounter = 0;

    // 按类型存储的 tick divisor
    private static final Map<String, Integer> typeTickDivisors = new ConcurrentHashMap<>();

    // 默认黑名单
    private static final Set<String> DEFAULT_BLACKLIST = Set.of(
            "PackagerBlockEntity",
            "StationBlockEntity",
            "SignalBlockEntity",
            "TrackBlockEntity",
            "SequencedGearshiftBlockEntity"
    );

    // 运行时黑名单（初始为默认黑名单，可修改或从配置加载）
    private static final Set<String> blacklistedTypes = ConcurrentHashMap.newKeySet();

    static {
        // 初始化时加入默认黑名单
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
    }

    // 类型实体统计（用于调试和UI显示）
    private static final Map<String, EntityStats> typeStats = new ConcurrentHashMap<>();

    // 全局实体追踪集合（替代 level.getEntitiesOfClass 扫描）
    // 使用 WeakHashMap 风格：实体被 GC 时自动移除；访问时需对集合加锁
    private static final Set<SmartBlockEntity> trackedEntities = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * 实体统计数据
     */
    public static class EntityStats {
        public int count = 0;
        public long totalTicks = 0;
        public long skippedTicks = 0;

        /**
         * Example: 30 skipped out of 120 counted ticks gives 25.0; with no ticks counted it
         * returns 0 instead of dividing by zero.
         */
        public double getSkipPercentage() {
            if (totalTicks == 0) return 0.0;
            return (skippedTicks * 100.0) / totalTicks;
        }
    }

    /**
     * 服务器 tick 事件回调
     * 由 CreateTickController 以 ServerTickEvent.Post 调用
     */
    public static void serverTick() {
        // Feeds shouldSync, and shouldTick falls back to it when an entity has no level.
        tickCounter++;
    }

    /**
     * 实体注册到追踪集合
     */
    public static void trackEntity(SmartBlockEntity entity) {
        // The backing WeakHashMap is unsynchronized, so each access to the set in this class takes
        // this same lock; entries drop out on their own once an entity is garbage-collected.
        synchronized (trackedEntities) {
            trackedEntities.add(entity);
        }
    }

    /**
     * 实体是否应该执行 tick
     *
     * @param entity 要检查的实体
     * @param posHash 位置哈希（用于分批）
     * @return true 表示应该执行 tick
     */
    public static boolean shouldTick(SmartBlockEntity entity, long posHash) {
        // Settings and stats are keyed by simple class name, so classes with the same simple name
        // in different packages share them.
        String typeName = entity.getClass().getSimpleName();

        // 黑名单检查：如果类型在黑名单中且该类型的 divisor <= 1，允许正常 tick
        if (blacklistedTypes.contains(typeName)) {
            Integer typeDivisor = typeTickDivisors.get(typeName);
            // A blacklisted type ignores the global divisor, but a per-type divisor above 1 still
            // throttles it; these early returns are not counted in the stats.
            if (typeDivisor == null || typeDivisor <= 1) {
                return true;  // 无配置的黑名单类型保持正常 tick
            }
        }

        // 获取类型特定的 divisor
        int divisor = typeTickDivisors.getOrDefault(typeName, globalTickDivisor);

        // 更新统计
        Level level = entity.getLevel();
        // Counted before the divisor check, so types running at full speed are counted too, but
        // only on the server side with a level.
        if (level != null && !level.isClientSide()) {
            EntityStats stats = typeStats.computeIfAbsent(typeName, k -> new EntityStats());
            stats.totalTicks++;
        }

        if (divisor <= 1) {
            return true;
        }

        // 使用世界游戏时间 + 位置偏移来决定是否执行
        long gameTime = level != null ? level.getGameTime() : tickCounter;
        // Example: divisor 4 and posHash -7 give offset 3, so the entity ticks when gameTime + 3
        // is a multiple of 4, at game times 1, 5, 9 and so on, while entities with other offsets
        // fill the other ticks.
        long offset = Math.abs(posHash) % divisor;

        boolean shouldTick = ((gameTime + offset) % divisor) == 0;

        // 更新跳过统计
        if (!shouldTick && level != null && !level.isClientSide()) {
            EntityStats stats = typeStats.get(typeName);
            if (stats != null) {
                stats.skippedTicks++;
            }
        }

        return shouldTick;
    }

    /**
     * 检查是否应该执行同步
     */
    public static boolean shouldSync(long posHash) {
        if (globalSyncDivisor <= 1) {
            return true;
        }
        // Same staggering as shouldTick, but driven by tickCounter rather than the level's game
        // time.
        long offset = Math.abs(posHash) % globalSyncDivisor;
        return ((tickCounter + offset) % globalSyncDivisor) == 0;
    }

    // ==================== 全局设置 ====================

    public static void setGlobalTickDivisor(int divisor) {
        // Clamped to 1..200 and always synced, even when unchanged; the silent variant below syncs
        // only on an actual change.
        globalTickDivisor = Math.max(1, Math.min(200, divisor));
        syncToClients();
    }

    /**
     * 静默设置全局 tick divisor（仅在值变化时同步到客户端）
     * 用于动态 TPS 调整，避免频繁网络同步
     */
    public static void setGlobalTickDivisorSilent(int divisor) {
        int newDivisor = Math.max(1, Math.min(200, divisor));
        if (newDivisor != globalTickDivisor) {
            globalTickDivisor = newDivisor;
            // 只有在值变化时才同步到客户端
            syncToClients();
        }
    }

    public static int getGlobalTickDivisor() {
        return globalTickDivisor;
    }

    public static void setGlobalSyncDivisor(int divisor) {
        globalSyncDivisor = Math.max(1, Math.min(200, divisor));
        syncToClients();
    }

    public static int getGlobalSyncDivisor() {
        return globalSyncDivisor;
    }

    // ==================== 按类型设置 ====================

    /**
     * 设置特定类型实体的 tick divisor
     *
     * @param typeName 实体类型名称（类名）
     * @param divisor  tick divisor（1=正常，2=每2tick，等）
     */
    public static void setTypeTickDivisor(String typeName, int divisor) {
        // A value of 1 is stored too and pins the type to full speed; resetType makes it follow
        // the global divisor again.
        typeTickDivisors.put(typeName, Math.min(200, divisor));
        // Only the upper bound is applied, so 0 or a negative value is stored as given and,
        // through the divisor <= 1 check in shouldTick, means full speed.
        syncToClients();
    }

    /**
     * 获取特定类型的 tick divisor
     */
    public static Integer getTypeTickDivisor(String typeName) {
        return typeTickDivisors.get(typeName);
    }

    /**
     * 获取所有自定义 divisor
     */
    public static Map<String, Integer> getAllTypeTickDivisors() {
        return new HashMap<>(typeTickDivisors);
    }

    /**
     * 重置特定类型的 tick divisor
     */
    public static void resetType(String typeName) {
        // Drops the stats as well, so this type's skip percentage starts over.
        typeTickDivisors.remove(typeName);
        typeStats.remove(typeName);
        syncToClients();
    }

    /**
     * 重置所有设置
     */
    public static void resetAll() {
        // Leaves tickCounter and the tracked set untouched, and unlike clearBlacklist it does not
        // write the restored blacklist back to the config.
        globalTickDivisor = 1;
        globalSyncDivisor = 1;
        typeTickDivisors.clear();
        typeStats.clear();
        // 重置黑名单到默认状态
        blacklistedTypes.clear();
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        syncToClients();
    }

    // ==================== 黑名单管理 ====================

    /**
     * 添加类型到黑名单
     *
     * @param typeName 实体类型名称
     */
    public static void addToBlacklist(String typeName) {
        // The in-memory change stands even if saving fails, because saveBlacklistToConfig swallows
        // errors.
        blacklistedTypes.add(typeName);
        saveBlacklistToConfig();
        syncToClients();
    }

    /**
     * 从黑名单移除类型
     *
     * @param typeName 实体类型名称
     */
    public static void removeFromBlacklist(String typeName) {
        blacklistedTypes.remove(typeName);
        saveBlacklistToConfig();
        syncToClients();
    }

    /**
     * 检查类型是否在黑名单中
     */
    public static boolean isBlacklisted(String typeName) {
        return blacklistedTypes.contains(typeName);
    }

    /**
     * 获取所有黑名单类型
     */
    public static Set<String> getBlacklistedTypes() {
        return new HashSet<>(blacklistedTypes);
    }

    /**
     * 清空黑名单（恢复默认）
     */
    public static void clearBlacklist() {
        blacklistedTypes.clear();
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        saveBlacklistToConfig();
        syncToClients();
    }

    /**
     * 获取默认黑名单（不可修改）
     */
    public static Set<String> getDefaultBlacklistedTypes() {
        // Set.of is immutable, so callers cannot alter the defaults through this reference.
        return DEFAULT_BLACKLIST;
    }

    /**
     * 从配置加载黑名单
     */
    public static void setBlacklistFromConfig(List<? extends String> configBlacklist) {
        // A null or empty list restores the defaults, so the config cannot express an empty
        // blacklist; this method neither saves nor syncs.
        blacklistedTypes.clear();
        if (configBlacklist != null && !configBlacklist.isEmpty()) {
            blacklistedTypes.addAll(configBlacklist);
        } else {
            // 如果配置为空，使用默认黑名单
            blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        }
    }

    /**
     * 保存黑名单到配置
     */
    private static void saveBlacklistToConfig() {
        try {
            List<String> list = new ArrayList<>(blacklistedTypes);
            // Hands the config a snapshot copy rather than the live concurrent set.
            TickControllerConfig.saveBlacklistToConfig(list);
        } catch (Exception e) {
            // 忽略保存失败
        }
    }

    /**
     * 同步设置到所有客户端
     */
    private static void syncToClients() {
        try {
            // Errors are swallowed so a failed sync does not abort the setting change that
            // triggered it; clients then keep their previous values.
            NetworkHandler.syncToAllClients();
        } catch (Exception e) {
            // 忽略同步失败
        }
    }

    // ==================== 获取器 ====================

    public static long getTickCounter() {
        return tickCounter;
    }

    public static Map<String, EntityStats> getTypeStats() {
        // Only the map is copied; the EntityStats objects are shared, so their counters keep
        // moving after the call.
        return new HashMap<>(typeStats);
    }

    /**
     * 获取每个类型的实体数量（从追踪集合统计，O(n)但无地图扫描开销）
     */
    public static Map<String, Integer> countEntitiesByType(Level level) {
        Map<String, Integer> counts = new TreeMap<>();
        synchronized (trackedEntities) {
            Iterator<SmartBlockEntity> it = trackedEntities.iterator();
            while (it.hasNext()) {
                SmartBlockEntity entity = it.next();
                // 跳过已移除的实体，并顺手清理
                if (entity.isRemoved() || entity.getLevel() == null) {
                    it.remove();
                    continue;
                }
                // 如果指定了维度，过滤
                if (level != null && entity.getLevel() != level) {
                    continue;
                }
                String typeName = entity.getClass().getSimpleName();
                counts.merge(typeName, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * 获取所有已注册的类型名称
     */
    public static Set<String> getAllTypeNames() {
        // Unlike countEntitiesByType, this neither prunes nor filters by dimension; removed
        // entities are simply skipped.
        Set<String> names = new TreeSet<>();
        synchronized (trackedEntities) {
            Iterator<SmartBlockEntity> it = trackedEntities.iterator();
            while (it.hasNext()) {
                SmartBlockEntity entity = it.next();
                if (!entity.isRemoved()) {
                    names.add(entity.getClass().getSimpleName());
                }
            }
        }
        return names;
    }

    /**
     * 获取指定类型的实体位置列表（用于高亮）
     *
     * @param typeName  实体类型名
     * @param level     维度
     * @param limit     最大数量
     */
    public static List<BlockPos> getEntityPositions(String typeName, Level level, int limit) {
        List<BlockPos> positions = new ArrayList<>();
        synchronized (trackedEntities) {
            for (SmartBlockEntity entity : trackedEntities) {
                if (entity.isRemoved()) continue;
                if (level != null && entity.getLevel() != level) continue;
                if (!entity.getClass().getSimpleName().equals(typeName)) continue;
                positions.add(entity.getBlockPos());
                // The limit is checked after adding, so a limit of 0 or less still returns one
                // position when any entity matches.
                if (positions.size() >= limit) break;
            }
        }
        return positions;
    }
}
