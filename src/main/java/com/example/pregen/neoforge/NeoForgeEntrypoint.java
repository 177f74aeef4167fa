/*
 * NeoForge entry point that wires the shared pregen code into the loader. On construction it
 * initializes PreGenMod with the config directory and this mod's version, then reads every loaded
 * mod's properties for compatibility declarations. It passes the platform name and a
 * modid-to-version map to PreGenMod, then registers event-bus listeners for command registration,
 * server start and server stop.
 */
package com.example.pregen.neoforge;

import com.example.pregen.PreGenCommand;
import com.example.pregen.PreGenMod;
import com.example.pregen.PregenRuns;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforgespi.language.IModInfo;

@Mod("ultrafastpregen")
public final class NeoForgeEntrypoint {

    public NeoForgeEntrypoint() {
        String version = ModList.get()
            .getModContainerById("ultrafastpregen")
            .map(ModContainer::getModInfo)
            .map(info -> info.getVersion().toString())
            .orElse("unknown");
        PreGenMod.init(FMLPaths.CONFIGDIR.get(), version);
        // A TreeMap keeps the reported mods sorted by id.
        Map<String, String> mods = new TreeMap<>();
        for (IModInfo mod : ModList.get().getMods()) {
            readCompatibility(mod);
            mods.put(mod.getModId(), mod.getVersion().toString());
        }
        PreGenMod.platform("neoforge", mods);

        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event ->
            PreGenCommand.register(
                event.getDispatcher(),
                event.getBuildContext(),
                event.getCommandSelection()
            )
        );
        // Records the running server so pregen runs can reach it. The stopping listener lets them
        // react to shutdown.
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> PregenRuns.server = event.getServer());
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> PregenRuns.serverStopping());
    }

    /**
     * Reads two optional keys from a mod's properties. The mixin list must be a List, and
     * non-string entries in it are skipped. The terrain key counts only when its value is a
     * String, which is passed on as the reason.
     */
    private static void readCompatibility(IModInfo mod) {
        Object mixins = mod.getModProperties().get("ultrafastpregen_compatible_mixins");
        if (mixins instanceof List<?> names) {
            for (Object name : names) {
                if (name instanceof String mixin) {
                    PreGenMod.declareCompatibleMixin(mixin, mod.getModId());
                }
            }
        }
        if (mod.getModProperties().get("ultrafastpregen_minecraft_terrain") instanceof String reason) {
            PreGenMod.requireMinecraftTerrain(mod.getModId(), reason);
        }
    }
}
