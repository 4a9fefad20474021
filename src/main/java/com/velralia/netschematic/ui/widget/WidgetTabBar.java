package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A horizontal bar of selectable tabs, for switching between views inside a single panel.
 *
 * <p>Each tab carries an id, a label, an enabled flag (disabled tabs are greyed out and do nothing) and
 * a {@linkplain Tab#setLocked(boolean) locked} flag — a locked tab is still drawn as a normal tab but
 * shows a padlock glyph, cannot be selected, and notifies {@link LockedTabListener} instead.</p>
 *
 * <p>Use {@link #layout(RenderContext)} to pack the tabs (text width + padding), scale them down if they
 * overflow the bar, and right-align the group. The packed total width is returned so a host can place an
 * adjacent widget next to it. {@link #layout(RenderContext)} is expected each frame before
 * {@link #render}, since labels can change.</p>
 */
public class WidgetTabBar extends Widget {

    /** Horizontal padding on each side of a tab label at full size. */
    private static final int CONTENT_PADDING = 8;
    /** The most compact padding a tab falls back to only once labels no longer fit full-size. */
    private static final int MIN_CONTENT_PADDING = 3;
    /**
     * Gap in pixels between neighbouring tabs; it is counted in every width sum and in the tab
     * positions.
     */
    private static final int SEPARATOR = 2;
    /**
     * Floor for a tab shrunk by proportional scaling, so every tab keeps a clickable sliver.
     */
    private static final int MIN_TAB_WIDTH = 4;

    private static final int BACKGROUND_COLOUR = 0xFF1C2630;
    private static final int HOVER_BACKGROUND_COLOUR = 0xFF2B3A47;
    private static final int SELECTED_BACKGROUND_COLOUR = 0xFF30495C;
    private static final int DISABLED_BACKGROUND_COLOUR = 0xFF1D2630;
    private static final int BORDER_COLOUR = 0xFF1C2630;
    private static final int SELECTED_BORDER_COLOUR = 0xFF75C7E6;
    private static final int ENABLED_TEXT_COLOUR = 0xFFE8EDF3;
    private static final int DISABLED_TEXT_COLOUR = 0xFF68798A;

    /** Selection callback for tabs that are enabled and not locked. */
    public interface SelectionListener {
        void onTabSelected(String id);
    }

    /** Fired when a locked tab is clicked. */
    public interface LockedTabListener {
        void onLockedTabClicked(String id);
    }

    /** One tab: identity, label, and state. Laid out into {@link #tabX}/{@link #tabWidth} by {@link WidgetTabBar#layout}. */
    public static final class Tab {

        private final String id;
        private String label;
        private boolean enabled = true;
        private boolean locked;

        /** Laid-out bounds; meaningful only after {@link WidgetTabBar#layout} has run. */
        private int tabX;
        private int tabWidth;

        public Tab(String id, String label) {
            this.id = id;
            this.label = label == null ? "" : label;
        }

        public String id() {
            return this.id;
        }

        public String label() {
            return this.label;
        }

        /** Updates the label; remember to {@link WidgetTabBar#layout} again before the next render. */
        public Tab setLabel(String label) {
            this.label = label == null ? "" : label;
            return this;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public Tab setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public boolean isLocked() {
            return this.locked;
        }

        public Tab setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public int tabX() {
            return this.tabX;
        }

        public int tabWidth() {
            return this.tabWidth;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private String selectedId;
    private SelectionListener selectionListener;
    private LockedTabListener lockedTabListener;
    private boolean rightAligned = true;

    /** Recomputed by every {@link #render}. */
    private int hoveredIndex = -1;

    /**
     * Creates the bar; tabs are added after construction, then one {@link #layout} call fixes geometry.
     *
     * @param x      left edge of the bar
     * @param y      top edge of the bar
     * @param width  the width the host allotted; {@link #layout} packs the tabs into it, shrinking the
     *               padding and then the tabs themselves to fit
     * @param height the bar height
     */
    public WidgetTabBar(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Adds an unlocked, enabled tab; the first such tab becomes the initial selection. */
    public WidgetTabBar addTab(String id, String label) {
        this.tabs.add(new Tab(id, label));
        if (this.selectedId == null) {
            // Selection is stored by id only; adding a duplicate id does not change it, and tab()
            // always finds the first tab with that id.
            this.selectedId = id;
        }
        return this;
    }

    /** Adds a locked tab — drawn with a padlock, never selectable. */
    public WidgetTabBar addLockedTab(String id, String label) {
        // Added directly, not through addTab, so a locked tab never becomes the selection.
        this.tabs.add(new Tab(id, label));
        // Goes through the id lookup, so when the id is already taken the earlier tab gets locked,
        // not the one just added.
        Tab tab = tab(id);
        if (tab != null) {
            tab.setLocked(true);
        }
        return this;
    }

    /** The tab with the given id, or {@code null} when it is not on the bar. */
    public Tab tab(String id) {
        for (Tab tab : this.tabs) {
            // A null tab id throws here, since equals is called on the stored id.
            if (tab.id().equals(id)) {
                return tab;
            }
        }
        return null;
    }

    public List<Tab> tabs() {
        return Collections.unmodifiableList(this.tabs);
    }

    /** Removes every tab and clears the selection. */
    public WidgetTabBar clearTabs() {
        this.tabs.clear();
        this.selectedId = null;
        // Stale hover indices would point past the now empty list until the next render recomputes
        // them.
        this.hoveredIndex = -1;
        return this;
    }

    public String selectedId() {
        return this.selectedId;
    }

    public void setOnSelectionChange(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setOnLockedTabClicked(LockedTabListener listener) {
        this.lockedTabListener = listener;
    }

    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }

    /**
     * Selects the tab with the given id, firing {@link SelectionListener}. A tab that is missing, disabled,
     * locked, or already selected is ignored (no re-fire on a redundant click).
     */
    public void select(String id) {
        Tab tab = tab(id);
        if (tab == null || !tab.isEnabled() || tab.isLocked()) {
            return;
        }
        // Runs after the lookup, so id is non-null at this point.
        if (id.equals(this.selectedId)) {
            return;
        }
        this.selectedId = id;
        if (this.selectionListener != null) {
            this.selectionListener.onTabSelected(id);
        }
    }

    /** Sets the selection without firing {@link SelectionListener}; unknown ids are ignored. */
    public void selectSilently(String id) {
        if (tab(id) != null) {
            this.selectedId = id;
        }
    }

    /**
     * Packs the tabs into a row of content widths (text + padding), then — only when the row overflows the
     * bar — tightens the padding as a first resort and, failing even that, shrinks the tabs
     * proportionally. If the row is still wider than the bar, the {@linkplain #render scissor} clips the
     * overflow. The row is then right-aligned within the bar when
     * {@linkplain #setRightAligned(boolean) requested}, or anchored at the left edge otherwise.
     *
     * <p>Call once per frame before {@link #render}, since tab labels can change between frames.</p>
     *
     * @return the packed total width
     */
    public int layout(RenderContext ctx) {
        int padding = CONTENT_PADDING;
        // At full padding locked tabs also reserve room for the padlock; the tighter pass below
        // drops that reserve.
        boolean padToFit = true;
        int contentWidth = measure(ctx, padding, padToFit);

        if (contentWidth > this.width && !this.tabs.isEmpty()) {
            // First choice: tighten the padding while the labels stay readable.
            padding = MIN_CONTENT_PADDING;
            padToFit = false;
            contentWidth = measure(ctx, padding, padToFit);
        }

        // The contentWidth > 0 test guards the division in the scaling loop below.
        if (contentWidth > this.width && !this.tabs.isEmpty() && contentWidth > 0) {
            // Last resort: shrink the tabs themselves proportionally.
            int tabs = this.tabs.size();
            int separators = Math.max(0, tabs - 1) * SEPARATOR;
            // Space left for the tabs after the gaps, never below one pixel per tab.
            int primaryWidth = Math.max(tabs, this.width - separators);
            for (Tab tab : this.tabs) {
                // Each tab is scaled by primaryWidth / contentWidth, where contentWidth still
                // includes the gaps. Example: tabs 60 and 40 with one gap of 2 give content 102; a
                // bar of 80 leaves 78, so the tabs become 45 and 30. The MIN_TAB_WIDTH floor can
                // push the sum back past the bar.
                tab.tabWidth = Math.max(MIN_TAB_WIDTH, tab.tabWidth * primaryWidth / contentWidth);
            }
        }

        int packedWidth = 0;
        for (Tab tab : this.tabs) {
            packedWidth += tab.tabWidth;
        }
        // The returned width includes the gaps but not any padding outside the tabs.
        packedWidth += Math.max(0, this.tabs.size() - 1) * SEPARATOR;

        int tabX = this.rightAligned ? this.x + this.width - packedWidth : this.x;
        // A row wider than the bar would start left of x when right-aligned, so it is pinned to
        // the left edge and the overflow clips on the right.
        if (tabX < this.x) {
            tabX = this.x;
        }
        for (Tab tab : this.tabs) {
            tab.tabX = tabX;
            tabX += tab.tabWidth + SEPARATOR;
        }
        return packedWidth;
    }

    private int measure(RenderContext ctx, int padding, boolean padToFit) {
        int contentWidth = 0;
        for (Tab tab : this.tabs) {
            // Overwrites each tab's width as a side effect; layout depends on these values before
            // scaling them.
            tab.tabWidth = ctx.textWidth(tab.label()) + padding * 2 + (padToFit && tab.isLocked() ? LOCK_ICON_WIDTH + LOCK_ICON_GAP : 0);
            contentWidth += tab.tabWidth;
        }
        // Adds one SEPARATOR between each pair of tabs; an empty bar measures 0.
        return contentWidth + Math.max(0, this.tabs.size() - 1) * SEPARATOR;
    }

    /** The packed width of the tabs as last measured by {@link #layout}. */
    public int neededWidth() {
        int contentWidth = 0;
        for (Tab tab : this.tabs) {
            contentWidth += tab.tabWidth;
        }
        // Reads the widths cached by the last layout, so it is stale after label changes until
        // layout runs again.
        return contentWidth + Math.max(0, this.tabs.size() - 1) * SEPARATOR;
    }

    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        if (!this.enabled || !this.visible || button != 0) {
            return false;
        }
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        Tab tab = this.tabs.get(index);
        if (!tab.isEnabled()) {
            // Clicks on disabled tabs are still consumed, so they do not fall through to widgets
            // underneath.
            return true;
        }
        if (tab.isLocked()) {
            if (this.lockedTabListener != null) {
                this.lockedTabListener.onLockedTabClicked(tab.id());
            }
            return true;
        }
        select(tab.id());
        return true;
    }

    /** Index of the tab under the mouse, or {@code -1} when none. */
    private int indexAt(int mouseX, int mouseY) {
        // Rows above or below the bar never hit a tab, even though the tabs are laid out with x
        // positions only.
        if (mouseY < this.y || mouseY >= this.y + this.height) {
            return -1;
        }
        for (int i = 0; i < this.tabs.size(); i++) {
            Tab tab = this.tabs.get(i);
            // The hit test uses the laid-out bounds, so before the first layout every tab has
            // width 0 and nothing is hit.
            if (mouseX >= tab.tabX && mouseX < tab.tabX + tab.tabWidth) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!this.visible) {
            return;
        }
        this.hoveredIndex = indexAt(mouseX, mouseY);

        // Tabs must not bleed past the bar's allotted width when they are packed wider than it —
        // so everything drawn happens inside a scissor bounded by the bar's (x, y, width, height).
        ctx.pushScissor(this.x, this.y, Math.max(1, this.width), Math.max(1, this.height));
        try {
            renderTabs(ctx);
        } finally {
            ctx.popScissor();
        }
    }

    private void renderTabs(RenderContext ctx) {
        for (int i = 0; i < this.tabs.size(); i++) {
            Tab tab = this.tabs.get(i);
            boolean selected = tab.id().equals(this.selectedId);
            boolean hovered = i == this.hoveredIndex;

            int backgroundColour = !tab.isEnabled() ? DISABLED_BACKGROUND_COLOUR
                    : selected ? SELECTED_BACKGROUND_COLOUR
                    : hovered ? HOVER_BACKGROUND_COLOUR
                    : BACKGROUND_COLOUR;
            // Flat fill, border on top.
            ctx.fill(tab.tabX, this.y, tab.tabWidth, this.height, backgroundColour);
            ctx.outline(tab.tabX, this.y, tab.tabWidth, this.height,
                    selected ? SELECTED_BORDER_COLOUR : BORDER_COLOUR);
            // The selected tab gets a bright rule along its bottom edge.
            if (selected) {
                // The rule sits one pixel above the bottom border and inside the side borders.
                ctx.fill(tab.tabX + 1, this.y + this.height - 2, Math.max(0, tab.tabWidth - 2), 1, SELECTED_BORDER_COLOUR);
            }

            int textColour = tab.isEnabled() && !tab.isLocked()
                    ? ENABLED_TEXT_COLOUR
                    : DISABLED_TEXT_COLOUR;

            // The padlock and its gap are counted so that label plus icon centre together; a
            // negative result from a narrow cell starts the label left of the cell, where the
            // inner scissor clips it.
            int labelWidth = ctx.textWidth(tab.label()) + (tab.isLocked() ? LOCK_ICON_WIDTH + LOCK_ICON_GAP : 0);
            int labelX = tab.tabX + (tab.tabWidth - labelWidth) / 2;
            // Integer halving, so an odd leftover puts the text one pixel nearer the top.
            int labelY = this.y + (this.height - ctx.fontHeight()) / 2;

            // A label may be wider than its cell when the bar was packed narrowly; scissor the overshoot
            // rather than spilling over the next tab.
            ctx.pushScissor(tab.tabX + 1, this.y + 1, Math.max(1, tab.tabWidth - 2), Math.max(1, this.height - 2));
            try {
                ctx.drawText(tab.label(), labelX, labelY, textColour, true);
                if (tab.isLocked()) {
                    drawLockIcon(ctx, labelX + ctx.textWidth(tab.label()) + LOCK_ICON_GAP,
                            this.y + (this.height - LOCK_ICON_HEIGHT) / 2);
                }
            } finally {
                ctx.popScissor();
            }
        }
    }

    /**
     * These must match the shapes drawn by drawLockIcon; measure and renderTabs use them for
     * spacing.
     */
    private static final int LOCK_ICON_WIDTH = 7;
    private static final int LOCK_ICON_HEIGHT = 9;
    private static final int LOCK_ICON_GAP = 2;

    /** A 7×9 pixel padlock: 5-wide shackle over a 7-wide body, in the disabled text colour. */
    private static void drawLockIcon(RenderContext ctx, int x, int y) {
        int colour = DISABLED_TEXT_COLOUR;
        // Shackle: a hollow outline 5 wide, 4 tall.
        ctx.outline(x + 1, y, 5, 4, colour);
        // Body: a 7×5 filled slab.
        ctx.fill(x, y + 4, 7, 5, colour);
    }

    /** The tab currently under the mouse (populated by {@link #render}); {@code -1} when none. */
    public int hoveredIndex() {
        return this.hoveredIndex;
    }
}
