// Stand-in for Minecraft 1.21.1's ServerPlayer: a player connected to this server.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    /**
     * Minecraft's ServerPlayer is built from the server, level, GameProfile and ClientInformation;
     * this stub takes only a name.
     */
    public ServerPlayer(String name) {
        super(name);
    }
}
