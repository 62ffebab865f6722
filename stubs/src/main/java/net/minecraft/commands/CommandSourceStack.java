// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, at which permission level, and where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {

    private final Consumer<Component> output;
    private final ServerLevel level;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, int permissionLevel) {
        this.output = output;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The broadcast to other operators is left out: the source alone gets the message. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    /**
     * Passes the message on unchanged; Minecraft's colours it red and skips silent sources.
     */
    public void sendFailure(Component message) {
        output.accept(message);
    }

    public ServerLevel getLevel() {
        return level;
    }
}
