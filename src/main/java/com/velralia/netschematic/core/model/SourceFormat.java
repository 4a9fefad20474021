/*
 * Maps blueprint source-format strings to a file extension, a default directory relative to the
 * game directory, a delivery mode, a display name and several capability checks. Every lookup
 * compares exact, case-sensitive strings against the constants, so "Litematica" counts as unknown.
 * Unknown values and null fall back as follows: no extension, FILE delivery, the "schematics"
 * directory and false from the boolean checks. displayName returns an unknown format unchanged,
 * and null becomes "未知". ensureExtension builds on extensionOf, and defaultDirectory builds on
 * FALLBACK_DIRECTORY.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 蓝图源格式（`sourceFormat`）的字符串常量，以及它们到文件扩展名、默认目录、交付方式的映射。
 *
 * <p>本类只做字符串/常量的纯逻辑，不依赖任何 Minecraft 类。
 */
public final class SourceFormat {
    private SourceFormat() {
    }

    public static final String LITEMATICA = "litematica";
    public static final String WORLD_EDIT = "world_edit";
    public static final String MC_EDIT = "mc_edit";
    public static final String BEDROCK_EDITION = "bedrock_edition";
    public static final String CREATE = "create";
    /** 走客户端剪贴板交付，不写文件；见 {@link #delivery}。 */
    public static final String BUILDING_GADGETS = "building_gadgets";

    /** 各格式落盘所用的文件扩展名（含前导 `.`）。 */
    private static final Map<String, String> EXTENSIONS;

    static {
        // building_gadgets has no entry, so extensionOf returns null for it and ensureExtension
        // leaves its names unchanged.
        Map<String, String> map = new HashMap<>();
        map.put(LITEMATICA, ".litematic");
        map.put(WORLD_EDIT, ".schem");
        map.put(MC_EDIT, ".schematic");
        map.put(BEDROCK_EDITION, ".mcstructure");
        map.put(CREATE, ".nbt");
        // building_gadgets 无对应扩展名：它走 Delivery.CLIPBOARD，不写磁盘。
        EXTENSIONS = Collections.unmodifiableMap(map);
    }

    /** `LITEMATICA` 的便捷判断。 */
    public static boolean isLitematica(String sourceFormat) {
        return LITEMATICA.equals(sourceFormat);
    }

    /** 返回该格式对应的文件扩展名（含前导 `.`），未知/为 null 返回 null。 */
    public static String extensionOf(String sourceFormat) {
        if (sourceFormat == null) {
            return null;
        }
        return EXTENSIONS.get(sourceFormat);
    }

    /**
     * 若 `fileName` 还没以该格式的扩展名结尾（大小写不敏感），就补上；`sourceFormat` 未知时原样返回。
     */
    public static String ensureExtension(String fileName, String sourceFormat) {
        String extension = extensionOf(sourceFormat);
        if (extension == null || fileName == null) {
            return fileName;
        }
        // Only the check is lowercased: with world_edit, "Tower.SCHEM" is returned as is, "tower"
        // becomes "tower.schem", and "tower.schem.bak" becomes "tower.schem.bak.schem".
        if (fileName.toLowerCase(Locale.ROOT).endsWith(extension)) {
            return fileName;
        }
        return fileName + extension;
    }

    /** 仅 Litematica（`.litematic`）可直接使用。 */
    public static boolean isDirectlyUsable(String sourceFormat) {
        return isLitematica(sourceFormat);
    }

    /** 最终交付方式：绝大多数格式落盘为本地文件（{@link Delivery#FILE}）；
     * 仅 {@link #BUILDING_GADGETS} 写入客户端剪贴板（{@link Delivery#CLIPBOARD}），不落盘。 */
    public enum Delivery { FILE, CLIPBOARD }

    public static Delivery delivery(String sourceFormat) {
        // Only an exact "building_gadgets" yields CLIPBOARD. Null and unknown strings yield FILE.
        return BUILDING_GADGETS.equals(sourceFormat) ? Delivery.CLIPBOARD : Delivery.FILE;
    }

    /** Directory used when no format-specific directory applies. */
    public static final String FALLBACK_DIRECTORY = "schematics";

    /** 各格式的默认交付目录（相对游戏根目录）：WorldEdit 用 {@code config/worldedit/schematics}；
     * MCEdit 与基岩版各用 {@code schematics} 下的同名子目录；其余为 {@code schematics}。 */
    public static String defaultDirectory(String sourceFormat) {
        if (sourceFormat == null) {
            return FALLBACK_DIRECTORY;
        }
        // Worked cases: world_edit gives config/worldedit/schematics, mc_edit gives
        // schematics/mc_edit, bedrock_edition gives schematics/bedrock_edition, and litematica,
        // create, building_gadgets or unknown values give schematics.
        if (WORLD_EDIT.equals(sourceFormat)) {
            return "config/worldedit/schematics";
        }
        if (MC_EDIT.equals(sourceFormat) || BEDROCK_EDITION.equals(sourceFormat)) {
            return FALLBACK_DIRECTORY + "/" + sourceFormat;
        }
        return FALLBACK_DIRECTORY;
    }

    /** 是否有本地模组能接住该格式：Litematica、Create、WorldEdit、Building Gadgets；MCEdit 与基岩版没有。 */
    public static boolean hasLocalMod(String sourceFormat) {
        return LITEMATICA.equals(sourceFormat) || CREATE.equals(sourceFormat) || WORLD_EDIT.equals(sourceFormat)
                || BUILDING_GADGETS.equals(sourceFormat);
    }

    /** Display name for UI text; unknown formats are returned as-is. */
    public static String displayName(String sourceFormat) {
        // Null gets a fixed label, while an unknown non-null format falls through and is shown as
        // its raw string.
        if (sourceFormat == null) return "未知";
        if (LITEMATICA.equals(sourceFormat)) return "Litematica";
        if (WORLD_EDIT.equals(sourceFormat)) return "WorldEdit";
        if (MC_EDIT.equals(sourceFormat)) return "MCEdit";
        if (BEDROCK_EDITION.equals(sourceFormat)) return "基岩版";
        if (CREATE.equals(sourceFormat)) return "Create";
        if (BUILDING_GADGETS.equals(sourceFormat)) return "Building Gadgets";
        return sourceFormat;
    }
}
