package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.render.RenderContext;

/**
 * A single-line text input.
 *
 * <p>All text state is kept here, rendering goes through the supplied {@link RenderContext}, and the
 * platform-facing pieces are injected — clipboard access as a {@link Clipboard}, and string width as a
 * {@link TextWidthFunction} so click-to-position can place the caret without the widget knowing the
 * font.</p>
 *
 * <p>Key and character events arrive through {@link #onKeyDown} / {@link #onCharTyped} once the host has
 * focused this field via {@link #onMouseDown}. Key codes are GLFW codes; modifier bits are
 * {@code 1} = shift, {@code 2} = control.</p>
 */
public class WidgetTextField extends Widget {

    /** Horizontal inset between the field edge and where text is drawn. */
    private static final int PADDING = 4;
    /** Blink period for the caret while focused; first half of each period shows it. */
    private static final long BLINK_PERIOD_MS = 1000L;

    /** Notified after every edit (typing, deletion, paste, {@link #setText}). Never fired for pure cursor moves. */
    public interface ChangeListener {
        void onChanged(String text);
    }

    /** Notified when the user commits the field with {@code Enter}. */
    public interface SubmitListener {
        void onSubmit(String text);
    }

    /** Measures a string in pixels; used for click-to-position. */
    public interface TextWidthFunction {
        int width(String text);
    }

    private final StringBuilder text = new StringBuilder();

    /** Caret position as a char index in {@code [0, text.length()]}. */
    private int cursor;
    /** Fixed end of the selection, or {@code -1} when there is no selection. The moving end is {@link #cursor}. */
    private int selectionAnchor = -1;
    private boolean focused;
    private String placeholder = "";
    private int maxLength = 256;
    private boolean masked;
    private int scrollOffset;
    private boolean editable = true;

    /**
     * Defaults to the no-op clipboard so copy and paste never need a null check.
     */
    private Clipboard clipboard = Clipboard.NOOP;

    private ChangeListener changeListener;
    private SubmitListener submitListener;
    private TextWidthFunction textWidthFunction;

