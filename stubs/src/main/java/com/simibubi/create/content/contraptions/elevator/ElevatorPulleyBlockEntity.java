// Stand-in for Create's ElevatorPulleyBlockEntity: a Create block entity whose tick the mod throttles.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElevatorPulleyBlockEntity extends KineticBlockEntity {

    public ElevatorPulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        // Only calls the parent tick, which here just counts; Create's moves the elevator.
        super.tick();
    }

    /** The speed a moving contraption is animated at. */
    public float getMovementSpeed() {
        return getSpeed();
    }
}
