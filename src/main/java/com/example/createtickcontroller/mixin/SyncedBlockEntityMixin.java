/*
 * Throttles network updates from Create's synced block entities. Inside notifyUpdate, just before
 * its sendData call, it reads the global sync divisor. When that divisor exceeds 1,
 * TickControllerManager.shouldSync decides for this position whether the update goes out or
 * notifyUpdate returns early.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 节流 SyncedBlockEntity 的同步
 */
@Mixin(SyncedBlockEntity.class)
public abstract class SyncedBlockEntityMixin extends BlockEntity {

    /**
     * Declared so the mixin can see the target's sendData; the injection below never calls it.
     */
    @Shadow(remap = false)
    public abstract void sendData();

    private SyncedBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * 拦截 notifyUpdate 方法中的 sendData 调用，直接根据同步分频决定是否同步
     */
    @Inject(
            method = "notifyUpdate",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/blockEntity/SyncedBlockEntity;sendData()V"),
            cancellable = true,
            remap = false
    )
    private void createTickController$throttleSendData(CallbackInfo ci) {
        int syncDivisor = TickControllerManager.getGlobalSyncDivisor();

        // A divisor of 0 or 1 bypasses the check entirely, so every update is sent and shouldSync
        // is not consulted.
        if (syncDivisor > 1) {
            long posKey = this.getBlockPos().asLong();

            // Cancelling here returns from notifyUpdate at the sendData call, so any statements
            // after it in that method are skipped as well.
            if (!TickControllerManager.shouldSync(posKey)) {
                ci.cancel(); // 取消同步
            }
        }
    }
}
