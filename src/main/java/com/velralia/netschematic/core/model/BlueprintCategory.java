/*
 * Category data; isTopLevel treats a missing parent as a root category.
 */
package com.velralia.netschematic.core.model;

/** 可选蓝图分类。 */
public final class BlueprintCategory {
    public String id;
    public String slug;
    public String name;
    public String description;
    public String parentId;
    /** 分类封面的公开 URL。 */
    public String coverUrl;
    /** 分类图标 key。 */
    public String iconKey;
    /** 显示顺序。 */
    public Integer sortOrder;
    /** 分类下的蓝图数量。 */
    public Long blueprintCount;

    /**
     * Null and empty parentId both count as top level, so "" behaves the same as an absent value.
     */
    public boolean isTopLevel() {
        return parentId == null || parentId.isEmpty();
    }
}
