/*
 * Shows a blueprint browser screen with source tabs, a search field beside a row of format-filter
 * pills, a paged card list and a bottom row of buttons. m_7856_ rebuilds every widget while
 * keeping the current tab, search text, filter and scroll position. The model reports changes
 * through onModelChanged into rebuildEntries, which either appends the new page or rebuilds the
 * whole filtered list. Typing filters the loaded cards at once and sets a deadline that
 * renderContent checks to start a server search. Tab and filter changes go through
 * applySourceModifiers, which points the model at a source carrying the search keyword and format.
 */
package com.velralia.netschematic.forge;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.NetSchematicConfig;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.async.PlatformDispatcher;
import com.velralia.netschematic.ui.download.DownloadLauncher;
import com.velralia.netschematic.ui.download.DownloadTracker;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintFilters;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.model.BlueprintSource;
import com.velralia.netschematic.ui.model.BlueprintSources;
import com.velralia.netschematic.ui.render.BrowserChrome;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextureHandle;
import com.velralia.netschematic.ui.widget.WidgetButton;
import com.velralia.netschematic.ui.widget.WidgetTabBar;
import com.velralia.netschematic.ui.widget.WidgetTextField;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;
import com.velralia.netschematic.ui.widget.list.ListEntry;
import com.velralia.netschematic.ui.widget.list.TextFooterEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主浏览器:标签页、搜索 / 格式筛选、蓝图列表与底部按钮栏。
 */
public final class ScreenBlueprintBrowser extends NetSchematicScreen {

    /**
     * Shared by all instances; used for layout, filter and load diagnostics.
     */
    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Screen");

    /**
     * Supplies the client, config and platform that every source, button action and download is
     * built from.
     */
    private final NetSchematicCore core;
    private final ForgeClipboard clipboard = new ForgeClipboard();
    private final WidgetTabBar tabBar = new WidgetTabBar(0, 0, 0, Geometry.TAB_HEIGHT);
    /**
     * Created once in the constructor and reused on every re-init, so its entries and scroll bar
     * outlive layout rebuilds.
     */
    private final WidgetList<BlueprintListEntry> list;
    /**
     * Also created once and kept across re-inits, so the cards already loaded survive a resize and
     * only the entries are rebuilt.
     */
    private final BlueprintListModel model;
    private final DownloadLauncher launcher;

    // —— 标签栏下方的搜索 + 格式筛选 ——
    // 两者一行:左搜索、右筛选胶囊

    private WidgetTextField searchField;
    /**
     * Kept across re-inits like tabBar; its tabs are cleared and added again each time m_7856_
     * runs.
     */
    private final WidgetTabBar filterBar = new WidgetTabBar(0, 0, 0, Geometry.TAB_HEIGHT);
    /**
     * Fixed list of format filters; filterBar tab ids are looked up here to get the format string
     * sent to the server.
     */
    private final List<BlueprintFilters.Filter> filters = BlueprintFilters.standard();
    /** 本地关键词过滤(子串,不区分大小写)—— 仅作用本地已加载卡片;服务端搜索由回车或输入停顿触发。 */
    private String localFilter = "";
    /** 输入停顿后触发服务端搜索的截止时刻(绝对 ms);0 表示无待定搜索。 */
    private long searchDueAt;

    /**
     * Example: a keystroke at t=1000 ms sets the deadline to 1220 ms, and each further keystroke
     * pushes it out again, so the search fires only after a 220 ms pause.
     */
    private static final long SEARCH_DEBOUNCE_MS = 220L;

    /**
     * Insertion order follows the order of the standard tabs; filled again in m_7856_ and used to
     * map a selected tab id to its source.
     */
    private final Map<String, BlueprintSource> sourcesById = new LinkedHashMap<>();
    /** 底部栏按钮,由 {@link BrowserChrome#fitButtons} 铺满整行。 */
    private final List<WidgetButton> bottomButtons = new ArrayList<>();

