// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on the mod bus so mods register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {

    /** The version is what both ends must agree on; in one JVM they always do. */
    public PayloadRegistrar registrar(String version) {
        // The version is ignored, unlike NeoForge's versioned registrar.
        return new PayloadRegistrar();
    }
}
