/*
 * Lightweight list entry with null-safe accessors and display fallbacks for author, category,
 * format and source game version.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** 蓝图列表/搜索结果中的轻量视图。 */
public final class BlueprintSummary {
    public String id;
    public String slug;
    public String title;
    public String description;
    public String attribution;
    public BlueprintAuthor author;
    public BlueprintCategory category;
    public String creatorHandle;
    public boolean featured;
    /**
     * Starts empty, but the field is public and may be set to null, so read it through
     * namespaces().
     */
    public List<String> namespaces = Collections.emptyList();
    public BlueprintSummaryVersion currentVersion;
    public BlueprintEngagement engagement;
    public String previewUrl;
    /** 来源游戏版本推断结果，不代表源文件格式。 */
    public SourceGameVersion sourceGameVersion;
    public String visibility;
    public String moderationState;
    public String createdAt;
    public String updatedAt;

    public List<String> namespaces() {
        return namespaces == null ? Collections.<String>emptyList() : namespaces;
    }

    public boolean isLitematica() {
        return currentVersion != null && SourceFormat.isLitematica(currentVersion.sourceFormat);
    }

    public boolean hasPreview() {
        // True only for a non-null, non-empty URL; a whitespace-only URL still counts as present.
        return previewUrl != null && !previewUrl.isEmpty();
    }

    public String displayAuthor() {
        return author == null ? "未知作者" : author.displayNameOr("未知作者");
    }

    public String displayCategory() {
        // Only a missing category gets the placeholder; a category whose name is null returns
        // null.
        return category == null ? "未分类" : category.name;
    }

    public static final class BlueprintSummaryVersion {
        public int number;
        public String sourceFormat;
        public String createdAt;

        public String displayFormat() {
            // The label is left entirely to SourceFormat.displayName.
            return SourceFormat.displayName(sourceFormat);
        }
    }

    /**
     * 来源游戏版本推断。显示时优先使用 {@code release}，其次 {@code family}。
     */
    public static final class SourceGameVersion {
        public String edition;
        public String family;
        public String release;
        public Integer dataVersion;
        public String evidence;

        /**
         * A release of "1.20.1" wins; an empty release with family "1.20" gives "1.20"; when both
         * are null or empty the placeholder is returned. Edition, dataVersion and evidence are not
         * consulted.
         */
        public String display() {
            if (release != null && !release.isEmpty()) return release;
            if (family != null && !family.isEmpty()) return family;
            return "未知版本";
        }
    }
}
