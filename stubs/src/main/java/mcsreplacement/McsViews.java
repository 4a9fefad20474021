// Stand-in for the MCS web service's JSON shapes (field names of the mod's core/model); not the real service.
package mcsreplacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import mcsreplacement.McsData.Analysis;
import mcsreplacement.McsData.Blueprint;
import mcsreplacement.McsData.Category;
import mcsreplacement.McsData.Favourite;
import mcsreplacement.McsData.User;
import mcsreplacement.McsData.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds the JSON answers from the data; absolute URLs point back at this server. */
final class McsViews {
    static final int MAX_MATERIALS = 64;

    private final Gson gson = new Gson();
    private final McsData data;
    private final String base;

    McsViews(McsData data, String base) {
        this.data = data;
        this.base = base;
    }

    String versionUrl(Blueprint b, Version v) {
        return base + "/api/v1/blueprints/" + b.id + "/versions/" + v.number;
    }

    private String previewUrl(Blueprint b, Version v) {
        return data.preview(b, v) == null ? null : versionUrl(b, v) + "/preview";
    }

    JsonObject author(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayName", u.displayName);
        o.addProperty("level", u.level);
        o.addProperty("avatarUrl", u.avatarUrl);
        return o;
    }

    JsonObject category(Category c) {
        if (c == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("slug", c.slug);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("parentId", c.parentId);
        o.addProperty("coverUrl", c.coverUrl);
        o.addProperty("iconKey", c.iconKey);
        o.addProperty("sortOrder", c.sortOrder);
        long count = 0;
        for (Blueprint b : data.blueprints) {
            if (McsData.isListed(b) && data.categoryFamily(c.id).contains(b.categoryId)) count++;
        }
        o.addProperty("blueprintCount", count);
        return o;
    }

    JsonArray categories() {
        List<Category> sorted = new ArrayList<>(data.categories);
        sorted.sort((a, b) -> Integer.compare(a.sortOrder == null ? 0 : a.sortOrder, b.sortOrder == null ? 0 : b.sortOrder));
        JsonArray out = new JsonArray();
        for (Category c : sorted) out.add(category(c));
        return out;
    }

    private JsonElement engagement(Blueprint b) {
        return gson.toJsonTree(b.engagement);
    }

    private void common(JsonObject o, Blueprint b) {
        User author = data.user(b.authorId);
        o.addProperty("id", b.id);
        o.addProperty("slug", b.slug);
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("attribution", b.attribution);
        o.add("author", author == null ? null : author(author));
        o.add("category", category(data.category(b.categoryId)));
        o.addProperty("creatorHandle", author == null ? null : author.handle);
        o.addProperty("featured", b.featured);
        o.addProperty("visibility", b.visibility);
        o.addProperty("moderationState", b.moderationState);
    }

    JsonObject summary(Blueprint b) {
        Version v = McsData.current(b);
        JsonObject o = new JsonObject();
        common(o, b);
        o.add("namespaces", gson.toJsonTree(McsData.namespaces(v)));
        JsonObject cv = new JsonObject();
        cv.addProperty("number", v.number);
        cv.addProperty("sourceFormat", v.sourceFormat);
        cv.addProperty("createdAt", v.createdAt);
        o.add("currentVersion", cv);
        o.add("engagement", engagement(b));
        o.addProperty("previewUrl", previewUrl(b, v));
        o.add("sourceGameVersion", b.sourceGameVersion);
        o.addProperty("createdAt", b.createdAt);
        o.addProperty("updatedAt", b.updatedAt);
        return o;
    }

    JsonObject detail(Blueprint b) {
        Version v = McsData.current(b);
        JsonObject o = new JsonObject();
        common(o, b);
        o.addProperty("contentMarkdown", b.contentMarkdown != null ? b.contentMarkdown : b.description);
        o.addProperty("anonymouslyReadable", McsData.isReadable(b));
        o.addProperty("revision", b.versions.size());
        o.add("currentVersion", versionSummary(b, v));
        o.addProperty("originalSourceByteSize", data.fileSize(b, v));
        o.addProperty("downloadUrl", versionUrl(b, v) + "/download");
        o.addProperty("previewUrl", previewUrl(b, v));
        o.add("previewImages", previewImages(b, v));
        o.add("videos", b.videos);
        o.add("trustedAnalysis", trustedAnalysis(b, v));
        o.addProperty("sourceUrl", versionUrl(b, v) + "/source");
        o.addProperty("archivedAt", b.archivedAt);
        o.addProperty("createdAt", b.createdAt);
        o.addProperty("updatedAt", b.updatedAt);
        o.add("engagement", engagement(b));
        JsonObject caps = new JsonObject();
        caps.addProperty("canAppendVersion", false);
        o.add("viewerCapabilities", caps);
        return o;
    }

    private JsonArray previewImages(Blueprint b, Version v) {
        JsonArray out = new JsonArray();
        String url = previewUrl(b, v);
        if (url != null) {
            JsonObject img = new JsonObject();
            img.addProperty("position", 0);
            img.addProperty("role", "cover");
            img.addProperty("source", v.sourceFormat);
            img.addProperty("url", url);
            out.add(img);
        }
        return out;
    }

    JsonObject versionSummary(Blueprint b, Version v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id + "-v" + v.number);
        o.addProperty("number", v.number);
        o.addProperty("sourceFormat", v.sourceFormat);
        o.addProperty("validationState", v.validationState);
        o.add("processing", v.processing);
        o.addProperty("changelog", v.changelog);
        o.addProperty("createdAt", v.createdAt);
        return o;
    }

