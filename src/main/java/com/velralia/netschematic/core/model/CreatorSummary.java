/*
 * Public contributor profile with counts and a list of showcase blueprints read through a
 * null-safe accessor.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** 公开贡献者展示结构。 */
public final class CreatorSummary {
    public String handle;
    public String displayName;
    public String avatarUrl;
    public String bio;
    public Integer level;
    public long blueprintCount;
    public long likeCount;
    public long favouriteCount;
    public String latestPublishedAt;
    public List<ShowcaseBlueprint> showcaseBlueprints;

    public List<ShowcaseBlueprint> showcaseBlueprints() {
        // A null field yields an immutable empty list; otherwise the stored list itself is
        // returned.
        return showcaseBlueprints == null ? Collections.<ShowcaseBlueprint>emptyList() : showcaseBlueprints;
    }

    public static final class ShowcaseBlueprint {
        public String id;
        public String slug;
        public String title;
        public String previewUrl;
    }
}
