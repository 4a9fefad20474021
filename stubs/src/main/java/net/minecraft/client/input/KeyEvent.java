// Stand-in for Minecraft's KeyEvent (official names; the SRG-named input takes GLFW codes instead); not the real class.
package net.minecraft.client.input;

/**
 * A key press: {@code key} is the SDL scancode (4 is A, 40 Enter, 41 Escape), {@code modifiers}
 * the bits 1 shift, 2 control, 4 alt, 8 super.
 */
public record KeyEvent(int key, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    /** Control, or on macOS the command key, as the game's shortcuts use. */
    public boolean hasControlDownWithQuirk() {
        return (modifiers & (KeyCodes.MAC ? 8 : 2)) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & 4) != 0;
    }

    private boolean shortcut(int scancode) {
        return key == scancode && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isSelectAll() {
        return shortcut(4);
    }

    public boolean isCopy() {
        return shortcut(6);
    }

    public boolean isCut() {
        return shortcut(27);
    }

    public boolean isPaste() {
        return shortcut(25);
    }
}
