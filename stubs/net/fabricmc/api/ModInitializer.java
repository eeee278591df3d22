// Stand-in for the host, Minecraft with Fabric Loader, which no registry here serves: only what the mod calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
