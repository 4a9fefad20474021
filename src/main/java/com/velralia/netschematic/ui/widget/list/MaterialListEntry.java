package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.core.model.TrustedAnalysis;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One aggregated material row — item icon, block id, count, percentage.
 *
 * <p>Column widths are derived from the localized header label plus the largest rendered value
 * in each column ({@link Columns#measure}), so a wider header, block id or number grows its
 * column rather than overlapping a neighbour.
 *
 * <p>Zebra striping and hover/selected feedback fill the whole row rect.
 */
public final class MaterialListEntry implements ListEntry {

    public static final int ROW_HEIGHT = 22;
    private static final int INSET = 4;
    private static final int ICON_SIZE = 16;
    private static final int ICON_TO_NAME = 20;
    private static final int COLUMN_GAP = 20;
    private static final int TEXT_Y_OFFSET = 7;

    private static final int BG_ODD = 0xA0101010;
    private static final int BG_EVEN = 0xA0303030;
    private static final int BG_HOVER_OR_SELECTED = 0xA0707070;
    private static final int COL_TEXT = 0xFFE8EDF3;
    private static final int COL_DIM = 0xFF9AAAB9;

    private final TrustedAnalysis.Material material;
    private final int index;
    private final Columns columns;

    public MaterialListEntry(TrustedAnalysis.Material material, int index, Columns columns) {
        this.material = material;
        this.index = index;
        this.columns = columns;
    }

    public TrustedAnalysis.Material material() {
        return material;
    }

    public int index() {
        return index;
    }

    @Override
    public int height() {
        return ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext ctx, EntryRenderState state) {
        // Row-wide highlight, not an icon-only fill.
        if (state.selected || state.hovered) {
            ctx.fill(state.x, state.y, state.width, state.height, BG_HOVER_OR_SELECTED);
        } else if (state.odd) {
            ctx.fill(state.x, state.y, state.width, state.height, BG_ODD);
        } else {
            ctx.fill(state.x, state.y, state.width, state.height, BG_EVEN);
        }
        int textY = state.y + TEXT_Y_OFFSET;
        int iconX = state.x + INSET;
        // The icon is centred on the fixed ROW_HEIGHT rather than state.height.
        ctx.drawItemIcon(material.blockId, iconX, state.y + (ROW_HEIGHT - ICON_SIZE) / 2);

        int nameX = iconX + ICON_TO_NAME;
        // The name column clip runs up to the count column less one gap, but is never narrower
        // than 20 px. On very narrow rows the name can therefore run past the count column's left
        // edge.
        int nameAvailable = Math.max(20, columns.countX(state) - nameX - COLUMN_GAP);
        ctx.pushScissor(nameX, state.y, nameAvailable, state.height);
        try {
            ctx.drawText(material.blockId, nameX, textY, COL_TEXT, true);
        } finally {
            ctx.popScissor();
        }

        String count = String.valueOf(material.count);
        // The count is right-aligned: its right edge sits at countX + countWidth.
        ctx.drawText(count, columns.countX(state) + columns.countWidth - ctx.textWidth(count), textY, COL_TEXT, true);
        String percent = columns.percentText(material);
        ctx.drawText(percent, columns.percentX(state) + columns.percentWidth - ctx.textWidth(percent), textY, COL_DIM,
                true);
    }

    @Override
    public List<String> tooltip(EntryRenderState state) {
        List<String> lines = new ArrayList<>(2);
        lines.add(material.blockId);
        lines.add(Strings.tr("netschematic.detail.material.tooltip", material.count, stacksText(material.count)));
        return Collections.unmodifiableList(lines);
    }

    /**
     * Stacks/remainder convenience: {@code 73} → {@code "1x64+9"}, {@code 64} → {@code "1x64"},
     * under one stack → the bare count ({@code "12"}).
     */
    public static String stacksText(long count) {
        long stacks = count / 64;
        long remainder = count % 64;
        if (stacks == 0) {
            return String.valueOf(count);
        }
        return remainder == 0 ? stacks + "x64" : stacks + "x64+" + remainder;
    }

    /**
     * Column geometry measured once from the localized headers and the largest rendered value,
     * then shared by every row. Values are right-aligned within {@code countWidth} and
     * {@code percentWidth}.
     */
    public static final class Columns {

        public final int nameWidth;
        public final int countWidth;
        public final int percentWidth;
        public final long maxCount;
        public final long totalCount;

        private Columns(int nameWidth, int countWidth, int percentWidth, long maxCount, long totalCount) {
            this.nameWidth = nameWidth;
            this.countWidth = countWidth;
            this.percentWidth = percentWidth;
            this.maxCount = maxCount;
            this.totalCount = totalCount;
        }

        /**
         * Measures the header labels and every row's values, and sums the counts into
         * {@link #totalCount}.
         */
        public static Columns measure(RenderContext ctx, List<TrustedAnalysis.Material> materials) {
            int nameWidth = ctx.textWidth(Strings.tr("netschematic.detail.column.item"));
            int countWidth = ctx.textWidth(Strings.tr("netschematic.detail.column.count"));
            int percentWidth = ctx.textWidth(Strings.tr("netschematic.detail.column.percent"));
            long maxCount = 0;
            long total = 0;
            for (TrustedAnalysis.Material m : materials) {
                nameWidth = Math.max(nameWidth, ctx.textWidth(m.blockId));
                countWidth = Math.max(countWidth, ctx.textWidth(String.valueOf(m.count)));
                if (m.count > maxCount) {
                    maxCount = m.count;
                }
                // The total is a long, so large counts add up without int overflow.
                total += m.count;
            }
            // Percentages are measured once the total is known, as the rows render them.
            for (TrustedAnalysis.Material m : materials) {
                percentWidth = Math.max(percentWidth, ctx.textWidth(percentText(m, total)));
            }
            return new Columns(nameWidth, countWidth, percentWidth, maxCount, total);
        }

        /** A row's share of the measured {@link #totalCount}, to one decimal place. */
        public String percentText(TrustedAnalysis.Material material) {
            return percentText(material, totalCount);
        }

        private static String percentText(TrustedAnalysis.Material material, long total) {
            // A total or count of zero or below shows a dash instead of dividing by zero.
            if (total <= 0 || material.count <= 0) {
                return "—";
            }
            // For example, a count of 73 out of 292 gives 25.0%. Locale.ROOT keeps the decimal
            // separator a dot in every locale.
            double percent = (double) material.count / total * 100.0;
            return String.format(Locale.ROOT, "%.1f%%", percent);
        }

        /** Left edge of the count column; counts are right-aligned within {@link #countWidth}. */
        public int countX(EntryRenderState state) {
            // This is derived from the same constants render uses, so the headers and rows stay
            // aligned.
            return state.x + INSET + ICON_TO_NAME + nameWidth + COLUMN_GAP;
        }

        /** Left edge of the percent column; values are right-aligned within {@link #percentWidth}. */
        public int percentX(EntryRenderState state) {
            return countX(state) + countWidth + COLUMN_GAP;
        }

        /**
         * True when even the widest possible row still fits inside {@code rowWidth}.
         */
        public boolean fits(int rowWidth) {
            // Measuring from x = 0 makes percentX the pixel offset inside the row. The columns fit
            // when that offset plus the percent width is at most rowWidth.
            return percentX(new EntryRenderState(0, 0, 0, rowWidth, ROW_HEIGHT, false, false, false, false, -1, -1))
                    + percentWidth <= rowWidth;
        }
    }
}
