// Stand-in for Minecraft 1.21.1's BlockEntity: a block's entity, its position and its level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {

    protected Level level;
    private final BlockPos worldPosition;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The type and state are dropped in this stub; Minecraft's BlockEntity keeps both and
        // returns them from getType() and getBlockState().
        this.worldPosition = pos;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** Nothing in this stand-in world breaks a block. */
    public boolean isRemoved() {
        return false;
    }
}
