// Stand-in for the host, Minecraft with Fabric Loader, which no registry here serves: only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    Path getRootPath();
}
