/*
 * Shows one blueprint card's details on a screen: a header with a thumbnail and metadata, a stats
 * block, a material list sorted by count and a version list with a download action for each
 * version. Data loads off-thread through core.client() and is applied on the client thread by
 * applyLoaded, which fills the version list, sorts the materials and sets the status line. Each
 * render first recomputes a nine-slot layout from the materialsExpanded flag and the screen size,
 * resizes both lists to it, builds the material entries once text can be measured, and then draws
 * the header, stats, materials, versions header and status bar in that order. The toggle button
 * switches between the compact view and a full-screen material table.
 */
package com.velralia.netschematic.forge;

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

final class ScreenBlueprintDetail extends NetSchematicScreen {

    private static final int HEADER_Y = 22;
    private static final int THUMBNAIL_SIZE = 64;

    private static final int HEADER_LINE_HEIGHT = 11;

    private static final int STAT_COLUMN_2 = 150;

    private static final int STAT_LINE_HEIGHT = 11;

    private static final int SECTION_GAP = 13;

    private static final int MIN_VERSION_ROWS = 3;

    private static final int MATERIAL_LINE_HEIGHT = 10;

    private final NetSchematicCore core;
    private final ForgePreviewCache previews;
    private final DownloadTracker downloads;
    private final DownloadLauncher launcher;
    private final BlueprintCard card;

    private final WidgetList<VersionListEntry> versionList = new WidgetList<>(0, 0, 100, 100);
    private final WidgetList<MaterialListEntry> materialList = new WidgetList<>(0, 0, 100, 100);

    private WidgetButton materialsToggle;
    private boolean materialsExpanded;
    private static final int TOGGLE_WIDTH = 40;

    /**
     * Materials from the last load, largest count first; the inline rows and the table both read
     * this copy.
     */
    private List<TrustedAnalysis.Material> sortedMaterials = Collections.emptyList();
    /**
     * Null until ensureMaterialColumns measures widths during a render; applyLoaded resets it so
     * the table is rebuilt for new data.
     */
    private MaterialListEntry.Columns materialColumns;
    /**
     * Sum of all material counts, kept as a long, and shown in the status summary when the table
     * is expanded.
     */
    private long materialTotal;

    private BlueprintDetail detail;
    private List<BlueprintVersion.Summary> versions = Collections.emptyList();
    /**
     * Starts true so the header shows the loading text before the first request returns.
     */
    private boolean loading = true;
    private String error;

    private WidgetButton downloadCurrent;

    private String status = "";
    private int statusColor = Color.TEXT_DIM;

    /**
     * Screen to return to; when null, goBack opens a fresh browser instead.
     */
    private final NetSchematicScreen origin;

    private static final int COLUMN_HEADER_HEIGHT = 12;

    ScreenBlueprintDetail(NetSchematicCore core,
                          ForgePreviewCache previews,
                          DownloadTracker downloads,
                          BlueprintCard card) {
        this(core, previews, downloads, card, null);
    }

