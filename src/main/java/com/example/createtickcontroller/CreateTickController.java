/*
 * Wires the mod into NeoForge at load time: the constructor registers the server config spec,
 * registers NetworkHandler on the mod event bus and subscribes this instance to the game event bus
 * so the three handlers below fire. On each server tick the shared counter in
 * TickControllerManager advances, and the dynamic controller then recomputes the global divisor.
 * Joining players are sent the current settings, and commands are added whenever the dispatcher is
 * rebuilt.
 */
package com.example.createtickcontroller;

import com.example.createtickcontroller.command.TickControllerCommands;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create Tick Controller Mod
 * <p>
 * 提供 Create 模块实体 Tick 的动态控制功能，支持：
 * - 全局 Tick 降频（减少 tick 执行频率）
 * - 按类型独立配置 Tick 频率
 * - 动态 TPS 监控与自动调整
 * - 命令管理
 */
@Mod(CreateTickController.MOD_ID)
public class CreateTickController {

    public static final String MOD_ID = "createtickcontroller";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public CreateTickController(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Create Tick Controller initializing...");

        // 注册配置
        modContainer.registerConfig(ModConfig.Type.SERVER, TickControllerConfig.SPEC);

        // 注册网络处理器
        modEventBus.register(NetworkHandler.class);

        // 注册游戏事件监听器
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        TickControllerCommands.register(event.getDispatcher());
    }

    /**
     * Handles only the Post phase, after the tick's own work. The counter bump and the dynamic
     * update run in that order, though neither reads the other's state.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // 更新全局 tick 计数器
        TickControllerManager.serverTick();

        // 动态 TPS 控制
        if (event.getServer() != null) {
            DynamicTickController.onServerTick(event.getServer());
        }
    }

    /**
     * Only ServerPlayer entities are synced; the pattern both checks and casts the joining entity.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // 玩家加入时同步当前设置给客户端
        if (event.getEntity() instanceof ServerPlayer player) {
            NetworkHandler.syncToPlayer(player);
            LOGGER.debug("Synced tick divisors to joining player: {}", player.getName().getString());
        }
    }
}
