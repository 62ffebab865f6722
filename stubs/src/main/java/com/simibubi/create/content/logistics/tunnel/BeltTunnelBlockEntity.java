// Stand-in for Create's BeltTunnelBlockEntity: a Create block entity whose tick the mod throttles.
package com.simibubi.create.content.logistics.tunnel;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BeltTunnelBlockEntity extends SmartBlockEntity {

    public BeltTunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        // Only calls the parent tick, which here just counts; Create's runs the tunnel logic.
        super.tick();
    }
}
