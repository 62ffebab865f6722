// Stand-in for Minecraft 1.21.1's MinecraftServer: its players and the durations of its last 100 ticks.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {

    private static MinecraftServer current;

    private final long[] tickTimesNanos = new long[100];
    private final List<ServerPlayer> players = new ArrayList<>();

    public MinecraftServer() {
        current = this;
    }

    /** The server running in this JVM, as NeoForge's lifecycle hooks give it. */
    public static MinecraftServer getCurrent() {
        return current;
    }

    /** The live array: tick n's duration is written at n % 100; a 0 is a slot not yet filled. */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    /**
     * Minecraft's getPlayerList returns a PlayerList object, with the players under getPlayers();
     * this stub returns the list itself.
     */
    public List<ServerPlayer> getPlayerList() {
        return players;
    }
}
