/*
 * Throttles server ticks of GantryCarriageBlockEntity from a hook at the head of its tick. The
 * hook first registers the instance with TickControllerManager once, then, if the level is set and
 * server-side, passes the entity and its packed position to shouldTick; false cancels the
 * remaining tick.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GantryCarriageBlockEntity.class)
public abstract class GantryCarriageBlockEntityMixin extends BlockEntity {

    private GantryCarriageBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * False for each new object, so the first tick of every instance, including one recreated on
     * chunk reload, registers it.
     */
    @Unique
    private boolean createTickController$tracked = false;

    @SuppressWarnings("ConstantConditions")
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void createTickController$onTick(CallbackInfo ci) {
        // Cast through Object because the compiler types this as the mixin; at runtime it is the
        // target.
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
