/*
 * Converts Minecraft key events into the key codes, modifier bits and button numbers the shared UI
 * widgets expect. Key lookup checks the event's clipboard and select-all shortcuts before it reads
 * the raw scancode. It then maps a fixed set of scancodes and returns -1 for anything else.
 * Modifier and mouse-button conversion are independent pure functions with no shared state.
 */
package com.velralia.netschematic.fabric;

import net.minecraft.client.input.KeyEvent;

/** Maps SDL scancodes and mouse buttons from Minecraft's input events to GLFW key codes, modifier bits and button numbers. */
final class SdlInput
{
    private SdlInput()
    {
    }

    static int key(final KeyEvent input)
    {
        // Shortcut predicates come first, so a select-all, copy, cut or paste gesture returns its
        // letter code whatever scancode carries it.
        if (input.isSelectAll())
        {
            return 65;
        }
        if (input.isCopy())
        {
            return 67;
        }
        if (input.isCut())
        {
            return 88;
        }
        if (input.isPaste())
        {
            return 86;
        }
        // Two scancodes, 40 and 88, both map to 257.
        final int key = input.key();
        if (key == 40 || key == 88)
        {
            return 257;
        }
        if (key == 41)
        {
            return 256;
        }
        if (key == 43)
        {
            return 258;
        }
        if (key == 42)
        {
            return 259;
        }
        if (key == 76)
        {
            return 261;
        }
        if (key == 80)
        {
            return 263;
        }
        if (key == 79)
        {
            return 262;
        }
        if (key == 82)
        {
            return 265;
        }
        if (key == 81)
        {
            return 264;
        }
        if (key == 74)
        {
            return 268;
        }
        if (key == 77)
        {
            return 269;
        }
        if (key == 75)
        {
            return 266;
        }
        if (key == 78)
        {
            return 267;
        }
        // These last four scancodes give the same codes as the shortcut checks above, so the plain
        // letter keys also reach the widgets.
        if (key == 4)
        {
            return 65;
        }
        if (key == 6)
        {
            return 67;
        }
        if (key == 27)
        {
            return 88;
        }
        if (key == 25)
        {
            return 86;
        }
        // Unmapped scancodes yield -1, which callers receive as the only non-key result.
        return -1;
    }

    static int modifiers(final KeyEvent input)
    {
        // Shift, control and alt set bits 1, 2 and 4, so shift plus alt gives 5.
        return (input.hasShiftDown() ? 1 : 0)
            | (input.hasControlDownWithQuirk() ? 2 : 0)
            | (input.hasAltDown() ? 4 : 0);
    }

    static int button(final int minecraftButton)
    {
        // Buttons 1, 3 and 2 map to 0, 1 and 2; any other button is one lower, so 4 becomes 3.
        if (minecraftButton == 1)
        {
            return 0;
        }
        if (minecraftButton == 3)
        {
            return 1;
        }
        if (minecraftButton == 2)
        {
            return 2;
        }
        return minecraftButton - 1;
    }
}