    /** 标签栏是否已完成布局(仅首次 render 计算一次)。 */
    private boolean tabBarLaidOut;
    /**
     * Same role as tabBarLaidOut but for filterBar; set by positionSearchAndFilters and reset on
     * every re-init.
     */
    private boolean filterBarLaidOut;
    /** 上次重建条目数;用于分页追加(加载更多 → 只续加新增条目)。 */
    private int builtCount = -1;
    /** 上次重建条目时的 {@link BlueprintListModel#revision 模型版本}。 */
    private long builtRevision = -1L;
    /** 上次重建条目时的本地关键词;变化则必须整表(重新)过滤,不能追加。 */
    private String builtFilter = "";

    /** 上次构建数据源时的客户端;变化后更新预览缓存并重新加载。 */
    private McsClient sourceClient;
    /** 刷新按钮;重查进行中置灰防点击连发。 */
    private WidgetButton refreshButton;

    /**
     * Cleared lazily in renderStatusBar once messageExpiresAt has passed; setMessage turns null
     * into "".
     */
    private String message = "";
    private int messageColor = Color.TEXT_DIM;
    /** 状态消息过期时刻(绝对 ms)。 */
    private long messageExpiresAt;
    /** 普通状态消息的停留时间;错误反馈保持更久。 */
    private static final long MESSAGE_TTL_MS = 6_000L;
    /**
     * Chosen only when the message colour is exactly Color.TEXT_ERROR; any other colour gets the 6
     * s TTL.
     */
    private static final long MESSAGE_ERROR_TTL_MS = 15_000L;
    /** 预览缓存 + 下载状态追踪。 */
    private final ForgePreviewCache previews;
    private final DownloadTracker downloads;
    /**
     * Fixed width handed to Geometry.rightAlignedButtonX before fitButtons lays out the row.
     */
    private static final int CLOSE_BUTTON_WIDTH = 40;

