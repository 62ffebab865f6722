// Stand-in for Minecraft 1.21.1's Player: a named player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {

    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
