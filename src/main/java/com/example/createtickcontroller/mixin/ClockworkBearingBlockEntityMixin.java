/*
 * Runs at the head of ClockworkBearingBlockEntity.tick and may cancel it. The first call on each
 * instance passes the entity to TickControllerManager.trackEntity; every call on the server then
 * asks shouldTick with the entity and its block position packed into a long, cancelling the tick
 * on false.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClockworkBearingBlockEntity.class)
public abstract class ClockworkBearingBlockEntityMixin extends BlockEntity {

    private ClockworkBearingBlockEntityMixin() {
        super(null, null, null);
    }

    @Unique
    private boolean createTickController$tracked = false;

    @SuppressWarnings("ConstantConditions")
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void createTickController$onTick(CallbackInfo ci) {
        // The double cast through Object is needed because the compiler sees this as the mixin
        // class; at runtime it is the target, a SmartBlockEntity.
        @SuppressWarnings("RedundantCast")
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;

        if (!createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            createTickController$tracked = true;
        }

        Level level = this.getLevel();
        if (level != null && !level.isClientSide()) {
            long pos = this.getBlockPos().asLong();
            if (!TickControllerManager.shouldTick(self, pos)) {
                ci.cancel();
            }
        }
    }
}
