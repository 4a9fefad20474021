package com.velralia.netschematic.ui.i18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Internationalised UI strings. The default translator reads
 * {@code assets/netschematic/lang/zh_cn.json}; another one can be registered via
 * {@link #install(Translator)}.
 *
 * <p>Lookup delegates to the installed {@link Translator} and falls back to returning the key itself
 * when nothing resolves, so the screen still renders if a key is missing.
 *
 * <p>Parameter substitution is plain {@link String#format} (positional {@code %s}).
 */
public final class Strings {

    /** Resolves a key to a formatted string, or null when the key is unknown. */
    public interface Translator {
        String get(String key, Object... args);
    }

    private Strings() {
    }

    /** Classpath folder of the bundled language files. */
    private static final String LANG_PATH = "/assets/netschematic/lang/";

    /** Active translator (volatile so a swap is visible across threads). */
    private static volatile Translator translator = new LangFileTranslator("zh_cn");

    /** Installs a translator; null restores the bundled default. */
    public static void install(Translator t) {
        translator = t == null ? new LangFileTranslator("zh_cn") : t;
    }

    /** Restores the default language. */
    public static void reset() {
        translator = new LangFileTranslator("zh_cn");
    }

    public static boolean installed() {
        return translator != null;
    }

    /** Translates {@code key}, substituting {@code args} positionally; returns {@code key} if unknown. */
    public static String tr(String key, Object... args) {
        Translator t = translator;
        if (t != null) {
            String value = t.get(key, args);
            // An empty translation counts as missing, so the key is shown instead of a blank
            // label.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return key;
    }

    /** Parses a flat JSON object of {@code "key": "value"} entries (the lang file shape). */
    static void parse(String json, Map<String, String> out) {
        int i = 0;
        int n = json.length();
        // Scans quote pairs without checking structure, so it reads only a flat object of string
        // values. A non-string value is skipped by taking the next quoted text after the colon,
        // which pairs later keys and values wrongly.
        while (i < n) {
            int q1 = json.indexOf('"', i);
            if (q1 < 0) {
                return;
            }
            int q2 = endOfString(json, q1 + 1);
            if (q2 < 0) {
                return;
            }
            // Duplicate keys keep the last value, since put overwrites.
            String key = unescape(json.substring(q1 + 1, q2));
            int colon = json.indexOf(':', q2);
            if (colon < 0) {
                return;
            }
            int v1 = json.indexOf('"', colon);
            if (v1 < 0) {
                return;
            }
            int v2 = endOfString(json, v1 + 1);
            if (v2 < 0) {
                return;
            }
            out.put(key, unescape(json.substring(v1 + 1, v2)));
            i = v2 + 1;
        }
    }

    private static int endOfString(String json, int i) {
        for (int j = i; j < json.length(); j++) {
            char c = json.charAt(j);
            if (c == '\\') {
                // Skips the escaped character, so an escaped quote does not end the string.
                j++;
            } else if (c == '"') {
                return j;
            }
        }
        return -1;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            // A trailing lone backslash is kept as it is.
            if (c == '\\' && k + 1 < s.length()) {
                char e = s.charAt(++k);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case '"': sb.append('"');
                        break;
                    case '\\': sb.append('\\');
                        break;
                    case '/': sb.append('/');
                        break;
                    case 'u':
                        // Needs four hex digits after the u. For the escape u0041 the digits 0041
                        // parse to 65, which is the letter A. A shorter tail drops the u and
                        // leaves the digits as plain text.
                        if (k + 4 < s.length()) {
                            sb.append((char) Integer.parseInt(s.substring(k + 1, k + 5), 16));
                            k += 4;
                        }
                        break;
                    // Unknown escapes keep the escaped character and drop the backslash.
                    default: sb.append(e); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Positional {@code %s} substitution; swallow format errors so a bad template can't crash the screen. */
    static String format(String value, Object... args) {
        // Without arguments or a percent sign the template is returned unformatted, so a literal
        // percent sign needs no escaping in that case.
        if (args == null || args.length == 0 || value.indexOf('%') < 0) {
            return value;
        }
        try {
            // A wrong or missing placeholder throws, and the unformatted template is shown
            // instead.
            return String.format(value, args);
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    /** Lazy-loaded per-language translator backed by {@code assets/netschematic/lang/<lang>.json}. */
    static final class LangFileTranslator implements Translator {
        private final String language;
        private volatile Map<String, String> entries;

        LangFileTranslator(String language) {
            this.language = language;
        }

        @Override
        public String get(String key, Object... args) {
            String value = table().get(key);
            return value == null ? null : format(value, args);
        }

        private Map<String, String> table() {
            Map<String, String> local = entries;
            if (local != null) {
                return local;
            }
            // Double-checked locking on the volatile field, so the file is loaded at most once per
            // translator.
            synchronized (this) {
                if (entries == null) {
                    entries = load();
                }
                return entries;
            }
        }

        private Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            String path = LANG_PATH + language + ".json";
            try (InputStream in = Strings.class.getResourceAsStream(path)) {
                if (in == null) {
                    return table; // No bundled file: lookups miss and tr returns the key.
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                parse(new String(buffer.toByteArray(), StandardCharsets.UTF_8), table);
            } catch (IOException ignored) {
                // Best-effort UI translations: an unreadable bundle degrades to showing the key.
            }
            // The map is still returned after an I/O failure and is cached, so a failed load is
            // not retried.
            return table;
        }
    }
}
