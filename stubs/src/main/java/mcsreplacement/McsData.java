// Stand-in for the MCS web service's data store (blueprints, versions, accounts); not the real service.
package mcsreplacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The sample data set read from a data folder: {@code users.json}, {@code categories.json},
 * {@code mods.json}, {@code blueprints.json}, the version files {@code files/<id>-v<n><ext>} and
 * the previews {@code previews/<id>-v<n>.png}. Read once; never changed by requests.
 */
final class McsData {

    static final Map<String, String> EXTENSIONS = Map.of(
            "litematica", ".litematic", "world_edit", ".schem", "mc_edit", ".schematic",
            "bedrock_edition", ".mcstructure", "create", ".nbt", "building_gadgets", ".txt");

    static final class User {
        String id, handle, displayName, bio, avatarUrl, apiKey;
        Integer level;
        List<Favourite> favourites = new ArrayList<>();
    }

    static final class Favourite {
        String blueprintId, favouritedAt;
    }

    static final class Category {
        String id, slug, name, description, parentId, coverUrl, iconKey;
        Integer sortOrder;
    }

    static final class Mod {
        String namespace, displayName, iconUrl;
    }

    static final class Engagement {
        long viewCount, downloadCount, likeCount, favouriteCount;
    }

    static final class Blueprint {
        String id, slug, title, description, contentMarkdown, attribution, authorId, categoryId;
        boolean featured;
        String visibility, moderationState, createdAt, updatedAt, archivedAt, deletedAt;
        Engagement engagement = new Engagement();
        JsonObject sourceGameVersion;
        JsonArray videos;
        List<Version> versions = new ArrayList<>();
    }

    static final class Version {
        int number;
        String sourceFormat, createdAt, originalFilename, changelog, validationState;
        /** Null when the version is ready. */
        JsonObject processing;
        /** Null until processing has finished. */
        Analysis analysis;
    }

    static final class Analysis {
        int[] dimensions;
        LinkedHashMap<String, Long> materials = new LinkedHashMap<>();
        long tileEntityCount, entityCount;
    }

    final Path dir;
    final List<User> users;
    final List<Category> categories;
    final List<Mod> mods;
    final List<Blueprint> blueprints;
    private final Map<String, Blueprint> blueprintsByKey = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>();
    private final Map<String, Category> categoriesById = new HashMap<>();

    private McsData(Path dir, List<User> users, List<Category> categories, List<Mod> mods, List<Blueprint> blueprints) {
        this.dir = dir;
        this.users = users;
        this.categories = categories;
        this.mods = mods;
        this.blueprints = blueprints;
    }

    static McsData load(Path dir) throws IOException {
        Gson gson = new Gson();
        McsData data = new McsData(dir,
                read(gson, dir.resolve("users.json"), new TypeToken<List<User>>() {}.getType()),
                read(gson, dir.resolve("categories.json"), new TypeToken<List<Category>>() {}.getType()),
                read(gson, dir.resolve("mods.json"), new TypeToken<List<Mod>>() {}.getType()),
                read(gson, dir.resolve("blueprints.json"), new TypeToken<List<Blueprint>>() {}.getType()));
        for (User u : data.users) {
            data.usersById.put(u.id, u);
            if (u.apiKey != null) data.usersByKey.put(u.apiKey, u);
        }
        for (Category c : data.categories) data.categoriesById.put(c.id, c);
        for (Blueprint b : data.blueprints) {
            data.blueprintsByKey.put(b.id, b);
            data.blueprintsByKey.put(b.slug, b);
            if (b.versions.isEmpty()) throw new IOException("Blueprint " + b.id + " has no versions");
            for (Version v : b.versions) {
                if (!Files.isRegularFile(data.file(b, v))) throw new IOException("Missing version file " + data.file(b, v));
            }
        }
        return data;
    }

    private static <T> List<T> read(Gson gson, Path file, Type type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            List<T> list = gson.fromJson(reader, type);
            return list == null ? Collections.<T>emptyList() : list;
        }
    }

    Blueprint blueprint(String idOrSlug) {
        return blueprintsByKey.get(idOrSlug);
    }

    User user(String id) {
        return id == null ? null : usersById.get(id);
    }

    User userByApiKey(String key) {
        return key == null ? null : usersByKey.get(key);
    }

    Category category(String id) {
        return id == null ? null : categoriesById.get(id);
    }

    /** The ids of the category with this slug or id and of its children; empty when unknown. */
    Set<String> categoryFamily(String slugOrId) {
        Set<String> ids = new TreeSet<>();
        for (Category c : categories) {
            if (c.slug.equals(slugOrId) || c.id.equals(slugOrId)) ids.add(c.id);
        }
        for (Category c : categories) {
            if (c.parentId != null && ids.contains(c.parentId)) ids.add(c.id);
        }
        return ids;
    }

    String modName(String namespace) {
        for (Mod m : mods) {
            if (m.namespace.equals(namespace)) return m.displayName;
        }
        return namespace;
    }

    /** Readable by anyone through its id: not deleted, approved and not private. */
    static boolean isReadable(Blueprint b) {
        return b.deletedAt == null && "approved".equals(b.moderationState) && !"private".equals(b.visibility);
    }

    /** Shown in public listings, search and discovery. */
    static boolean isListed(Blueprint b) {
        return isReadable(b) && "public".equals(b.visibility) && b.archivedAt == null;
    }

    static boolean isReady(Version v) {
        return v.processing == null || "ready".equals(v.processing.get("stage").getAsString());
    }

    /** The newest ready version; the newest of all when none is ready yet. */
    static Version current(Blueprint b) {
        Version best = null;
        for (Version v : b.versions) {
            if (isReady(v) && (best == null || v.number > best.number)) best = v;
        }
        return best != null ? best : b.versions.get(b.versions.size() - 1);
    }

    static Version version(Blueprint b, int number) {
        for (Version v : b.versions) {
            if (v.number == number) return v;
        }
        return null;
    }

    /** Namespaces of the version's materials, sorted. */
    static List<String> namespaces(Version v) {
        Set<String> set = new TreeSet<>();
        if (v.analysis != null) {
            for (String id : v.analysis.materials.keySet()) {
                int colon = id.indexOf(':');
                set.add(colon > 0 ? id.substring(0, colon) : "minecraft");
            }
        }
        return new ArrayList<>(set);
    }

    Path file(Blueprint b, Version v) {
        return dir.resolve("files").resolve(b.id + "-v" + v.number + EXTENSIONS.getOrDefault(v.sourceFormat, ".bin"));
    }

    /** The version's preview image, or null when it has none. */
    Path preview(Blueprint b, Version v) {
        Path p = dir.resolve("previews").resolve(b.id + "-v" + v.number + ".png");
        return Files.isRegularFile(p) ? p : null;
    }

    long fileSize(Blueprint b, Version v) {
        try {
            return Files.size(file(b, v));
        } catch (IOException e) {
            return 0;
        }
    }
}