    public ScreenBlueprintBrowser(NetSchematicCore core,
                                   ForgePreviewCache previews,
                                   DownloadTracker downloads) {
        super(Strings.tr("netschematic.browser.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        // The model delivers its callbacks through a dispatcher built on the core's platform, so
        // onModelChanged runs wherever that dispatcher schedules it.
        this.model = new BlueprintListModel(new PlatformDispatcher(core.platform()));
        this.launcher = new DownloadLauncher(core, downloads);
        // Placeholder bounds only; m_7856_ sets the real position and size from the screen
        // dimensions.
        this.list = new WidgetList<>(
                10,
                24,
                Geometry.listWidth(320),
                Geometry.listHeight(240));
    }

    // ====================================================================
    // 生命周期
    // ====================================================================

    @Override
    protected void m_7856_() {
        // 重建布局前保存用户状态
        String keepSearch = searchField == null ? "" : searchField.text();
        // Read before root.clear() so the user's filter and tab can be put back after the widgets
        // are rebuilt.
        String keepFilter = filterBar.selectedId();
        String keepTab = tabBar.selectedId();
        // Compares by reference; the first run always counts as a change unless core.client() is
        // null, which forces an initial load.
        boolean clientChanged = sourceClient != core.client();
        sourceClient = core.client();
        if (clientChanged && previews != null) {
            previews.updateClient(sourceClient);
        }
        // Restored at the end only when it is above 0, after the list may have been refilled.
        int keepScroll = list.scrollBar().value();

        // Clearing root, the button list and the source map stops a re-init from adding the same
        // widgets or stale sources twice.
        root.clear();
        bottomButtons.clear();
        sourcesById.clear();

        NetSchematicConfig cfg = core.config();
        boolean keyOk = cfg.hasApiKey();
        List<BlueprintSource> sources = BlueprintSources.standardTabs(
                core.client(), cfg.pageSize, cfg.litematicaOnly);

        // 标签栏:需要 api key 而尚未配置的数据源显示为锁定标签
        tabBar.clearTabs();
        for (BlueprintSource s : sources) {
            sourcesById.put(s.id(), s);
            // A source that needs an API key gets a locked tab when no key is set; clicking it
            // only shows a message.
            if (s.requiresApiKey() && !keyOk) {
                tabBar.addLockedTab(s.id(), s.label());
            } else {
                tabBar.addTab(s.id(), s.label());
            }
        }
        // Restores the old tab only if it still exists and is not locked; otherwise the tab bar
        // keeps its own default selection.
        if (keepTab != null && tabBar.tab(keepTab) != null && !tabBar.tab(keepTab).isLocked()) {
            tabBar.selectSilently(keepTab);
        }
        tabBar.setOnLockedTabClicked(id -> setMessage(
                Strings.tr("netschematic.browser.tab_locked", labelOf(id)), Color.TEXT_ACCENT));

        tabBar.setOnSelectionChange(this::onTabChanged);
        // Example: a title 60 px wide gives tabStart = 10 + 60 + 16 = 86, and the tab bar fills
        // the rest of the width minus a 10 px right margin, clamped to 0.
        int tabStart = 10 + labelWidthFor(Strings.tr("netschematic.browser.title"))
                + 16;
        tabBar.setBounds(tabStart, Geometry.TAB_Y,
                Math.max(0, f_96543_ - tabStart - 10), Geometry.TAB_HEIGHT);
        // Measuring tabs needs a RenderContext, which only renderContent has.
        tabBarLaidOut = false;           // layout() 延到首次 render
        root.add(tabBar);

        // 搜索 + 格式筛选:两者同为 18px 高的控件,一行内左搜索、右筛选
        searchField = new WidgetTextField(
                10,
                24,
                0,
                18);
        // The width function falls back to 6 px per character when f_96547_ is null, matching
        // labelWidthFor.
        searchField.setPlaceholder(Strings.tr("netschematic.browser.search"))
                .setMaxLength(120)
                .setClipboard(clipboard)
                .setTextWidthFunction(s -> f_96547_ == null ? s.length() * 6
                        : f_96547_.m_92895_(s))
                // 输入时立即做本地过滤,停顿 SEARCH_DEBOUNCE_MS 后再触发服务端搜索;
                // 回车直接触发服务端搜索(onSubmit)
                .setOnChange(s -> {
                    // Local filtering uses the trimmed text, so "  tower " and "tower" compare
                    // equal to builtFilter and the source keyword.
                    localFilter = s == null ? "" : s.trim();
                    // Monotonic milliseconds from nanoTime; 0 is kept to mean no pending search,
                    // which the render check relies on.
                    searchDueAt = System.nanoTime() / 1_000_000L + SEARCH_DEBOUNCE_MS;
                    rebuildEntries();
                })
                .setOnSubmit(s -> {
                    // Clearing the deadline first stops the render loop from running the same
                    // search again after Enter.
                    searchDueAt = 0L;
                    triggerServerSearch();
                });
        root.add(searchField);

        filterBar.clearTabs();
        for (BlueprintFilters.Filter f : filters) {
            filterBar.addTab(f.id, f.label());
        }
        // Starts on "all"; a filter chosen before the rebuild replaces it below.
        filterBar.selectSilently("all");
        filterBar.setRightAligned(true);
        filterBar.setOnSelectionChange(id -> {
            LOG.info("格式筛选：{}", id);
            // A filter change is sent to the server at once, with no debounce.
            applySourceModifiers();
        });
        filterBarLaidOut = false;        // layout() 延到首次 render
        root.add(filterBar);

        // 卡片列表
        int listW = Geometry.listWidth(f_96543_);
        int listH = Geometry.browserListHeight(f_96543_, f_96544_);
        list.setBounds(10,
                Geometry.browserListY(f_96543_),
                listW,
                listH);
        list.setSmoothScrolling(true);
        // When the list reaches its end it asks the model for the next page; rebuildEntries calls
        // resetReachEnd so the trigger can fire again.
        list.setOnReachEnd(model::loadMore);
        list.setOnActivate(() -> {
            BlueprintCard card = selectedCard();
            if (card != null) {
                requestDownload(card);
            }
        });
        root.add(list);

        // 底部按钮行
        createBottomButtons();

        // Set after the bottom buttons exist, so onModelChanged can find refreshButton.
        model.setOnChanged(this::onModelChanged);

        LOG.info("界面已初始化：屏幕 {}x{}，列表 {}x{} @({},{}), 标签 {} 个，选中 '{}'",
                f_96543_, f_96544_, listW, listH, 10,
                24, tabBar.tabs().size(), tabBar.selectedId());

        // 恢复重建前的搜索和格式筛选
        if (searchField != null && !keepSearch.isEmpty()) {
            searchField.setText(keepSearch);
            localFilter = keepSearch.trim();
        }
        if (keepFilter != null) filterBar.selectSilently(keepFilter);
        // 客户端未变且模型已有数据 / 正在加载时只重建条目;否则加载当前选中的标签页
        if (!clientChanged && (model.isFirstPageLoaded() || model.isLoading())) {
            rebuildEntries();
            // Sends any restored search or filter to the server; it returns early when the model's
            // source already matches.
            applySourceModifiers();
        } else {
            BlueprintSource initial = sourcesById.get(tabBar.selectedId());
            if (initial != null) {
                LOG.info("开始加载初始标签页 '{}'", initial.id());
                builtCount = -1; // 全量重建而非追加
                BlueprintFilters.Filter f = BlueprintFilters.byId(filters, filterBar.selectedId());
                // Passes null as the format when the filter id is not found or its format is null.
                model.switchTo(initial.withSearch(localFilter).withFormat(f == null ? null : f.format));
            } else {
                LOG.warn("找不到选中标签对应的数据源：'{}'（已注册 {}）",
                        tabBar.selectedId(), sourcesById.keySet());
            }
        }
        // Applied last so the saved offset lands on the rebuilt entries.
        if (keepScroll > 0) list.scrollBar().setValue(keepScroll);
    }

    /** 底部按钮行:刷新 + 上传 + API Key 设置 + 关闭,由 {@link BrowserChrome#fitButtons} 铺满整行。 */
    private void createBottomButtons() {
        // Refresh and upload share one width, the wider of the two labels plus padding; with
        // labels 40 and 52 px wide both buttons get 52 + BUTTON_TEXT_PADDING.
        int y = Geometry.buttonBarY(f_96544_);

        int x = Geometry.BUTTON_BAR_X;
        String refreshLabel = Strings.tr("netschematic.browser.refresh");
        String uploadLabel = Strings.tr("netschematic.browser.upload");
        int groupWidth = Math.max(labelWidthFor(refreshLabel), labelWidthFor(uploadLabel))
                + Geometry.BUTTON_TEXT_PADDING;
        WidgetButton refresh = new WidgetButton(x, y, groupWidth, Geometry.BUTTON_HEIGHT, refreshLabel);
        refreshButton = refresh;
        // The button is enabled or disabled in onModelChanged from model.isLoading().
        refresh.onPress((b, mouse) -> model.refresh());
        addBottomButton(refresh);
        x += refresh.width() + Geometry.BUTTON_GAP;

        WidgetButton upload = new WidgetButton(x, y, groupWidth, Geometry.BUTTON_HEIGHT, uploadLabel);
        upload.setTooltip(Collections.singletonList(
                Strings.tr("netschematic.browser.upload.tooltip", core.config().uploadUrl)));
        upload.onPress((b, mouse) -> openUploadPage());
        addBottomButton(upload);
        x += upload.width() + Geometry.BUTTON_GAP;

        // API Key:标签随是否已配置而变,点击打开设置界面
        boolean keyOk = core.config().hasApiKey();
        String keyLabel = Strings.tr(keyOk
                ? "netschematic.browser.api.configured"
                : "netschematic.browser.api.not_configured");

        WidgetButton keyBtn = new WidgetButton(x, y, 0, Geometry.BUTTON_HEIGHT, keyLabel);
        // Made with width 0, then sized to its label, because the label text depends on whether a
        // key is configured.
        keyBtn.setSize(Geometry.buttonWidth(keyLabelWidth(keyLabel)), Geometry.BUTTON_HEIGHT);
        // Opens the config screen with this screen as its origin.
        keyBtn.onPress((b, mouse) -> f_96541_.m_91152_(
                new ScreenNetSchematicConfig(core, previews, downloads).setOrigin(this)));
        addBottomButton(keyBtn);
        x += keyBtn.width() + Geometry.BUTTON_GAP;

        // 关闭:靠右对齐
        WidgetButton close = new WidgetButton(
                Geometry.rightAlignedButtonX(f_96543_, CLOSE_BUTTON_WIDTH),
                y,
                CLOSE_BUTTON_WIDTH,
                Geometry.BUTTON_HEIGHT,
                Strings.tr("netschematic.browser.close"));
        close.onPress((b, mouse) -> m_7379_());
        addBottomButton(close);
        BrowserChrome.fitButtons(bottomButtons);
    }

    /** 以当前字体量一段标签的像素宽;字体为空时按每字符 6 像素估算。 */
    private int labelWidthFor(String label) {
        return f_96547_ == null ? label.length() * 6
                : f_96547_.m_92895_(label);
    }

    /** 打开上传页面,并在状态栏提示结果。 */
    private void openUploadPage() {
        String url = core.config().uploadUrl;
        // openUrl reports success as a boolean; success shows a success-coloured message and
        // failure an accent-coloured one, both naming the URL.
        if (core.platform().openUrl(url)) {
            setMessage(Strings.tr("netschematic.browser.upload.opened", url), Color.TEXT_SUCCESS);
        } else {
            setMessage(Strings.tr("netschematic.browser.upload.failed", url), Color.TEXT_ACCENT);
        }
    }

    /**
     * Delegates to labelWidthFor unchanged.
     */
    private int keyLabelWidth(String label) {
        return labelWidthFor(label);
    }

    /**
     * Adds to both lists, so fitButtons and the bounds test hook see the button and root draws it
     * and routes input to it.
     */
    private void addBottomButton(WidgetButton button) {
        bottomButtons.add(button);
        root.add(button);
    }

    // ====================================================================
    // 加载与渲染
    // ====================================================================

    private void onTabChanged(String tabId) {
        // Ids with no source are ignored.
        BlueprintSource src = sourcesById.get(tabId);
        if (src != null) {
            builtCount = -1;             // 换标签页 → 全量重建而非追加
            // Switches to the bare source first, then applySourceModifiers switches again only if
            // a search or format is active; with empty search and "all" the keyword and format
            // compare equal to "" and nothing more happens.
            model.switchTo(src);
            list.resetInteraction();
            applySourceModifiers();  // 切 tab 后把当前搜索/筛选补上
        }
    }

    /** 状态 / 数据变化回调:同步刷新按钮可用态、列表条目与错误提示。 */
    private void onModelChanged() {
        if (refreshButton != null) {
            // Disabled while loading, so repeated presses cannot stack refreshes.
            refreshButton.setEnabled(!model.isLoading());
        }
        LOG.debug("列表状态 {}，条目 {}，{}",
                model.state(), model.size(), model.describeProgress());
        rebuildEntries();
        // The error is shown on every change while the model keeps it, which resets the 15 s error
        // TTL each time.
        McsException err = model.error();
        if (err != null) {
            setMessage(Strings.tr("netschematic.message.load_failed", err.getMessage()), Color.TEXT_ERROR);
        }
    }

    /**
     * The fast path runs when the revision and filter match the last build and a build has
     * happened; only the footer is refreshed, because model state can change without a new
     * revision.
     */
    private void rebuildEntries() {
        if (builtRevision == model.revision() && builtFilter.equals(localFilter) && builtCount >= 0) {
            list.setFooter(footerEntry());
            return;
        }
        List<BlueprintCard> all = model.cards();
        // Appending needs no local filter, an earlier build, more cards than before, and a list
        // that still holds exactly builtCount entries. Example: 20 built and 40 cards gives
        // entries 20..39 appended.
        boolean append = localFilter.isEmpty() && builtCount >= 0 && all.size() > builtCount
                && list.entryCount() == builtCount;
        // 分页追加(无本地关键词):只把新增卡片续到末尾,不清空已有条目/selectedIndex/滚动。
        // 有关键词时只能整表重建
        if (append) {
            List<BlueprintListEntry> more = new ArrayList<>(all.size() - builtCount);
            for (int i = builtCount; i < all.size(); i++) {
                more.add(newEntry(all.get(i), i));
            }
            list.appendEntries(more);
        } else {
            // A full rebuild numbers entries by their position in the filtered list, not in the
            // model.
            List<BlueprintCard> filtered = filterCards(all);
            List<BlueprintListEntry> entries = new ArrayList<>(filtered.size());
            for (int i = 0; i < filtered.size(); i++) {
                entries.add(newEntry(filtered.get(i), i));
            }
            list.setEntries(entries);
        }
        // Stores the model's card count, not the entry count, so a filtered list usually fails the
        // entryCount check and is never appended to.
        builtCount = all.size();
        builtRevision = model.revision();
        builtFilter = localFilter;
        list.setFooter(footerEntry());
        // Re-arms the reach-end trigger so the next scroll to the bottom can load another page.
        list.resetReachEnd();
    }

    /** 新建一条列表条目,挂动作监听 + 下载状态。 */
    private BlueprintListEntry newEntry(BlueprintCard card, int index) {
        // The download tracker is the status provider, so each entry can show its card's download
        // state.
        return new BlueprintListEntry(card, index, this::thumbnailFor, entryListener)
                .setDownloadStatusProvider(downloads);
    }

    /**
     * 本地关键词过滤。仅当本地关键词不等于当前数据源的 {@link BlueprintSource#searchKeyword() 服务端搜索词} 时生效;
     * 不区分大小写匹配 标题 / 作者。
     */
    private List<BlueprintCard> filterCards(List<BlueprintCard> in) {
        // If the local text equals the server keyword, the server has already filtered the cards
        // and they are returned as they are; searching "castle" after it was submitted skips the
        // local pass.
        if (localFilter.isEmpty()
                || (model.source() != null && localFilter.equals(model.source().searchKeyword()))) {
            return in;
        }
        // Locale.ROOT keeps lowercasing the same whatever the user's locale, so the needle and
        // titles are case-folded the same way.
        String needle = localFilter.toLowerCase(Locale.ROOT);
        List<BlueprintCard> out = new ArrayList<>();
        for (BlueprintCard c : in) {
            String title = c.title == null ? "" : c.title.toLowerCase(Locale.ROOT);
            String author = c.authorName == null ? "" : c.authorName.toLowerCase(Locale.ROOT);
            if (title.contains(needle) || author.contains(needle)) out.add(c);
        }
        return out;
    }

    /**
     * LOADING with no cards yet has no footer; the ERROR footer carries model::retry as its
     * action; other states show the scroll hint only while more pages remain.
     */
    private ListEntry footerEntry() {
        switch (model.state()) {
            case LOADING:
                return model.size() == 0 ? null
                        : new TextFooterEntry(Strings.tr("netschematic.browser.footer.loading"), Color.TEXT_DIM);
            case LOADING_MORE:
                return new TextFooterEntry(Strings.tr("netschematic.browser.footer.loading_more"), Color.TEXT_DIM);
            case ERROR:
                return new TextFooterEntry(Strings.tr("netschematic.browser.footer.failed"), Color.TEXT_ERROR,
                        model::retry);
            case EMPTY:
                return null;
            default:
                return model.hasMore()
                        ? new TextFooterEntry(Strings.tr("netschematic.browser.footer.scroll"), Color.TEXT_DIM)
                        : null;
        }
    }

    /**
     * Thumbnails are keyed by card id and version; with no cache every card gets null.
     */
    private TextureHandle thumbnailFor(BlueprintCard card) {
        return previews == null ? null : previews.get(card.id, card.versionNumber);
    }

    /**
     * A single listener shared by every entry; each callback receives the card and its list index.
     */
    private final BlueprintListEntry.ActionListener entryListener =
            new BlueprintListEntry.ActionListener() {
                @Override public void onDownloadRequested(BlueprintCard card, int index) {
                    requestDownload(card);
                }

                @Override public void onSelected(BlueprintCard card, int index) {
                    // Selecting shows the card title with the model's progress text, using the
                    // normal 6 s TTL.
                    setMessage(card.title + "  ·  " + model.describeProgress(), Color.TEXT_DIM);
                }

                @Override public void onOpenRequested(BlueprintCard card, int index) {
                    openDetail(card);
                }
            };

    /** 打开蓝图详情页。 */
    private void openDetail(BlueprintCard card) {
        // Does nothing if f_96541_ or the card is null; the detail screen gets this screen to go
        // back to.
        if (f_96541_ != null && card != null) {
            f_96541_.m_91152_(new ScreenBlueprintDetail(core, previews, downloads, card, this));
        }
    }

    /** 当前在列表中选中的卡片。 */
    private BlueprintCard selectedCard() {
        BlueprintListEntry entry = list.selectedEntry();
        return entry == null ? null : entry.card();
    }

    private void requestDownload(BlueprintCard card) {
        // The launcher reports results through setMessage, so download feedback appears in the
        // status line.
        launcher.download(card, card.versionNumber, card.title, this::setMessage);
    }

    /**
     * Falls back to the raw id when no tab has that id.
     */
    private String labelOf(String tabId) {
        for (WidgetTabBar.Tab t : tabBar.tabs()) {
            if (t.id().equals(tabId)) return t.label();
        }
        return tabId;
    }

    private void setMessage(String text, int color) {
        this.message = text == null ? "" : text;
        this.messageColor = color;
        // 错误消息用更长的停留时间,让用户看得到
        long ttl = color == Color.TEXT_ERROR ? MESSAGE_ERROR_TTL_MS : MESSAGE_TTL_MS;
        // Example: an error set at t=1000 ms expires at 16000 ms; other messages at 7000 ms.
        this.messageExpiresAt = System.nanoTime() / 1_000_000L + ttl;
    }

    @Override
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float partialTick) {
        // 首次 render:tab 宽度一次性测量
        if (!tabBarLaidOut) {
            // layout returns the width the tabs need; if it exceeds the bar width the right-hand
            // tabs are cut off, and only a warning is logged.
            int needed = tabBar.layout(ctx);
            tabBarLaidOut = true;
            LOG.info("标签栏布局：可用宽 {}，需要宽 {}，起点 {}（屏幕逻辑宽 {}）",
                    tabBar.width(), needed,
                    tabBar.tabs().isEmpty() ? -1 : tabBar.tabs().get(0).tabX(), f_96543_);
            if (needed > tabBar.width()) {
                LOG.warn("标签栏放不下：需要 {} 但只有 {} —— 右侧标签会被裁掉",
                        needed, tabBar.width());
            }
        }
        // 底部状态行：模型进度 + 当前消息
        renderStatusBar(ctx);
        // 顶部搜索 + 格式筛选（标签行下方）
        positionSearchAndFilters(ctx);
        // 防抖到期：输入停顿后触发服务端搜索
        if (searchDueAt > 0 && System.nanoTime() / 1_000_000L >= searchDueAt) {
            // Reset before the search so each pause fires it once.
            searchDueAt = 0;
            triggerServerSearch();
        }
        // Gets the model state and whether it has no cards, along with the screen size.
        BrowserChrome.panel(ctx, f_96543_, f_96544_,
                model.state(), model.size() == 0);
    }

    /**
     * 标签副行：左侧搜索，右侧格式筛选。
     *
     * <p>筛选栏首次 render 时布局，搜索框的宽度取到筛选栏首个标签的起点为止；
     * 窄屏时搜索框延伸到右边距。宽度为 0 时隐藏搜索框。
     */
    private void positionSearchAndFilters(RenderContext ctx) {
        // Below BROWSER_COMPACT_WIDTH the filter bar starts at 10 and the search field runs to the
        // right margin with no gap, so both take the full width.
        int right = f_96543_ - 10;
        boolean compact = f_96543_ < Geometry.BROWSER_COMPACT_WIDTH;
        // The filter bar is laid out once per init; a re-init resets filterBarLaidOut so new
        // screen sizes are measured again.
        if (!filterBarLaidOut) {
            int fbStart = compact
                    ? 10
                    : 114;
            filterBar.setBounds(fbStart, Geometry.browserFilterY(f_96543_),
                    Math.max(0, right - fbStart), Geometry.TAB_HEIGHT);
            filterBar.layout(ctx);
            filterBarLaidOut = true;
        }

        if (searchField == null) return;
        // Example at width 400: right = 390, the filter bar starts at 114; if its first tab sits
        // at x = 250, the search width is 250 - 10 - 8 = 232.
        int filtersStart = compact || filterBar.tabs().isEmpty()
                ? right
                : filterBar.tabs().get(0).tabX();
        int gap = compact ? 0 : 8;
        int searchWidth = Math.max(0, filtersStart - 10 - gap);
        // A width of 0 hides the field rather than leaving a zero-width box.
        searchField.setVisible(searchWidth > 0);
        searchField.setBounds(10,
                24,
                searchWidth,
                18);
    }

    /**
     * 以当前搜索关键词与格式筛选重建选中标签页的数据源，让服务端拉取新结果。
     */
    private void applySourceModifiers() {
        // Returns with no change when the selected tab has no source, for example when no tab is
        // selected.
        BlueprintSource base = sourcesById.get(tabBar.selectedId());
        if (base == null) return;
        String kw = searchField == null ? "" : searchField.text().trim();
        BlueprintFilters.Filter f = BlueprintFilters.byId(filters, filterBar.selectedId());
        // An empty string means no format, matching nullToEmpty on the current source, and it is
        // turned back into null when the source is built.
        String fmt = (f == null || f.format == null) ? "" : f.format;
        // 没变化就不重建
        BlueprintSource current = model.source();
        // Switching again to the same id, keyword and format would reload needlessly, so it
        // returns early.
        if (current != null
                && current.id().equals(base.id())
                && kw.equals(nullToEmpty(current.searchKeyword()))
                && fmt.equals(nullToEmpty(current.formatFilter()))) {
            return;
        }
        LOG.info("应用筛选：关键词='{}' 格式='{}'", kw, fmt);
        // A new query invalidates the built entries, so the next rebuild must replace rather than
        // append.
        builtCount = -1;             // 换查询 → 全量重建而非追加
        model.switchTo(base.withSearch(kw).withFormat(fmt.isEmpty() ? null : fmt));
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Server search is just applying the current modifiers; Enter and the debounce both go through
     * here.
     */
    private void triggerServerSearch() {
        applySourceModifiers();
    }

    private void renderStatusBar(RenderContext ctx) {
        // Expiry is checked only when rendering, so message stays set until the next frame after
        // its TTL.
        if (!message.isEmpty() && System.nanoTime() / 1_000_000L > messageExpiresAt) {
            message = "";
        }
        BrowserChrome.status(ctx, f_96543_, f_96544_,
                model.describeProgress(), message, messageColor);
    }

    @Override
    public void m_7861_() {
        // Suspends the model and drops the pending debounce, so a stale search cannot fire when
        // the screen comes back.
        super.m_7861_();
        model.suspend();
        searchDueAt = 0L;          // 丢弃待定的防抖搜索
    }

    /** 打开浏览器时不暂停游戏。 */
    public boolean m_7043_() {
        // Returns false; the existing note ties this to not pausing the game.
        return false;
    }

    // ====================================================================
    // 测试 hook
    // ====================================================================

    /** 暴露剪贴板。 */
    ForgeClipboard clipboard() { return clipboard; }

    /** 测试 hook：以给定屏幕尺寸初始化并执行 {@link #m_7856_()}。 */
    @Override
    void initForTesting(int w, int h) {
        // Sets the width and height fields that m_7856_ reads before running it.
        this.f_96543_ = w;
        this.f_96544_ = h;
        m_7856_();
    }

    /** 测试 hook：暴露列表控件。 */
    WidgetList<BlueprintListEntry> listForTesting() { return list; }

    /** 测试 hook：暴露标签栏。 */
    WidgetTabBar tabBarForTesting() { return tabBar; }

    /** 测试 hook：暴露搜索框。 */
    WidgetTextField searchFieldForTesting() { return searchField; }

    /** 测试 hook：格式筛选栏。 */
    WidgetTabBar filterBarForTesting() { return filterBar; }

    /** 测试 hook：暴露列表模型。 */
    BlueprintListModel modelForTesting() { return model; }

    /** 测试 hook：底部按钮的 [x,y,w,h]。 */
    List<int[]> bottomButtonBoundsForTesting() {
        // Copies each button's current bounds into new arrays after fitButtons has placed them.
        List<int[]> out = new ArrayList<>(bottomButtons.size());
        for (WidgetButton b : bottomButtons) out.add(new int[]{b.x(), b.y(), b.width(), b.height()});
        return out;
    }
}
