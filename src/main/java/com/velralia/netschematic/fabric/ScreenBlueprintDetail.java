/*
 * Shows the detail page for one blueprint card. The first init starts a background fetch of the
 * blueprint detail and its version list, and applyLoaded stores both results on the client thread,
 * fills the version list, sorts the materials and sets the status line. On every frame
 * renderContent recomputes the geometry through computeLayout, resizes the two scrolling lists to
 * match, measures the material columns if they are not yet measured, and then paints the header,
 * stats, materials, version heading and status bar. The toggle button flips materialsExpanded
 * between two layouts: a full header with a short material preview above the version list, or a
 * full-height material list with the version list at zero height.
 */
package com.velralia.netschematic.fabric;

import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.model.BlueprintDetail;
import com.velralia.netschematic.core.model.BlueprintVersion;
import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.core.model.TrustedAnalysis;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.download.DownloadLauncher;
import com.velralia.netschematic.ui.download.DownloadTracker;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextureHandle;
import com.velralia.netschematic.ui.widget.WidgetButton;
import com.velralia.netschematic.ui.widget.list.EntryRenderState;
import com.velralia.netschematic.ui.widget.list.MaterialListEntry;
import com.velralia.netschematic.ui.widget.list.VersionListEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 资源详情页（paint 层）。
 *
 * <ol>
 *   <li>头部：64×64 缩略图 + 标题/作者/数据 + 版本创建时间 + 统计行。</li>
 *   <li>物品统计：可展开/折叠的自定义列表控件（<em>可滚动</em>）；按计数降序排列；
 *   顶部展示类目名数 + 折叠状态切换。</li>
 *   <li>版本列表：占剩余纵向空间。</li>
 * </ol>
 */
final class ScreenBlueprintDetail extends NetSchematicScreen {
    // 布局常量。
    private static final int HEAD_PAD_Y = 22;
    private static final int THUMB_SIZE = 64;
    private static final int HEAD_TITLE_H = 11;
    private static final int HEAD_RIGHT_W = 150;
    private static final int STATS_LINE_H = 11;
    private static final int HEAD_GAP = 13;
    /**
     * Lower bound for the collapsed version list's height, so it keeps a usable height even when
     * the content bottom sits close to its top.
     */
    private static final int VERSION_MIN_HEIGHT = 32;
    /**
     * Per-row height used both to size the collapsed material preview in computeLayout and to step
     * y when drawing those rows.
     */
    private static final int MATERIAL_ROW_H = 10;
    private static final int MATERIAL_LABEL_H = 12;
    private static final int MATERIAL_HEADER_H = 12;
    private static final int TOGGLE_WIDTH = 40;
    private static final int BTN_H = Geometry.BUTTON_HEIGHT;
    private static final int CARD_GAP = 4;

    final NetSchematicCore core;
    private final FabricPreviewCache previews;
    private final DownloadTracker downloads;
    private final DownloadLauncher launcher;
    /**
     * Snapshot from the listing. Its id keys both fetches and the preview lookup, and its
     * versionNumber marks the current version in the list and is the target of the download
     * button.
     */
    final BlueprintCard card;

    // 可滚动的版本列表。
    private final WidgetList<VersionListEntry> versionList = new WidgetList<>(0, 0, 100, 100);

    // 可展开的物品统计列表（默认折叠，显示前 N 个类目）。
    private final WidgetList<MaterialListEntry> materialList = new WidgetList<>(0, 0, 100, 100);
    /**
     * Created in rebuildLayout, so it is null before the first init; updateToggleLabel and
     * syncListBounds check for that.
     */
    private WidgetButton materialsToggle;
    private boolean materialsExpanded;
    /**
     * Copy of the analysis materials, sorted by count in descending order; empty until a load
     * delivers materials.
     */
    private List<TrustedAnalysis.Material> sortedMaterials = Collections.emptyList();
    /**
     * Null means the widths are not yet measured. Measuring needs a RenderContext, so applyLoaded
     * resets this and ensureMaterialColumns fills it on the next frame.
     */
    private MaterialListEntry.Columns materialColumns;
    /**
     * Sum of all material counts, shown in the status line when the list is expanded.
     */
    private long materialTotal;

    // 异步加载载荷。
    private BlueprintDetail detail;
    private List<BlueprintVersion.Summary> versions = Collections.emptyList();
    /**
     * Starts true, so the first init goes through the detail == null branch and starts loading.
     */
    private boolean loading = true;
    private String error;

