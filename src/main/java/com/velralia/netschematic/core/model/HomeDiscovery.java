/*
 * Home-page sections, each list starting empty and read back through null-safe accessors.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** 首页发现数据。 */
public final class HomeDiscovery {
    /**
     * These fields are public and may be replaced with null after construction, which is why each
     * accessor goes through nullSafe.
     */
    public List<BlueprintCategory> categories = Collections.emptyList();
    public List<BlueprintSummary> featured = Collections.emptyList();
    public List<BlueprintSummary> popular = Collections.emptyList();
    public List<BlueprintSummary> latest = Collections.emptyList();
    public List<CreatorSummary> creators = Collections.emptyList();

    public List<BlueprintCategory> categories() { return nullSafe(categories); }
    public List<BlueprintSummary> featured() { return nullSafe(featured); }
    public List<BlueprintSummary> popular() { return nullSafe(popular); }
    public List<BlueprintSummary> latest() { return nullSafe(latest); }
    public List<CreatorSummary> creators() { return nullSafe(creators); }

    private static <T> List<T> nullSafe(List<T> list) {
        // Returns the same list when it is non-null; the empty fallback is immutable, so callers
        // must not add to it.
        return list == null ? Collections.<T>emptyList() : list;
    }
}
