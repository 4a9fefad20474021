package com.velralia.netschematic.core.platform;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hands a downloaded schematic to whatever system knows how to project it into the game
 * world (e.g. Litematica / Forgematica).
 */
public interface SchematicSink {
    /** Default directory where blueprint files are written. */
    Path targetDirectory();

    /** Directory for a specific source format; default delegates to {@link #targetDirectory()}. */
    default Path targetDirectory(String sourceFormat) {
        // Default ignores the format, so every format shares one directory.
        return targetDirectory();
    }

    /** Called after a schematic has been written to disk. */
    default void onSchematicWritten(Path file) {
    }

    /** e.g. which consumer mod was detected ({@code litematica}/{@code forgematica}).
     * Empty if unknown. */
    default List<String> loadedProviders() {
        return Collections.emptyList();
    }

    /**
     * Strip characters that are illegal/unsafe in file names and clamp length, so callers
     * can build the cache/save file name.
     */
    static String sanitizeFileName(String rawTitle, String fallback) {
        if (rawTitle == null) {
            return fallback;
        }
        StringBuilder sb = new StringBuilder(rawTitle.length());
        for (int i = 0; i < rawTitle.length(); i++) {
            char c = rawTitle.charAt(i);
            // Control chars + / \ : * ? " < > | are unsafe; collapse them to _.
            if (c < 0x20 || c == '/' || c == '\\' || c == ':' || c == '*'
                    || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        String name = sb.toString().trim();
        // Trailing dots/spaces are invalid on Windows.
        while (name.endsWith(".") || name.endsWith(" ")) {
            name = name.substring(0, name.length() - 1);
        }
        // A title of only dots and spaces ends up here and gets the fallback.
        if (name.isEmpty()) {
            return fallback;
        }
        if (name.length() > 120) {
            // Cut to 120 chars, then strip again the trailing dots and spaces the cut may leave.
            name = name.substring(0, 120).replaceAll("[. ]+$", "");
        }
        if (isWindowsReserved(name)) {
            // Prefixing breaks the reserved match. Example: "con.txt" becomes "_con.txt".
            name = "_" + name;
        }
        return name;
    }

    /** Windows reserved device names (case-insensitive); the base name before the first dot. */
    static boolean isWindowsReserved(String name) {
        String base = name;
        int dot = base.indexOf('.');
        if (dot >= 0) {
            base = base.substring(0, dot);
        }
        base = base.trim().toUpperCase(Locale.ROOT);
        if (base.isEmpty()) {
            return false;
        }
        if ("CON".equals(base) || "PRN".equals(base) || "AUX".equals(base) || "NUL".equals(base)) {
            return true;
        }
        // Only COM1–COM9 and LPT1–LPT9; COM0 and COM10 are not reserved here.
        return base.length() == 4 && (base.startsWith("COM") || base.startsWith("LPT"))
                && base.charAt(3) >= '1' && base.charAt(3) <= '9';
    }
}
