/*
 * Limits how often the windmill bearing ticks on the server. The first tick of each instance
 * registers it with TickControllerManager and sets a flag so this never repeats. Every later
 * server tick passes the entity and its position key to shouldTick and aborts the original tick on
 * false. Client ticks are left alone.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 按分频限制风车轴承的服务端 tick
 */
@Mixin(WindmillBearingBlockEntity.class)
public abstract class WindmillBearingBlockEntityMixin extends BlockEntity {

    // 仅用于通过编译，mixin 的构造器不会被调用
    private WindmillBearingBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * Only in memory: a newly constructed instance, for example after a chunk reloads, starts at
     * false and is registered again on its first tick.
     */
    @Unique
    private boolean createTickController$tracked = false;

    @Inject(
            method = "tick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void createTickController$onTick(CallbackInfo ci) {
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;

        // 首次 tick 时追踪
        if (!createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            createTickController$tracked = true;
        }

        Level level = this.getLevel();
        if (level != null && !level.isClientSide()) {
            // Registration happens before this check, so an entity is tracked even on ticks that
            // end up cancelled, and on client ticks too.
            if (!TickControllerManager.shouldTick(self, this.getBlockPos().asLong())) {
                ci.cancel();
            }
        }
    }
}
