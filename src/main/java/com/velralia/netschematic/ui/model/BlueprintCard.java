/*
 * Turns four different API record types into one immutable display record for the blueprint list,
 * and derives the subtitle and badge text the renderer reads. Each static from overload returns
 * null for null input, copies the fields its record carries into a Builder, and leaves the rest at
 * the Builder defaults: empty author and category, null format, game version and preview, zero
 * counts, version 1 and available true. The constructor copies the builder and computes the
 * direct-usability flag from the format. Owned entries get a badge and colour from two paired
 * helpers that test deletion, archive, review and visibility in a fixed priority.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.model.BlueprintSummary;
import com.velralia.netschematic.core.model.FavouriteItem;
import com.velralia.netschematic.core.model.OwnedBlueprint;
import com.velralia.netschematic.core.model.SearchItem;
import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.i18n.Strings;

/**
 * 蓝图列表项的展示模型，列表中唯一的数据载体。
 *
 * <p>可由公开摘要、账户蓝图、收藏条目或搜索结果构造。卡片只携带「画一张卡片需要的字段」，
 * 搜索结果只有关键字段。字段的可得性由 {@code null} 或空值表示，渲染层写成「有则画」。</p>
 */
public final class BlueprintCard {

    public final String id;
    public final String title;
    public final String authorName;
    /** 分类名；搜索结果可能为空。 */
    public final String categoryName;
    /** 源文件格式，见 {@code SourceFormat}；可能为 {@code null}。 */
    public final String format;
    /** 面向玩家的版本展示（如 "1.21.1"）；API 未返回时为 {@code null}。 */
    public final String gameVersion;
    public final String previewUrl;
    /** 状态徽标文案；一般用户视角下通常为 {@code null}。 */
    public final String statusBadge;
    /** {@link #statusBadge} 的颜色 ARGB。 */
    public final int statusColor;
    /**
     * Counts stay 0 when the source gives no engagement data; subtitle shows downloads and
     * favourites only when one of them is above zero, and viewCount never appears there.
     */
    public final long downloadCount;
    public final long favouriteCount;
    public final long viewCount;
    public final boolean featured;
    public final boolean litematica;
    /** 蓝图是否仍可用；收藏里已失效的蓝图为 {@code false}。 */
    public final boolean available;

    /**
     * Stays at the builder default of 1 when no version number is supplied, which is always the
     * case for search results and for favourites whose versionNumber is null.
     */
    public final int versionNumber;
    public final long byteSize;

    private BlueprintCard(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.authorName = builder.authorName;
        this.categoryName = builder.categoryName;
        this.format = builder.format;
        this.gameVersion = builder.gameVersion;
        this.previewUrl = builder.previewUrl;
        this.statusBadge = builder.statusBadge;
        this.statusColor = builder.statusColor;
        this.downloadCount = builder.downloadCount;
        this.favouriteCount = builder.favouriteCount;
        this.viewCount = builder.viewCount;
        this.featured = builder.featured;
        // Not settable through the builder: derived here from the format, so it changes only when
        // the format does.
        this.litematica = SourceFormat.isDirectlyUsable(builder.format);
        this.available = builder.available;
        this.versionNumber = builder.versionNumber;
        this.byteSize = builder.byteSize;
    }

    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    /** 由公开 API 的蓝图摘要构造。 */
    public static BlueprintCard from(BlueprintSummary summary) {
        if (summary == null) {
            return null;
        }
        // Public summaries are always marked available; format and version come only from the
        // current version, so a summary without one keeps a null format and version 1.
        Builder builder = builder(summary.id, summary.title)
                .author(summary.displayAuthor())
                .category(summary.displayCategory())
                .preview(summary.previewUrl)
                .featured(summary.featured)
                .available(true);
        if (summary.currentVersion != null) {
            builder.format(summary.currentVersion.sourceFormat)
                    .version(summary.currentVersion.number);
        }
        // Only this overload sets a game version; cards from the other three keep it null, so
        // subtitle skips that part.
        if (summary.sourceGameVersion != null) {
            builder.gameVersion(summary.sourceGameVersion.display());
        }
        if (summary.engagement != null) {
            builder.engagement(summary.engagement.downloadCount,
                    summary.engagement.favouriteCount,
                    summary.engagement.viewCount);
        }
        return builder.build();
    }

