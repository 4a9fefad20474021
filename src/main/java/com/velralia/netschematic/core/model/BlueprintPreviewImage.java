package com.velralia.netschematic.core.model;

/**
 * 蓝图的一张预览渲染图。
 */
public final class BlueprintPreviewImage {
    /** 排序序号。 */
    public int position;
    /** {@code cover}（卡片封面）或其他预览角色。 */
    public String role;
    /** 生成时使用的源图格式。 */
    public String source;
    /** 渲染图的公开 URL。 */
    public String url;

    /** 是否为卡片封面。 */
    public boolean isCover() {
        // Exact, case-sensitive match; a null role is never a cover.
        return "cover".equals(role);
    }
}
