/*
 * Writes a server config and a block-entity list into a temporary world folder, starts the host on
 * it, and checks where the settings land. The expected values show enabled, increment and types
 * taken from the file. The formula value 7 and the msptThreshold of 9999 leave the default formula
 * and 55.0. One host tick registers the listed type names, and the commands run after it reach the
 * local client's divisors.
 */
package com.example.createtickcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.client.ClientTickManager;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.fml.loading.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in host loads the mod as NeoForge would: config from the world, commands, the local player's client.
 */
class StartTest {

    @TempDir
    Path world;

    @Test
    void hostLoadsConfigAndKeepsTheLocalClientInStep() throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/createtickcontroller-server.toml"), """
                [dynamic]
                enabled = true
                formula = 7
                [emergency]
                increment = 3
                msptThreshold = 9999
                [blacklist]
                types = ["EncasedFanBlockEntity"]
                """);
        // Each line holds a type name followed by numbers, written once with commas and once
        // without. After the first host.tick both names are expected among the known types.
        Files.writeString(world.resolve("blockentities.txt"), "EncasedFanBlockEntity 1 2 3\nPulleyBlockEntity 4, 5, 6\n");
        // Set before the player joins: joining hands the client the current settings.
        TickControllerManager.setGlobalTickDivisor(7);

        ServerHost host = ServerHost.start(world);
        assertTrue(TickControllerConfig.dynamicEnabled);
        assertEquals("3 * (21 - tps)", TickControllerConfig.tpsFormula);
        assertEquals(3, TickControllerConfig.emergencyIncrement);
        assertEquals(55.0, TickControllerConfig.emergencyMsptThreshold);
        assertEquals(10, TickControllerConfig.emergencyUpdateInterval);
        assertEquals(Set.of("EncasedFanBlockEntity"), TickControllerManager.getBlacklistedTypes());
        assertEquals(7, ClientTickManager.getGlobalTickDivisor());

        host.tick(System.nanoTime());
        assertEquals(Set.of("EncasedFanBlockEntity", "PulleyBlockEntity"), TickControllerManager.getAllTypeNames());
        // The command is accepted both without and with a leading slash, and both results reach
        // ClientTickManager.
        host.runCommand("tickcontrol global tick 5");
        host.runCommand("/tickcontrol type EncasedFanBlockEntity 3");
        assertEquals(5, ClientTickManager.getGlobalTickDivisor());
        assertEquals(3, ClientTickManager.getDivisorForType("EncasedFanBlockEntity"));

        // The console loop runs its lines on the next ticks and ends at stop.
        host.run(new BufferedReader(new StringReader("tc global sync 2\nstop\ntickcontrol global tick 9\n")));
        assertEquals(2, ClientTickManager.getGlobalSyncDivisor());
        assertEquals(5, ClientTickManager.getGlobalTickDivisor());
    }
}