    /** 由账户下的蓝图条目构造；可见性与审核结果以徽标形式呈现。 */
    public static BlueprintCard from(OwnedBlueprint owned) {
        if (owned == null) {
            return null;
        }
        Builder builder = builder(owned.id, owned.title)
                .category(owned.displayCategory())
                .preview(owned.previewUrl)
                .featured(owned.featured)
                .available(true)
                .status(ownedStatusBadge(owned), ownedStatusColor(owned));
        if (owned.currentVersion != null) {
            builder.format(owned.currentVersion.sourceFormat)
                    .version(owned.currentVersion.number);
        }
        if (owned.engagement != null) {
            builder.engagement(owned.engagement.downloadCount,
                    owned.engagement.favouriteCount,
                    owned.engagement.viewCount);
        }
        // Author comes from a fixed literal, not from any field of the entry.
        return builder.author("我").build();
    }

    /** 由收藏条目构造；已失效的蓝图以状态徽标标出而非占位符。 */
    public static BlueprintCard from(FavouriteItem favourite) {
        if (favourite == null) {
            return null;
        }
        // Availability is read once and feeds both the flag and the badge below, so the two always
        // agree.
        boolean available = favourite.isAvailable();
        Builder builder = builder(favourite.blueprintId, favourite.displayTitle())
                .category(favourite.categoryName == null ? "" : favourite.categoryName)
                .preview(favourite.previewUrl)
                .available(available);
        if (favourite.versionNumber != null) {
            builder.version(favourite.versionNumber);
        }
        // Format is passed through even when null, whereas the version is only set when present.
        builder.format(favourite.sourceFormat);
        if (!available) {
            // Unavailable favourites keep their card and get a disabled-colour badge instead of
            // being dropped.
            builder.status("已失效", Color.TEXT_DISABLED);
        }
        return builder.build();
    }

    /** 由搜索结果构造；搜索结果不携带计数与预览，由卡片按可得性渲染。 */
    public static BlueprintCard from(SearchItem item) {
        if (item == null) {
            return null;
        }
        // Only id, title, author, category and format are set; preview stays null so hasPreview is
        // false, and counts stay 0 so subtitle omits them.
        return builder(item.blueprintId, item.title)
                .author(item.creatorDisplayName == null ? "" : item.creatorDisplayName)
                .category(item.categoryName == null ? "" : item.categoryName)
                .format(item.sourceFormat)
                .available(true)
                .build();
    }

    /**
     * Priority order is deleted, archived, rejected, pending, private, unlisted; the first match
     * wins and null means no badge. Example: an archived private entry shows the archived text.
     */
    private static String ownedStatusBadge(OwnedBlueprint owned) {
        if (owned.deletedAt != null) {
            return Strings.tr("netschematic.card.status.deleted");
        }
        if (owned.archivedAt != null) {
            return Strings.tr("netschematic.card.status.archived");
        }
        if (owned.isRejected()) {
            return Strings.tr("netschematic.card.status.rejected");
        }
        if (owned.isPendingReview()) {
            return Strings.tr("netschematic.card.status.pending");
        }
        if ("private".equals(owned.visibility)) {
            return Strings.tr("netschematic.card.status.private");
        }
        if ("unlisted".equals(owned.visibility)) {
            return Strings.tr("netschematic.card.status.unlisted");
        }
        return null;
    }

    /**
     * Returns 0 for exactly the entries whose badge above is null, since both helpers test the
     * same six conditions.
     */
    private static int ownedStatusColor(OwnedBlueprint owned) {
        if (owned.deletedAt != null || owned.isRejected()) {
            return Color.TEXT_ERROR;
        }
        if (owned.archivedAt != null) {
            return Color.TEXT_DISABLED;
        }
        if (owned.isPendingReview()) {
            return Color.TEXT_ACCENT;
        }
        if ("private".equals(owned.visibility) || "unlisted".equals(owned.visibility)) {
            return Color.TEXT_DIM;
        }
        return 0;
    }

