/*
 * Wires up the single server-to-client payload and sends it. During payload registration,
 * TickDivisorSyncPacket is registered under the mod's namespace with its codec and handler.
 * syncToAllClients and syncToPlayer each take a snapshot of the manager's global tick divisor,
 * global sync divisor and per-type divisors in a new packet. They then send it to every player or
 * to one player.
 */
package com.example.createtickcontroller.network;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 网络包注册和处理
 */
public class NetworkHandler {

    @SubscribeEvent
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar(CreateTickController.MOD_ID);

        // playToClient allows this payload only in the server-to-client direction, and the handler
        // runs on the receiving client.
        registrar.playToClient(
                TickDivisorSyncPacket.TYPE,
                TickDivisorSyncPacket.STREAM_CODEC,
                (packet, context) -> TickDivisorSyncPacket.handle(packet, context)
        );

        CreateTickController.LOGGER.info("Registered network packets");
    }

    /**
     * 同步配置到所有客户端
     */
    public static void syncToAllClients() {
        // A fresh packet per call carries the values current at send time, so an earlier snapshot
        // is never reused.
        TickDivisorSyncPacket packet = createSyncPacket();
        PacketDistributor.sendToAllPlayers(packet);
        CreateTickController.LOGGER.debug("Synced tick divisors to all clients");
    }

    /**
     * 同步配置到特定玩家
     */
    public static void syncToPlayer(ServerPlayer player) {
        TickDivisorSyncPacket packet = createSyncPacket();
        PacketDistributor.sendToPlayer(player, packet);
        // The player name is used only in the debug log and does not affect what is sent.
        CreateTickController.LOGGER.debug("Synced tick divisors to player: {}", player.getName().getString());
    }

    /**
     * The three getters are read separately, so all recipients of one call receive the same
     * snapshot, while separate calls may differ if the settings changed in between.
     */
    private static TickDivisorSyncPacket createSyncPacket() {
        return new TickDivisorSyncPacket(
                TickControllerManager.getGlobalTickDivisor(),
                TickControllerManager.getGlobalSyncDivisor(),
                TickControllerManager.getAllTypeTickDivisors()
        );
    }
}
