package com.velralia.netschematic.neoforge;

import net.minecraft.client.input.KeyEvent;

/**
 * Translates a {@link KeyEvent} carrying SDL scancodes, and SDL mouse button
 * numbers, into the GLFW key codes, modifier bits and button indices.
 *
 * <p>Kept separate from the screens so the table can be tested on its own.</p>
 */
final class SdlInput {
    private SdlInput() {}

    /**
     * Maps a key event to a GLFW key code. Returns {@code -1} for keys that are
     * not mapped. Clipboard and select-all shortcuts are checked first and map
     * to the A, C, X and V key codes.
     */
    static int key(KeyEvent event) {
        // Shortcut checks come before the scancode switch, so a combination such as control plus A
        // yields 65 even when the A scancode alone would too.
        if (event.isSelectAll()) return 65;
        if (event.isCopy()) return 67;
        if (event.isCut()) return 88;
        if (event.isPaste()) return 86;
        return switch (event.key()) {
            // Both the main and keypad enter scancodes map to the same GLFW enter code, 257.
            case 40, 88 -> 257; // enter, keypad enter
            case 41 -> 256;     // escape
            case 43 -> 258;     // tab
            case 42 -> 259;     // backspace
            case 76 -> 261;     // delete
            case 80 -> 263;     // left
            case 79 -> 262;     // right
            case 82 -> 265;     // up
            case 81 -> 264;     // down
            case 74 -> 268;     // home
            case 77 -> 269;     // end
            case 75 -> 266;     // page up
            case 78 -> 267;     // page down
            case 4 -> 65;       // A
            case 6 -> 67;       // C
            case 27 -> 88;      // X
            case 25 -> 86;      // V
            // Unmapped keys yield -1, which callers must treat as no key.
            default -> -1;
        };
    }

    /**
     * Packs shift, control and alt into modifier bits (1, 2 and 4).
     */
    static int modifiers(KeyEvent event) {
        // Each flag sets its own bit, so shift plus alt gives 1 | 4 = 5.
        return (event.hasShiftDown() ? 1 : 0)
                | (event.hasControlDownWithQuirk() ? 2 : 0)
                | (event.hasAltDown() ? 4 : 0);
    }

    /**
     * Translates SDL's 1-based button numbering (1 left, 2 middle, 3 right)
     * to 0-based button indices (0 left, 1 right, 2 middle).
     */
    static int button(int button) {
        return switch (button) {
            case 1 -> 0;
            case 3 -> 1;
            case 2 -> 2;
            // Extra buttons keep their order one lower, so SDL button 4 becomes index 3; only 1, 2
            // and 3 are reordered.
            default -> button - 1; // extra buttons
        };
    }
}
