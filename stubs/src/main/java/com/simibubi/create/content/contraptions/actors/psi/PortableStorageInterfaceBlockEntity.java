// Stand-in for Create's PortableStorageInterfaceBlockEntity: a Create block entity whose tick the mod throttles.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableStorageInterfaceBlockEntity extends SmartBlockEntity {

    public PortableStorageInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        // Only calls the parent tick, which here just counts; Create's runs the block's own logic.
        super.tick();
    }
}
