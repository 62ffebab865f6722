/*
 * Injects at the start of ElevatorPulleyBlockEntity.tick to let the server throttle it. On the
 * first tick the entity is tracked by TickControllerManager; then, server-side only, shouldTick
 * decides from the entity and its packed position whether the tick proceeds, and a false result
 * cancels it.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ElevatorPulleyBlockEntity.class)
public abstract class ElevatorPulleyBlockEntityMixin extends BlockEntity {

    private ElevatorPulleyBlockEntityMixin() {
        super(null, null, null);
    }

    @Unique
    private boolean createTickController$tracked = false;

    @SuppressWarnings("ConstantConditions")
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void createTickController$onTick(CallbackInfo ci) {
        @SuppressWarnings("RedundantCast")
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;

        // Tracking runs before the side check, so the client copy of the entity is registered too.
        if (!createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            createTickController$tracked = true;
        }

        Level level = this.getLevel();
        if (level != null && !level.isClientSide()) {
            // asLong packs x, y and z into one long used as the position key.
            long pos = this.getBlockPos().asLong();
            if (!TickControllerManager.shouldTick(self, pos)) {
                ci.cancel();
            }
        }
    }
}
