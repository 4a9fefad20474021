/*
 * Groups a browser screen's mouse, key and typed-character events with queries for Shift, Ctrl and
 * Alt state, a request to close, and getting and setting clipboard text.
 */
package com.velralia.netschematic.ui.render;

/**
 * Input events and platform helpers handed to a browser screen.
 */
public interface InputContext {

    boolean mouseDown(int x, int y, int button);

    boolean mouseUp(int x, int y, int button);

    boolean mouseScroll(int x, int y, double delta);

    void mouseMove(int x, int y);

    boolean keyDown(int keyCode, int scanCode, int action, int modifiers);

    boolean charTyped(char codePoint, int modifiers);

    boolean isShiftDown();

    boolean isCtrlDown();

    boolean isAltDown();

    void requestClose();

    String clipboardGet();

    void clipboardSet(String text);
}
