// Stand-in for NeoForge's PayloadRegistrar: keeps each server-to-client payload type's codec and handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    public record Registration<T>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A second registration of the same type replaces the first here, whereas NeoForge rejects
        // duplicate payload registrations.
        CLIENTBOUND.put(type, new Registration<>(codec, handler));
        return this;
    }

    /** The registration of a payload type sent to clients, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Registration<T> clientbound(CustomPacketPayload.Type<?> type) {
        return (Registration<T>) CLIENTBOUND.get(type);
    }
}
