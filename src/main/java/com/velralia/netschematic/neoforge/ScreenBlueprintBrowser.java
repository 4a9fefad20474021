/*
 * Runs the blueprint browser screen: a tab bar with one tab per blueprint source, a search field,
 * a format filter bar, a scrolling card list backed by a BlueprintListModel, bottom buttons and a
 * timed status line. init rebuilds every widget, either keeps the model's current data or points
 * the model at the selected source combined with the search keyword and format. Model change
 * callbacks rebuild the list entries, appending when possible. Typing filters the loaded cards at
 * once and sets a debounce deadline that renderContent checks each frame before running the server
 * query through applySourceModifiers.
 */
package com.velralia.netschematic.neoforge;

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
 * 蓝图浏览器(项目主界面)。
 *
 * <p>布局:顶部标签栏,搜索框,格式筛选,滚动列表,底部按钮与状态文案。</p>
 *
 * <p>缩略图通过 {@link NeoForgePreviewCache} 获取。</p>
 */
public final class ScreenBlueprintBrowser extends NetSchematicScreen {

    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Screen");

    private final NetSchematicCore core;
    /** 文本框写入系统剪贴板所经过的平台适配器。 */
    private final NeoForgeClipboard clipboard = new NeoForgeClipboard();
    private final WidgetTabBar tabBar = new WidgetTabBar(0, 0, 0, Geometry.TAB_HEIGHT);
    /**
     * Created once in the constructor and reused by every init, so its entries and scroll bar
     * outlive a window resize.
     */
    private final WidgetList<BlueprintListEntry> list;
    /**
     * Also outlives init, which lets a resize keep the loaded pages instead of fetching again.
     */
    private final BlueprintListModel model;
    private final DownloadLauncher launcher;
    private WidgetTextField searchField;
    /** 格式筛选标签栏,右对齐。 */
    private final WidgetTabBar filterBar = new WidgetTabBar(0, 0, 0, Geometry.TAB_HEIGHT);
    /** 可选的格式筛选项。 */
    private final List<BlueprintFilters.Filter> filters = BlueprintFilters.standard();
    /** 本地过滤关键词:输入时实时过滤本地列表。 */
    private String localFilter = "";
    /** 服务端搜索防抖截止时刻(毫秒)。 */
    private long searchDueAt;
    /**
     * Each keystroke moves the deadline 220 ms ahead, so a server search runs only after typing
     * pauses for that long.
     */
    private static final long SEARCH_DEBOUNCE_MS = 220L;

    /**
     * Cleared and refilled on every init in tab order; tab ids are looked up here to find the
     * source to load.
     */
    private final Map<String, BlueprintSource> sourcesById = new LinkedHashMap<>();
    private final List<WidgetButton> bottomButtons = new ArrayList<>();
    /**
     * Both layout flags are reset by init; renderContent and positionSearchAndFilters then lay the
     * bars out once, because that needs a RenderContext.
     */
    private boolean tabBarLaidOut;
    private boolean filterBarLaidOut;
    /** 上次列表重建时状态的指纹,用于判断是否需要重新拉取模型条目。 */
    private int builtCount = -1;
    /**
     * Together with builtCount and builtFilter, lets rebuildEntries skip work when neither the
     * model revision nor the local filter has changed.
     */
    private long builtRevision = -1L;
    /** 上次重建时使用的本地过滤词。 */
    private String builtFilter = "";
    /** 缩略图由此客户端拉取;客户端变化后同步更新,避免预览走旧客户端。 */
    private McsClient sourceClient;
    private WidgetButton refreshButton;
    private String message = "";
    private int messageColor = Color.TEXT_DIM;
    /** 状态栏消息的过期时刻(毫秒);错误消息保留更久。 */
    private long messageExpiresAt;
    /**
     * Together with the next constant, read by setMessage when it sets messageExpiresAt.
     */
    private static final long MESSAGE_TTL_MS = 6_000L;
    private static final long MESSAGE_ERROR_TTL_MS = 15_000L;
    private final NeoForgePreviewCache previews;
    /** 下载注册表,与配置/详情页共用;列表条目的下载状态经此查询。 */
    private final DownloadTracker downloads;

