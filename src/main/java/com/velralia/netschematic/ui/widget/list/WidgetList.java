/*
 * Shows ListEntry rows in a clipped viewport whose scroll bar value counts whole rows, not pixels.
 * rowOffsets holds the cumulative row tops. It is rebuilt by ensureLayout whenever layoutDirty is
 * set, and boundaryAt binary-searches it to turn a pixel into a row. syncScrollBar derives the
 * maximum scroll row and the count of fully visible rows, and it runs after any data or size
 * change. A left press selects a row, detects double clicks and remembers the row, and the
 * matching release forwards onClick to that entry. Wheel input collects fractional notches into
 * whole rows and can ease the pixel offset through a Motion, while displayedOffset decides between
 * the eased offset and the exact row top.
 */
package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.Motion;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.widget.Widget;
import com.velralia.netschematic.ui.widget.WidgetScrollBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scrollable list of {@link ListEntry} rows backed by its own {@link WidgetScrollBar}.
 * Variable row heights are supported: the row-offset table is recomputed lazily after
 * the rows change or {@link #invalidateLayout()} is called.
 */
public class WidgetList<T extends ListEntry> extends Widget {

    /** One mouse-wheel notch maps to this many rows. */
    public static final int SCROLL_WHEEL_STEP = 3;
    /**
     * Two left presses on the same selectable row within this many milliseconds count as a double
     * click.
     */
    private static final long DOUBLE_CLICK_MS = 350L;
    /** How many rows from the end trigger the {@code onReachEnd} callback. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    /**
     * The widget keeps its own copy of the rows, so changes to the caller's list after setEntries
     * do not reach it.
     */
    private final List<T> entries = new ArrayList<>();
    private final WidgetScrollBar scrollBar = new WidgetScrollBar();

    /**
     * When present, the footer occupies row index entries.size(). setSelectedIndex never accepts
     * that index, so the footer can never be the selection.
     */
    private ListEntry footer;
    private int selectedIndex = -1;
    private int hoveredIndex = -1;
    /**
     * This is the row under the last left press, waiting for the matching release. Wheel scrolling
     * and double clicks clear it, so no click is delivered afterwards.
     */
    private int pressedIndex = -1;
    private long lastClickTime;
    private int lastClickIndex = -1;

    private Runnable onSelectionChange;
    private Runnable onReachEnd;
    private Runnable onActivate;
    /**
     * This latch stops onReachEnd from firing on every frame while the end stays in view.
     */
    private boolean reachEndFired;

    /* Cumulative row tops; long lists stay cheap to hit-test and update scrollbar range. */
    private int[] rowOffsets = new int[]{0};
    /**
     * It starts true so the first query builds the offset table.
     */
    private boolean layoutDirty = true;
    /**
     * This is the number of rows that fit completely when scrolled to the top. With rows of 20 px
     * and a height of 70 the offsets are 0, 20, 40, 60 and 80, so the value is 3.
     */
    private int completeRows;

    private boolean smoothScrolling;
    private boolean wheelAnimating;
    /**
     * This is the scroll bar row that the current animation eases towards. The animation is
     * dropped once the scroll bar value no longer matches it.
     */
    private int wheelTarget;
    private final Motion scrollMotion = new Motion();
    /**
     * This holds the fractional wheel rows not yet applied, carried over between events.
     */
    private double wheelRemainder;

    /**
     * Pixel-smooth wheel scrolling. Off by default: one wheel notch jumps
     * {@link #SCROLL_WHEEL_STEP} rows at once. Turning it on eases to the same target
     * instead. Drag and keyboard scrolling stay immediate.
     */
    public void setSmoothScrolling(boolean smooth) {
        this.smoothScrolling = smooth;
        // Cancelling any running ease makes displayedOffset fall back to the exact row top
        // straight away.
        this.wheelAnimating = false;
    }

    /**
     * Marks the row-offset table stale, e.g. after entry heights changed.
     */
    public void invalidateLayout() {
        layoutDirty = true;
        // syncScrollBar calls ensureLayout, so the table is rebuilt here at once rather than at
        // the next render.
        syncScrollBar();
    }

    public WidgetList(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        layoutScrollBar();
        // An empty list cannot scroll, so the maximum starts at zero until rows are added.
        this.scrollBar.setMaxValue(0);
    }

    /**
     * Places the scrollbar in the band on the right edge of the widget.
     */
    private void layoutScrollBar() {
        scrollBar.setBounds(
                Geometry.scrollBarX(this.x, this.width),
                Geometry.scrollBarY(this.y),
                Geometry.SCROLLBAR_WIDTH,
                Geometry.scrollBarHeight(this.height)
        );
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        layoutScrollBar();
        syncScrollBar();
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        // Unlike setSize, moving the widget does not change how many rows fit, so only the scroll
        // bar is repositioned.
        layoutScrollBar();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        layoutScrollBar();
        syncScrollBar();
    }

    /**
     * Replaces the data set and resets scroll state. Selection is cleared because indices
     * no longer map to anything meaningful.
     */
    public void setEntries(List<T> newEntries) {
        entries.clear();
        // A null list is treated as empty.
        if (newEntries != null) {
            entries.addAll(newEntries);
        }
        selectedIndex = -1;
        hoveredIndex = -1;
        pressedIndex = -1;
        lastClickIndex = -1;
        reachEndFired = false;
        layoutDirty = true;
        wheelAnimating = false;
        wheelRemainder = 0.0;
        // Scroll row 0 is valid for any row count, so it is safe to set before the new maximum is
        // computed.
        scrollBar.setValue(0);
        syncScrollBar();
    }

    /**
     * Appends rows without disturbing the user's scroll position.
     */
    public void appendEntries(List<T> moreEntries) {
        if (moreEntries == null || moreEntries.isEmpty()) {
            return;
        }
        entries.addAll(moreEntries);
        layoutDirty = true;
        // New rows may push the end away, so the reach-end trigger is re-armed while selection and
        // scroll are kept.
        reachEndFired = false;
        syncScrollBar();
    }

    public List<T> entries() {
        return Collections.unmodifiableList(entries);
    }

    public int entryCount() {
        return entries.size();
    }

    public T entryAt(int index) {
        // Returns null for an index out of range instead of throwing.
        return index < 0 || index >= entries.size() ? null : entries.get(index);
    }

    public int rowCount() {
        return entries.size() + (footer != null ? 1 : 0);
    }

    /**
     * Sets an extra row drawn after the real entries, or removes it when {@code null}.
     */
    public void setFooter(ListEntry footer) {
        // Heights are compared in their clamped form. Swapping one footer for another of the same
        // height leaves every offset valid, so no rebuild is done.
        int oldPixels = this.footer == null ? 0 : Math.max(1, this.footer.height());
        int newPixels = footer == null ? 0 : Math.max(1, footer.height());
        this.footer = footer;
        if (oldPixels != newPixels) {
            layoutDirty = true;
            syncScrollBar();
        }
    }

    public ListEntry footer() {
        return footer;
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public T selectedEntry() {
        return entryAt(selectedIndex);
    }

    /**
     * Selects a row programmatically and fires the selection callback if it changed.
     */
    public void setSelectedIndex(int index) {
        // Any index outside the real entries, the footer's included, becomes -1. The callback runs
        // only when the stored value actually changes.
        int safe = (index < 0 || index >= entries.size()) ? -1 : index;
        if (safe == selectedIndex) {
            return;
        }
        selectedIndex = safe;
        if (onSelectionChange != null) {
            onSelectionChange.run();
        }
    }

    public void setOnSelectionChange(Runnable callback) {
        this.onSelectionChange = callback;
    }

    public void setOnReachEnd(Runnable callback) {
        this.onReachEnd = callback;
    }

    public void setOnActivate(Runnable callback) {
        this.onActivate = callback;
    }

    public WidgetScrollBar scrollBar() {
        return scrollBar;
    }

    public int rowHeight(int index) {
        if (index < 0) {
            return 0;
        }
        if (index < entries.size()) {
            // Every row takes at least 1 px, so the offsets strictly increase and boundaryAt maps
            // each pixel to exactly one row.
            return Math.max(1, entries.get(index).height());
        }
        if (index == entries.size() && footer != null) {
            return Math.max(1, footer.height());
        }
        return 0;
    }

    private ListEntry rowAt(int index) {
        if (index < 0) {
            return null;
        }
        if (index < entries.size()) {
            return entries.get(index);
        }
        return index == entries.size() ? footer : null;
    }

    public int rowTop(int index) {
        ensureLayout();
        // The index is clamped to [0, rowCount], so rowTop(rowCount()) gives the total content
        // height.
        return rowOffsets[Math.max(0, Math.min(index, rowCount()))];
    }

    public int contentHeight() {
        return rowTop(rowCount());
    }

    public int visibleRowCount() {
        ensureLayout();
        return completeRows;
    }

    public int contentWidth() {
        // The result is kept at 1 or more even when the widget is narrower.
        return Math.max(1, width - 9);
    }

    /**
     * Recomputes the maximum scroll value (in rows) and the total content height for the
     * current viewport.
     */
    private void syncScrollBar() {
        ensureLayout();
        completeRows = boundaryAt(Math.max(0, height));
        int contentHeight = rowOffsets[rowCount()];
        int maxScroll = 0;
        // When the content fits in the viewport, the maximum scroll stays 0.
        if (contentHeight > height && rowCount() > 0) {
            // This finds the first row whose top is at or past contentHeight - height, so
            // scrolling there shows the last row in full. With five rows of 20 px and a height of
            // 70, the target is 30. boundaryAt gives 1, whose top of 20 is below 30, so the
            // maximum becomes 2, and the view from 40 to 110 covers the end at 100.
            maxScroll = boundaryAt(Math.max(0, contentHeight - height));
            if (rowOffsets[maxScroll] < contentHeight - height) {
                maxScroll++;
            }
            // The cap keeps the maximum a valid row index.
            maxScroll = Math.min(maxScroll, rowCount() - 1);
        }
        scrollBar.setMaxValue(maxScroll);
        scrollBar.setTotalContentHeight(contentHeight);
    }

    private void ensureLayout() {
        if (!layoutDirty) {
            return;
        }
        // The array has rowCount + 1 slots. Slot 0 is 0 and the last slot is the total height.
        rowOffsets = new int[rowCount() + 1];
        for (int index = 0; index < rowCount(); index++) {
            rowOffsets[index + 1] = rowOffsets[index] + rowHeight(index);
        }
        layoutDirty = false;
        completeRows = boundaryAt(Math.max(0, height));
    }

    /**
     * Returns the largest i in [0, rowCount] with rowOffsets[i] <= pixel, which is the row
     * containing that pixel or rowCount past the end. With offsets 0, 20 and 40, pixel 25 gives 1.
     * Rounding the midpoint up keeps low moving forward so the loop ends.
     */
    private int boundaryAt(int pixel) {
        int low = 0;
        int high = rowCount();
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (rowOffsets[middle] <= pixel) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    private int displayedOffset() {
        // The eased pixel value is used only while smooth scrolling is running towards the scroll
        // bar's current value and no drag is under way. Otherwise the view sits exactly on the top
        // of the current row.
        if (!smoothScrolling || !wheelAnimating
                || scrollBar.value() != wheelTarget || scrollBar.isDragging()) {
            return rowTop(scrollBar.value());
        }
        return (int) Math.round(scrollMotion.value());
    }

    /**
     * Computes the row index under a window Y coordinate. Returns -1 outside the widget,
     * below the last row, or for a row cut off by the bottom edge.
     */
    public int indexAt(int mouseY) {
        if (mouseY < y || mouseY >= bottom()) {
            return -1;
        }
        ensureLayout();
        int offset = displayedOffset();
        // The mouse Y becomes a content pixel. With y 100, offset 20 and rows of 20 px, mouseY 150
        // maps to pixel 70, which is row 3, and its bottom at 160 is within a bottom of 170, so
        // row 3 is returned.
        int index = boundaryAt(mouseY - y + offset);
        if (index >= rowCount()) {
            return -1;
        }
        int rowBottom = y + rowOffsets[index + 1] - offset;
        if (rowBottom > bottom()) {
            return -1;
        }
        return index;
    }

    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        if (!enabled || !visible) {
            return false;
        }
        // Scroll-bar grabs have priority so its drag works even when an entry is underneath.
        if (scrollBar.isMouseOver(mouseX, mouseY)) {
            // Grabbing the scroll bar ends any wheel ease so the drag controls the view directly.
            wheelAnimating = false;
            return scrollBar.onMouseDown(mouseX, mouseY, button);
        }
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        int index = indexAt(mouseY);
        if (index < 0) {
            return true; // Empty space below rows is still ours to consume.
        }
        ListEntry entry = rowAt(index);
        if (entry == null) {
            return true;
        }
        EntryRenderState state = stateFor(index, mouseX, mouseY);
        // A right click goes to the entry without selecting it or starting a press.
        if (button == 1) {
            entry.onRightClick(state);
            return true;
        }
        if (button != 0) {
            return true;
        }
        // The press is stored even for rows that cannot be selected, so their onClick still runs
        // on release.
        pressedIndex = index;
        if (!entry.isSelectable()) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Click times are recorded only for selectable rows, so a press on another row in between
        // breaks the pair.
        boolean doubleClick = index == lastClickIndex && (now - lastClickTime) <= DOUBLE_CLICK_MS;
        lastClickTime = now;
        lastClickIndex = index;
        // Selecting before the double-click handling means the selection callback has already run
        // when activation happens.
        setSelectedIndex(index);
        if (doubleClick) {
            // This pair is consumed by activation; the next press must start a new pair.
            pressedIndex = -1;
            lastClickIndex = -1;
            // onActivate runs only when the entry does not handle the double click itself.
            if (!entry.onDoubleClick(state) && onActivate != null) {
                onActivate.run();
            }
        }
        return true;
    }

    @Override
    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        // The scroll bar always receives the release, so a drag ends even when the pointer is
        // outside. The pending press is cleared whatever happens next.
        scrollBar.onMouseUp(mouseX, mouseY, button);
        int pressed = pressedIndex;
        pressedIndex = -1;
        // A click is delivered only if the left button is released on the same row it was pressed
        // on, and not over the scroll bar. Dragging off the row cancels it.
        if (pressed < 0 || button != 0 || !isMouseOver(mouseX, mouseY)
                || scrollBar.isMouseOver(mouseX, mouseY) || indexAt(mouseY) != pressed) {
            return false;
        }
        ListEntry entry = rowAt(pressed);
        return entry != null && entry.onClick(stateFor(pressed, mouseX, mouseY), mouseX, mouseY, button);
    }

    @Override
    public boolean onMouseScroll(int mouseX, int mouseY, double amount) {
        if (!enabled || !visible || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Zero, NaN and infinite amounts are consumed without moving the view.
        if (amount == 0.0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            return true;
        }
        int fromOffset = displayedOffset();
        wheelRemainder -= amount * SCROLL_WHEEL_STEP;
        // A positive amount scrolls up. Casting to int cuts toward zero, so fractions carry in
        // both directions: 0.5 twice gives -1.5, which is 1 row up with -0.5 kept, and then -2.0,
        // which is 2 rows up.
        int rows = (int) wheelRemainder;
        wheelRemainder -= rows;
        if (rows != 0) {
            // Start from what the user currently sees, then ease to the next clamped target.
            if (!wheelAnimating) {
                // An ease that is already running keeps its current position and only changes its
                // target.
                scrollMotion.snap(fromOffset, System.nanoTime());
            }
            scrollBar.offsetValue(rows);
            // The target is read back from the scroll bar after the move, not computed here.
            wheelTarget = scrollBar.value();
            // Without smooth scrolling no animation starts, and displayedOffset jumps straight to
            // the new row.
            wheelAnimating = smoothScrolling;
            // Scrolling moves a different row under the pointer, so a pending press must not turn
            // into a click.
            pressedIndex = -1;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, int modifiers) {
        if (!enabled || !visible) {
            return false;
        }
        // Any key, even one that is not handled, stops the wheel ease.
        wheelAnimating = false;
        // A page moves half the fully visible rows, at least 1, so 7 visible rows gives 3.
        int pageSize = Math.max(1, visibleRowCount() / 2);
        switch (keyCode) {
            case 265: // up
                moveSelection(-1);
                return true;
            case 264: // down
                moveSelection(1);
                return true;
            case 266: // page up
                moveSelection(-pageSize);
                return true;
            case 267: // page down
                moveSelection(pageSize);
                return true;
            case 268: // home
                scrollBar.setValue(0);
                // Home and End set the scroll and the selection directly rather than going through
                // scrollToIndex.
                setSelectedIndex(entries.isEmpty() ? -1 : 0);
                return true;
            case 269: // end
                scrollBar.setValue(scrollBar.maxValue());
                setSelectedIndex(entries.isEmpty() ? -1 : entries.size() - 1);
                return true;
            case 257: // enter
                // Enter is consumed only when there is a real selected entry to activate.
                if (onActivate != null && selectedEntry() != null) {
                    onActivate.run();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void moveSelection(int delta) {
        if (entries.isEmpty()) {
            return;
        }
        // With no selection, the first move selects row 0 whatever the direction or size.
        if (selectedIndex < 0) {
            setSelectedIndex(0);
            scrollToIndex(0);
            return;
        }
        // The result is clamped to the real entries, so keyboard moves never land on the footer.
        int next = Math.max(0, Math.min(entries.size() - 1, selectedIndex + delta));
        setSelectedIndex(next);
        scrollToIndex(next);
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTick) {
        if (!visible || height <= 0 || width <= 0) {
            return;
        }
        // Rebuilding here keeps the offset table and the scroll maximum in step before anything is
        // drawn.
        if (layoutDirty) {
            syncScrollBar();
        }
        scrollBar.handleDrag(mouseY, scrollBar.barTravel(scrollBar.barHeight()));
        if (wheelAnimating) {
            // A scroll bar change that did not come from the wheel, such as a drag, a key or
            // setValue, cancels the ease so the view jumps to the exact row.
            if (scrollBar.value() != wheelTarget || scrollBar.isDragging()) {
                wheelAnimating = false;
            } else {
                double targetPixels = rowTop(wheelTarget);
                double current = scrollMotion.update(targetPixels, System.nanoTime());
                // The ease ends once the eased value equals the target row's top.
                if (current == targetPixels) {
                    wheelAnimating = false;
                }
            }
        }
        int rowWidth = contentWidth();
        // The hovered row is worked out during render, so tooltip() reports the row from the last
        // frame.
        hoveredIndex = isMouseOver(mouseX, mouseY) && !scrollBar.isMouseOver(mouseX, mouseY)
                ? indexAt(mouseY) : -1;
        // Clipping to contentWidth keeps rows from painting over the scroll bar band.
        ctx.pushScissor(x, y, rowWidth, height);
        try {
            int offset = displayedOffset();
            int first = boundaryAt(offset);
            // The first row can start above the viewport. With an offset of 30 and rows of 20 px,
            // row 1 is drawn at y - 10 and the scissor hides the top part.
            int drawY = y + rowOffsets[first] - offset;
            for (int index = first; index < rowCount(); index++) {
                int rowHeight = rowHeight(index);
                // Drawing stops at the first row that starts at or below the bottom edge.
                if (drawY >= bottom()) {
                    break;
                }
                ListEntry entry = rowAt(index);
                if (entry != null) {
                    entry.render(ctx, stateFor(index, mouseX, mouseY, drawY, rowHeight));
                }
                drawY += rowHeight;
            }
        } finally {
            ctx.popScissor();
        }
        // The scroll bar is shown only when there is something to scroll.
        if (scrollBar.maxValue() > 0) {
            scrollBar.render(ctx, mouseX, mouseY, partialTick);
        }
        // This runs after every drawn frame, so the callback sees the offset that was just shown.
        checkReachEnd();
    }

    private EntryRenderState stateFor(int index, int mouseX, int mouseY) {
        // The draw position follows the offset currently shown, eased or not.
        int drawY = y + rowTop(index) - displayedOffset();
        return stateFor(index, mouseX, mouseY, drawY, rowHeight(index));
    }

    private EntryRenderState stateFor(int index, int mouseX, int mouseY, int drawY, int rowHeight) {
        ListEntry entry = rowAt(index);
        // A missing entry counts as selectable.
        boolean selectable = entry == null || entry.isSelectable();
        return new EntryRenderState(
                index, x, drawY, contentWidth(), rowHeight,
                index == selectedIndex,
                index == hoveredIndex,
                (index & 1) == 1,
                selectable,
                mouseX, mouseY
        );
    }

    private void checkReachEnd() {
        if (onReachEnd == null || reachEndFired || entries.isEmpty()) {
            return;
        }
        // This is the row at the viewport's bottom pixel. With ten rows of 20 px, a height of 70
        // and an offset of 80, it is row 7, which meets 10 - 3 and fires. A list of three rows or
        // fewer fires on its first render.
        int last = boundaryAt(displayedOffset() + height);
        if (last >= entries.size() - LOAD_MORE_THRESHOLD) {
            // Fire at most once per "end reached" episode; resetReachEnd() or appending
            // entries re-arms the trigger.
            reachEndFired = true;
            onReachEnd.run();
        }
    }

    /**
     * Re-arms the end-of-list trigger.
     */
    public void resetReachEnd() {
        reachEndFired = false;
    }

    @Override
    public List<String> tooltip() {
        // rowAt(-1) returns null, so an empty list is returned when nothing is hovered.
        ListEntry entry = rowAt(hoveredIndex);
        if (entry == null) {
            return Collections.emptyList();
        }
        // The state is built with mouse 0, 0 because tooltips take no pointer position.
        return entry.tooltip(stateFor(hoveredIndex, 0, 0));
    }

    public int hoveredIndex() {
        return hoveredIndex;
    }

    /**
     * Resets selection and the scroll position without discarding the entry data.
     */
    public void resetInteraction() {
        // The selection callback is not run here, and the entries and the offset table stay as
        // they are.
        selectedIndex = -1;
        hoveredIndex = -1;
        pressedIndex = -1;
        lastClickIndex = -1;
        reachEndFired = false;
        wheelAnimating = false;
        wheelRemainder = 0.0;
        scrollBar.setValue(0);
    }

    /**
     * Scrolls just enough to bring the given row fully into the viewport.
     */
    public void scrollToIndex(int index) {
        if (index < 0 || index >= rowCount()) {
            return;
        }
        // A row above the view becomes the top row.
        if (index < scrollBar.value()) {
            scrollBar.setValue(index);
        } else if (rowTop(index + 1) > rowTop(scrollBar.value()) + height) {
            // For a row below the view, this finds the smallest top row that still shows the row's
            // bottom. With rows of 20 px, a height of 70 and index 5, the minimum is 50,
            // boundaryAt gives 2 at 40, which bumps to 3, so the view is 60 to 130. Capping at the
            // index shows the top of a row taller than the viewport.
            int minimum = rowTop(index + 1) - height;
            int first = boundaryAt(Math.max(0, minimum));
            if (rowTop(first) < minimum) {
                first++;
            }
            scrollBar.setValue(Math.min(index, first));
        }
    }
}
