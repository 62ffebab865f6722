// Stand-in for NeoForge's Dist: the physical side a class belongs to.
package net.neoforged.api.distmarker;

public enum Dist {
    /**
     * Only CLIENT here; NeoForge's Dist also has DEDICATED_SERVER.
     */
    CLIENT
}
