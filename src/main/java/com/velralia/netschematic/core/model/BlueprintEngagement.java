/*
 * Four engagement counters, each 0 when unset.
 */
package com.velralia.netschematic.core.model;

/** 蓝图互动统计。 */
public final class BlueprintEngagement {
    public long viewCount;
    public long downloadCount;
    public long likeCount;
    public long favouriteCount;
}
