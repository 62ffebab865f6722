// Stand-in for Minecraft 1.21.1's BlockEntityType: only its name is used here.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
