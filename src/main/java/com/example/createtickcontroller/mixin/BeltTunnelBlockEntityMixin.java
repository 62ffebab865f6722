/*
 * Hooks the start of BeltTunnelBlockEntity.tick so the server can skip that tick. Each instance
 * registers itself with TickControllerManager on its first tick; after that, on the server only,
 * shouldTick gets the entity and its packed position, and a false answer cancels the rest of the
 * tick.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.logistics.tunnel.BeltTunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BeltTunnelBlockEntity.class)
public abstract class BeltTunnelBlockEntityMixin extends BlockEntity {

    /**
     * Never called; it exists only so the class compiles against BlockEntity's constructor.
     */
    private BeltTunnelBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * Starts false per object, so a block entity recreated after a chunk reload registers again.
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
            long pos = this.getBlockPos().asLong();
            if (!TickControllerManager.shouldTick(self, pos)) {
                ci.cancel();
            }
        }
    }
}
