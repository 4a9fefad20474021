package com.velralia.netschematic.ui.widget;

/** Reports a tooltip as ready once the pointer has rested in place for a short delay. */
public final class TooltipDelay {
    private int mouseX, mouseY;
    private long stationarySince;
    private boolean initialized;

    /**
     * The delay clock restarts whenever the pointer moves or after reset; nanos must come from one
     * monotonic source.
     */
    public boolean ready(int mouseX, int mouseY, long nanos) {
        if (!initialized || mouseX != this.mouseX || mouseY != this.mouseY) {
            this.mouseX = mouseX; this.mouseY = mouseY; stationarySince = nanos; initialized = true;
        }
        // 350 ms without movement.
        return nanos - stationarySince >= 350_000_000L;
    }

    public void reset() { initialized = false; }
}
