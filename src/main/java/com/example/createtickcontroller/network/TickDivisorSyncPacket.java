/*
 * Carries the server's tick settings to clients: two ints and a map from type name to divisor. The
 * codec writes the global tick divisor, then the global sync divisor, as varints. It then writes
 * the map as an entry count followed by UTF-8 keys with varint values, and decodes them in the
 * same order back into the record. On receipt, the handler replaces ClientTickManager's divisors
 * with the received values.
 */
package com.example.createtickcontroller.network;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.client.ClientTickManager;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 配置同步包 - Server -> Client
 */
public record TickDivisorSyncPacket(
        int globalTickDivisor,
        int globalSyncDivisor,
        Map<String, Integer> typeTickDivisors
) implements CustomPacketPayload {

    /**
     * Client and server must register the same namespace and path for this payload to be matched
     * on arrival.
     */
    public static final Type<TickDivisorSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(CreateTickController.MOD_ID, "tick_divisor_sync"));

    /**
     * The order of pairs in composite fixes the wire layout and must match the constructor's
     * parameter order. A varint keeps small divisors compact; for example, 4 takes one byte.
     */
    public static final StreamCodec<ByteBuf, TickDivisorSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TickDivisorSyncPacket::globalTickDivisor,
                    ByteBufCodecs.VAR_INT, TickDivisorSyncPacket::globalSyncDivisor,
                    ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), TickDivisorSyncPacket::typeTickDivisors,
                    TickDivisorSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TickDivisorSyncPacket packet, IPayloadContext context) {
        // enqueueWork runs the update on the main client thread rather than the network thread, so
        // the divisors change between game ticks instead of in the middle of one.
        context.enqueueWork(() -> {
            // 更新客户端配置
            ClientTickManager.setDivisors(
                    packet.globalTickDivisor(),
                    packet.globalSyncDivisor(),
                    packet.typeTickDivisors()
            );

            // Logs only the number of per-type entries, not their keys or values.
            CreateTickController.LOGGER.debug(
                    "Received tick divisor sync: global={}, types={}",
                    packet.globalTickDivisor(),
                    packet.typeTickDivisors().size()
            );
        });
    }
}
