/*
 * Converts a flat full-text search hit into the nested BlueprintSummary shape, copying fields one
 * to one. An author object and a current-version object are always created, while a category
 * object is created only when a category name exists.
 */
package com.velralia.netschematic.core.model;

/** One full-text search hit. */
public final class SearchItem {
    public String blueprintId;
    public String slug;
    public String title;
    public String description;
    public String creatorDisplayName;
    public String creatorHandle;
    public String categoryName;
    public String sourceFormat;
    public String publishedAt;

    /** Projects this hit to the shared summary shape so the UI renders one card type. */
    public BlueprintSummary toSummary() {
        BlueprintSummary summary = new BlueprintSummary();
        summary.id = blueprintId;
        summary.slug = slug;
        summary.title = title;
        summary.description = description;
        summary.creatorHandle = creatorHandle;
        // Created even when creatorDisplayName is null, so summary.author is non-null after this
        // method.
        summary.author = new BlueprintAuthor();
        summary.author.displayName = creatorDisplayName;
        // With no category name, summary.category is not assigned here.
        if (categoryName != null) {
            BlueprintCategory category = new BlueprintCategory();
            category.name = categoryName;
            summary.category = category;
        }
        BlueprintSummary.BlueprintSummaryVersion version = new BlueprintSummary.BlueprintSummaryVersion();
        version.sourceFormat = sourceFormat;
        // The hit's publish time is stored as the version's creation time.
        version.createdAt = publishedAt;
        summary.currentVersion = version;
        return summary;
    }
}
