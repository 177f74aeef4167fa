/* Stand-in of the loader's NeoForge class: the game event bus (the real net.neoforged.bus). */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS;

    static {
        // The bus logs through Log4j's API; this keeps Log4j from complaining that it has no implementation.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        EVENT_BUS = BusBuilder.builder().build();
    }

    private NeoForge() {}
}
