// Stand-in for Create's SyncedBlockEntity: a block entity that sends its data to clients; counts each send.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SyncedBlockEntity extends BlockEntity {

    private int dataSent;

    public SyncedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Only counts; Create's sendData sends the block update to clients.
     */
    public void sendData() {
        dataSent++;
    }

    public void notifyUpdate() {
        sendData();
    }

    /** How often sendData ran. */
    public int getDataSent() {
        return dataSent;
    }
}
