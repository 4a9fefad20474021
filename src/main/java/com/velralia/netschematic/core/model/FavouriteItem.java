/*
 * One favourite entry whose availability is judged from its title alone, with display text and a
 * thumbnail check built on that.
 */
package com.velralia.netschematic.core.model;

/**
 * 收藏列表中的单条收藏。
 *
 * <p>标题为空表示对应作品已不可见，此时 {@link #displayTitle()} 返回占位文本。
 */
public final class FavouriteItem {
    /** 收藏的蓝图 id。 */
    public String blueprintId;
    /** 收藏时间。 */
    public String favouritedAt;
    /** 蓝图标题；为空表示作品已不可见。 */
    public String title;
    public String slug;
    public String description;
    /** 可选分类名称。 */
    public String categoryName;
    /** 当前版本的源文件格式。 */
    public String sourceFormat;
    public Integer versionNumber;
    public String previewUrl;
    public String blueprintUpdatedAt;

    /** 作品是否仍可见。 */
    public boolean isAvailable() {
        // Any non-empty title counts as available, even whitespace; only null and "" do not.
        return title != null && !title.isEmpty();
    }

    /** 已不可见时的 UI 展示文本。 */
    public String displayTitle() {
        // The placeholder appears whenever isAvailable is false, so both null and empty titles map
        // to it.
        return isAvailable() ? title : "（作品已不可见）";
    }

    /** 该条目是否带有缩略图。 */
    public boolean hasPreview() {
        return previewUrl != null && !previewUrl.isEmpty();
    }
}