    private WidgetButton downloadCurrent;

    private String status = "";
    private int statusColor = Color.TEXT_DIM;

    // 返回时回到的来源页面；为 null 时回到普通浏览列表。
    private final NetSchematicScreen origin;

    ScreenBlueprintDetail(NetSchematicCore core, FabricPreviewCache previews, DownloadTracker downloads,
            BlueprintCard card) {
        // Without an origin, the back button opens a new browser screen.
        this(core, previews, downloads, card, null);
    }

    ScreenBlueprintDetail(NetSchematicCore core, FabricPreviewCache previews, DownloadTracker downloads,
            BlueprintCard card, NetSchematicScreen origin) {
        super(Strings.tr("netschematic.detail.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        this.launcher = new DownloadLauncher(core, downloads);
        this.card = card;
        this.origin = origin;
    }

    // ---- 布局 ----

    private int headerBottom() {
        // 展开物品列表时叠在头部区域之上，头部收紧以腾出空间。
        if (materialsExpanded) {
            // Expanded: 22 + 13 × 2 = 48, which leaves only a row for the title text.
            return HEAD_PAD_Y + HEAD_GAP * 2;
        }
        // Collapsed: max(22 + 13 + 44, 22 + 64) + 4 = max(79, 86) + 4 = 90, so the thumbnail sets
        // the height.
        return Math.max(HEAD_PAD_Y + HEAD_GAP + HEAD_TITLE_H * 4,
                HEAD_PAD_Y + THUMB_SIZE) + 4;
    }

    private int statsTop() {
        // Collapsed: 90 + 13 + 2 = 105. Expanded, the stats area starts and ends at the header
        // bottom (48), so it has no height.
        return materialsExpanded ? headerBottom() : headerBottom() + HEAD_GAP + 2;
    }

    private int statsBottom() {
        // Collapsed: 105 + 22 + 4 = 131, which covers two stat lines. The optional namespaces line
        // drawn by renderStats goes past this bound.
        return materialsExpanded ? headerBottom() : statsTop() + STATS_LINE_H * 2 + 4;
    }

    private static final int MIN_VERSION_ROWS = 3;

    /**
     * 计算区域几何。折叠态下物品行数受剩余空间限制，为版本列表预留固定高度。
     *
     * @return {@code [pairsY, pairsH, materialRows, verLabelY, verListY, verListBot,
     *         materialsY, materialsH, materialsLabelY]}
     */
    private int[] computeLayout() {
        // Collapsed, this gives 131 + 13 = 144; expanded, 48 + 13 = 61.
        int pairsY = statsBottom() + HEAD_GAP;
        int bottom = contentBottom();
        int total = materialCount();
        // With no materials, the label row takes no height, and renderMaterials uses a zero label
        // height as its signal to draw nothing.
        int pairsH = total > 0 ? MATERIAL_LABEL_H : 0;

        if (materialsExpanded) {
            // 列表占满可用高度；版本列表本轮显示空。
            int matLabelY = pairsY + pairsH;
            int matListY = matLabelY + MATERIAL_HEADER_H;
            // The three version entries all equal bottom, which gives the version list zero
            // height. Example: pairsY 61 gives a label at 73, a list at 85, and a list height of
            // bottom − 85, never below 0.
            return new int[] { pairsY, pairsH, 0, bottom, bottom, bottom,
                    matListY, Math.max(0, bottom - matListY), matLabelY };
        }

        // Example with bottom 300 and 20 materials: avail = 300 − 144 − 12 − 13 − 108 = 23, so 2
        // rows fit. The materials end at 176, the version label sits at 189, and the version list
        // runs from 201 to 300.
        int reservedVersionH = 108; // 为版本区预留的高度
        int availForMaterial = bottom - pairsY - pairsH - HEAD_GAP - reservedVersionH;
        int maxRows = Math.max(0, Math.min(total, availForMaterial / MATERIAL_ROW_H));
        int matListY = pairsY + pairsH + maxRows * MATERIAL_ROW_H;
        int verLabelY = matListY + HEAD_GAP;
        int verListY = verLabelY + MATERIAL_LABEL_H;
        // Collapsed, the material list's y is set to the version list top, and its height and
        // header y are 0.
        return new int[] { pairsY, pairsH, maxRows, verLabelY, verListY, bottom,
                verListY, 0, 0 };
    }

    private int contentBottom() {
        // Keeps a 4-pixel gap above the status bar.
        return Geometry.statusBarY(height) - CARD_GAP;
    }

    private int materialCount() {
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        // Counts the raw analysis list, which has the same size as sortedMaterials after a load
        // because the sort only copies it.
        return analysis == null ? 0 : analysis.materials().size();
    }

    private int materialRows() {
        // Each accessor recomputes the whole layout from the current height and expansion state.
        return computeLayout()[2];
    }

    private int versionListTop() {
        return computeLayout()[4];
    }

    // ---- 初始化 ----

    @Override
    protected void init() {
        // Clears the widgets so that each init, for example after a resize, builds a fresh set of
        // buttons without duplicates.
        root.clear();
        rebuildLayout();
        // If nothing was fetched or the version list came back empty after a finished load, init
        // fetches again. A loaded screen with versions only rebuilds its widgets.
        if (detail == null && !loading) {
            startLoading();
        } else if (versions.isEmpty() && !loading) {
            startLoading();
        } else if (detail == null) {
            startLoading();
        }
    }

    private void rebuildLayout() {
        int btnY = Geometry.buttonBarY(height);

        WidgetButton back = new WidgetButton(Geometry.BUTTON_BAR_X, btnY, 60, BTN_H, Strings.tr("netschematic.button.back"));
        back.onPress((button, mouse) -> goBack());
        root.add(back);

        downloadCurrent = new WidgetButton(Geometry.BUTTON_BAR_X + back.width() + Geometry.BUTTON_GAP, btnY, 120, BTN_H,
                Strings.tr("netschematic.button.download_current"));
        // Always downloads the card's own version number, not the version selected in the list.
        downloadCurrent.onPress((button, mouse) -> launcher.download(card, card.versionNumber, card.title, this::setStatus));
        root.add(downloadCurrent);

        // Placeholder bounds; syncListBounds replaces them on every frame.
        versionList.setBounds(10, Geometry.listHeight(height) / 2 + 40,
                Geometry.listWidth(width), 32);
        root.add(versionList);

        // 物品列表控件 + 其切换按钮。
        root.add(materialList);
        materialsToggle = new WidgetButton(0, 0, TOGGLE_WIDTH, 14, "");
        materialsToggle.setTooltip(Collections.singletonList(Strings.tr("netschematic.detail.materials.tooltip")));
        materialsToggle.onPress((button, mouse) -> {
            // The next frame's syncListBounds and computeLayout pick up the new state, so no
            // relayout call is needed here.
            materialsExpanded = !materialsExpanded;
            // 展开态显示物品总量；折叠态显示版本数量。
            setStatus(materialsExpanded
                    ? Strings.tr("netschematic.detail.materials.summary", materialTotal, sortedMaterials.size())
                    : Strings.tr("netschematic.detail.version_count", versions.size()),
                    Color.TEXT_DIM);
            updateToggleLabel();
        });
        updateToggleLabel();
        root.add(materialsToggle);
    }

    private void startLoading() {
        loading = true;
        core.platform().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BlueprintDetail loadedDetail = null;
                List<BlueprintVersion.Summary> loadedVersions = Collections.emptyList();
                String failure = null;
                try {
                    // The two fetches are independent, so the versions are requested even when the
                    // detail fetch throws.
                    loadedDetail = core.client().getBlueprint(card.id);
                } catch (McsException ex) {
                    failure = Strings.tr("netschematic.detail.load_failed", ex.getMessage());
                }
                try {
                    loadedVersions = core.client().listVersions(card.id);
                } catch (McsException ex) {
                    // A detail failure takes precedence over a version failure in the reported
                    // message.
                    if (failure == null) {
                        failure = Strings.tr("netschematic.detail.versions_failed", ex.getMessage());
                    }
                }
                // Copies the results into final locals so the client-thread Runnable can capture
                // them.
                final BlueprintDetail detailResult = loadedDetail;
                final List<BlueprintVersion.Summary> versionResult = loadedVersions;
                final String failureResult = failure;
                // Moves the field writes onto the client thread, where the render methods read
                // them.
                core.platform().executeOnClientThread(new Runnable() {
                    @Override
                    public void run() {
                        applyLoaded(detailResult, versionResult, failureResult);
                    }
                });
            }
        });
    }

    /**
     * Called with a null detail when the detail fetch failed, and with an empty list when the
     * version fetch failed.
     */
    void applyLoaded(BlueprintDetail loadedDetail, List<BlueprintVersion.Summary> loadedVersions, String failure) {
        this.detail = loadedDetail;
        this.versions = loadedVersions;
        this.error = failure;
        this.loading = false;

        List<VersionListEntry> entries = new ArrayList<>(loadedVersions.size());
        for (int i = 0; i < loadedVersions.size(); i++) {
            // Each entry gets its position and the card's current version number, plus the shared
            // listener for download and select actions.
            entries.add(new VersionListEntry(loadedVersions.get(i), i, card.versionNumber, versionListener));
        }
        versionList.setEntries(entries);

        // 类目与数量：降序排列；在文本渲染阶段惰性测量列宽（materialColumns 此前为 null）。
        List<TrustedAnalysis.Material> materials = loadedDetail != null && loadedDetail.trustedAnalysis != null
                ? loadedDetail.trustedAnalysis.materials()
                : Collections.emptyList();
        List<TrustedAnalysis.Material> sorted = new ArrayList<>(materials);
        // Reverses the comparison to get descending order: counts 5, 40 and 12 become 40, 12, 5.
        // Collections.sort is stable, so materials with equal counts keep their server order.
        Collections.sort(sorted, (a, b) -> Long.compare(b.count, a.count));
        this.sortedMaterials = sorted;
        // Forces ensureMaterialColumns to measure again and rebuild the material list entries on
        // the next frame.
        this.materialColumns = null;
        this.materialTotal = 0L;
        for (TrustedAnalysis.Material material : sorted) {
            materialTotal += material.count;
        }
        updateToggleLabel();
        if (failure != null) {
            setStatus(failure, Color.TEXT_ERROR);
        } else {
            // Without a failure, the status reports the version count, or says that the site lists
            // no versions.
            setStatus(loadedVersions.isEmpty() ? "站点没有列出任何版本" : "共 " + loadedVersions.size() + " 个版本", Color.TEXT_DIM);
        }
    }

    private final VersionListEntry.ActionListener versionListener = new VersionListEntry.ActionListener() {
        @Override
        public void onDownloadRequested(BlueprintVersion.Summary version, int index) {
            // Downloads the chosen row's version number, but keeps the card's title as the name.
            launcher.download(card, version.number, card.title, ScreenBlueprintDetail.this::setStatus);
        }

        @Override
        public void onSelected(BlueprintVersion.Summary version, int index) {
            // Selecting a row only updates the status text; it does not change the target of the
            // download button.
            setStatus("选中版本 " + version.number + "（" + VersionListEntry.shortDate(version.createdAt) + "）", Color.TEXT_DIM);
        }
    };

    private void setStatus(String s, int color) {
        // Stores null as an empty string, so renderStatusBar can call isEmpty safely.
        status = s == null ? "" : s;
        statusColor = color;
    }

    private void goBack() {
        // When the screen is not attached to a client instance, it closes instead of switching
        // screens.
        if (minecraft == null) {
            onClose();
            return;
        }
        minecraft.setScreen(origin != null ? origin : new ScreenBlueprintBrowser(core, previews, downloads));
    }

    // ---- 渲染 ----

    @Override
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float delta) {
        // Bounds are synced before drawing, so a toggle press shows its new layout in the very
        // next frame.
        syncListBounds();
        // Must run before renderMaterials so the column headers have widths when the list is
        // expanded.
        ensureMaterialColumns(ctx);

        final int x = 10;
        final int w = Geometry.listWidth(width);
        final int right = x + w;

        renderHeader(ctx, right);
        renderStats(ctx);
        renderMaterials(ctx, right);
        renderVersionsHeader(ctx, right);
        renderStatusBar(ctx);
    }

    /** 将滚动控件的边界与本帧布局对齐；展开态时版本列表退化为零高。 */
    private void syncListBounds() {
        int[] layout = computeLayout();
        int w = Geometry.listWidth(width);
        if (materialsExpanded) {
            // Expanded: the version list gets zero height and the material list fills from
            // layout[6] down to the content bottom.
            versionList.setBounds(10, layout[4], w, 0);
            materialList.setBounds(10, layout[6], w, layout[7]);
        } else {
            materialList.setBounds(10, layout[6], w, 0);
            // Collapsed example: 300 − 201 = 99 pixels; the height never drops below 32.
            versionList.setBounds(10, layout[4], w, Math.max(VERSION_MIN_HEIGHT, layout[5] - layout[4]));
        }
        // 折叠按钮位于物品标题行右侧。
        if (materialsToggle != null) {
            // Aligns the button to the right edge of the material label row, 2 pixels in and 3
            // pixels above the label text.
            materialsToggle.setBounds(10 + w - TOGGLE_WIDTH - 2, layout[0] - 3, TOGGLE_WIDTH, 14);
        }
    }

    /** 惰性测量列宽，并将物品列表控件的条目填充就位。 */
    private void ensureMaterialColumns(RenderContext ctx) {
        // Runs once per load. It exits early while no materials exist, and after the columns are
        // measured.
        if (materialColumns != null || sortedMaterials.isEmpty()) {
            return;
        }
        // All entries share this single Columns instance, so the header and every row line up.
        materialColumns = MaterialListEntry.Columns.measure(ctx, sortedMaterials);
        List<MaterialListEntry> entries = new ArrayList<>(sortedMaterials.size());
        for (int i = 0; i < sortedMaterials.size(); i++) {
            entries.add(new MaterialListEntry(sortedMaterials.get(i), i, materialColumns));
        }
        materialList.setEntries(entries);
    }

    /** 物品列表的列标题行（绘于前 {@link #MATERIAL_HEADER_H} 像素，独立于列表视口之外）。 */
    private void renderMaterialColumns(RenderContext ctx, int y) {
        if (materialColumns == null) {
            return;
        }
        int left = 10;
        int w = Geometry.listWidth(width);
        // A synthetic row state at the header's position lets Columns compute the same count and
        // percent x offsets as the list rows.
        EntryRenderState st = new EntryRenderState(0, left, y, w, MATERIAL_HEADER_H, false, false, false, false, -1, -1);
        int faint = Color.TEXT_DIM;
        ctx.drawText(Strings.tr("netschematic.detail.column.item"), left + 24, y, faint, true);
        String countHeader = Strings.tr("netschematic.detail.column.count");
        // Right-aligns the header with the column: start x = column x + column width − header
        // width.
        ctx.drawText(countHeader,
                materialColumns.countX(st) + materialColumns.countWidth - ctx.textWidth(countHeader),
                y, faint, true);
        String percentHeader = Strings.tr("netschematic.detail.column.percent");
        ctx.drawText(percentHeader,
                materialColumns.percentX(st) + materialColumns.percentWidth - ctx.textWidth(percentHeader),
                y, faint, true);
    }

    /** 折叠按钮文案随展开状态翻转。 */
    private void updateToggleLabel() {
        if (materialsToggle == null) {
            return;
        }
        materialsToggle.setLabel(Strings.tr(materialsExpanded
                ? "netschematic.detail.materials.collapse"
                : "netschematic.detail.materials.expand"));
    }

    /** 显示标题：优先用站点详情值（{@link BlueprintDetail#title}），
     *  其次用卡片快照值，二者皆空则占位。 */
    private String displayTitle() {
        // A detail title made only of whitespace counts as missing here, while the card title is
        // only checked for being empty.
        if (detail != null && detail.title != null && !detail.title.trim().isEmpty()) {
            return detail.title;
        }
        return card.title != null && !card.title.isEmpty() ? card.title : "（未命名）";
    }

    private void renderHeader(RenderContext ctx, int right) {
        // 展开物品列表时隐藏缩略图，文字左移。
        int thumbX = 10;
        int thumbY = HEAD_PAD_Y;
        int textX = materialsExpanded ? 10 : thumbX + THUMB_SIZE + 8;
        if (!materialsExpanded) {
            // The preview is looked up by card id and current version; when it is absent, an
            // outlined placeholder is drawn.
            TextureHandle tex = previews == null ? null : previews.get(card.id, card.versionNumber);
            if (tex != null) {
                ctx.blit(tex, thumbX, thumbY, THUMB_SIZE, THUMB_SIZE);
            } else {
                ctx.outline(thumbX, thumbY, THUMB_SIZE, THUMB_SIZE, Color.THUMB_PLACEHOLDER);
            }
        }

        int infoW = right - textX;
        int y = thumbY;
        // 行 1：标题 + 精选 + 格式徽章 —— 裁剪在本行内，把溢出的长标题挡死。
        ctx.pushScissor(textX, y, Math.max(1, infoW), HEAD_TITLE_H);
        try {
            String title = displayTitle();
            int xCur = textX;
            ctx.drawText(title, xCur, y, Color.TEXT, true);
            xCur += ctx.textWidth(title) + 6;
            if (detail != null && detail.featured) {
                ctx.drawText("★精选", xCur, y, Color.TEXT_ACCENT, true);
                xCur += ctx.textWidth("★精选") + 6;
            }
            // Prefers the format of the loaded current version, and falls back to the card's
            // format before the load or when no current version exists.
            String fmt = detail != null && detail.currentVersion != null
                    ? detail.currentVersion.sourceFormat : card.format;
            String fmtTag = "[" + SourceFormat.displayName(fmt) + "]";
            // Formats that are not directly usable get the accent color as a warning.
            ctx.drawText(fmtTag, xCur, y,
                    SourceFormat.isDirectlyUsable(fmt) ? Color.TEXT_DIM : Color.TEXT_ACCENT, true);
        } finally {
            ctx.popScissor();
        }
        y += HEAD_TITLE_H;
        // 行 2：作者 · 分类 · 来源。
        String head2;
        if (loading) {
            head2 = "正在加载详情…";
        } else if (detail == null) {
            head2 = error == null ? "详情不可用" : error;
        } else {
            head2 = "作者 " + detail.displayAuthor()
                    + " · " + (detail.category == null ? "未分类" : detail.category.name)
                    + " · " + attributionText(detail.attribution);
        }
        drawClipped(ctx, textX, y, infoW, head2, Color.TEXT_DIM);
        y += HEAD_TITLE_H;
        // 行 3：当前版本创建日期（若站点提供） + 版本号 + 浏览/下载/收藏计数。
        StringBuilder third = new StringBuilder();
        if (!loading && detail != null) {
            String createdDate = detail.currentVersion == null ? null
                    : VersionListEntry.shortDate(detail.currentVersion.createdAt);
            // The date prefix is added only when shortDate returns non-empty text.
            if (createdDate != null && !createdDate.isEmpty()) {
                third.append(createdDate).append(" 创建 · ");
            }
        }
        // The version number comes from the card, so it shows even while loading.
        third.append("当前版本 v").append(card.versionNumber);
        if (!loading && detail != null && detail.engagement != null) {
            third.append(" · 浏览 ").append(detail.engagement.viewCount)
                 .append(" · 下载 ").append(detail.engagement.downloadCount)
                 .append(" · 收藏 ").append(detail.engagement.favouriteCount);
        }
        drawClipped(ctx, textX, y, infoW, third.toString(), Color.TEXT_DIM);
    }

    private void renderStats(RenderContext ctx) {
        // 展开物品列表时细节面板清空，让列表独占纵向空间。
        if (materialsExpanded) {
            return;
        }
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        if (analysis == null) {
            // While loading, nothing is drawn; after a load without analysis, the explanation is
            // drawn.
            String note = loading ? "" : "站点暂未提供尺寸与材料分析（可能仍在处理，或源文件过大）";
            if (!note.isEmpty()) {
                drawClipped(ctx, 10, statsTop(), Geometry.listWidth(width), note, Color.TEXT_DIM);
            }
            return;
        }
        int yTop = statsTop();
        int col1 = 10;
        // The second column starts 150 pixels to the right of the first.
        int col2 = col1 + HEAD_RIGHT_W;
        drawStat(ctx, col1, yTop, "尺寸", analysis.displayDimensions());
        drawStat(ctx, col2, yTop, "方块", analysis.visibleBlockCount + " / " + analysis.sourceBlockCount);
        yTop += STATS_LINE_H;
        drawStat(ctx, col1, yTop, "调色板", String.valueOf(analysis.paletteSize));
        drawStat(ctx, col2, yTop, "方块实体", analysis.tileEntityCount + " · 实体 " + analysis.entityCount);
        // The namespaces line is drawn only when the analysis lists any namespaces.
        if (!analysis.namespaces().isEmpty()) {
            yTop += STATS_LINE_H;
            drawStat(ctx, col1, yTop, "涉及模组", String.join("、", analysis.namespaces()));
        }
    }

    private static void drawStat(RenderContext ctx, int x, int y, String label, String value) {
        ctx.drawText(label, x, y, Color.TEXT_DIM, true);
        // A minimum label width of 24 keeps short labels aligned: an 18-pixel label still puts the
        // value at x + 32.
        int labelWidth = Math.max(ctx.textWidth(label), 24);
        ctx.drawText(value, x + labelWidth + 8, y, Color.TEXT, true);
    }

    private void renderMaterials(RenderContext ctx, int right) {
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        if (analysis == null || analysis.materials().isEmpty()) {
            return;
        }
        int[] layout = computeLayout();
        int displayRows = layout[2];
        int labelH = layout[1];
        if (labelH == 0) {
            return;
        }
        List<TrustedAnalysis.Material> all = sortedMaterials;
        // Prefers the server's kind count, which can exceed the number of materials returned in
        // the list.
        int totalKinds = analysis.materialKindCount == null ? all.size() : analysis.materialKindCount.intValue();
        int labelY = layout[0];
        // Uses the "limited" wording only when some materials are hidden, for example 2 of 20
        // shown.
        String label = displayRows > 0 && displayRows < all.size()
                ? Strings.tr("netschematic.detail.materials.limited", totalKinds, displayRows)
                : Strings.tr("netschematic.detail.materials", totalKinds);
        ctx.drawText(label, 10, labelY, Color.TEXT, true);
        int y = labelY + labelH;
        // Expanded, the list widget draws the rows; this method draws only the column headers at
        // layout[8].
        if (materialsExpanded) {
            renderMaterialColumns(ctx, layout[8]);
            return;
        }
        final int colWidth = 54;
        for (int i = 0; i < displayRows; i++) {
            TrustedAnalysis.Material m = all.get(i);
            String count = "×" + m.count;
            // Clips the block id so it stops 60 pixels before the right edge, leaving room for the
            // count that is right-aligned 2 pixels in.
            int maxId = right - 10 - colWidth - 6;
            drawClipped(ctx, 14, y, maxId, m.blockId, Color.TEXT_DIM);
            ctx.drawText(count, right - ctx.textWidth(count) - 2, y, Color.TEXT_DIM, true);
            y += MATERIAL_ROW_H;
        }
    }

    private void renderVersionsHeader(RenderContext ctx, int right) {
        if (materialsExpanded) {
            // 展开物品后版本列表高度为 0，不绘制列表标题。
            return;
        }
        // The version label y matches the top used by syncListBounds for the version list on the
        // same frame.
        int versionLabelY = computeLayout()[3];
        // A 1-pixel separator 4 pixels above the heading divides it from the materials.
        ctx.fill(10, versionLabelY - 4, Geometry.listWidth(width), 1, Color.SEPARATOR);
        ctx.drawText("历史版本（" + versions.size() + "）", 10, versionLabelY, Color.TEXT, true);
    }

    private void renderStatusBar(RenderContext ctx) {
        if (status.isEmpty()) {
            return;
        }
        int statusY = Geometry.statusBarY(height);
        // A full-width 1-pixel line sits just above the status bar.
        ctx.fill(0, statusY - 1, width, 1, Color.SEPARATOR);
        drawClipped(ctx, 10, statusY + 2, Geometry.listWidth(width), status, statusColor);
    }

    /** 用裁剪区把单行文本限制在给定宽度内绘制。 */
    private static void drawClipped(RenderContext ctx, int x, int y, int w, String s, int color) {
        if (s == null || s.isEmpty() || w <= 0) {
            return;
        }
        // The clip height is fixed at 12 pixels, one line of text.
        ctx.pushScissor(x, y, w, 12);
        try {
            ctx.drawText(s, x, y, color, true);
        } finally {
            ctx.popScissor();
        }
    }

    private static String attributionText(String a) {
        // Null and any unrecognised value both map to the unknown-source text.
        if (a == null) {
            return "来源未知";
        }
        switch (a) {
            case "original":
                return "原创";
            case "repost":
                return "转载";
            default:
                return "来源未知";
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }

    // 测试访问器。
    WidgetList<VersionListEntry> versionListForTesting() {
        return versionList;
    }

    BlueprintDetail detailForTesting() {
        return detail;
    }

    String statusText() {
        return status;
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Exposes the same nine-entry array that the rendering code indexes.
     */
    int[] computeLayoutForTesting() {
        return computeLayout();
    }

    int materialRowsForTesting() {
        return materialRows();
    }
}