    JsonObject versionDetail(Blueprint b, Version v) {
        JsonObject o = versionSummary(b, v);
        o.addProperty("blueprintId", b.id);
        o.addProperty("originalFilename", v.originalFilename);
        o.addProperty("originalSourceByteSize", data.fileSize(b, v));
        o.addProperty("downloadUrl", versionUrl(b, v) + "/download");
        o.addProperty("previewUrl", previewUrl(b, v));
        o.add("previewImages", previewImages(b, v));
        o.addProperty("sourceUrl", versionUrl(b, v) + "/source");
        o.add("trustedAnalysis", trustedAnalysis(b, v));
        return o;
    }

    /** Computed from the version's analysis data; null while the version is still processing. */
    JsonObject trustedAnalysis(Blueprint b, Version v) {
        Analysis a = v.analysis;
        if (a == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("schemaVersion", 1);
        JsonObject dims = new JsonObject();
        dims.addProperty("x", a.dimensions[0]);
        dims.addProperty("y", a.dimensions[1]);
        dims.addProperty("z", a.dimensions[2]);
        o.add("dimensions", dims);
        JsonObject bounds = new JsonObject();
        bounds.add("min", gson.toJsonTree(new int[] {0, 0, 0}));
        bounds.add("max", gson.toJsonTree(new int[] {a.dimensions[0] - 1, a.dimensions[1] - 1, a.dimensions[2] - 1}));
        o.add("bounds", bounds);
        List<Map.Entry<String, Long>> materials = new ArrayList<>(a.materials.entrySet());
        materials.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        long visible = 0;
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> m : materials) {
            visible += m.getValue();
            if (list.size() < MAX_MATERIALS) {
                JsonObject item = new JsonObject();
                item.addProperty("blockId", m.getKey());
                item.addProperty("count", m.getValue());
                list.add(item);
            }
        }
        o.addProperty("sourceBlockCount", (long) a.dimensions[0] * a.dimensions[1] * a.dimensions[2]);
        o.addProperty("visibleBlockCount", visible);
        o.addProperty("paletteSize", materials.size() + 1);
        o.addProperty("tileEntityCount", a.tileEntityCount);
        o.addProperty("entityCount", a.entityCount);
        o.addProperty("materialKindCount", materials.size());
        o.add("materials", list);
        o.addProperty("materialsTruncated", materials.size() > MAX_MATERIALS);
        o.add("namespaces", gson.toJsonTree(McsData.namespaces(v)));
        o.add("sourceGameVersion", b.sourceGameVersion);
        o.addProperty("transportAvailable", true);
        return o;
    }

