/* Stand-in of the loader's ServerStoppingEvent: posted before the server saves and stops. */
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
