// Stand-in for Minecraft 1.21.1's ClickEvent: what clicking a chat line does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {

    public enum Action {
        /**
         * Only two actions exist here.
         */
        RUN_COMMAND, SUGGEST_COMMAND
    }
}
