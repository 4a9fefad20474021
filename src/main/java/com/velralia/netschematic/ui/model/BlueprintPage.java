/*
 * Carries one page of cards with an opaque next-page token, and converts server paging metadata
 * into that token. nextTokenOf prefers a cursor when the server reports a next page, otherwise
 * builds a page-number token, otherwise returns null to mark the end.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.model.Page;

import java.util.Collections;
import java.util.List;

/**
 * 列表数据源返回的一页数据。
 *
 * <p>{@link #nextToken} 是下一页的不透明令牌，{@code null} 表示已到底。令牌语义由数据源决定
 * （游标或页码），列表模型看不到两者的区别。</p>
 */
public final class BlueprintPage {

    public final List<BlueprintCard> items;
    public final String nextToken;

    public BlueprintPage(List<BlueprintCard> items, String nextToken) {
        // The list reference is stored as given, without copying.
        this.items = items;
        this.nextToken = nextToken;
    }

    public boolean hasMore() {
        return nextToken != null;
    }

    /**
     * 从公共分页元数据解析下一页令牌，兼容游标分页与页码分页两种形态。
     */
    public static String nextTokenOf(Page<?> page) {
        if (page == null) {
            return null;
        }
        if (page.hasNext()) {
            return PageTokens.cursor(page.nextCursor);
        }
        // Example: page 2 of 5 gives a token for page 3; page 5 of 5, or a missing page or total,
        // gives null.
        if (page.page != null && page.totalPages != null && page.page < page.totalPages) {
            return PageTokens.page((int) (page.page + 1));
        }
        return null;
    }

    /** 空页：无条目、已到底。 */
    public static BlueprintPage empty() {
        return new BlueprintPage(Collections.<BlueprintCard>emptyList(), null);
    }
}
