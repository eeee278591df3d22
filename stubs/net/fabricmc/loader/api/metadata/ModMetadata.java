// Stand-in for the host, Minecraft with Fabric Loader, which no registry here serves: only what the mod calls.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
