// Stand-in for NeoForge's ModConfig: the kinds of config file.
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {
    }

    /** A SERVER config is read from the world's serverconfig folder. */
    public enum Type {
        /**
         * NeoForge's Type also has COMMON and CLIENT.
         */
        SERVER
    }
}
