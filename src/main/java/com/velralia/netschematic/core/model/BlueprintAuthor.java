/*
 * Public author fields plus a display-name helper with a caller-chosen fallback.
 */
package com.velralia.netschematic.core.model;

/** 蓝图作者公开摘要。 */
public final class BlueprintAuthor {
    public String id;
    public String displayName;
    public Integer level;
    public String avatarUrl;

    /**
     * Returns the fallback when displayName is null or empty; a whitespace-only name is returned
     * unchanged.
     */
    public String displayNameOr(String fallback) {
        return displayName != null && !displayName.isEmpty() ? displayName : fallback;
    }
}
