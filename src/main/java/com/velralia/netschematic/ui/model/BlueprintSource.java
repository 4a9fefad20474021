package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.McsException;

/**
 * 蓝图列表数据源。
 *
 * <p>数据源把端点与参数封装在 {@link #load(String)} 之后，视图与列表模型不区分具体来源。</p>
 *
 * <p>{@link #load(String)} 在后台线程调用；令牌为 {@code null} 表示首页。</p>
 */
public interface BlueprintSource {

    /** 稳定标识。 */
    String id();

    /** 已本地化的展示名。 */
    String label();

    /** 是否需要 API 密钥。 */
    boolean requiresApiKey();

    /**
     * 载入一页。失败抛 {@link McsException}。
     */
    BlueprintPage load(String pageToken) throws McsException;

    /** 是否支持搜索。 */
    default boolean supportsSearch() {
        // Sources that do not override withSearch return themselves, so searching on them does
        // nothing even though this returns true.
        return true;
    }

    /**
     * 返回叠加了搜索条件的同类数据源；默认原样返回自身。
     */
    default BlueprintSource withSearch(String keyword) {
        return this;
    }

    /** 当前叠加的搜索关键字；无搜索返回 {@code ""}。 */
    default String searchKeyword() {
        return "";
    }

    /** 是否支持格式筛选。 */
    default boolean supportsFormatFilter() {
        return true;
    }

    /**
     * 返回叠加了格式筛选的源变体；默认原样返回自身。
     *
     * @param format 源格式标识，见 {@link com.velralia.netschematic.core.model.SourceFormat}
     */
    default BlueprintSource withFormat(String format) {
        return this;
    }

    /** 当前筛选的格式标识；无筛选返回 {@code ""}。 */
    default String formatFilter() {
        return "";
    }
}
