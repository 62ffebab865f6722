// Stand-in for NeoForge's PacketDistributor: sends a payload to players' clients, here all in this JVM.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = MinecraftServer.getCurrent();
        if (server != null) {
            server.getPlayerList().forEach(player -> sendToPlayer(player, payload));
        }
    }

    /** Encodes the payload with its registered codec, decodes it on the client end and hands it to the handler. */
    public static <T extends CustomPacketPayload> void sendToPlayer(ServerPlayer player, T payload) {
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.clientbound(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        // The context runs enqueued work at once on the sending thread, unlike NeoForge, which
        // queues it on the client's main thread.
        registration.handler().handle(received, Runnable::run);
    }
}
