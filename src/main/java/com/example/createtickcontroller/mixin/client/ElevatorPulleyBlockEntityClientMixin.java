/*
 * Slows the client-side elevator pulley animation to match server throttling. Inside
 * getMovementSpeed, the call to getSpeed is redirected, and on a client level its result is
 * divided by the divisor that ClientTickManager holds for the fixed key
 * "ElevatorPulleyBlockEntity". Server-side calls, and divisors of 1 or less, keep the original
 * speed.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ClientTickManager;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 让电梯滑轮的动画也正确响应降频
 */
@Mixin(ElevatorPulleyBlockEntity.class)
public abstract class ElevatorPulleyBlockEntityClientMixin extends SmartBlockEntity {

    /**
     * Present only so the class compiles against the SmartBlockEntity superclass.
     */
    protected ElevatorPulleyBlockEntityClientMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Redirect(
            method = "getMovementSpeed",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/contraptions/elevator/ElevatorPulleyBlockEntity;getSpeed()F"
            ),
            remap = false
    )
    private float redirectGetSpeedInMovementSpeed(ElevatorPulleyBlockEntity self) {
        float speed = self.getSpeed();
        if (this.level != null && this.level.isClientSide()) {
            // The key is a literal, unlike the linear actuator mixin, which uses the runtime class
            // name; a subclass instance therefore still reads this entry. Example: a speed of 32
            // with divisor 4 returns 8.
            int divisor = ClientTickManager.getDivisorForType("ElevatorPulleyBlockEntity");
            if (divisor > 1) {
                return speed / divisor;
            }
        }
        return speed;
    }
}
