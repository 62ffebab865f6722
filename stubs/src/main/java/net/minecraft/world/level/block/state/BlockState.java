// Stand-in for Minecraft 1.21.1's BlockState: only its name is used here.
package net.minecraft.world.level.block.state;

public class BlockState {
}
