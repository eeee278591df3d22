/*
 * Tests the mod against a temporary game directory: helpers build mod jars in mods/ and export
 * JSON files in mmt/, then each test either starts the game so the mod's own threads run, or calls
 * Extractor and Packer directly. Every test first runs GameStart.load, which makes
 * FabricLoader.getInstance return a loader rooted at that directory. An export has a header with
 * translated, packed and target_language flags, and a content map from mod id to its source
 * language and translations.
 */
package com.valvator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvator.extractor.Extractor;
import com.valvator.packer.Packer;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.loader.GameStart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MMTModTest {
    /**
     * Today's date as yyyyMMdd, for example 20240105, which begins the name of the export a start
     * is expected to write.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    /**
     * The pack folder name the tests expect for a de_de target; it holds a non-ASCII letter, so
     * pack and options paths must carry it unchanged.
     */
    private static final String GERMAN_PACK = "MMT-Übersetzungspaket";

    /**
     * JUnit makes a fresh directory for each test, so mods, mmt, resourcepacks and options.txt
     * start absent.
     */
    @TempDir
    Path gameDir;

    @Test
    void startWithoutExportExtractsUntranslatedKeys() throws Exception {
        // In de_de, key a differs from English, b equals the English text and c is missing, so
        // only b and c count as untranslated.
        modJar("demo", "en_us", "{\"a\":\"Apple\",\"b\":\"Banana\",\"c\":\"Cherry\"}",
            "de_de", "{\"a\":\"Apfel\",\"b\":\"Banana\"}");

        // No translated export exists yet, so starting the game must extract rather than pack.
        startGame();

        JsonObject export = read(gameDir.resolve("mmt/" + TODAY + "_de_de_MMT.json"));
        JsonObject header = export.getAsJsonObject("header");
        assertFalse(header.get("translated").getAsBoolean());
        assertFalse(header.get("packed").getAsBoolean());
        assertEquals("de_de", header.get("target_language").getAsString());
        JsonObject demo = export.getAsJsonObject("content").getAsJsonObject("demo");
        assertEquals("en_us", demo.get("source_language").getAsString());
        assertEquals(Set.of("b", "c"), demo.getAsJsonObject("translations").keySet());
    }

    @Test
    void startPacksNewestTranslatedExportOnly() throws Exception {
        modJar("demo", "en_us", "{\"a\":\"Apple\"}");
        // Only older and newest are both translated and unpacked; packed and untranslated have
        // later dates in their names and, being written last, later modification times too, so the
        // flags alone must exclude them.
        Path older = export("20240101_de_de_MMT.json", true, false, "Alt");
        Path newest = export("20240102_de_de_MMT.json", true, false, "Neu");
        Path packed = export("20240103_de_de_MMT.json", true, true, "Gepackt");
        Path untranslated = export("20240104_de_de_MMT.json", false, false, "Apple");
        Path broken = gameDir.resolve("mmt/broken_MMT.json");
        // A file that does not parse must be skipped and left as it is, not stop the start.
        Files.writeString(broken, "{not json");
        // Modification times of 1,000,000 and 2,000,000 ms make newest the pick by time, matching
        // its name date.
        Files.setLastModifiedTime(older, FileTime.fromMillis(1_000_000));
        Files.setLastModifiedTime(newest, FileTime.fromMillis(2_000_000));
        String packedBefore = Files.readString(packed);
        String untranslatedBefore = Files.readString(untranslated);

        startGame();

        Path pack = gameDir.resolve("resourcepacks/" + GERMAN_PACK);
        assertEquals("Neu", read(pack.resolve("assets/demo/lang/de_de.json")).get("a").getAsString());
        JsonObject meta = read(pack.resolve("pack.mcmeta")).getAsJsonObject("pack");
        assertEquals(48, meta.get("pack_format").getAsInt());
        assertEquals(JsonParser.parseString("[4,48]"), meta.get("supported_formats"));
        assertNotNull(ImageIO.read(pack.resolve("pack.png").toFile()));
        // options.txt did not exist, so it is created with just the resourcePacks line naming the
        // new pack.
        assertEquals(List.of("resourcePacks:[\"file/" + GERMAN_PACK + "\"]"), Files.readAllLines(gameDir.resolve("options.txt")));
        assertTrue(read(newest).getAsJsonObject("header").get("packed").getAsBoolean());
        assertFalse(read(older).getAsJsonObject("header").get("packed").getAsBoolean());
        assertEquals(packedBefore, Files.readString(packed));
        assertEquals(untranslatedBefore, Files.readString(untranslated));
        assertEquals("{not json", Files.readString(broken));
        // After a pack is made, no new export for today may appear.
        assertFalse(Files.exists(gameDir.resolve("mmt/" + TODAY + "_de_de_MMT.json")));
    }

    @Test
    void extractorChoosesSourceLanguageAndSkipsModsAndCounts() throws Exception {
        // Tie has two keys in both ru_ru and en_us, so en_us wins; most has three keys in ja_jp
        // against one in en_us, so ja_jp wins; native already ships de_de and is skipped, as is
        // the mod itself.
        modJar("tie", "ru_ru", "{\"a\":\"A\",\"b\":\"B\"}", "en_us", "{\"a\":\"A\",\"b\":\"B\"}");
        modJar("most", "en_us", "{\"a\":\"A\"}", "ja_jp", "{\"a\":\"A\",\"b\":\"B\",\"c\":\"C\"}");
        modJar("native", "de_de", "{\"a\":\"A\",\"b\":\"B\"}", "en_us", "{\"a\":\"A\"}");
        modJar(MMTMod.MOD_ID, "en_us", "{\"a\":\"A\"}");
        // Loading without startMods sets the loader but starts no threads.
        GameStart.load(gameDir);

        Extractor.ExtractionResult result = Extractor.extractTranslations("de_de");

        JsonObject content = read(Path.of(result.filePath)).getAsJsonObject("content");
        assertEquals(Set.of("tie", "most"), content.keySet());
        assertEquals("en_us", content.getAsJsonObject("tie").get("source_language").getAsString());
        assertEquals("ja_jp", content.getAsJsonObject("most").get("source_language").getAsString());
        assertEquals(2, result.modsProcessed);
        // Tie gives 2 keys and most gives 3, none with a de_de file, so 5 in all.
        assertEquals(5, result.totalKeysExtracted);
    }

    @Test
    void packerRefusesUntranslatedExportAndEscapingModId() throws Exception {
        GameStart.load(gameDir);
        Path untranslated = export("20240101_de_de_MMT.json", false, false, "Apfel");

        // An export whose header says untranslated must fail before anything is written.
        assertThrows(IOException.class, () -> Packer.packTranslations(untranslated.toString()));
        assertFalse(Files.exists(gameDir.resolve("resourcepacks")));
        assertFalse(Files.exists(gameDir.resolve("options.txt")));

        Path escaping = gameDir.resolve("mmt/escaping_MMT.json");
        // A mod id of ../x would resolve outside the assets folder, so packing must throw and
        // create nothing there.
        Files.writeString(escaping, exportJson(true, false, "Apfel").replace("\"demo\"", "\"../x\""));
        assertThrows(IOException.class, () -> Packer.packTranslations(escaping.toString()));
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/" + GERMAN_PACK + "/x")));
    }

    @Test
    void packerPutsNewPackFirstInExistingOptionsAndKeepsTheRest() throws Exception {
        GameStart.load(gameDir);
        Files.writeString(gameDir.resolve("options.txt"),
            "version:3955\nlang:de_de\nresourcePacks:[\"vanilla\",\"file/Other\"]\nlastServer:example.org:25565\n");

        Packer.packTranslations(export("20240101_de_de_MMT.json", true, false, "Apfel").toString());

        // The new pack goes first in the list, the old entries follow in order, and every other
        // line is kept.
        assertEquals(List.of("version:3955", "lang:de_de",
            "resourcePacks:[\"file/" + GERMAN_PACK + "\",\"vanilla\",\"file/Other\"]", "lastServer:example.org:25565"),
            Files.readAllLines(gameDir.resolve("options.txt")));
    }

    /** Starts the mod as the host does and waits for its two threads, which read the loader late. */
    private void startGame() throws Exception {
        // The properties are copied so that the German locale set next, which makes the mod target
        // de_de, is undone afterwards.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("user.language", "de");
        System.setProperty("user.country", "DE");
        try {
            GameStart.load(gameDir).startMods();
            // Threads whose names begin with MMT- are joined, so the checks see finished files.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("MMT-")) {
                    thread.join();
                }
            }
        } finally {
            // Restored even when a start throws, so later tests do not run with the German locale.
            System.setProperties(saved);
        }
    }

    /** A mod jar in mods/ with lang files given as pairs of language code and JSON. */
    private void modJar(String id, String... langs) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        Path jar = gameDir.resolve("mods/" + id + ".jar");
        // The create option makes the zip file system write a new jar.
        try (FileSystem zip = FileSystems.newFileSystem(jar, Map.of("create", "true"))) {
            // The descriptor has only an id, so startMods never calls anything in these jars.
            Files.writeString(zip.getPath("fabric.mod.json"), "{\"schemaVersion\":1,\"id\":\"" + id + "\"}");
            Path langDir = Files.createDirectories(zip.getPath("assets", id, "lang"));
            // Arguments alternate between language code and JSON, so "en_us", "{...}" writes
            // assets/<id>/lang/en_us.json.
            for (int i = 0; i < langs.length; i += 2) {
                Files.writeString(langDir.resolve(langs[i] + ".json"), langs[i + 1]);
            }
        }
    }

    /**
     * Writes an export under mmt/, creating the folder if needed, and returns its path.
     */
    private Path export(String name, boolean translated, boolean packed, String value) throws IOException {
        Path file = gameDir.resolve("mmt/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, exportJson(translated, packed, value));
        return file;
    }

    private static String exportJson(boolean translated, boolean packed, String value) {
        // The value is inserted without escaping, so it must not contain quotes or backslashes.
        return "{\"header\":{\"generation_date\":\"20240101\",\"translated\":" + translated
            + ",\"packed\":" + packed + ",\"target_language\":\"de_de\"},"
            + "\"content\":{\"demo\":{\"source_language\":\"en_us\",\"translations\":{\"a\":\"" + value + "\"}}}}";
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
