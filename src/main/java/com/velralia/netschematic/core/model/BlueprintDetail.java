/*
 * Full blueprint record whose accessors return null-safe lists and fallback text, and which
 * decides Litematica status from the current version's source format.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** 蓝图详情。 */
public final class BlueprintDetail {
    public String id;
    public String slug;
    public String title;
    public String description;
    public String contentMarkdown;
    public String attribution;
    public BlueprintAuthor author;
    public BlueprintCategory category;
    public String creatorHandle;
    public boolean featured;
    public String moderationState;
    public String visibility;
    public boolean anonymouslyReadable;
    public long revision;
    public BlueprintVersion.Summary currentVersion;
    public long originalSourceByteSize;
    /**
     * Boxed, so it can be null, while originalSourceByteSize defaults to 0 when unset.
     */
    public Long viewerSourceByteSize;
    public String viewerSourceFormat;
    public String downloadUrl;
    public String previewUrl;
    public List<BlueprintPreviewImage> previewImages;
    public List<Video> videos;
    public TrustedAnalysis trustedAnalysis;
    public String sourceUrl;
    public String archivedAt;
    public String createdAt;
    public String updatedAt;
    public BlueprintEngagement engagement;

    /** 公开的预览图列表，永远非 null。 */
    public List<BlueprintPreviewImage> previewImages() {
        // Returns the stored list itself when present, otherwise an immutable empty list, so
        // callers must not add to the result.
        return previewImages == null ? Collections.<BlueprintPreviewImage>emptyList() : previewImages;
    }

    /** 公开的关联视频列表，永远非 null。 */
    public List<Video> videos() {
        return videos == null ? Collections.<Video>emptyList() : videos;
    }

    public boolean isLitematica() {
        // False when there is no current version; otherwise the format check is delegated to
        // SourceFormat.
        return currentVersion != null && SourceFormat.isLitematica(currentVersion.sourceFormat);
    }

    public String displayAuthor() {
        // The placeholder is used both when author is missing and when its display name is null or
        // empty.
        return author == null ? "未知作者" : author.displayNameOr("未知作者");
    }

    public static final class Video {
        public String platform;
        public String videoId;
        public String url;
        public String embedUrl;
        public int position;
    }

    /** 当前登录用户在该蓝图上的能力位。 */
    public ViewerCapabilities viewerCapabilities;

    public static final class ViewerCapabilities {
        public boolean canAppendVersion;
    }
}
