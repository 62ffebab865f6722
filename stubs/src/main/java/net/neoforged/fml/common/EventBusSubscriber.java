// Stand-in for NeoForge's EventBusSubscriber: a class whose static listeners the loader registers on a bus.
package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    String modid();

    /**
     * Required here; NeoForge's bus() defaults to Bus.GAME, which this enum lacks.
     */
    Bus bus();

    enum Bus {
        MOD
    }
}