    /**
     * Constructs a text field at the given position and size. Text starts empty, the field is unfocused,
     * and {@link #maxLength()} defaults to 256.
     */
    public WidgetTextField(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // -- content ------------------------------------------------------------

    /** Current field text. */
    public String text() {
        return this.text.toString();
    }

    /**
     * Replaces the whole field content; the caret moves to the end and any selection clears. {@code null}
     * is treated as {@code ""}. Fires {@link ChangeListener}.
     */
    public WidgetTextField setText(String value) {
        this.text.setLength(0);
        if (value != null) {
            this.text.append(value);
        }
        // The scroll offset is reset here as well; render slides it back so the end-of-text caret
        // is in view.
        this.cursor = this.text.length();
        this.selectionAnchor = -1;
        this.scrollOffset = 0;
        fireChanged();
        return this;
    }

    /** Whether the field holds no text. */
    public boolean isEmpty() {
        return this.text.length() == 0;
    }

    /** Greyed hint shown only while empty and unfocused. */
    public String placeholder() {
        return this.placeholder;
    }

    public WidgetTextField setPlaceholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    public int maxLength() {
        return this.maxLength;
    }

    /** Caps the character count; typed and pasted overflow past this limit is dropped. Floored to 1. */
    public WidgetTextField setMaxLength(int maxLength) {
        this.maxLength = Math.max(1, maxLength);
        return this;
    }

    /** Whether characters render as {@code '*'}. */
    public boolean isMasked() {
        return this.masked;
    }

    public WidgetTextField setMasked(boolean masked) {
        this.masked = masked;
        return this;
    }

    /** Whether typing, paste, and deletion are accepted. A non-editable field still focuses and selects. */
    public boolean isEditable() {
        return this.editable;
    }

    public WidgetTextField setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    /** Whether this field currently receives key events. */
    @Override
    public boolean isFocused() {
        return this.focused;
    }

    /** Blurring clears the selection. */
    @Override
    public WidgetTextField setFocused(boolean focused) {
        this.focused = focused;
        if (!focused) {
            this.selectionAnchor = -1;
        }
        return this;
    }

    /** Injects the clipboard used by {@code Ctrl+C} / {@code Ctrl+X} / {@code Ctrl+V}; {@code null} restores the no-op clipboard. */
    public WidgetTextField setClipboard(Clipboard clipboard) {
        this.clipboard = clipboard == null ? Clipboard.NOOP : clipboard;
        return this;
    }

    public WidgetTextField setOnChange(ChangeListener listener) {
        this.changeListener = listener;
        return this;
    }

    public WidgetTextField setOnSubmit(SubmitListener listener) {
        this.submitListener = listener;
        return this;
    }

    // -- selection & editing ------------------------------------------------

    /** Caret position as a char index in {@code [0, text().length()]}. */
    public int cursor() {
        return this.cursor;
    }

    /** True when a non-empty selection spans two points, {@code false} when there is only a caret. */
    public boolean hasSelection() {
        // An anchor equal to the cursor counts as no selection, so shift-moving back onto the
        // anchor drops the highlight without clearing it.
        return this.selectionAnchor >= 0 && this.selectionAnchor != this.cursor;
    }

    /** Lower bound of the selection; equals {@link #cursor()} when there is no selection. */
    public int selectionStart() {
        if (!hasSelection()) {
            return this.cursor;
        }
        return Math.min(this.selectionAnchor, this.cursor);
    }

    /** Upper bound of the selection; equals {@link #cursor()} when there is no selection. */
    public int selectionEnd() {
        if (!hasSelection()) {
            return this.cursor;
        }
        return Math.max(this.selectionAnchor, this.cursor);
    }

    /** The selected substring, or {@code ""} when there is no selection. */
    public String selectedText() {
        return hasSelection() ? this.text.substring(selectionStart(), selectionEnd()) : "";
    }

    /** Selects the whole field (anchor at 0, cursor at the end). */
    public void selectAll() {
        this.selectionAnchor = 0;
        // On empty text both ends are 0, so hasSelection stays false.
        this.cursor = this.text.length();
    }

    /** Drops the selection, leaving a caret at {@link #cursor()}. */
    public void clearSelection() {
        this.selectionAnchor = -1;
    }

    /**
     * Inserts text at the caret, replacing any selection first, truncated to whatever {@link #maxLength()}
     * allows. Fires {@link ChangeListener} only when something was actually inserted.
     */
    public void insert(String value) {
        if (value == null || value.isEmpty() || !this.editable) {
            return;
        }
        // The selection is removed before room is checked, so replacing a selection frees that
        // many characters of the limit. If there is then no room, the deletion stays and is
        // fired as the change.
        boolean deleted = hasSelection();
        deleteSelectionInternal();
        int room = this.maxLength - this.text.length();
        if (room <= 0) {
            if (deleted) {
                fireChanged();
            }
            return;
        }
        // Example: limit 10 with 8 used leaves room 2, so pasting "hello" inserts "he".
        String toInsert = value.length() > room ? value.substring(0, room) : value;
        this.text.insert(this.cursor, toInsert);
        this.cursor += toInsert.length();
        fireChanged();
    }

    /** Removes the selection, or the character before the caret, then fires {@link ChangeListener}. */
    public void backspace() {
        if (!this.editable) {
            return;
        }
        if (hasSelection()) {
            deleteSelectionInternal();
            fireChanged();
            return;
        }
        if (this.cursor <= 0) {
            return;
        }
        // deleteCharAt removes one char, so only half of a surrogate pair goes.
        this.text.deleteCharAt(this.cursor - 1);
        this.cursor -= 1;
        fireChanged();
    }

    /** Removes the selection, or the character after the caret, then fires {@link ChangeListener}. */
    public void deleteForward() {
        if (!this.editable) {
            return;
        }
        if (hasSelection()) {
            deleteSelectionInternal();
            fireChanged();
            return;
        }
        if (this.cursor >= this.text.length()) {
            return;
        }
        this.text.deleteCharAt(this.cursor);
        fireChanged();
    }

    /** Moves the caret by {@code delta} chars, clamped to the text bounds; {@code select} extends the selection instead of dropping it. */
    public void moveCursor(int delta, boolean select) {
        // Clamping happens before the anchor logic, so at either end a move with shift still
        // starts a selection.
        int next = Math.max(0, Math.min(this.text.length(), this.cursor + delta));
        if (select) {
            if (this.selectionAnchor < 0) {
                this.selectionAnchor = this.cursor;
            }
        } else {
            this.selectionAnchor = -1;
        }
        this.cursor = next;
    }

    /** Moves the caret to an absolute char index, clamped to the text bounds; {@code select} extends the selection. */
    public void moveTo(int position, boolean select) {
        int next = Math.max(0, Math.min(this.text.length(), position));
        if (select) {
            // The anchor is set only when none exists, so repeated shift moves extend from the
            // first point.
            if (this.selectionAnchor < 0) {
                this.selectionAnchor = this.cursor;
            }
        } else {
            this.selectionAnchor = -1;
        }
        this.cursor = next;
    }

    // -- clipboard ----------------------------------------------------------

    /** {@code Ctrl+C}: copies the selection; a no-op when nothing is selected. */
    public void copy() {
        if (hasSelection()) {
            this.clipboard.set(selectedText());
        }
    }

    /** {@code Ctrl+X}: copies the selection, then removes it. A no-op when nothing is selected or not editable. */
    public void cut() {
        if (!hasSelection() || !this.editable) {
            return;
        }
        this.clipboard.set(selectedText());
        deleteSelectionInternal();
        fireChanged();
    }

    /** {@code Ctrl+V}: single-line, so newlines are stripped and the result trimmed before insertion. */
    public void paste() {
        if (!this.editable) {
            return;
        }
        String pasted = this.clipboard.get();
        if (pasted == null || pasted.isEmpty()) {
            return;
        }
        // Line breaks are removed, not replaced by spaces, so two pasted lines join with no gap.
        // The trim runs afterwards.
        pasted = pasted.replace("\r", "").replace("\n", "").trim();
        insert(pasted);
    }

    private void deleteSelectionInternal() {
        if (!hasSelection()) {
            return;
        }
        int start = selectionStart();
        int end = selectionEnd();
        this.text.delete(start, end);
        this.cursor = start;
        this.selectionAnchor = -1;
    }

    private void fireChanged() {
        if (this.changeListener != null) {
            this.changeListener.onChanged(text());
        }
    }

    // -- input --------------------------------------------------------------

    /**
     * Focuses this field and places the caret under {@code mouseX} using the injected {@link TextWidthFunction}.
     * Returns {@code false} for clicks outside the bounds.
     */
    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        if (!this.enabled || !this.visible || button != 0) {
            return false;
        }
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        this.focused = true;
        // Mouse placement always drops any selection; shift-click does not extend it.
        moveTo(cursorIndexAt(mouseX), false);
        return true;
    }

