package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** A paginated response. {@code nextCursor} is empty or null when there is no next cursor page. */
public final class Page<T> {
    public List<T> items = Collections.emptyList();
    public String nextCursor;
    public Long totalCount;

    /** Present when the backend uses page/pageSize pagination. */
    public Long page;
    public Long pageSize;
    /** Present when the backend uses page/pageSize pagination. */
    public Long totalPages;

    public List<T> items() {
        // A response may carry an explicit null list; callers always get a non-null list.
        return items == null ? Collections.emptyList() : items;
    }

    public boolean hasNext() {
        // Cursor paging only; an empty string means no next page, same as null.
        return nextCursor != null && !nextCursor.isEmpty();
    }

    /** True when a page/pageSize response has another page after the current one. */
    public boolean hasMorePages() {
        // Page paging only; both fields must be present. Example: page 3 of totalPages 3 gives
        // false.
        return page != null && totalPages != null && page < totalPages;
    }

    /** Total result count when the backend reports one, otherwise -1. */
    public long totalCountOrUnknown() {
        // -1 is the "unknown" marker, so callers must not treat it as a count.
        return totalCount == null ? -1 : totalCount;
    }
}
