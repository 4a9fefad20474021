package com.velralia.netschematic.ui;

/**
 * The screen's shared layout constants in one place.
 *
 * <p>Divided into sections: chrome margins; top chrome; scrollbar; buttons;
 * status bar and rows; and tabs.
 */
public final class Geometry
{
    // ===== Chrome margins / common spacing =====

    /** Left and right inset for UI elements relative to screen edge. */
    public static final int LIST_X = 10;
    public static final int LIST_Y = 24;
    public static final int LIST_SIDE_MARGIN = 10;
    /** Vertical space reserved below the result list for the action buttons and status bar. */
    public static final int LIST_BOTTOM_RESERVED = 64;

    // ===== Top chrome =====

    /** Filter-box Y coordinate, below the page title. */
    public static final int BROWSER_FILTER_Y = 24;
    /** List Y coordinate, below the filter box. */
    public static final int BROWSER_LIST_Y = 45;
    /** Width below which the browser moves its filter row and list further down. */
    public static final int BROWSER_COMPACT_WIDTH = 420;

    // ===== Scrollbar =====

    public static final int SCROLLBAR_WIDTH = 8;
    /**
     * Places the scrollbar one pixel inside the list's right margin.
     */
    public static final int SCROLLBAR_RIGHT_INSET = LIST_X - 1;
    public static final int SCROLLBAR_VERTICAL_INSET = 2;

    // ===== Buttons =====

    public static final int BUTTON_HEIGHT = 20;
    public static final int BUTTON_GAP = 4;
    /** Distance from the bottom of the screen to the top of the button row. */
    public static final int BUTTON_BAR_BOTTOM_OFFSET = 24;
    public static final int BUTTON_BAR_X = LIST_X;
    /** Pixels of horizontal padding added to a button's widest text label when the
     *  screen computes its width. */
    public static final int BUTTON_TEXT_PADDING = 10;
    /** Space kept between the right edge of the screen and the right-aligned
     *  button. */
    public static final int BUTTON_RIGHT_INSET = LIST_X;

    // ===== Status / message bar =====

    public static final int STATUS_BAR_HEIGHT = 12;
    public static final int STATUS_BAR_BOTTOM_OFFSET = 38;
    public static final int STATUS_BAR_TEXT_X = LIST_X;

    public static final int ROW_HEIGHT = 32;
    /** Size of the blueprint thumbnail drawn at the left of each result row. */
    public static final int THUMBNAIL_SIZE = 26;
    /** Inset of the thumbnail inside the row. */
    public static final int THUMBNAIL_OFFSET = 3;
    public static final int ROW_ICON_GAP = 7;
    /** X offset within the row where the text column starts. */
    public static final int ROW_ICON_COLUMN = THUMBNAIL_OFFSET + THUMBNAIL_SIZE + ROW_ICON_GAP;
    /** Same as {@link #ROW_ICON_COLUMN}; kept as a named alias because callers ask
     *  for "where text starts", not "where the icon is". */
    public static final int ROW_TEXT_X = ROW_ICON_COLUMN;
    /** Row-relative Y of the first (primary) text line. */
    public static final int ROW_LINE1_Y = 5;
    /** Row-relative Y of the second (secondary) text line. */
    public static final int ROW_LINE2_Y = 18;
    /** Inset of the right-side buttons from the row's left/right edge. */
    public static final int ROW_BUTTON_INSET = 4;
    public static final int ROW_BUTTON_HEIGHT = 18;

    // ===== Tabs =====

    public static final int TAB_HEIGHT = BUTTON_HEIGHT - 2;
    public static final int TAB_Y = 3;
    public static final int TAB_GAP = 2;
    /** Horizontal padding around each tab label, added to its text width to size
     *  the tab. */
    public static final int TAB_TEXT_PADDING = 8;

    private Geometry()
    {
    }

    public static int browserFilterY(final int screenWidth)
    {
        // Narrow screens push the filter down from 24 to 46, and the list below from 45 to 67 in
        // step.
        return screenWidth < BROWSER_COMPACT_WIDTH ? 46 : BROWSER_FILTER_Y;
    }

    public static int browserListY(final int screenWidth)
    {
        return screenWidth < BROWSER_COMPACT_WIDTH ? 67 : BROWSER_LIST_Y;
    }

    public static int browserListHeight(final int screenWidth, final int screenHeight)
    {
        // The list ends 2 pixels above the status bar and is never negative; a 240-pixel-high wide
        // screen gives 240 - 38 - 45 - 2 = 155.
        return Math.max(0, statusBarY(screenHeight) - browserListY(screenWidth) - 2);
    }

    public static int browserListHeight(final int screenHeight)
    {
        // Unlike the two-argument form, this overload never drops below one row, so the list
        // always shows at least 32 pixels.
        return Math.max(ROW_HEIGHT, screenHeight - LIST_BOTTOM_RESERVED - 21);
    }

    public static int listWidth(final int screenWidth)
    {
        // Never below 1, so a very narrow screen still yields a positive width.
        return Math.max(1, screenWidth - LIST_X * 2);
    }

    public static int listHeight(final int screenHeight)
    {
        return Math.max(1, screenHeight - LIST_BOTTOM_RESERVED);
    }

    public static int scrollBarX(final int listX, final int listWidth)
    {
        return listX + listWidth - SCROLLBAR_RIGHT_INSET;
    }

    public static int scrollBarY(final int listY)
    {
        return listY + SCROLLBAR_VERTICAL_INSET;
    }

    public static int scrollBarHeight(final int listHeight)
    {
        // The thumb track is inset 2 pixels at each end but never shorter than 1.
        return Math.max(1, listHeight - SCROLLBAR_VERTICAL_INSET * 2);
    }

    public static int buttonBarY(final int screenHeight)
    {
        return screenHeight - BUTTON_BAR_BOTTOM_OFFSET;
    }

    public static int statusBarY(final int screenHeight)
    {
        return screenHeight - STATUS_BAR_BOTTOM_OFFSET;
    }

    /** Button width for the given {@code textWidth}, including the text padding. */
    public static int buttonWidth(final int textWidth)
    {
        return textWidth + BUTTON_TEXT_PADDING;
    }

    public static int rightAlignedButtonX(final int screenWidth, final int buttonWidth)
    {
        return screenWidth - buttonWidth - BUTTON_RIGHT_INSET;
    }

    public static int visibleRowCount(final int listHeight, final int rowHeight)
    {
        // A non-positive row height would divide by zero, so one row is reported instead.
        if (rowHeight <= 0)
        {
            return 1;
        }
        // At least one row is counted even when the list is shorter than a row.
        return Math.max(1, listHeight / rowHeight);
    }

    public static int contentHeight(final int rowCount, final int rowHeight)
    {
        // A negative row count gives 0 rather than a negative content height.
        return Math.max(0, rowCount * rowHeight);
    }
}