    /**
     * Consumes navigation and editing keys while focused: arrows, Home/End, Backspace, Delete, Enter, and
     * Ctrl-chords for select-all/copy/paste/cut. Shift extends the selection on movement keys. Other keys
     * return {@code false} so the host's own shortcuts stay reachable.
     */
    @Override
    public boolean onKeyDown(int keyCode, int modifiers) {
        if (!this.focused || !this.enabled || !this.visible) {
            return false;
        }

        // Only bits 1 and 2 are read, so other modifier bits never block a key.
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;

        switch (keyCode) {
            case 263: // left
                moveCursor(-1, shift);
                return true;
            case 262: // right
                moveCursor(1, shift);
                return true;
            case 268: // home
                moveTo(0, shift);
                return true;
            case 269: // end
                moveTo(this.text.length(), shift);
                return true;
            case 259: // backspace
                backspace();
                return true;
            case 261: // delete
                deleteForward();
                return true;
            case 257: // enter
                // Enter is consumed only when someone listens, so an unhandled Enter still reaches
                // the host.
                if (this.submitListener != null) {
                    this.submitListener.onSubmit(text());
                    return true;
                }
                return false;
            case 65: // A
                if (ctrl) {
                    selectAll();
                    return true;
                }
                return false;
            case 67: // C
                if (ctrl) {
                    copy();
                    return true;
                }
                return false;
            case 88: // X
                if (ctrl) {
                    cut();
                    return true;
                }
                return false;
            case 86: // V
                if (ctrl) {
                    paste();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Inserts any printable character, replacing the selection if one is active. Control characters (codepoint < 32, and 127) are rejected. */
    @Override
    public boolean onCharTyped(char character, int modifiers) {
        if (!this.focused || !this.enabled || !this.visible || !this.editable) {
            return false;
        }
        // Filter control characters.
        if (character < 32 || character == 127) {
            return false;
        }
        insert(String.valueOf(character));
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Consumes nothing — releases are irrelevant for a click-to-focus, drag-free text field.</p>
     */
    @Override
    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        return false;
    }

    // -- rendering ----------------------------------------------------------

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!this.visible) {
            return;
        }

        int background = Color.FIELD_BG;
        int borderColour = this.focused ? Color.FIELD_BORDER_FOCUSED : Color.FIELD_BORDER;

        // Background, then a 1-px frame.
        ctx.fill(this.x, this.y, this.width, this.height, background);
        ctx.outline(this.x, this.y, this.width, this.height, borderColour);

        int innerX = this.x + PADDING;
        int innerWidth = Math.max(4, this.width - PADDING * 2);

        String display = displayText();
        // The placeholder needs an empty, unfocused field; a leftover anchor on empty text also
        // suppresses it.
        boolean showingPlaceholder = display.isEmpty() && !this.focused && !this.placeholder.isEmpty()
                && this.selectionAnchor < 0;
        String drawn = showingPlaceholder ? this.placeholder : display;
        int textColour = showingPlaceholder ? Color.TEXT_DISABLED : (this.enabled ? Color.TEXT : Color.TEXT_DISABLED);

        // The caret width is measured on the drawn string, so it matches the masked '*' glyphs
        // rather than the real text.
        int cursorPx = ctx.textWidth(safeSubstring(drawn, 0, Math.min(this.cursor, drawn.length())));
        // The scroll offset must be updated before anything uses it, or the highlight and caret
        // would lag a frame behind the text.
        updateScrollOffset(cursorPx, innerWidth);

        int textY = this.y + (this.height - ctx.fontHeight()) / 2;

        ctx.pushScissor(innerX, this.y + 1, innerWidth, this.height - 2);
        try {
            // Selection highlight behind the glyphs.
            if (hasSelection()) {
                int selStartPx = ctx.textWidth(safeSubstring(drawn, 0, selectionStart()));
                int selEndPx = ctx.textWidth(safeSubstring(drawn, 0, selectionEnd()));
                int highlightLeft = innerX + selStartPx - this.scrollOffset;
                // A selection over zero-width glyphs still shows a one-pixel highlight.
                int highlightWidth = Math.max(1, selEndPx - selStartPx);
                ctx.fill(highlightLeft, this.y + 2, highlightWidth, this.height - 4, 0xFF30495C);
            }

            ctx.drawText(drawn, innerX - this.scrollOffset, textY, textColour, true);

            // Caret last, so it is never hidden behind the highlight.
            if (this.focused && !showingPlaceholder && isCursorVisible()) {
                int caretX = innerX + cursorPx - this.scrollOffset;
                ctx.fill(caretX, this.y + 3, 1, this.height - 6, Color.FIELD_CURSOR);
            }
        } finally {
            ctx.popScissor();
        }
    }

    private String displayText() {
        if (!this.masked) {
            return this.text.toString();
        }
        StringBuilder masked = new StringBuilder(this.text.length());
        for (int i = 0; i < this.text.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /** Keeps the caret inside {@code innerWidth} by sliding the view only when the caret would clip, never otherwise. */
    private void updateScrollOffset(int cursorPx, int innerWidth) {
        if (cursorPx - this.scrollOffset > innerWidth) {
            // Example: a caret at 130 pixels in a 100-pixel view moves the offset to 30, putting
            // the caret on the right edge.
            this.scrollOffset = cursorPx - innerWidth;
        } else if (cursorPx - this.scrollOffset < 0) {
            this.scrollOffset = cursorPx;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private boolean isCursorVisible() {
        // Wall-clock based, so every focused field blinks in phase, and changes to the caret do
        // not restart the blink.
        long phase = System.currentTimeMillis() % BLINK_PERIOD_MS;
        return phase < BLINK_PERIOD_MS / 2;
    }

    /** Walks the character widths to find the caret index nearest {@code mouseX}. */
    private int cursorIndexAt(int mouseX) {
        if (this.textWidthFunction == null) {
            return this.cursor;
        }
        // Converts the screen x into text space by undoing the inset and the current horizontal
        // scroll.
        int localX = mouseX - (this.x + PADDING) + this.scrollOffset;
        String display = displayText();
        int accumulated = 0;
        for (int i = 0; i < display.length(); i++) {
            int charWidth = this.textWidthFunction.width(String.valueOf(display.charAt(i)));
            // Each char is split at its midpoint: a click on its left half puts the caret before
            // it, the right half after it.
            if (accumulated + charWidth / 2 >= localX) {
                return i;
            }
            accumulated += charWidth;
        }
        return display.length();
    }

    /** Supplies {@link TextWidthFunction}; without it the caret still moves but click-to-position no-ops. */
    public WidgetTextField setTextWidthFunction(TextWidthFunction function) {
        this.textWidthFunction = function;
        return this;
    }

    private static String safeSubstring(String value, int start, int end) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int safeStart = Math.max(0, Math.min(start, value.length()));
        // End is clamped up to start so reversed or out-of-range bounds give "" instead of
        // throwing.
        int safeEnd = Math.max(safeStart, Math.min(end, value.length()));
        return value.substring(safeStart, safeEnd);
    }

    /** Horizontal scroll offset, in pixels, into the laid-out text (0 when the whole string fits). */
    public int scrollOffset() {
        return this.scrollOffset;
    }
}
