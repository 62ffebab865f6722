/*
 * Lets TickControllerManager skip server ticks of CrushingWheelControllerBlockEntity by injecting
 * at the head of tick. Registration happens once per instance on its first tick, on either side;
 * throttling applies only when the level exists and is not client-side, where a false shouldTick
 * cancels the original tick body.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CrushingWheelControllerBlockEntity.class)
public abstract class CrushingWheelControllerBlockEntityMixin extends BlockEntity {

    private CrushingWheelControllerBlockEntityMixin() {
        super(null, null, null);
    }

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

        // A block entity with no level yet is never cancelled.
        Level level = this.getLevel();
        if (level != null && !level.isClientSide()) {
            long pos = this.getBlockPos().asLong();
            if (!TickControllerManager.shouldTick(self, pos)) {
                ci.cancel();
            }
        }
    }
}
