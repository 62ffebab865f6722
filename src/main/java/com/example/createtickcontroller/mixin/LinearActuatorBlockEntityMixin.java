/*
 * Hooks LinearActuatorBlockEntity.tick at its head so TickControllerManager can make the server
 * skip ticks. The first tick of each instance calls trackEntity once; each server-side tick then
 * calls shouldTick with the entity and its block position as a long, and the original tick is
 * cancelled when that returns false.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LinearActuatorBlockEntity.class)
public abstract class LinearActuatorBlockEntityMixin extends BlockEntity {

    private LinearActuatorBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * Per-instance guard so trackEntity runs once per object rather than every tick.
     */
    @Unique
    private boolean createTickController$tracked = false;

    @SuppressWarnings("ConstantConditions")
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void createTickController$onTick(CallbackInfo ci) {
        @SuppressWarnings("RedundantCast")
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;

        if (!createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            createTickController$tracked = true;
        }

        Level level = this.getLevel();
        if (level != null && !level.isClientSide()) {
            // The packed long from asLong is the position key passed to shouldTick.
            long pos = this.getBlockPos().asLong();
            if (!TickControllerManager.shouldTick(self, pos)) {
                ci.cancel();
            }
        }
    }
}
