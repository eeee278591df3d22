/*
 * Turns a translated JSON export into a resource pack folder under the game directory's
 * resourcepacks folder and switches that pack on in options.txt. packTranslations checks the
 * header first, then rebuilds the pack folder, writes pack.mcmeta, writes one language file per
 * mod entry under assets, adds an icon, and finally edits options.txt. The helpers below are used
 * only by that method. The only shared state is the static Gson instance.
 */
package com.valvator.packer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;

public class Packer {
    /**
     * Uses default Gson settings, so the files it writes are compact JSON, not pretty-printed.
     */
    private static final Gson GSON = new Gson();
    
    /**
     * Summary returned to the caller: the pack folder path as a string, the number of mod entries
     * written, and the sum of top-level translation keys across them.
     */
    public static class PackerResult {
        public final String resourcePackPath;
        public final int modsIncluded;
        public final int totalKeys;
        
        public PackerResult(String resourcePackPath, int modsIncluded, int totalKeys) {
            this.resourcePackPath = resourcePackPath;
            this.modsIncluded = modsIncluded;
            this.totalKeys = totalKeys;
        }
    }
    
    /**
     * If the header, one of its fields or the content object is absent, the Gson accessors return
     * null and a NullPointerException is thrown rather than an IOException.
     */
    public static PackerResult packTranslations(String jsonFilePath) throws IOException {
        Path inputPath = Path.of(jsonFilePath);
        String fileContent = Files.readString(inputPath);
        JsonObject root = JsonParser.parseString(fileContent).getAsJsonObject();
        
        // 验证汉化包是否已翻译
        JsonObject header = root.getAsJsonObject("header");
        // This check runs before anything on disk is touched, so an untranslated export leaves the
        // resourcepacks folder unchanged.
        if (!header.get("translated").getAsBoolean()) {
            throw new IOException("JSON file is not marked as translated");
        }
        
        // The language code chooses the pack name and description and also names every language
        // file, for example "zh_cn" gives assets/<mod>/lang/zh_cn.json.
        String targetLanguage = header.get("target_language").getAsString();
        String generationDate = header.get("generation_date").getAsString();
        
        // 准备资源包路径
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path resourcePacksDir = gameDir.resolve("resourcepacks");
        Files.createDirectories(resourcePacksDir);
        
        // 创建资源包目录名称
        String packName = getLocalizedPackName(targetLanguage);
        // The folder name depends only on the language, so two exports for the same language share
        // one folder and the later run replaces the earlier one.
        Path packDir = resourcePacksDir.resolve(packName);
        
        // 如果资源包已存在，先删除
        if (Files.exists(packDir)) {
            // Deleting first means mods or keys dropped from a newer export do not linger from a
            // previous run.
            deleteDirectory(packDir);
        }
        Files.createDirectories(packDir);
        
        // 创建pack.mcmeta
        JsonObject content = root.getAsJsonObject("content");
        int totalKeys = 0;
        int modsIncluded = 0;
        
        JsonObject packMeta = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", 48);
        
        // 添加supported_formats
        pack.add("supported_formats", JsonParser.parseString("[4, 48]"));
        
        // 根据语言设置描述
        String packDescription = getLocalizedPackDescription(targetLanguage, generationDate, content.size());
        pack.addProperty("description", packDescription);
        packMeta.add("pack", pack);
        
        Path metaPath = packDir.resolve("pack.mcmeta");
        try (Writer writer = Files.newBufferedWriter(metaPath)) {
            GSON.toJson(packMeta, writer);
        }
        
        // 创建assets目录结构
        Path assetsDir = packDir.resolve("assets");
        Files.createDirectories(assetsDir);
        
        // 为每个模组创建语言文件
        for (var modId : content.keySet()) {
            JsonObject modData = content.getAsJsonObject(modId);
            JsonObject translations = modData.getAsJsonObject("translations");
            
            // 创建模组语言目录
            Path modLangDir = resolveInside(assetsDir, modId).resolve("lang");
            Files.createDirectories(modLangDir);
            
            // 创建目标语言文件
            Path langFile = resolveInside(modLangDir, targetLanguage + ".json");
            try (Writer writer = Files.newBufferedWriter(langFile)) {
                GSON.toJson(translations, writer);
            }
            
            // Only top-level keys are counted, so a nested object inside translations counts as
            // one key.
            totalKeys += translations.size();
            modsIncluded++;
        }
        
        // pack.png 占位
        createPlaceholderIcon(packDir);
        
        // 更新options.txt以启用资源包
        updateOptionsToEnablePack(packName);
        
        return new PackerResult(packDir.toString(), modsIncluded, totalKeys);
    }
    
