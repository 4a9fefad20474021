package com.velralia.netschematic.ui.widget;

/** Clipboard access supplied by the platform. */
public interface Clipboard {
    String get();
    void set(String text);

    /**
     * Fallback with an always-empty clipboard that ignores writes.
     */
    Clipboard NOOP = new Clipboard() {
        @Override public String get() { return ""; }
        @Override public void set(String text) {}
    };
}
