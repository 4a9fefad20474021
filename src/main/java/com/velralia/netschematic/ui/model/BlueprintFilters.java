/*
 * Supplies the fixed set of five format filters the browser offers, plus a lookup by filter id.
 * standard() builds a new read-only list on each call and resolves translated labels at that
 * moment, so a caller fetches it again after a language change. The first entry pairs ALL with a
 * null format to mean no filtering; each other entry uses the server enum value as both id and
 * format.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.ui.i18n.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 格式筛选器的标准组。
 *
 * <p>各格式统一以服务端枚举值标识。</p>
 */
public final class BlueprintFilters {

    /** 标识「不做格式筛选」的值。 */
    public static final String ALL = "all";

    public static final class Filter {

        /** 筛选标识；用于选中态匹配。 */
        public final String id;
        /** 传给 API 的格式枚举值；{@code null} 表示不筛选。 */
        public final String format;

        private final String label;

        Filter(String id, String format, String label) {
            this.id = id;
            this.format = format;
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private BlueprintFilters() {
    }

    /**
     * 返回新列表：条目会随 {@link Strings} 语言设置生效；容器本身不可变。
     */
    public static List<Filter> standard() {
        List<Filter> filters = new ArrayList<Filter>(5);
        filters.add(new Filter(ALL, null, Strings.tr("netschematic.filter.all")));
        // These two labels are file extensions written directly rather than translation keys, so
        // they stay the same in every language.
        filters.add(new Filter("litematica", "litematica", ".litematic"));
        filters.add(new Filter("create", "create", ".nbt"));
        filters.add(new Filter("world_edit", "world_edit", Strings.tr("netschematic.filter.worldedit")));
        filters.add(new Filter("building_gadgets", "building_gadgets", Strings.tr("netschematic.filter.gadgets")));
        return Collections.unmodifiableList(filters);
    }

    /** 按 {@link Filter#id} 查找；找不到返回 {@code null}。 */
    public static Filter byId(List<Filter> filters, String id) {
        // First match wins; a null id matches nothing because equals(null) is false, giving null.
        for (Filter filter : filters) {
            if (filter.id.equals(id)) {
                return filter;
            }
        }
        return null;
    }
}
