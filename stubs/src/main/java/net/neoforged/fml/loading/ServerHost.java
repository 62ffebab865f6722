// Stand-in host for Minecraft 1.21.1 with NeoForge and Create: plays an integrated server (the server and the
// local player's client in one JVM) and starts the mod the way NeoForge would, with the server console on
// standard input. Started as `java -jar <host jar> <world folder>`; the jar's agent has applied the mixins by then.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.toml.TomlParser;
import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public class ServerHost {

    private static final long TICK_NANOS = 50_000_000L;

    /** The Create block entities that blockentities.txt can place. */
    private static final List<Class<? extends SmartBlockEntity>> CREATE_BLOCK_ENTITIES = List.of(
            BeltTunnelBlockEntity.class, ClockworkBearingBlockEntity.class, CrushingWheelControllerBlockEntity.class,
            ElevatorPulleyBlockEntity.class, EncasedFanBlockEntity.class, GantryCarriageBlockEntity.class,
            LinearActuatorBlockEntity.class, MechanicalBearingBlockEntity.class,
            PortableStorageInterfaceBlockEntity.class, PulleyBlockEntity.class, WindmillBearingBlockEntity.class);

    private final IEventBus modBus = BusBuilder.builder().build();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel();
    private final List<SmartBlockEntity> blockEntities = new ArrayList<>();
    private final CommandSourceStack console =
            new CommandSourceStack(message -> System.out.println(message.getString()), level, 4);
    private int tickCount;

    public static void main(String[] args) throws Exception {
        ServerHost host = start(Path.of(args.length > 0 ? args[0] : "world"));
        System.out.println("Server started: type a command, or stop");
        host.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Loads the mod and the world: the mod's classes, its payloads, its SERVER config from
     * world/serverconfig/createtickcontroller-server.toml (no file: the defaults), its commands, the block
     * entities of world/blockentities.txt (a line: simple class name, x, y, z), and the local player.
     */
    public static ServerHost start(Path world) throws IOException, ReflectiveOperationException {
        ServerHost host = new ServerHost();
        host.modBus.register(TickControllerConfig.class);
        ModContainer container = new ModContainer();
        new CreateTickController(host.modBus, container);
        host.modBus.post(new RegisterPayloadHandlersEvent());

        Path configFile = world.resolve("serverconfig").resolve(CreateTickController.MOD_ID + "-server.toml");
        // With no file the defaults stay and no file is written; NeoForge creates the file from
        // the spec's defaults.
        if (Files.exists(configFile)) {
            container.getConfig(ModConfig.Type.SERVER).acceptConfig(new TomlParser().parse(Files.readString(configFile)));
        }
        // NeoForge posts ModConfigEvent.Loading, a subclass, at this point; this stub posts the
        // base class itself.
        host.modBus.post(new ModConfigEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));

        Path placed = world.resolve("blockentities.txt");
        for (String line : Files.exists(placed) ? Files.readAllLines(placed) : List.<String>of()) {
            String[] words = line.trim().split("[\\s,]+");
            if (words.length < 4 || words[0].startsWith("#")) {
                continue;
            }
            Class<? extends SmartBlockEntity> type = CREATE_BLOCK_ENTITIES.stream()
                    .filter(c -> c.getSimpleName().equals(words[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown block entity in " + placed + ": " + words[0]));
            BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            SmartBlockEntity blockEntity = type.getConstructor(BlockEntityType.class, BlockPos.class, BlockState.class)
                    .newInstance(null, pos, null);
            blockEntity.setLevel(host.level);
            host.blockEntities.add(blockEntity);
        }

        ServerPlayer player = new ServerPlayer("Player");
        host.server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return host;
    }

    /** Runs 20 ticks a second; each tick first runs the console lines that came in. Ends on stop or the end of input. */
    public void run(BufferedReader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "Server console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().matches("/?stop")) {
                    return;
                }
                runCommand(line);
            }
            tick(start);
            Thread.sleep(Math.max(0, (start + TICK_NANOS - System.nanoTime()) / 1_000_000));
        }
    }

    /** Runs one console line (a leading / is optional) at permission level 4; a syntax error prints its message. */
    public void runCommand(String line) {
        String command = line.trim().replaceFirst("^/", "");
        if (command.isEmpty()) {
            return;
        }
        try {
            dispatcher.execute(command, console);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    /** One server tick: game time, every block entity's tick, then ServerTickEvent.Post; its duration since start is recorded. */
    public void tick(long start) {
        level.tickTime();
        blockEntities.forEach(SmartBlockEntity::tick);
        // No ServerTickEvent.Pre is posted; NeoForge posts Pre before the server's tick and Post
        // after it.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        server.getTickTimesNanos()[tickCount++ % 100] = System.nanoTime() - start;
    }
}