    private static final int CLOSE_BUTTON_WIDTH = 40;

    /**
     * The list bounds given here are provisional; init sets the real bounds from the screen size.
     */
    public ScreenBlueprintBrowser(NetSchematicCore core, NeoForgePreviewCache previews, DownloadTracker downloads) {
        super(Strings.tr("netschematic.browser.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        // The model gets a dispatcher built from the core's platform.
        this.model = new BlueprintListModel(new PlatformDispatcher(core.platform()));
        this.launcher = new DownloadLauncher(core, downloads);
        this.list = new WidgetList<>(10, 24, Geometry.listWidth(320), Geometry.listHeight(240));
    }

    @Override
    protected void init() {
        // 重建前记住搜索词、格式筛选与选中标签,重建后恢复,否则窗口缩放时会被清空。
        String keepSearch = searchField == null ? "" : searchField.text();
        String keepFilter = filterBar.selectedId();
        String keepTab = tabBar.selectedId();
        // 客户端变化时重建数据源,并让预览缓存跟着换客户端。
        boolean clientChanged = sourceClient != core.client();
        sourceClient = core.client();
        if (clientChanged && previews != null) {
            previews.updateClient(sourceClient);
        }
        // Read before root is cleared so the scroll offset can be put back after the model is
        // reconnected at the end of init.
        int keepScroll = list.scrollBar().value();
        // Removes all child widgets; each one is added again below, which keeps repeated init
        // calls from stacking duplicates.
        root.clear();
        bottomButtons.clear();
        sourcesById.clear();

        /* 标签栏:每个数据源一个标签。 */
        NetSchematicConfig config = core.config();
        boolean hasApiKey = config.hasApiKey();
        List<BlueprintSource> sources = BlueprintSources.standardTabs(core.client(),
                config.pageSize, config.litematicaOnly);
        tabBar.clearTabs();
        for (BlueprintSource source : sources) {
            sourcesById.put(source.id(), source);
            // 需要 Key 却未配置的标签显示为锁定项;其余正常添加。
            if (source.requiresApiKey() && !hasApiKey) {
                tabBar.addLockedTab(source.id(), source.label());
            } else {
                tabBar.addTab(source.id(), source.label());
            }
        }
        // The previous tab is restored only if it still exists and is not locked, for example
        // after an API key was removed.
        if (keepTab != null && tabBar.tab(keepTab) != null && !tabBar.tab(keepTab).isLocked()) {
            tabBar.selectSilently(keepTab);
        }
        tabBar.setOnLockedTabClicked(tabId ->
                setMessage(Strings.tr("netschematic.browser.tab_locked", labelOf(tabId)), Color.TEXT_ACCENT));
        tabBar.setOnSelectionChange(this::onTabChanged);
        // 标签栏从标题右侧开始。
        int tabsLeft = 10 + labelWidthFor(Strings.tr("netschematic.browser.title")) + 16;
        // The width is clamped at zero so a very narrow window cannot give the tab bar a negative
        // size.
        tabBar.setBounds(tabsLeft, Geometry.TAB_Y, Math.max(0, width - tabsLeft - 10), Geometry.TAB_HEIGHT);
        tabBarLaidOut = false;
        root.add(tabBar);

        /* 搜索框与格式筛选同行。 */
        searchField = new WidgetTextField(10, 24, 0, 18);
        searchField.setPlaceholder(Strings.tr("netschematic.browser.search"))
                .setMaxLength(120)
                .setClipboard(clipboard)
                .setTextWidthFunction(text -> font == null ? text.length() * 6 : font.width(text))
                // 输入时立即本地过滤,并在停顿后触发服务端搜索。
                .setOnChange(text -> {
                    localFilter = text == null ? "" : text.trim();
                    // Example: a key typed at 1000 ms sets the deadline to 1220 ms; another key at
                    // 1100 ms moves it to 1320 ms.
                    searchDueAt = System.nanoTime() / 1_000_000L + SEARCH_DEBOUNCE_MS;
                    rebuildEntries();
                })
                // 回车立即触发服务端搜索。
                .setOnSubmit(text -> {
                    // Clearing the deadline stops renderContent from running the same search again
                    // once the pending debounce expires.
                    searchDueAt = 0L;
                    triggerServerSearch();
                });
        root.add(searchField);

        // 格式筛选:每个筛选项一个标签,右对齐。
        filterBar.clearTabs();
        for (BlueprintFilters.Filter filter : filters) {
            filterBar.addTab(filter.id, filter.label());
        }
        // Starts on "all"; a filter kept from before init is restored further down.
        filterBar.selectSilently("all");
        filterBar.setRightAligned(true);
        // 筛选变化时按新格式重新拉取。
        filterBar.setOnSelectionChange(filterId -> {
            LOG.info("格式筛选：{}", filterId);
            applySourceModifiers();
        });
        filterBarLaidOut = false;
        root.add(filterBar);

        int listWidth = Geometry.listWidth(width);
        int listHeight = Geometry.browserListHeight(width, height);
        int listY = Geometry.browserListY(width);
        list.setBounds(10, listY, listWidth, listHeight);
        list.setSmoothScrolling(true);
        // Reaching the end of the list asks the model for the next page.
        list.setOnReachEnd(model::loadMore);
        list.setOnActivate(() -> {
            BlueprintCard selected = selectedCard();
            if (selected != null) {
                requestDownload(selected);
            }
        });
        root.add(list);

        createBottomButtons();
        // Registered after createBottomButtons, so refreshButton already exists when the first
        // change arrives.
        model.setOnChanged(this::onModelChanged);
        LOG.info("界面已初始化：屏幕 {}x{}，列表 {}x{} @({},{}), 标签 {} 个，选中 '{}'",
                width, height, listWidth, listHeight, 10, 24,
                tabBar.tabs().size(), tabBar.selectedId());

        // 恢复搜索词与筛选;搜索词同步进本地过滤。
        if (searchField != null && !keepSearch.isEmpty()) {
            searchField.setText(keepSearch);
            // Set directly so the restored text is applied as a local filter before the entries
            // are rebuilt.
            localFilter = keepSearch.trim();
        }
        if (keepFilter != null) {
            filterBar.selectSilently(keepFilter);
        }

        // 客户端未变且模型已有数据或正在加载时,沿用现有数据;否则按当前标签与筛选重新加载。
        if (!clientChanged && (model.isFirstPageLoaded() || model.isLoading())) {
            rebuildEntries();
            // 重新套用当前搜索词与筛选。
            applySourceModifiers();
        } else {
            BlueprintSource initial = sourcesById.get(tabBar.selectedId());
            if (initial != null) {
                LOG.info("开始加载初始标签页 '{}'", initial.id());
                // A negative builtCount makes the next rebuildEntries do a full replace instead of
                // an append.
                this.builtCount = -1;
                BlueprintFilters.Filter initialFilter = BlueprintFilters.byId(filters, filterBar.selectedId());
                model.switchTo(initial.withSearch(localFilter)
                        .withFormat(initialFilter == null ? null : initialFilter.format));
            } else {
                LOG.warn("找不到选中标签对应的数据源：'{}'（已注册 {}）",
                        tabBar.selectedId(), sourcesById.keySet());
            }
        }
        // Restored last, after the model was reused or switched, so the saved offset is not
        // overwritten during setup.
        if (keepScroll > 0) {
            list.scrollBar().setValue(keepScroll);
        }
    }

    /**
     * Lays out refresh, upload and API key buttons from left to right with a running cursor. Close
     * is right-aligned. BrowserChrome.fitButtons then gets the whole group to fit.
     */
    private void createBottomButtons() {
        int buttonY = Geometry.buttonBarY(height);
        int cursor = Geometry.BUTTON_BAR_X;
        // 刷新与上传按钮共用两者中较宽者的宽度。
        String refreshLabel = Strings.tr("netschematic.browser.refresh");
        String uploadLabel = Strings.tr("netschematic.browser.upload");
        // Example: labels 40 px and 52 px wide make both buttons 52 px plus the text padding.
        int groupWidth = Math.max(labelWidthFor(refreshLabel), labelWidthFor(uploadLabel))
                + Geometry.BUTTON_TEXT_PADDING;
        WidgetButton refresh = new WidgetButton(cursor, buttonY, groupWidth, Geometry.BUTTON_HEIGHT, refreshLabel);
        this.refreshButton = refresh;
        refresh.onPress((button, mouse) -> model.refresh());
        addBottomButton(refresh);
        cursor += refresh.width() + Geometry.BUTTON_GAP;

        WidgetButton upload = new WidgetButton(cursor, buttonY, groupWidth, Geometry.BUTTON_HEIGHT, uploadLabel);
        upload.setTooltip(Collections.singletonList(
                Strings.tr("netschematic.browser.upload.tooltip", core.config().uploadUrl)));
        upload.onPress((button, mouse) -> openUploadPage());
        addBottomButton(upload);
        cursor += upload.width() + Geometry.BUTTON_GAP;

        // Key 状态按钮,点击进入设置页。
        boolean hasKey = core.config().hasApiKey();
        String keyLabel = Strings.tr(hasKey ? "netschematic.browser.api.configured" : "netschematic.browser.api.not_configured");
        WidgetButton key = new WidgetButton(cursor, buttonY, 0, Geometry.BUTTON_HEIGHT, keyLabel);
        key.setSize(Geometry.buttonWidth(keyLabelWidth(keyLabel)), Geometry.BUTTON_HEIGHT);
        // The settings screen gets this screen as its origin and shares the same preview cache and
        // download tracker.
        key.onPress((button, mouse) -> getMinecraft().setScreen(new ScreenNetSchematicConfig(core, previews, downloads).setOrigin(this)));
        addBottomButton(key);
        cursor += key.width() + Geometry.BUTTON_GAP;

        WidgetButton close = new WidgetButton(Geometry.rightAlignedButtonX(width, CLOSE_BUTTON_WIDTH), buttonY, CLOSE_BUTTON_WIDTH, Geometry.BUTTON_HEIGHT,
                Strings.tr("netschematic.browser.close"));
        close.onPress((button, mouse) -> onClose());
        addBottomButton(close);
        BrowserChrome.fitButtons(bottomButtons);
    }

    /** 标签显示时的实际像素宽:没有字体(单测)时按 6px/字符近似。 */
    private int labelWidthFor(String label) {
        return font == null ? label.length() * 6 : font.width(label);
    }

    /** 在系统浏览器中打开上传页;打开失败时在状态栏显示地址。 */
    private void openUploadPage() {
        String url = core.config().uploadUrl;
        if (core.platform().openUrl(url)) {
            setMessage(Strings.tr("netschematic.browser.upload.opened", url), Color.TEXT_SUCCESS);
        } else {
            setMessage(Strings.tr("netschematic.browser.upload.failed", url), Color.TEXT_ACCENT);
        }
    }

    /** @return API Key 状态按钮标签的像素宽。 */
    private int keyLabelWidth(String label) {
        return labelWidthFor(label);
    }

    /**
     * Each bottom button goes into two lists: bottomButtons for fitting and the test bounds, and
     * root for drawing and input.
     */
    private void addBottomButton(WidgetButton button) {
        bottomButtons.add(button);
        root.add(button);
    }

    /**
     * Switches the model to the plain tab source first. applySourceModifiers then switches again
     * only if the current keyword or format is not empty. Unknown tab ids are ignored.
     */
    private void onTabChanged(String tabId) {
        BlueprintSource source = sourcesById.get(tabId);
        if (source != null) {
            this.builtCount = -1;
            model.switchTo(source);
            list.resetInteraction();
            // 把当前搜索词与筛选套到新数据源上。
            applySourceModifiers();
        }
    }

    /**
     * The refresh button stays disabled while a load is running. Each change that reports an error
     * shows it again, which restarts its 15-second display.
     */
    private void onModelChanged() {
        if (refreshButton != null) {
            refreshButton.setEnabled(!model.isLoading());
        }
        LOG.debug("列表状态 {}，条目 {}，{}", model.state(), model.size(), model.describeProgress());
        rebuildEntries();
        McsException error = model.error();
        if (error != null) {
            setMessage(Strings.tr("netschematic.message.load_failed", error.getMessage()), Color.TEXT_ERROR);
        }
    }

    /**
     * Rebuilds the list from the model in one of two ways. With no local filter, if the model grew
     * past builtCount and the list still holds exactly builtCount entries, only the new cards are
     * appended. Example: 20 built and 40 loaded appends cards 20 to 39. Otherwise the list is
     * replaced with the filtered cards. builtCount stores the model's card count, not the visible
     * count, so a filtered list rarely qualifies for appending.
     */
    private void rebuildEntries() {
        // The footer is refreshed even when nothing else changed, because the model state can
        // change without a new revision.
        if (builtRevision == model.revision() && builtFilter.equals(localFilter) && builtCount >= 0) {
            list.setFooter(footerEntry());
            return;
        }
        List<BlueprintCard> cards = model.cards();
        boolean append = localFilter.isEmpty() && builtCount >= 0 && cards.size() > builtCount
                && list.entryCount() == builtCount;
        if (append) {
            List<BlueprintListEntry> entries = new ArrayList<>(cards.size() - builtCount);
            for (int i = builtCount; i < cards.size(); i++) {
                entries.add(newEntry(cards.get(i), i));
            }
            list.appendEntries(entries);
        } else {
            List<BlueprintCard> visible = filterCards(cards);
            List<BlueprintListEntry> entries = new ArrayList<>(visible.size());
            for (int i = 0; i < visible.size(); i++) {
                // Indices are positions in the visible list, so a filtered entry's index can
                // differ from its position in the model.
                entries.add(newEntry(visible.get(i), i));
            }
            list.setEntries(entries);
        }
        this.builtCount = cards.size();
        this.builtRevision = model.revision();
        this.builtFilter = localFilter;
        list.setFooter(footerEntry());
        // Re-arms the end-of-list trigger so the next time the list reaches its end it can call
        // loadMore again.
        list.resetReachEnd();
    }

    /** 创建列表条目,并接入下载状态查询。 */
    private BlueprintListEntry newEntry(BlueprintCard card, int index) {
        return new BlueprintListEntry(card, index, this::thumbnailFor, entryListener)
                .setDownloadStatusProvider(downloads);
    }

    /** 本地过滤:搜索词已由服务端搜索过时直接返回结果;否则按标题/作者匹配。 */
    private List<BlueprintCard> filterCards(List<BlueprintCard> cards) {
        // When the local text equals the keyword the source already searched on the server, the
        // cards are assumed to match and are returned unfiltered.
        if (localFilter.isEmpty() || (model.source() != null
                && localFilter.equals(model.source().searchKeyword()))) {
            return cards;
        }
        // Matching ignores case through Locale.ROOT lowercasing: "Castle" matches the title "Old
        // castle" or an author "castlebuilder".
        String needle = localFilter.toLowerCase(Locale.ROOT);
        List<BlueprintCard> matched = new ArrayList<>();
        for (BlueprintCard card : cards) {
            String title = card.title == null ? "" : card.title.toLowerCase(Locale.ROOT);
            String author = card.authorName == null ? "" : card.authorName.toLowerCase(Locale.ROOT);
            if (title.contains(needle) || author.contains(needle)) {
                matched.add(card);
            }
        }
        return matched;
    }

    /**
     * Picks the list footer from the model state. There is no footer for an empty result or for a
     * first load that has no cards yet. A retry footer appears on error, and a scroll hint appears
     * only while more pages exist.
     */
    private ListEntry footerEntry() {
        return switch (model.state()) {
            case LOADING ->
                    model.size() == 0 ? null : new TextFooterEntry(Strings.tr("netschematic.browser.footer.loading"), Color.TEXT_DIM);
            case LOADING_MORE -> new TextFooterEntry(Strings.tr("netschematic.browser.footer.loading_more"), Color.TEXT_DIM);
            case ERROR -> new TextFooterEntry(Strings.tr("netschematic.browser.footer.failed"), Color.TEXT_ERROR, model::retry);
            case EMPTY -> null;
            default ->
                    model.hasMore() ? new TextFooterEntry(Strings.tr("netschematic.browser.footer.scroll"), Color.TEXT_DIM) : null;
        };
    }

    private TextureHandle thumbnailFor(BlueprintCard card) {
        // Without a preview cache, every card has no thumbnail.
        return previews == null ? null : previews.get(card.id, card.versionNumber);
    }

    private final BlueprintListEntry.ActionListener entryListener = new BlueprintListEntry.ActionListener() {
        @Override
        public void onDownloadRequested(BlueprintCard card, int index) {
            requestDownload(card);
        }

        @Override
        public void onSelected(BlueprintCard card, int index) {
            // Selecting a card shows its title and the model's progress text in the status line.
            setMessage(card.title + "  ·  " + model.describeProgress(), Color.TEXT_DIM);
        }

        @Override
        public void onOpenRequested(BlueprintCard card, int index) {
            openDetail(card);
        }
    };

    /** 打开蓝图详情页,以本页为上级界面。 */
    private void openDetail(BlueprintCard card) {
        // Does nothing when no game instance is available or the card is null.
        if (getMinecraft() == null || card == null) {
            return;
        }
        getMinecraft().setScreen(new ScreenBlueprintDetail(core, previews, downloads, card, this));
    }

    private BlueprintCard selectedCard() {
        BlueprintListEntry entry = list.selectedEntry();
        return entry == null ? null : entry.card();
    }

    private void requestDownload(BlueprintCard card) {
        // The launcher reports progress and results through setMessage, so download outcomes
        // appear in the status line.
        launcher.download(card, card.versionNumber, card.title, this::setMessage);
    }

    private String labelOf(String tabId) {
        for (WidgetTabBar.Tab tab : tabBar.tabs()) {
            if (tab.id().equals(tabId)) {
                return tab.label();
            }
        }
        // Falls back to the raw id when no tab has it.
        return tabId;
    }

    private void setMessage(String text, int color) {
        this.message = text == null ? "" : text;
        this.messageColor = color;
        // 错误消息停留 15 秒;普通消息 6 秒后自动清除。
        long ttl = (color == Color.TEXT_ERROR) ? MESSAGE_ERROR_TTL_MS : MESSAGE_TTL_MS;
        // Example: a message at 10,000 ms expires at 16,000 ms, or at 25,000 ms if it is an error.
        this.messageExpiresAt = System.nanoTime() / 1_000_000L + ttl;
    }

    @Override
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float delta) {
        if (!tabBarLaidOut) {
            // Runs once per init, because tabBarLaidOut is only reset there.
            int needed = tabBar.layout(ctx);
            tabBarLaidOut = true;
            // 首次布局时记录标签栏宽度;放不下时告警。
            LOG.info("标签栏布局：可用宽 {}，需要宽 {}，起点 {}（屏幕逻辑宽 {}）",
                    tabBar.width(), needed, tabBar.tabs().isEmpty() ? -1 : tabBar.tabs().get(0).tabX(), width);
            if (needed > tabBar.width()) {
                LOG.warn("标签栏放不下：需要 {} 但只有 {} —— 右侧标签会被裁掉", needed, tabBar.width());
            }
        }
        renderStatusBar(ctx);
        positionSearchAndFilters(ctx);
        // 搜索防抖:输入停顿后触发一次服务端搜索。
        if (searchDueAt > 0 && System.nanoTime() / 1_000_000L >= searchDueAt) {
            searchDueAt = 0L;
            triggerServerSearch();
        }
        // The panel receives the model state and whether the list is empty.
        BrowserChrome.panel(ctx, width, height, model.state(), model.size() == 0);
    }

    /**
     * 每帧按窗口宽度摆放搜索框与格式筛选条;窄窗口时筛选条从左边距开始铺满整行。
     */
    private void positionSearchAndFilters(RenderContext ctx) {
        // Example: at width 400 (not compact), right is 390 and the filter bar spans from 114 to
        // 390. If its first tab lands at x 300, the search field gets 300 - 10 - 8 = 282 px. In
        // compact mode the filter bar has its own row from x 10, and the search field takes 390 -
        // 10 = 380 px.
        int right = width - 10;
        boolean compact = width < Geometry.BROWSER_COMPACT_WIDTH;
        if (!filterBarLaidOut) {
            int left = compact ? 10 : 114;
            filterBar.setBounds(left, Geometry.browserFilterY(width),
                    Math.max(0, right - left), Geometry.TAB_HEIGHT);
            filterBar.layout(ctx);
            filterBarLaidOut = true;
        }
        if (searchField == null) {
            return;
        }
        // 搜索框延伸到筛选条左侧并留出间距;没有空间时隐藏。
        int filtersStart = compact || filterBar.tabs().isEmpty()
                ? right : filterBar.tabs().get(0).tabX();
        int available = Math.max(0, filtersStart - 10
                - (compact ? 0 : 8));
        // The field is hidden when the filter tabs leave no room, instead of being drawn at zero
        // width.
        searchField.setVisible(available > 0);
        searchField.setBounds(10, 24, available, 18);
    }

    /**
     * 把「当前标签页数据源 + 搜索词 + 格式筛选」组合成最终查询,仅在与模型当前查询不同时才切换。
     * 无选中标签时不动作。
     */
    private void applySourceModifiers() {
        // The query is built from the selected tab, the trimmed search text and the selected
        // format.
        BlueprintSource base = sourcesById.get(tabBar.selectedId());
        if (base == null) {
            return;
        }
        String keyword = searchField == null ? "" : searchField.text().trim();
        BlueprintFilters.Filter filter = BlueprintFilters.byId(filters, filterBar.selectedId());
        // A missing filter or one without a format becomes "", which later maps to a null format.
        String wantedFormat = filter != null && filter.format != null ? filter.format : "";
        BlueprintSource current = model.source();
        // Null keyword and format on the current source count as "", so an unfiltered source
        // equals an empty query and causes no reload.
        if (current != null
                && current.id().equals(base.id())
                && keyword.equals(nullToEmpty(current.searchKeyword()))
                && wantedFormat.equals(nullToEmpty(current.formatFilter()))) {
            return; // 查询未变化,不重复拉取
        }
        LOG.info("应用筛选：关键词='{}' 格式='{}'", keyword, wantedFormat);
        // Forces a full list replace once the new query's results arrive.
        this.builtCount = -1;
        model.switchTo(base.withSearch(keyword).withFormat(wantedFormat.isEmpty() ? null : wantedFormat));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** 服务端搜索:按当前搜索词与格式筛选重新拉取。 */
    private void triggerServerSearch() {
        applySourceModifiers();
    }

    private void renderStatusBar(RenderContext ctx) {
        // 状态消息过期后清除。
        if (!message.isEmpty() && System.nanoTime() / 1_000_000L > messageExpiresAt) {
            message = "";
        }
        BrowserChrome.status(ctx, width, height, model.describeProgress(),
                message, messageColor);
    }


    @Override
    public void removed() {
        super.removed();
        model.suspend();
        searchDueAt = 0L;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    NeoForgeClipboard clipboard() {
        return clipboard;
    }

    /**
     * 测试钩子:把界面尺寸设为给定值后调用 {@link #init()}。
     */
    @Override
    void initForTesting(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    /** 测试专用访问器。 */
    WidgetList<BlueprintListEntry> listForTesting() {
        return list;
    }

    WidgetTabBar tabBarForTesting() {
        return tabBar;
    }

    WidgetTextField searchFieldForTesting() {
        return searchField;
    }

    WidgetTabBar filterBarForTesting() {
        return filterBar;
    }

    BlueprintListModel modelForTesting() {
        return model;
    }

    /**
     * Each entry is {x, y, width, height}, read after fitButtons has run.
     */
    List<int[]> bottomButtonBoundsForTesting() {
        List<int[]> bounds = new ArrayList<>(bottomButtons.size());
        for (WidgetButton button : bottomButtons) {
            bounds.add(new int[]{button.x(), button.y(), button.width(), button.height()});
        }
        return bounds;
    }
}
