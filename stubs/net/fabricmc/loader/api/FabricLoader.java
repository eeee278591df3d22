// Stand-in for the host, Minecraft with Fabric Loader, which no registry here serves: only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

import net.fabricmc.loader.GameStart;

public interface FabricLoader {
    /** The loader of the game that GameStart.load set up last. */
    static FabricLoader getInstance() {
        return GameStart.current();
    }

    Path getGameDir();

    Collection<ModContainer> getAllMods();
}
