// Stand-in for Minecraft 1.21.1's BlockPos: a block position, packed into a long by asLong.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {

    /** x and z in 26 bits each, y in the low 12. */
    public long asLong() {
        return ((long) getX & 0x3FFFFFF) << 38 | ((long) getZ & 0x3FFFFFF) << 12 | (getY & 0xFFF);
    }
}