    JsonObject owned(Blueprint b) {
        Version v = McsData.current(b);
        JsonObject o = new JsonObject();
        common(o, b);
        o.remove("author");
        o.remove("creatorHandle");
        o.addProperty("contentMarkdown", b.contentMarkdown != null ? b.contentMarkdown : b.description);
        o.addProperty("accessState", b.deletedAt != null ? "deleted" : b.archivedAt != null ? "archived"
                : "rejected".equals(b.moderationState) ? "restricted" : "active");
        o.addProperty("preservationState", b.deletedAt != null || b.archivedAt != null ? "preserved" : "live");
        o.addProperty("revision", b.versions.size());
        JsonObject cv = new JsonObject();
        cv.addProperty("id", b.id + "-v" + v.number);
        cv.addProperty("number", v.number);
        cv.addProperty("sourceFormat", v.sourceFormat);
        cv.addProperty("validationState", v.validationState);
        cv.addProperty("createdAt", v.createdAt);
        o.add("currentVersion", cv);
        o.add("engagement", engagement(b));
        o.addProperty("previewUrl", previewUrl(b, v));
        o.addProperty("archivedAt", b.archivedAt);
        o.addProperty("deletedAt", b.deletedAt);
        o.addProperty("accessChangedAt", b.deletedAt != null ? b.deletedAt : b.archivedAt);
        o.addProperty("createdAt", b.createdAt);
        o.addProperty("updatedAt", b.updatedAt);
        return o;
    }

    /** A favourite; only its id and time when the blueprint is no longer readable. */
    JsonObject favourite(Favourite f) {
        JsonObject o = new JsonObject();
        o.addProperty("blueprintId", f.blueprintId);
        o.addProperty("favouritedAt", f.favouritedAt);
        Blueprint b = data.blueprint(f.blueprintId);
        if (b != null && McsData.isReadable(b)) {
            Version v = McsData.current(b);
            Category c = data.category(b.categoryId);
            o.addProperty("title", b.title);
            o.addProperty("slug", b.slug);
            o.addProperty("description", b.description);
            o.addProperty("categoryName", c == null ? null : c.name);
            o.addProperty("sourceFormat", v.sourceFormat);
            o.addProperty("versionNumber", v.number);
            o.addProperty("previewUrl", previewUrl(b, v));
            o.addProperty("blueprintUpdatedAt", b.updatedAt);
        }
        return o;
    }

    JsonObject searchItem(Blueprint b) {
        User author = data.user(b.authorId);
        Category c = data.category(b.categoryId);
        JsonObject o = new JsonObject();
        o.addProperty("blueprintId", b.id);
        o.addProperty("slug", b.slug);
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("creatorDisplayName", author == null ? null : author.displayName);
        o.addProperty("creatorHandle", author == null ? null : author.handle);
        o.addProperty("categoryName", c == null ? null : c.name);
        o.addProperty("sourceFormat", McsData.current(b).sourceFormat);
        o.addProperty("publishedAt", b.createdAt);
        return o;
    }

    /** A creator with counts over their listed blueprints and up to three of the most popular. */
    JsonObject creator(User u, List<Blueprint> listed) {
        JsonObject o = new JsonObject();
        o.addProperty("handle", u.handle);
        o.addProperty("displayName", u.displayName);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("bio", u.bio);
        o.addProperty("level", u.level);
        long likes = 0, favourites = 0;
        String latest = null;
        List<Blueprint> own = new ArrayList<>();
        for (Blueprint b : listed) {
            if (!u.id.equals(b.authorId)) continue;
            own.add(b);
            likes += b.engagement.likeCount;
            favourites += b.engagement.favouriteCount;
            if (latest == null || b.createdAt.compareTo(latest) > 0) latest = b.createdAt;
        }
        o.addProperty("blueprintCount", own.size());
        o.addProperty("likeCount", likes);
        o.addProperty("favouriteCount", favourites);
        o.addProperty("latestPublishedAt", latest);
        own.sort(McsListing.order("popular"));
        JsonArray showcase = new JsonArray();
        for (Blueprint b : own.subList(0, Math.min(3, own.size()))) {
            JsonObject s = new JsonObject();
            s.addProperty("id", b.id);
            s.addProperty("slug", b.slug);
            s.addProperty("title", b.title);
            s.addProperty("previewUrl", previewUrl(b, McsData.current(b)));
            showcase.add(s);
        }
        o.add("showcaseBlueprints", showcase);
        return o;
    }

    JsonObject modFacet(String namespace, long count) {
        JsonObject o = new JsonObject();
        o.addProperty("namespace", namespace);
        o.addProperty("displayName", data.modName(namespace));
        o.addProperty("count", count);
        return o;
    }
}
