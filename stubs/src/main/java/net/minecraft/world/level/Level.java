// Stand-in for Minecraft 1.21.1's Level: which side it is on and its game time.
package net.minecraft.world.level;

public class Level {

    private final boolean clientSide;
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Advances the game time by one tick, as the level does at the start of each of its ticks. */
    public void tickTime() {
        gameTime++;
    }
}
