// Stand-in for the host, Minecraft with Fabric Loader, which no registry here serves: it finds the
// mods, then calls the main entrypoints of those on the class path. Nothing else of the game runs.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class GameStart implements FabricLoader {
    private static GameStart current;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<JsonObject> classPathMods = new ArrayList<>();

    private GameStart(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** The game dir is the first argument, else the working directory. */
    public static void main(String[] args) throws Exception {
        load(Path.of(args.length > 0 ? args[0] : "")).startMods();
    }

    public static GameStart current() {
        return current;
    }

    /**
     * Finds every fabric.mod.json on the class path (its class-path entry is the mod's root) and
     * every jar in gameDir/mods (the jar's root is the mod's root).
     */
    public static GameStart load(Path gameDir) throws Exception {
        GameStart game = new GameStart(gameDir.toAbsolutePath());
        Enumeration<URL> descriptors = GameStart.class.getClassLoader().getResources("fabric.mod.json");
        while (descriptors.hasMoreElements()) {
            Path descriptor = Path.of(descriptors.nextElement().toURI());
            game.classPathMods.add(game.addMod(descriptor.getParent()));
        }
        Path modsDir = game.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path jar : jars) {
                    game.addMod(FileSystems.newFileSystem(jar).getPath("/"));
                }
            }
        }
        current = game;
        return game;
    }

    private JsonObject addMod(Path root) throws Exception {
        JsonObject descriptor = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json")))
            .getAsJsonObject();
        String id = descriptor.get("id").getAsString();
        ModMetadata metadata = () -> id;
        mods.add(new ModContainer() {
            public ModMetadata getMetadata() {
                return metadata;
            }

            public Path getRootPath() {
                return root;
            }
        });
        return descriptor;
    }

    /** Creates each class named in entrypoints.main of the class-path mods and calls onInitialize. */
    public void startMods() throws Exception {
        for (JsonObject descriptor : classPathMods) {
            JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitialize();
            }
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return mods;
    }
}
