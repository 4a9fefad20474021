/*
 * Builds the browser's five default tabs in a fixed order: latest, popular and featured public
 * listings, then the favourites and owned account listings. The three public tabs share baseQuery
 * for page size and the optional litematica filter and differ only in sort and the featured flag.
 * The returned list is read-only.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.model.BlueprintQuery;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.source.AccountBlueprintSource;
import com.velralia.netschematic.ui.model.source.PublicBlueprintSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 组装浏览器的标准数据源。
 */
public final class BlueprintSources {

    /**
     * The first three ids are passed to the public sources here as their source ids.
     */
    public static final String TAB_LATEST = "latest";
    public static final String TAB_POPULAR = "popular";
    public static final String TAB_FEATURED = "featured";
    public static final String TAB_FAVOURITES = "favourites";
    public static final String TAB_OWNED = "owned";

    private BlueprintSources() {
    }

    /**
     * 构造标准数据源组：最新、热门、精选、收藏、我的蓝图。
     *
     * @param pageSize       每页条数（至少为 1）
     * @param litematicaOnly {@code true} 时公开类标签页叠加 {@code format=litematica} 筛选
     */
    public static List<BlueprintSource> standardTabs(McsClient client, int pageSize, boolean litematicaOnly) {
        List<BlueprintSource> tabs = new ArrayList<BlueprintSource>(5);
        tabs.add(new PublicBlueprintSource(client, TAB_LATEST,
                Strings.tr("netschematic.tab.latest"),
                baseQuery(pageSize, litematicaOnly).sort("latest")));
        tabs.add(new PublicBlueprintSource(client, TAB_POPULAR,
                Strings.tr("netschematic.tab.popular"),
                baseQuery(pageSize, litematicaOnly).sort("popular")));
        // Featured uses the latest sort with the featured flag set, so it lists newest featured
        // blueprints first.
        tabs.add(new PublicBlueprintSource(client, TAB_FEATURED,
                Strings.tr("netschematic.tab.featured"),
                baseQuery(pageSize, litematicaOnly).sort("latest").featured(Boolean.TRUE)));
        // Account tabs receive the page size as passed, without the clamp or the litematica filter
        // that baseQuery applies.
        tabs.add(AccountBlueprintSource.favourites(client, pageSize));
        tabs.add(AccountBlueprintSource.owned(client, pageSize));
        return Collections.unmodifiableList(tabs);
    }

    private static BlueprintQuery baseQuery(int pageSize, boolean litematicaOnly) {
        // A page size below 1 is raised to 1, e.g. 0 becomes 1; a new query per call keeps the
        // three public tabs from sharing one query object.
        BlueprintQuery query = new BlueprintQuery().limit(Math.max(1, pageSize));
        if (litematicaOnly) {
            query.format("litematica");
        }
        return query;
    }
}
