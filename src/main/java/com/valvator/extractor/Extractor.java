package com.valvator.extractor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvator.MMTMod;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public class Extractor {
    /**
     * A default Gson instance writes the output file in compact form without pretty printing.
     */
    private static final Gson GSON = new Gson();

    /**
     * Immutable summary returned to the caller, which only logs these values.
     */
    public static class ExtractionResult {
        public final String filePath;
        public final int modsProcessed;
        public final int totalKeysExtracted;

        public ExtractionResult(String filePath, int modsProcessed, int totalKeysExtracted) {
            this.filePath = filePath;
            this.modsProcessed = modsProcessed;
            this.totalKeysExtracted = totalKeysExtracted;
        }
    }

    /**
     * Returns the written path, the number of mods that contributed at least one key, and the
     * total count of extracted keys. The loaded mods and the output directory both come from
     * FabricLoader, so this must run inside a running Fabric game.
     */
    public static ExtractionResult extractTranslations(String targetLanguage) throws IOException {
        Path outputDir = FabricLoader.getInstance().getGameDir().resolve("mmt");
        Files.createDirectories(outputDir);

        String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The name takes the form yyyyMMdd_<targetLanguage>_MMT.json. The _MMT.json suffix is what
        // MMTMod scans for.
        String fileName = dateStr + "_" + targetLanguage + "_MMT.json";
        Path outputPath = outputDir.resolve(fileName);

        JsonObject output = new JsonObject();

        // Build header
        JsonObject header = new JsonObject();

        // The target language is embedded into instructions for an outside translator. These tell
        // it to change only translation values and set header.translated to true, leaving the
        // packed flag to MMTMod.
        String aiPrompt = String.format(
            "Translate each mod's 'translations' from source_language to target_language (%s). " +
            "For cultural references (memes, song lyrics, puns): keep original text and append a dash and localized meaning: 'original - localized'. " +
            "IMPORTANT: Only modify the 'translations' object values. Do NOT add any extra keys to mod objects (like 'translated', 'source_language', etc.). Only modify the header's 'translated' field to true. " +
            "Keep mod objects structure exactly as provided. Output only the modified JSON.",
            targetLanguage
        );

        header.addProperty("ai_prompt", aiPrompt);
        header.addProperty("generation_date", dateStr);
        // Both flags start false, and MMTMod's isTranslatedAndNotPacked reads them to decide
        // whether to pack this file.
        header.addProperty("translated", false);
        header.addProperty("packed", false);
        header.addProperty("target_language", targetLanguage);

        output.add("header", header);

        // Build content
        JsonObject content = new JsonObject();
        int totalKeysExtracted = 0;
        int modsProcessed = 0;

        // Process each mod
        for (ModContainer modContainer : FabricLoader.getInstance().getAllMods()) {
            ModMetadata metadata = modContainer.getMetadata();
            String modId = metadata.getId();

            // Mods are skipped by id here, and minecraft and java are skipped inside
            // extractModTranslations.
            if (modId.equals(MMTMod.MOD_ID)) {
                // Skip MMT itself
                continue;
            }

            Optional<JsonObject> modTranslations = extractModTranslations(
                modContainer, targetLanguage
            );

            if (modTranslations.isPresent()) {
                content.add(modId, modTranslations.get());
                // countKeys receives the per-mod object, which has a translations field, so this
                // adds the number of extracted keys rather than all source keys.
                totalKeysExtracted += countKeys(modTranslations.get());
                modsProcessed++;
            }
        }

        output.add("content", content);

        // Write output
        try (Writer writer = Files.newBufferedWriter(outputPath)) {
            GSON.toJson(output, writer);
        }

        return new ExtractionResult(outputPath.toString(), modsProcessed, totalKeysExtracted);
    }

    /**
     * Returns empty when the mod has no lang files, its walk fails, no source language can be
     * chosen, the source is the target itself, or no key needs translating. Otherwise it returns
     * {source_language, translations}.
     */
    private static Optional<JsonObject> extractModTranslations(
        ModContainer modContainer,
        String targetLanguage
    ) {
        Path modPath = modContainer.getRootPath();
        String modId = modContainer.getMetadata().getId();

        // Skip vanilla Minecraft and Java
        if (modId.equals("minecraft") || modId.equals("java")) {
            return Optional.empty();
        }

        // Find all JSON files in assets/modid/lang/ directory
        List<Path> langFiles = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(modPath)) {
            paths
                .filter(path -> path.toString().endsWith(".json"))
                .filter(path -> path.toString().contains("assets/" + modId + "/lang/") ||
                               path.toString().contains("assets\\" + modId + "\\lang\\"))
                .forEach(langFiles::add);
        } catch (IOException e) {
            // A failed walk skips this mod quietly, without logging.
            return Optional.empty();
        }

        if (langFiles.isEmpty()) {
            return Optional.empty();
        }

        // Group files by language code
        Map<String, List<Path>> langFilesByCode = new HashMap<>();
        for (Path langFile : langFiles) {
            String fileName = langFile.getFileName().toString();
            // Drops the five-character ".json" suffix, so "en_us.json" becomes "en_us". Files with
            // the same name in different folders fall into one group.
            String langCode = fileName.substring(0, fileName.length() - 5); // Remove .json

            langFilesByCode.computeIfAbsent(langCode, k -> new ArrayList<>()).add(langFile);
        }

        // Find source language (most keys, prefer en_us)
        String sourceLanguage = findSourceLanguage(langFilesByCode);
        // findSourceLanguage returns null when no group has any key. If the chosen source already
        // is the target, there is nothing to translate.
        if (sourceLanguage == null || sourceLanguage.equals(targetLanguage)) {
            return Optional.empty();
        }

        // Load source translations
        JsonObject sourceTranslations = loadTranslations(langFilesByCode.get(sourceLanguage));
        if (sourceTranslations == null || sourceTranslations.size() == 0) {
            return Optional.empty();
        }

        // Load target language translations (for reference)
        JsonObject targetTranslations = null;
        if (langFilesByCode.containsKey(targetLanguage)) {
            // The target group is loaded only to compare values. Its keys that are absent from the
            // source are ignored.
            targetTranslations = loadTranslations(langFilesByCode.get(targetLanguage));
        }

        // Build extracted translations - include all source keys where:
        // 1. Target language doesn't exist, OR
        // 2. Key is missing in target language, OR
        // 3. Target language value equals source language value (untranslated)
        JsonObject extractedTranslations = new JsonObject();

        // Example: source "Stone" against target "Stone" is extracted as untranslated. Against
        // target "Stein" it is skipped, and against a missing key it is extracted.
        for (String key : sourceTranslations.keySet()) {
            boolean shouldExtract = false;

            if (targetTranslations == null) {
                // Target language doesn't exist, translate all keys
                shouldExtract = true;
            } else if (!targetTranslations.has(key)) {
                // Key missing in target language
                shouldExtract = true;
            } else {
                // Check if target value equals source value (not translated)
                String sourceValue = sourceTranslations.get(key).getAsString();
                String targetValue = targetTranslations.get(key).getAsString();

                if (sourceValue.equals(targetValue)) {
                    shouldExtract = true;
                }
            }

            if (shouldExtract) {
                extractedTranslations.add(key, sourceTranslations.get(key));
            }
        }

        // A mod whose strings are all translated is left out of content and is not counted in
        // modsProcessed.
        if (extractedTranslations.size() == 0) {
            return Optional.empty();
        }

        // Build output for this mod
        JsonObject result = new JsonObject();
        result.addProperty("source_language", sourceLanguage);
        result.add("translations", extractedTranslations);

        return Optional.of(result);
    }

    /**
     * Each group is loaded in the first pass and again in the second. Example: en_us 120 keys,
     * de_de 120, fr_fr 80. The first pass keeps whichever 120-key group HashMap iteration reaches
     * first, and the second pass switches to en_us. If every group is empty, it returns null.
     */
    private static String findSourceLanguage(Map<String, List<Path>> langFilesByCode) {
        String sourceLanguage = null;
        int maxKeys = 0;

        // Find language with most keys
        for (Map.Entry<String, List<Path>> entry : langFilesByCode.entrySet()) {
            JsonObject translations = loadTranslations(entry.getValue());
            // A strict greater-than means ties keep the earlier entry, and HashMap iteration order
            // is unspecified. The en_us pass below covers only the en_us case of that.
            if (translations != null && translations.size() > maxKeys) {
                maxKeys = translations.size();
                sourceLanguage = entry.getKey();
            }
        }

        // Prefer en_us if it has the same number of keys
        if (sourceLanguage != null && maxKeys > 0) {
            for (Map.Entry<String, List<Path>> entry : langFilesByCode.entrySet()) {
                JsonObject translations = loadTranslations(entry.getValue());
                if (translations != null && translations.size() == maxKeys) {
                    if (entry.getKey().equals("en_us")) {
                        sourceLanguage = "en_us";
                        break;
                    }
                }
            }
        }

        return sourceLanguage;
    }

    /**
     * Merges every file of one language into a single object. When a key repeats, the file later
     * in the list wins, and list order follows the Files.walk order. Unreadable files and files
     * that are not JSON objects are skipped with a warning. The result can be empty but is never
     * null.
     */
    private static JsonObject loadTranslations(List<Path> langFiles) {
        JsonObject merged = new JsonObject();

        for (Path langFile : langFiles) {
            try {
                String content = Files.readString(langFile);
                try {
                    JsonObject json = JsonParser.parseString(content).getAsJsonObject();

                    // Merge with existing translations
                    for (String key : json.keySet()) {
                        merged.add(key, json.get(key));
                    }
                } catch (Exception parseError) {
                    // Skip files that are not a JSON object
                    MMTMod.LOGGER.warn("Skipping non-JSON file: " + langFile + " - " + parseError.getMessage());
                }
            } catch (IOException e) {
                MMTMod.LOGGER.warn("Cannot read file: " + langFile + " - " + e.getMessage());
            }
        }

        return merged;
    }

    /**
     * For a per-mod result this counts the entries of its translations object. For an object
     * without that field it counts the top-level entries.
     */
    private static int countKeys(JsonObject obj) {
        if (obj.has("translations")) {
            return obj.getAsJsonObject("translations").size();
        }
        return obj.size();
    }
}
