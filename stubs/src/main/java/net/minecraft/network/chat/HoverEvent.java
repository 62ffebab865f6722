// Stand-in for Minecraft 1.21.1's HoverEvent: what hovering over a chat line shows.
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {

    public enum Action {
        /**
         * Only text hovers exist here.
         */
        SHOW_TEXT
    }
}
