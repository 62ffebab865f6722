/*
 * Checks that Create block entities tick, sync and animate at the divisors held by
 * TickControllerManager and ClientTickManager. The tick helper advances the level's game time
 * before each tick and counts how many tick bodies ran. With divisor n, one tick in every n
 * consecutive game times runs, so 40 ticks at divisor 4 give 10. Each test resets both static
 * managers first.
 */
package com.example.createtickcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.client.ClientTickManager;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BeltTunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mixins, applied by the stand-in loader's agent, throttle real ticks, syncs and client animation.
 */
class TickThrottlingTest {

    private final ServerLevel level = new ServerLevel();

    @BeforeEach
    void resetSettings() {
        TickControllerManager.resetAll();
        ClientTickManager.reset();
    }

    /** Ticks the block entity at the next consecutive game times and gives how many tick bodies ran. */
    private static int tick(SmartBlockEntity blockEntity, Level level, int ticks) {
        // The level is set on every call, which lets one block entity move between server and
        // client levels.
        blockEntity.setLevel(level);
        // The result is a difference, so tick bodies from earlier calls on the same entity are not
        // counted.
        int before = blockEntity.getTicksRun();
        for (int i = 0; i < ticks; i++) {
            // Game time advances before the tick, so each tick sees a new time.
            level.tickTime();
            blockEntity.tick();
        }
        return blockEntity.getTicksRun() - before;
    }

    @Test
    void globalDivisorThrottlesEveryCreateBlockEntityOnTheServer() {
        TickControllerManager.setGlobalTickDivisor(4);
        BlockPos pos = new BlockPos(-7, 64, 3);
        // Every listed type is built with the same position and null for the other constructor
        // arguments; only the server-side throttling is under test.
        List<SmartBlockEntity> all = List.of(new BeltTunnelBlockEntity(null, pos, null),
                new ClockworkBearingBlockEntity(null, pos, null), new CrushingWheelControllerBlockEntity(null, pos, null),
                new ElevatorPulleyBlockEntity(null, pos, null), new EncasedFanBlockEntity(null, pos, null),
                new GantryCarriageBlockEntity(null, pos, null), new LinearActuatorBlockEntity(null, pos, null),
                new MechanicalBearingBlockEntity(null, pos, null), new PortableStorageInterfaceBlockEntity(null, pos, null),
                new PulleyBlockEntity(null, pos, null), new WindmillBearingBlockEntity(null, pos, null));
        for (SmartBlockEntity blockEntity : all) {
            // A fresh ServerLevel per entity restarts game time, so each type sees the same 40
            // times and is expected to run 10.
            assertEquals(10, tick(blockEntity, new ServerLevel(), 40), blockEntity.getClass().getSimpleName());
            // Ticking an entity is what makes its simple class name a known type.
            assertTrue(TickControllerManager.getAllTypeNames().contains(blockEntity.getClass().getSimpleName()));
        }
        TickControllerManager.EntityStats fanStats = TickControllerManager.getTypeStats().get("EncasedFanBlockEntity");
        assertEquals(40, fanStats.totalTicks);
        assertEquals(30, fanStats.skippedTicks);
        // 30 skipped out of 40 total gives 30 / 40 * 100 = 75.0.
        assertEquals(75.0, fanStats.getSkipPercentage());

        // The client side is never cancelled.
        assertEquals(40, tick(new EncasedFanBlockEntity(null, pos, null), new Level(true), 40));
    }

    @Test
    void typeDivisorWinsOverGlobalAndOneMeansFullSpeed() {
        EncasedFanBlockEntity fan = new EncasedFanBlockEntity(null, new BlockPos(1, 2, 3), null);
        TickControllerManager.setGlobalTickDivisor(4);
        TickControllerManager.setTypeTickDivisor("EncasedFanBlockEntity", 2);
        // Reusing one fan and level keeps game time running across the three calls. Each call
        // spans 40 ticks, which both 2 and 4 divide evenly, so the counts are exact wherever the
        // previous call stopped: 20, then 40, then 10.
        assertEquals(20, tick(fan, level, 40));
        TickControllerManager.setTypeTickDivisor("EncasedFanBlockEntity", 1);
        // A type divisor of 1 overrides the global 4 and gives full speed instead of falling back
        // to global.
        assertEquals(40, tick(fan, level, 40));
        TickControllerManager.resetType("EncasedFanBlockEntity");
        // After resetType the global divisor of 4 applies again: 40 / 4 = 10.
        assertEquals(10, tick(fan, level, 40));
    }

    @Test
    void blacklistedTypeIgnoresGlobalButHonoursItsOwnDivisor() {
        PulleyBlockEntity pulley = new PulleyBlockEntity(null, new BlockPos(5, 6, 7), null);
        TickControllerManager.setGlobalTickDivisor(4);
        TickControllerManager.addToBlacklist("PulleyBlockEntity");
        // A blacklisted type ignores the global 4 and runs all 40 ticks.
        assertEquals(40, tick(pulley, level, 40));
        TickControllerManager.setTypeTickDivisor("PulleyBlockEntity", 5);
        // Its own type divisor still applies: 40 / 5 = 8.
        assertEquals(8, tick(pulley, level, 40));
    }

    @Test
    void syncDivisorThrottlesNotifyUpdate() {
        EncasedFanBlockEntity fan = new EncasedFanBlockEntity(null, new BlockPos(9, 9, 9), null);
        TickControllerManager.setGlobalSyncDivisor(4);
        for (int i = 0; i < 8; i++) {
            // Each serverTick moves the sync counter forward, so at divisor 4 only 2 of the 8
            // notifyUpdate calls send data.
            TickControllerManager.serverTick();
            fan.notifyUpdate();
        }
        assertEquals(2, fan.getDataSent());
        TickControllerManager.setGlobalSyncDivisor(1);
        for (int i = 0; i < 8; i++) {
            TickControllerManager.serverTick();
            fan.notifyUpdate();
        }
        // getDataSent is cumulative: the earlier 2 plus 8 unthrottled sends give 10.
        assertEquals(10, fan.getDataSent());
    }

    @Test
    void clientAnimationSlowsByTheClientDivisor() {
        Level client = new Level(true);
        LinearActuatorBlockEntity actuator = new LinearActuatorBlockEntity(null, new BlockPos(0, 0, 0), null);
        ElevatorPulleyBlockEntity elevator = new ElevatorPulleyBlockEntity(null, new BlockPos(0, 1, 0), null);
        for (var blockEntity : List.of(actuator, elevator)) {
            blockEntity.setLevel(client);
            blockEntity.setSpeed(8);
        }
        assertEquals(8, actuator.getMovementSpeed());
        assertEquals(8, elevator.getMovementSpeed());

        // Only the per-type entries differ from 1, so the expected drop from 8 to 8 / 4 = 2 comes
        // from the type divisors.
        ClientTickManager.setDivisors(1, 1, Map.of("LinearActuatorBlockEntity", 4, "ElevatorPulleyBlockEntity", 4));
        assertEquals(2, actuator.getMovementSpeed());
        assertEquals(2, elevator.getMovementSpeed());

        // The server side keeps the real speed.
        actuator.setLevel(level);
        // Moving the actuator to a server level returns the unscaled speed while the client
        // divisors are still set.
        assertEquals(8, actuator.getMovementSpeed());
    }
}
