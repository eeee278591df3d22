/*
 * Sets up translation files for the game's installed mods, then turns a finished file into a
 * resource pack, using two background threads started at initialization. One thread makes sure the
 * game's mmt directory exists. If that directory holds no *_MMT.json file, the thread has
 * Extractor write one for a language built from the JVM locale. The other thread starts a second
 * later and picks the newest *_MMT.json whose header says translated true and packed false. It
 * passes that file to Packer and then sets its packed flag. The header flags hand work between the
 * steps: extraction writes both as false, translated must be set to true outside this code, and
 * packing sets packed to true.
 */
package com.valvator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvator.extractor.Extractor;
import com.valvator.packer.Packer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMTMod implements ModInitializer {
    /**
     * Extractor also compares each loaded mod's id against this value, so this mod's own language
     * files are never extracted.
     */
    public static final String MOD_ID = "mmt";
    /**
     * Shared with Extractor, which logs its read and parse warnings through this logger.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Both tasks below start their own threads and return at once, so initialization does not
        // wait for directory scans, extraction or packing.
        LOGGER.info("MMT - Minecraft Mod Translation initialized");

        // Auto-extract if mmt directory is empty
        autoExtractIfNeeded();

        // Auto-pack translated but unpacked files
        autoPackTranslatedFiles();
    }

    /**
     * The value comes from JVM locale properties, not from a game setting. For example,
     * user.language "de" with user.country "DE" gives "de_de", and when both properties are
     * missing the result is "en_us", matching the lowercase lang file names that Extractor groups
     * by.
     */
    private String getGameLanguage() {
        // Get system language and convert to game language format
        String lang = System.getProperty("user.language", "en");
        String country = System.getProperty("user.country", "US");

        // Construct lowercase lang_country format
        return lang.toLowerCase() + "_" + country.toLowerCase();
    }

    private void autoExtractIfNeeded() {
        new Thread(() -> {
            try {
                // Wait a bit before checking
                Thread.sleep(2000);

                Path mmtDir = FabricLoader.getInstance().getGameDir().resolve("mmt");

                // Create mmt directory if it does not exist
                if (!Files.exists(mmtDir)) {
                    Files.createDirectories(mmtDir);
                }

                // Check if there are any MMT JSON files
                boolean hasJsonFiles;
                try (Stream<Path> files = Files.list(mmtDir)) {
                    // Only names ending in _MMT.json count, so other files in the directory do not
                    // prevent extraction.
                    hasJsonFiles = files
                        .anyMatch(path -> path.toString().endsWith("_MMT.json"));
                }

                // Any existing MMT file, whether translated or not, blocks a new extraction on
                // this start.
                if (!hasJsonFiles) {
                    LOGGER.info("No JSON files found in MMT directory, starting auto-extraction...");

                    try {
                        String targetLanguage = getGameLanguage();
                        LOGGER.info("Auto-detected target language: " + targetLanguage);

                        Extractor.ExtractionResult result =
                            Extractor.extractTranslations(targetLanguage);

                        LOGGER.info("Auto-extraction successful!");
                        LOGGER.info("  File: " + result.filePath);
                        LOGGER.info("  Mods processed: " + result.modsProcessed);
                        LOGGER.info("  Total keys: " + result.totalKeysExtracted);
                    } catch (Exception e) {
                        LOGGER.error("Auto-extraction failed: " + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error in auto-extraction check: " + e.getMessage(), e);
            }
        }, "MMT-AutoExtract-Thread").start();
    }

    private void autoPackTranslatedFiles() {
        new Thread(() -> {
            try {
                // Wait a bit longer than the auto-extract check
                Thread.sleep(3000);

                Path mmtDir = FabricLoader.getInstance().getGameDir().resolve("mmt");

                // Unlike the extract thread, this one does not create the directory, so a missing
                // directory just ends the task.
                if (!Files.exists(mmtDir)) {
                    LOGGER.info("MMT directory does not exist, skipping auto-pack");
                    return;
                }

                // Pick the most recently modified JSON file that has translated=true but packed=false
                Optional<Path> fileToPack;
                try (Stream<Path> files = Files.list(mmtDir)) {
                    // Example: if an older and a newer file both qualify, only the newer one is
                    // packed on this start. The older one stays unpacked and is considered again
                    // on later starts.
                    fileToPack = files
                        .filter(path -> path.toString().endsWith("_MMT.json"))
                        .filter(this::isTranslatedAndNotPacked)
                        .max(Comparator.comparing(path -> {
                            try {
                                return Files.getLastModifiedTime(path);
                            } catch (IOException e) {
                                // A file whose modification time cannot be read ranks as the
                                // oldest, so the comparison does not abort the whole stream.
                                return FileTime.fromMillis(0);
                            }
                        }));
                }

                if (fileToPack.isPresent()) {
                    Path file = fileToPack.get();
                    LOGGER.info("Found translated but unpacked file: " + file.getFileName());

                    try {
                        // Pack the file
                        Packer.PackerResult result = Packer.packTranslations(file.toString());

                        LOGGER.info("Auto-pack successful!");
                        LOGGER.info("  Resource pack: " + result.resourcePackPath);
                        LOGGER.info("  Mods included: " + result.modsIncluded);
                        LOGGER.info("  Total keys: " + result.totalKeys);

                        // Set the packed flag in the file header
                        markAsPacked(file);
                    } catch (Exception e) {
                        LOGGER.error("Auto-pack failed: " + e.getMessage(), e);
                    }
                } else {
                    LOGGER.info("No translated but unpacked JSON files found in MMT directory");
                }

            } catch (Exception e) {
                LOGGER.error("Error in auto-pack: " + e.getMessage(), e);
            }
        }, "MMT-AutoPack-Thread").start();
    }

    /**
     * Returns true only when a header exists with translated true and packed false, and an absent
     * flag counts as false. Unreadable files, non-object JSON and non-boolean flag values are
     * caught, logged as a warning and treated as false.
     */
    private boolean isTranslatedAndNotPacked(Path jsonFile) {
        try {
            String content = Files.readString(jsonFile);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();

            if (!json.has("header")) {
                return false;
            }

            JsonObject header = json.getAsJsonObject("header");

            boolean translated = header.has("translated") && header.get("translated").getAsBoolean();
            boolean packed = header.has("packed") && header.get("packed").getAsBoolean();

            // Return true if translated but not packed
            return translated && !packed;
        } catch (Exception e) {
            LOGGER.warn("Error checking translation/packed status: " + jsonFile + " - " + e.getMessage());
            return false;
        }
    }

    /**
     * Rewrites the whole file from the parsed tree using Gson's compact toString, so the original
     * formatting is not kept. A file without a header is left untouched. Errors are logged rather
     * than thrown, so the pack that was already built stands even if marking fails.
     */
    private void markAsPacked(Path jsonFile) {
        try {
            String content = Files.readString(jsonFile);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();

            if (json.has("header")) {
                JsonObject header = json.getAsJsonObject("header");
                header.addProperty("packed", true);

                Files.writeString(jsonFile, json.toString());
                LOGGER.info("Marked file as packed: " + jsonFile.getFileName());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to mark file as packed: " + e.getMessage(), e);
        }
    }
}
