// Stand-in for Minecraft 1.21.1's ChatFormatting: the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only these colours exist here.
     */
    WHITE, GRAY, GREEN, AQUA, RED, YELLOW, GOLD
}
