// Stand-in for NeoForge's ModConfigEvent: posted on the mod bus once a config's values are loaded.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;

/** Concrete, unlike NeoForge's: the bus refuses listeners on an abstract event. */
public class ModConfigEvent extends Event {
}
