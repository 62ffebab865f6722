// Stand-in for Minecraft 1.21.1's chat Component: text that getString reads back.
package net.minecraft.network.chat;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text with all appended parts. */
    String getString();
}