    /**
     * Returns an absolute path strictly below base. For example, with base /g/assets, "a/b" is
     * accepted, "../mods" normalizes to /g/mods and is rejected, and "." equals base and is also
     * rejected.
     */
    private static Path resolveInside(Path base, String name) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        if (!resolved.startsWith(normalizedBase) || resolved.equals(normalizedBase)) {
            throw new IOException("Invalid path name in JSON file: " + name);
        }
        return resolved;
    }
    
    private static void deleteDirectory(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            paths
                .sorted((a, b) -> b.compareTo(a)) // 按路径倒序，先删除子项
                .forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        // The lambda cannot throw a checked exception, so the exception is wrapped
                        // here and unwrapped below; the first failure stops the walk and leaves a
                        // partial deletion.
                        throw new UncheckedIOException(e);
                    }
                });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
    
    private static void createPlaceholderIcon(Path packDir) throws IOException {
        // A new ARGB image starts with every pixel zero, so the icon is fully transparent.
        BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(icon, "png", packDir.resolve("pack.png").toFile());
    }
    
    private static void updateOptionsToEnablePack(String packName) throws IOException {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path optionsPath = gameDir.resolve("options.txt");
        
        // A missing options.txt is created holding only the resourcePacks line.
        if (!Files.exists(optionsPath)) {
            // 如果options.txt不存在，创建一个基本的
            Files.write(optionsPath, List.of("resourcePacks:[\"file/" + packName + "\"]"));
            return;
        }
        
        // 读取现有的options.txt
        List<String> lines = Files.readAllLines(optionsPath);
        int packsLine = -1;
        for (int i = 0; i < lines.size(); i++) {
            // The loop does not stop at the first match, so if several resourcePacks lines exist,
            // the last one is edited.
            if (lines.get(i).startsWith("resourcePacks:")) {
                packsLine = i;
            }
        }
        
        // 获取当前的资源包列表
        String currentPacks = packsLine < 0 ? "[]" : lines.get(packsLine).substring("resourcePacks:".length());
        String newPacks;
        
        // 解析现有资源包并添加新的
        try {
            // 简单的字符串处理，假设格式为 ["pack1","pack2"]
            if (currentPacks.contains("\"file/" + packName + "\"")) {
                // 已启用，不再重复添加
                newPacks = currentPacks;
            } else if (currentPacks.equals("[]")) {
                newPacks = "[\"file/" + packName + "\"]";
            } else {
                // 去掉首尾的方括号，把新包放在最前面
                String inner = currentPacks.substring(1, currentPacks.length() - 1);
                if (inner.isEmpty()) {
                    newPacks = "[\"file/" + packName + "\"]";
                } else {
                    newPacks = "[\"file/" + packName + "\"," + inner + "]";
                }
            }
        } catch (Exception e) {
            // 如果解析失败，使用简单的方法
            newPacks = "[\"file/" + packName + "\"]";
        }
        
        // 更新属性
        if (packsLine < 0) {
            lines.add("resourcePacks:" + newPacks);
        } else {
            // Only the value is replaced, so the line keeps its position in the file.
            lines.set(packsLine, "resourcePacks:" + newPacks);
        }
        
        // 写回文件
        Files.write(optionsPath, lines);
    }
    
    /**
     * The returned name serves as both the folder name and the options.txt entry, so non-ASCII
     * names end up in the file path. Unknown codes fall back to English.
     */
    private static String getLocalizedPackName(String targetLanguage) {
        switch (targetLanguage) {
            case "zh_cn": return "MMT翻译资源包";
            case "zh_tw": return "MMT翻譯資源包";
            case "ja_jp": return "MMT翻訳リソースパック";
            case "ko_kr": return "MMT 번역 리소스 팩";
            case "es_es", "es_mx": return "MMT Paquete de Traducción";
            case "fr_fr": return "MMT Pack de Traduction";
            case "de_de": return "MMT-Übersetzungspaket";
            case "ru_ru": return "MMT Пакет Перевода";
            case "pt_br": return "MMT Pacote de Tradução";
            default: return "MMT Translation Pack";
        }
    }
    
    /**
     * Builds "<localized name> - <date> (<count><suffix>)", for example de_de with 3 mods ends in
     * "(3 Mods)".
     */
    private static String getLocalizedPackDescription(String targetLanguage, String date, int modCount) {
        switch (targetLanguage) {
            case "zh_cn": return "MMT翻译资源包 - " + date + " (" + modCount + "个模组)";
            case "zh_tw": return "MMT翻譯資源包 - " + date + " (" + modCount + "個模組)";
            case "ja_jp": return "MMT翻訳リソースパック - " + date + " (" + modCount + "個のモッド)";
            case "ko_kr": return "MMT 번역 리소스 팩 - " + date + " (" + modCount + "개의 모드)";
            case "es_es", "es_mx": return "Paquete de recursos de traducción MMT - " + date + " (" + modCount + " mods)";
            case "fr_fr": return "Pack de ressources de traduction MMT - " + date + " (" + modCount + " mods)";
            case "de_de": return "MMT-Übersetzungs-Ressourcenpaket - " + date + " (" + modCount + " Mods)";
            case "ru_ru": return "Пакет ресурсов перевода MMT - " + date + " (" + modCount + " модов)";
            case "pt_br": return "Pacote de recursos de tradução MMT - " + date + " (" + modCount + " mods)";
            default: return "MMT Translation Resource Pack - " + date + " (" + modCount + " mods)";
        }
    }
}