    ScreenBlueprintDetail(NetSchematicCore core,
                          ForgePreviewCache previews,
                          DownloadTracker downloads,
                          BlueprintCard card,
                          NetSchematicScreen origin) {
        super(Strings.tr("netschematic.detail.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        this.launcher = new DownloadLauncher(core, downloads);
        this.card = card;
        this.origin = origin;
    }

    /**
     * Bottom of the header band. Collapsed, it is max(22 + 64, 59) + 4 = 90, so the thumbnail sets
     * the height rather than the three text lines.
     */
    private int headerBottom() {
        if (materialsExpanded) {
            // Header band collapses entirely when the materials screen takes over, so the table can
            // start right under the toolbar.
            return 48;
        }
        int textBlock = 59;
        return Math.max(HEADER_Y + THUMBNAIL_SIZE, textBlock) + 4;
    }

    /**
     * Stats start 15 px below the header (90 + 13 + 2 = 105), or directly at the expanded header
     * bottom of 48.
     */
    private int statsTop() {
        return materialsExpanded ? headerBottom() : headerBottom() + SECTION_GAP + 2;
    }

    /**
     * Two stat rows plus 4 px gives 105 + 22 + 4 = 131 collapsed; the expanded view drops the
     * stats block, so this equals 48.
     */
    private int statsBottom() {
        return materialsExpanded ? headerBottom() : statsTop() + STAT_LINE_HEIGHT * 2 + 4;
    }

    /**
     * Returns nine slots: [0] materials title y, [1] title height (0 without materials), [2]
     * inline material rows, [3] versions header y, [4] version list top, [5] content bottom, [6]
     * material table top, [7] material table height, [8] table column header y. The render helpers
     * and syncListBounds all index into this array, so the slot order must stay fixed.
     */
    private int[] computeLayout() {
        int top = statsBottom() + SECTION_GAP;
        int bottom = contentBottom();
        int materials = materialCount();
        int headerHeight = materials > 0 ? COLUMN_HEADER_HEIGHT : 0;

        // Expanded, the material table fills the remaining space and the version slots collapse
        // onto bottom. With top 61 and bottom 200, the column headers sit at 73 and the list at 85
        // with height 115.
        if (materialsExpanded) {
            int columnHeaderY = top + headerHeight;
            int listTop = columnHeaderY + COLUMN_HEADER_HEIGHT;
            return new int[]{top, headerHeight, 0, bottom, bottom, bottom,
                    listTop, Math.max(0, bottom - listTop), columnHeaderY};
        }

        // Collapsed, 108 px stay reserved for the version section, and the inline rows use only
        // what remains.
        int reservedForVersions = 108;
        int materialSpace = bottom - top - headerHeight - SECTION_GAP - reservedForVersions;
        // Example: with bottom 300, top 144 and 20 materials, space = 300 - 144 - 12 - 13 - 108 =
        // 23, which gives 2 rows. A negative space ends at 0 rows through Math.max.
        int rows = Math.max(0, Math.min(materials, materialSpace / MATERIAL_LINE_HEIGHT));
        int materialsBottom = top + headerHeight + rows * MATERIAL_LINE_HEIGHT;
        int versionHeaderY = materialsBottom + SECTION_GAP;
        int listTop = versionHeaderY + COLUMN_HEADER_HEIGHT;
        // Slot 6 equals the version list top and slot 7 is 0, so the material table is hidden in
        // this mode.
        return new int[]{top, headerHeight, rows, versionHeaderY, listTop, bottom, listTop, 0, 0};
    }

    /**
     * Leaves 4 px above the status bar.
     */
    private int contentBottom() {
        return Geometry.statusBarY(this.f_96544_) - 4;
    }

    /**
     * Returns 0 while nothing is loaded or when the site returned no analysis; this also removes
     * the materials title height from the layout.
     */
    private int materialCount() {
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        return analysis == null ? 0 : analysis.materials().size();
    }

    private int materialRows() {
        return computeLayout()[2];
    }

    private int versionListTop() {
        return computeLayout()[4];
    }

    /**
     * Clears and re-adds all widgets; the two list fields are final, so their entries survive the
     * rebuild. A load starts whenever detail is still null, whatever the loading flag, or when a
     * finished load produced no versions.
     */
    @Override
    protected void m_7856_() {
        this.root.clear();
        rebuildLayout();
        if (this.detail == null && !this.loading) {
            startLoading();
        } else if (this.versions.isEmpty() && !this.loading) {
            startLoading();
        } else if (this.detail == null) {
            startLoading();
        }
    }

    /**
     * Widgets are placed at provisional bounds here; syncListBounds moves both lists and the
     * toggle on every render.
     */
    private void rebuildLayout() {
        int buttonY = Geometry.buttonBarY(this.f_96544_);

        WidgetButton back = new WidgetButton(Geometry.BUTTON_BAR_X, buttonY, 60, Geometry.BUTTON_HEIGHT, Strings.tr("netschematic.button.back"));
        back.onPress((button, mouse) -> goBack());
        this.root.add(back);

        this.downloadCurrent = new WidgetButton(Geometry.BUTTON_BAR_X + back.width() + Geometry.BUTTON_GAP, buttonY, 120, Geometry.BUTTON_HEIGHT,
                Strings.tr("netschematic.button.download_current"));
        // Downloads the card's own version number, not a version picked from the list.
        this.downloadCurrent.onPress((button, mouse) ->
                this.launcher.download(this.card, this.card.versionNumber, this.card.title, this::setStatus));
        this.root.add(this.downloadCurrent);

        this.versionList.setBounds(10, Geometry.listHeight(this.f_96544_) / 2 + 40,
                Geometry.listWidth(this.f_96543_), 32);
        this.root.add(this.versionList);
        this.root.add(this.materialList);

        this.materialsToggle = new WidgetButton(0, 0, TOGGLE_WIDTH, 14, "");
        this.materialsToggle.setTooltip(Collections.singletonList(
                Strings.tr("netschematic.detail.materials.tooltip")));
        // Only the flag and the status change here; the layout follows on the next render because
        // computeLayout reads materialsExpanded.
        this.materialsToggle.onPress((button, mouse) -> {
            this.materialsExpanded = !this.materialsExpanded;
            setStatus(this.materialsExpanded
                    ? Strings.tr("netschematic.detail.materials.summary", this.materialTotal, this.sortedMaterials.size())
                    : Strings.tr("netschematic.detail.version_count", this.versions.size()),
                Color.TEXT_DIM);
            updateToggleLabel();
        });
        updateToggleLabel();
        this.root.add(this.materialsToggle);
    }

    /**
     * Runs both requests on the background executor and hands the results to the client thread, so
     * the screen fields are written only from applyLoaded there.
     */
    private void startLoading() {
        this.loading = true;
        this.core.platform().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BlueprintDetail loadedDetail = null;
                List<BlueprintVersion.Summary> loadedVersions = Collections.emptyList();
                String failure = null;
                // The version request still runs when the detail request fails, so a partial
                // result can be shown.
                try {
                    loadedDetail = ScreenBlueprintDetail.this.core.client().getBlueprint(ScreenBlueprintDetail.this.card.id);
                } catch (McsException e) {
                    failure = Strings.tr("netschematic.detail.load_failed", e.getMessage());
                }
                try {
                    loadedVersions = ScreenBlueprintDetail.this.core.client().listVersions(ScreenBlueprintDetail.this.card.id);
                } catch (McsException e) {
                    // A detail failure takes precedence over a version failure in the status text.
                    if (failure == null) {
                        failure = Strings.tr("netschematic.detail.versions_failed", e.getMessage());
                    }
                }
                // Final copies so the inner Runnable can capture them.
                final BlueprintDetail detailResult = loadedDetail;
                final List<BlueprintVersion.Summary> versionResult = loadedVersions;
                final String failureResult = failure;
                ScreenBlueprintDetail.this.core.platform().executeOnClientThread(new Runnable() {
                    @Override
                    public void run() {
                        ScreenBlueprintDetail.this.applyLoaded(detailResult, versionResult, failureResult);
                    }
                });
            }
        });
    }

    /**
     * Replaces all loaded state at once and clears the loading flag. failure is non-null when
     * either request failed, but whichever part did load is still shown.
     */
    private void applyLoaded(BlueprintDetail loadedDetail,
                             List<BlueprintVersion.Summary> loadedVersions,
                             String failure) {
        this.detail = loadedDetail;
        this.versions = loadedVersions;
        this.error = failure;
        this.loading = false;

        List<VersionListEntry> entries = new ArrayList<>(loadedVersions.size());
        for (int i = 0; i < loadedVersions.size(); i++) {
            // Each entry gets its index, the card's version number and the shared listener for
            // download and select actions.
            entries.add(new VersionListEntry(loadedVersions.get(i), i, this.card.versionNumber, this.versionListener));
        }
        this.versionList.setEntries(entries);

        List<TrustedAnalysis.Material> materials = loadedDetail != null && loadedDetail.trustedAnalysis != null
                ? loadedDetail.trustedAnalysis.materials() : Collections.emptyList();

        List<TrustedAnalysis.Material> sorted = new ArrayList<>(materials);
        // Sorted by count, descending: counts 5, 12, 3 become 12, 5, 3, and materialTotal becomes
        // 20.
        Collections.sort(sorted, (left, right) -> Long.compare(right.count, left.count));
        this.sortedMaterials = sorted;
        // Clearing the columns makes the next render re-measure and rebuild the material table
        // entries, since measuring needs a RenderContext.
        this.materialColumns = null;
        this.materialTotal = 0;
        for (TrustedAnalysis.Material material : sorted) {
            this.materialTotal += material.count;
        }
        updateToggleLabel();

        // A load failure replaces the usual version-count status and is shown in the error color.
        if (failure != null) {
            setStatus(failure, Color.TEXT_ERROR);
        } else {
            setStatus(loadedVersions.isEmpty() ? "站点没有列出任何版本"
                    : "共 " + loadedVersions.size() + " 个版本", Color.TEXT_DIM);
        }
    }

    /**
     * Handles actions from version rows. A download request fetches that row's version number
     * through the same launcher and status callback as the toolbar button.
     */
    private final VersionListEntry.ActionListener versionListener = new VersionListEntry.ActionListener() {
        @Override
        public void onDownloadRequested(BlueprintVersion.Summary version, int index) {
            ScreenBlueprintDetail.this.launcher.download(
                    ScreenBlueprintDetail.this.card,
                    version.number,
                    ScreenBlueprintDetail.this.card.title,
                    ScreenBlueprintDetail.this::setStatus);
        }

        @Override
        public void onSelected(BlueprintVersion.Summary version, int index) {
            setStatus("选中版本 " + version.number + "（" + VersionListEntry.shortDate(version.createdAt) + "）",
                    Color.TEXT_DIM);
        }
    };

    /**
     * Null becomes an empty string so renderStatusBar can test isEmpty without a null check.
     */
    private void setStatus(String text, int color) {
        this.status = text == null ? "" : text;
        this.statusColor = color;
    }

    /**
     * Without f_96541_ the screen calls m_7379_. Otherwise it switches to origin, or to a new
     * browser built from the same core, preview cache and tracker.
     */
    private void goBack() {
        if (this.f_96541_ == null) {
            this.m_7379_();
            return;
        }
        this.f_96541_.m_91152_(this.origin != null ? this.origin
                : new ScreenBlueprintBrowser(this.core, this.previews, this.downloads));
    }

    /**
     * Bounds are synced before anything is drawn so the list widgets match this frame's layout.
     * Columns are measured here because measuring needs the render context.
     */
    @Override
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float delta) {
        syncListBounds();
        ensureMaterialColumns(ctx);
        int right = 10 + Geometry.listWidth(this.f_96543_);
        renderHeader(ctx, right);
        renderStats(ctx);
        renderMaterials(ctx, right);
        renderVersionsHeader(ctx, right);
        renderStatusBar(ctx);
    }

    /**
     * Expanded, the version list gets zero height and the material table fills its slot.
     * Collapsed, the material table gets zero height because renderMaterials draws the inline
     * rows, and the version list runs to the bottom with at least 32 px.
     */
    private void syncListBounds() {
        int[] layout = computeLayout();
        int listWidth = Geometry.listWidth(this.f_96543_);
        if (materialsExpanded) {
            this.versionList.setBounds(10, layout[4], listWidth, 0);
            this.materialList.setBounds(10, layout[6], listWidth, layout[7]);
        } else {
            this.materialList.setBounds(10, layout[6], listWidth, 0);
            this.versionList.setBounds(10, layout[4], listWidth,
                    Math.max(32, layout[5] - layout[4]));
        }
        // The null check covers renders that happen before rebuildLayout has created the toggle.
        if (this.materialsToggle != null) {
            // Right-aligned 2 px inside the list width and placed 3 px above the materials title
            // row.
            this.materialsToggle.setBounds(10 + listWidth - TOGGLE_WIDTH - 2, layout[0] - 3,
                    TOGGLE_WIDTH, 14);
        }
    }

    /**
     * Builds the table entries once per load; an empty material list leaves materialColumns null
     * and skips the work.
     */
    private void ensureMaterialColumns(RenderContext ctx) {
        if (this.materialColumns != null || this.sortedMaterials.isEmpty()) {
            return;
        }
        this.materialColumns = MaterialListEntry.Columns.measure(ctx, this.sortedMaterials);
        List<MaterialListEntry> entries = new ArrayList<>(this.sortedMaterials.size());
        for (int i = 0; i < this.sortedMaterials.size(); i++) {
            entries.add(new MaterialListEntry(this.sortedMaterials.get(i), i, this.materialColumns));
        }
        this.materialList.setEntries(entries);
    }

    /**
     * Draws the table's column titles so they line up with the row cells: a probe row state at
     * this y gives the same column x positions that the entries use.
     */
    private void renderMaterialColumns(RenderContext ctx, int y) {
        if (this.materialColumns == null) {
            return;
        }
        EntryRenderState probe = new EntryRenderState(0, 10, y,
                Geometry.listWidth(this.f_96543_), MATERIAL_LINE_HEIGHT + 2, false, false, false, false, -1, -1);

        ctx.drawText(Strings.tr("netschematic.detail.column.item"), 34, y,
                Color.TEXT_DIM, true);

        String count = Strings.tr("netschematic.detail.column.count");
        // Right-aligned to the column's right edge: x = countX + countWidth - text width.
        ctx.drawText(count,
                this.materialColumns.countX(probe) + this.materialColumns.countWidth
                        - ctx.textWidth(count), y, Color.TEXT_DIM, true);

        String percent = Strings.tr("netschematic.detail.column.percent");
        ctx.drawText(percent,
                this.materialColumns.percentX(probe) + this.materialColumns.percentWidth
                        - ctx.textWidth(percent), y, Color.TEXT_DIM, true);
    }

    private void updateToggleLabel() {
        if (this.materialsToggle == null) {
            return;
        }
        this.materialsToggle.setLabel(Strings.tr(materialsExpanded
                ? "netschematic.detail.materials.collapse" : "netschematic.detail.materials.expand"));
    }

    /**
     * Prefers the loaded title unless it is blank after trimming, then the card title unless it is
     * empty, then a fixed placeholder.
     */
    private String displayTitle() {
        if (detail != null && detail.title != null && !detail.title.trim().isEmpty()) {
            return detail.title;
        }
        return card.title != null && !card.title.isEmpty() ? card.title : "（未命名）";
    }

    private void renderHeader(RenderContext ctx, int right) {
        int thumbX = 10;
        // The expanded view hides the thumbnail, so the text starts at the left margin.
        int textX = materialsExpanded ? thumbX : thumbX + THUMBNAIL_SIZE + 8;
        if (!materialsExpanded) {
            TextureHandle texture = this.previews == null ? null : this.previews.get(this.card.id, this.card.versionNumber);
            if (texture != null) {
                ctx.blit(texture, thumbX, HEADER_Y, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            } else {
                ctx.outline(thumbX, HEADER_Y, THUMBNAIL_SIZE, THUMBNAIL_SIZE, Color.THUMB_PLACEHOLDER);
            }
        }

        int available = right - textX;
        int y = HEADER_Y;
        // Clips the title line to one line height and the available width, so a long title hides
        // the featured mark and format badge instead of overflowing.
        ctx.pushScissor(textX, y, Math.max(1, available), HEADER_LINE_HEIGHT);
        try {
            String title = displayTitle();
            ctx.drawText(title, textX, y, Color.TEXT, true);
            int cursor = textX + ctx.textWidth(title) + 6;
            if (detail != null && detail.featured) {
                ctx.drawText("★精选", cursor, y, Color.TEXT_ACCENT, true);
                cursor += ctx.textWidth("★精选") + 6;
            }
            // The loaded current version's format wins over the card's. The badge uses the accent
            // color when the format is not directly usable.
            String format = detail != null && detail.currentVersion != null
                    ? detail.currentVersion.sourceFormat : card.format;
            String badge = "[" + SourceFormat.displayName(format) + "]";
            ctx.drawText(badge, cursor, y,
                    SourceFormat.isDirectlyUsable(format) ? Color.TEXT_DIM : Color.TEXT_ACCENT, true);
        } finally {
            ctx.popScissor();
        }
        y += HEADER_LINE_HEIGHT;

        // The second line shows the loading text, the error (or a fallback when there is none), or
        // the author, category and attribution.
        String second;
        if (loading) {
            second = "正在加载详情…";
        } else if (detail == null) {
            second = error == null ? "详情不可用" : error;
        } else {
            second = "作者 " + detail.displayAuthor()
                    + " · " + (detail.category == null ? "未分类" : detail.category.name)
                    + " · " + attributionText(detail.attribution);
        }
        drawClipped(ctx, textX, y, available, second, Color.TEXT_DIM);
        y += HEADER_LINE_HEIGHT;

        // The third line always ends with the card's version number; the creation date and
        // engagement counts are added only once detail is loaded.
        StringBuilder third = new StringBuilder();
        if (!loading && detail != null) {
            String created = detail.currentVersion == null ? null : VersionListEntry.shortDate(detail.currentVersion.createdAt);
            if (created != null && !created.isEmpty()) {
                third.append(created).append(" 创建 · ");
            }
        }
        third.append("当前版本 v").append(card.versionNumber);
        if (!loading && detail != null && detail.engagement != null) {
            third.append(" · 浏览 ").append(detail.engagement.viewCount)
                    .append(" · 下载 ").append(detail.engagement.downloadCount)
                    .append(" · 收藏 ").append(detail.engagement.favouriteCount);
        }
        drawClipped(ctx, textX, y, available, third.toString(), Color.TEXT_DIM);
    }

    /**
     * Skipped when expanded. Without an analysis, a hint is shown only after loading finishes.
     */
    private void renderStats(RenderContext ctx) {
        if (materialsExpanded) {
            return;
        }
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        if (analysis == null) {
            String hint = loading ? "" : "站点暂未提供尺寸与材料分析（可能仍在处理，或源文件过大）";
            if (!hint.isEmpty()) {
                drawClipped(ctx, 10, statsTop(), Geometry.listWidth(this.f_96543_), hint, Color.TEXT_DIM);
            }
            return;
        }
        int y = statsTop();
        int col1 = 10;
        // The second column sits at x = 160.
        int col2 = 10 + STAT_COLUMN_2;
        drawStat(ctx, col1, y, "尺寸", analysis.displayDimensions());
        drawStat(ctx, col2, y, "方块", analysis.visibleBlockCount + " / " + analysis.sourceBlockCount);
        y += STAT_LINE_HEIGHT;
        drawStat(ctx, col1, y, "调色板", String.valueOf(analysis.paletteSize));
        drawStat(ctx, col2, y, "方块实体", analysis.tileEntityCount + " · 实体 " + analysis.entityCount);

        // The optional third row lands at statsTop + 22.
        if (!analysis.namespaces().isEmpty()) {
            y += STAT_LINE_HEIGHT;
            drawStat(ctx, col1, y, "涉及模组", String.join("、", analysis.namespaces()));
        }
    }

    /**
     * The value starts after the label, which counts as at least 24 px wide, plus an 8 px gap: a
     * 30 px label puts the value at x + 38.
     */
    private static void drawStat(RenderContext ctx, int x, int y, String label, String value) {
        ctx.drawText(label, x, y, Color.TEXT_DIM, true);
        int valueX = x + Math.max(ctx.textWidth(label), 24) + 8;
        ctx.drawText(value, valueX, y, Color.TEXT, true);
    }

    /**
     * Collapsed, this draws the materials title and the inline rows. Expanded, it draws only the
     * title and the column headers, because the rows come from materialList.
     */
    private void renderMaterials(RenderContext ctx, int right) {
        TrustedAnalysis analysis = detail == null ? null : detail.trustedAnalysis;
        if (analysis == null || analysis.materials().isEmpty()) {
            return;
        }
        int[] layout = computeLayout();
        int rows = layout[2];
        // A title height of 0 means there are no materials, so nothing is drawn.
        if (layout[1] == 0) {
            return;
        }
        List<TrustedAnalysis.Material> materials = this.sortedMaterials;
        // Uses the site-provided kind count when present, otherwise the number of listed
        // materials.
        int total = analysis.materialKindCount == null ? materials.size() : analysis.materialKindCount.intValue();
        int y = layout[0];
        // The limited title is used only when some but not all materials fit, for example 2 of 20.
        String header = rows > 0 && rows < materials.size()
                ? Strings.tr("netschematic.detail.materials.limited", total, rows)
                : Strings.tr("netschematic.detail.materials", total);
        ctx.drawText(header, 10, y, Color.TEXT, true);
        y += layout[1];

        if (materialsExpanded) {
            renderMaterialColumns(ctx, layout[8]);
            return;
        }

        int countColumnWidth = 54;
        for (int i = 0; i < rows; i++) {
            // Reads the count-sorted list, so the inline rows show the largest counts first.
            TrustedAnalysis.Material material = materials.get(i);
            String count = "×" + material.count;
            // Names are clipped to leave a 54 px count column plus a 6 px gap: with right = 310,
            // that leaves 240 px. Counts are right-aligned 2 px inside right.
            int nameWidth = right - 10 - countColumnWidth - 6;
            drawClipped(ctx, 10 + 4, y, nameWidth, material.blockId, Color.TEXT_DIM);
            ctx.drawText(count, right - ctx.textWidth(count) - 2, y, Color.TEXT_DIM, true);
            y += MATERIAL_LINE_HEIGHT;
        }
    }

    private void renderVersionsHeader(RenderContext ctx, int right) {
        if (materialsExpanded) {
            return;
        }
        int y = computeLayout()[3];
        // A 1 px separator drawn 4 px above the versions title.
        ctx.fill(10, y - 4, Geometry.listWidth(this.f_96543_), 1, Color.SEPARATOR);
        ctx.drawText("历史版本（" + versions.size() + "）", 10, y, Color.TEXT, true);
    }

    /**
     * Nothing is drawn, not even the separator, while the status is empty.
     */
    private void renderStatusBar(RenderContext ctx) {
        if (status.isEmpty()) {
            return;
        }
        int y = Geometry.statusBarY(this.f_96544_);
        ctx.fill(0, y - 1, this.f_96543_, 1, Color.SEPARATOR);
        drawClipped(ctx, 10, y + 2, Geometry.listWidth(this.f_96543_), status, statusColor);
    }

    /**
     * Skips null or empty text and non-positive widths. The clip height is one header line plus 1
     * px.
     */
    private static void drawClipped(RenderContext ctx, int x, int y, int width, String text, int color) {
        if (text == null || text.isEmpty() || width <= 0) {
            return;
        }
        ctx.pushScissor(x, y, width, HEADER_LINE_HEIGHT + 1);
        try {
            ctx.drawText(text, x, y, color, true);
        } finally {
            ctx.popScissor();
        }
    }

    /**
     * Maps the two known attribution values; null and any other value read as an unknown source.
     */
    private static String attributionText(String attribution) {
        if (attribution == null) {
            return "来源未知";
        }
        switch (attribution) {
            case "original": return "原创";
            case "repost": return "转载";
            default: return "来源未知";
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    WidgetList<VersionListEntry> versionListForTesting() {
        return this.versionList;
    }

    BlueprintDetail detailForTesting() {
        return this.detail;
    }

    String statusText() {
        return this.status;
    }

    boolean isLoading() {
        return this.loading;
    }

    /**
     * Exposes the nine-slot array described at computeLayout.
     */
    int[] computeLayoutForTesting() {
        return computeLayout();
    }

    int materialRowsForTesting() {
        return materialRows();
    }
}
