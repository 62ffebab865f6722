/*
 * Scales linear actuator movement on the client so the animation matches a throttled server. The
 * getSpeed call inside getMovementSpeed is redirected. On a client level its value is divided by
 * ClientTickManager's divisor for the instance's runtime simple class name. Divisors of 1 or less,
 * and server-side calls, return the raw speed.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ClientTickManager;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 只 Redirect getMovementSpeed 中的 getSpeed()，在客户端按类型分频缩放速度
 */
@Mixin(LinearActuatorBlockEntity.class)
public abstract class LinearActuatorBlockEntityClientMixin extends KineticBlockEntity {

    /**
     * Exists only to satisfy the KineticBlockEntity superclass at compile time.
     */
    public LinearActuatorBlockEntityClientMixin(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    @Redirect(
            method = "getMovementSpeed",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/contraptions/piston/LinearActuatorBlockEntity;getSpeed()F"
            ),
            remap = false
    )
    private float redirectGetSpeedInGetMovementSpeed(LinearActuatorBlockEntity self) {
        float speed = self.getSpeed();
        if (this.level != null && this.level.isClientSide()) {
            // Uses the actual instance's class, so a subclass instance looks up its own simple
            // name rather than "LinearActuatorBlockEntity", and gets no scaling when that name has
            // no divisor above 1.
            String typeName = self.getClass().getSimpleName();
            int divisor = ClientTickManager.getDivisorForType(typeName);
            if (divisor > 1) {
                // Float division keeps sign and fraction, e.g. -16 with divisor 3 gives about
                // -5.33.
                return speed / divisor;
            }
        }
        return speed;
    }
}
