/*
 * The signed-in user's own blueprint, with helpers that turn visibility, moderation state and the
 * archive and delete timestamps into booleans and display text.
 */
package com.velralia.netschematic.core.model;

/**
 * 当前用户自己发布的一条蓝图，包含正文、生命周期状态与访问状态。
 */
public final class OwnedBlueprint {
    public String id;
    public String slug;
    public String title;
    public String description;
    public String contentMarkdown;
    public String visibility;
    public String attribution;
    public boolean featured;
    public String moderationState;
    public String accessState;
    public String preservationState;
    public long revision;
    public OwnedVersion currentVersion;
    public BlueprintEngagement engagement;
    public BlueprintCategory category;
    public String previewUrl;
    public String archivedAt;
    public String deletedAt;
    public String accessChangedAt;
    public String accessReason;
    public String createdAt;
    public String updatedAt;

    /** 当前版本摘要。 */
    public static final class OwnedVersion {
        public String id;
        public int number;
        public String sourceFormat;
        public String validationState;
        public String createdAt;
    }

    public String displayCategory() {
        // Only a missing category gets the uncategorised placeholder; a category whose name is
        // null returns null.
        return category == null ? "未分类" : category.name;
    }
    public boolean isPublic() {
        // Exact, case-sensitive match; any other value, including null, is treated as not public.
        return "public".equals(visibility);
    }
    public boolean isPendingReview() {
        return "pending".equals(moderationState);
    }
    public boolean isRejected() {
        return "rejected".equals(moderationState);
    }
    public boolean isArchivedOrDeleted() {
        // Decided only by the timestamps: either one being non-null is enough, whatever the state
        // fields say.
        return archivedAt != null || deletedAt != null;
    }
    public String displayVisibility() {
        // The three known visibility values map to labels; any other value is shown as is, and
        // null becomes the unknown placeholder.
        if ("private".equals(visibility)) return "私有";
        if ("unlisted".equals(visibility)) return "不公开列出";
        if ("public".equals(visibility)) return "公开";
        return visibility == null ? "未知" : visibility;
    }
}