    /** 副标题：作者 · 分类 · 版本 · 格式 · 计数，缺失项直接跳过，不补占位符。 */
    public String subtitle() {
        // Example: author "A", empty category, game version "1.21.1", null format, 3 downloads and
        // 0 favourites give "A · 1.21.1 · ⬇3  ♥0".
        StringBuilder sb = new StringBuilder();
        appendPart(sb, authorName);
        appendPart(sb, categoryName);
        appendPart(sb, gameVersion);
        // A null or empty format adds nothing; otherwise the display name from SourceFormat is
        // appended.
        if (format != null && !format.isEmpty()) {
            appendPart(sb, SourceFormat.displayName(format));
        }
        // Both counts at zero add nothing, so search results and favourites never show a counter
        // part.
        if (downloadCount > 0 || favouriteCount > 0) {
            appendPart(sb, "⬇" + downloadCount + "  ♥" + favouriteCount);
        }
        return sb.toString();
    }

    /**
     * The separator is written only before a non-empty part that follows another, so missing
     * leading parts leave no dangling " · ".
     */
    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" · ");
        }
        sb.append(part);
    }

    /** 格式徽标文案。 */
    public String formatBadge() {
        return SourceFormat.displayName(format);
    }

    public boolean hasPreview() {
        return previewUrl != null && !previewUrl.isEmpty();
    }

    public boolean hasStatusBadge() {
        return statusBadge != null && !statusBadge.isEmpty();
    }

    @Override
    public String toString() {
        // Includes only id and title, enough to tell cards apart in logs.
        return "BlueprintCard{" + id + " \"" + title + "\"}";
    }

    /**
     * Mutable collector used by the from overloads; title, author and category are normalised to
     * empty strings when null, while format, game version, preview and badge stay null to mark
     * absence.
     */
    public static final class Builder {

        private final String id;
        private final String title;
        private String authorName = "";
        private String categoryName = "";
        private String format;
        private String gameVersion;
        private String previewUrl;
        private String statusBadge;
        private int statusColor;
        private long downloadCount;
        private long favouriteCount;
        private long viewCount;
        private boolean featured;
        private boolean available = true;
        private int versionNumber = 1;
        private long byteSize;

        /**
         * Package-private, so callers outside the package go through builder(id, title); id is
         * kept as given, title becomes "" when null.
         */
        Builder(String id, String title) {
            this.id = id;
            this.title = title == null ? "" : title;
        }

        public Builder author(String value) {
            this.authorName = value == null ? "" : value;
            return this;
        }

        public Builder category(String value) {
            this.categoryName = value == null ? "" : value;
            return this;
        }

        public Builder format(String value) {
            this.format = value;
            return this;
        }

        public Builder gameVersion(String value) {
            this.gameVersion = value;
            return this;
        }

        public Builder preview(String value) {
            this.previewUrl = value;
            return this;
        }

        /**
         * Badge text and colour are set as a pair; a null badge with colour 0 is how the card
         * records that there is no badge.
         */
        public Builder status(String badge, int color) {
            this.statusBadge = badge;
            this.statusColor = color;
            return this;
        }

        public Builder engagement(long downloads, long favourites, long views) {
            this.downloadCount = downloads;
            this.favouriteCount = favourites;
            this.viewCount = views;
            return this;
        }

        public Builder featured(boolean value) {
            this.featured = value;
            return this;
        }

        public Builder available(boolean value) {
            this.available = value;
            return this;
        }

        public Builder version(int value) {
            this.versionNumber = value;
            return this;
        }

        public Builder byteSize(long value) {
            this.byteSize = value;
            return this;
        }

        public BlueprintCard build() {
            return new BlueprintCard(this);
        }
    }
}
