// Stand-in for Create's CrushingWheelControllerBlockEntity: a Create block entity whose tick the mod throttles.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelControllerBlockEntity extends SmartBlockEntity {

    public CrushingWheelControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        // Only calls the parent tick, which here just counts; Create's runs the crushing logic.
        super.tick();
    }
}
