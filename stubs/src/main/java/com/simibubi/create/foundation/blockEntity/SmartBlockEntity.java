// Stand-in for Create's SmartBlockEntity: a ticking block entity; counts the tick bodies that reach it.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends SyncedBlockEntity {

    private int ticksRun;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Only counts; Create's tick runs the entity's behaviours.
     */
    public void tick() {
        ticksRun++;
    }

    /** How often a tick body ran through to here. */
    public int getTicksRun() {
        return ticksRun;
    }
}
