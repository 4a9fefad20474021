/*
 * Checks the static SdlInput mappings from SDL key events, modifier masks and mouse button numbers
 * to the GLFW codes the screens take.
 */
package com.velralia.netschematic.fabric;

import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The SDL-to-GLFW tables: shortcuts before scancodes, both Enters, unmapped keys, modifier bits, buttons. */
class SdlInputTest {

    @Test
    void keysModifiersAndButtons() {
        // KeyEvent takes a code and a modifier mask; with mask 2, code 4 matches the shortcut
        // table before the scancode table.
        assertEquals(65, SdlInput.key(new KeyEvent(4, 2)), "control+A is select-all");
        assertEquals(86, SdlInput.key(new KeyEvent(25, 0)), "a plain V still maps");
        assertEquals(-1, SdlInput.key(new KeyEvent(5, 0)), "B is not mapped");
        assertEquals(257, SdlInput.key(new KeyEvent(40, 0)));
        assertEquals(257, SdlInput.key(new KeyEvent(88, 0)), "keypad Enter");
        assertEquals(256, SdlInput.key(new KeyEvent(41, 0)));
        // The mask 1 | 4 = 5 comes back as 5, so these two bits keep their positions.
        assertEquals(5, SdlInput.modifiers(new KeyEvent(80, 1 | 4)));
        // Buttons 1, 3 and 2 become 0, 1 and 2, so SDL's 2 and 3 swap places.
        assertEquals(0, SdlInput.button(1));
        assertEquals(1, SdlInput.button(3));
        assertEquals(2, SdlInput.button(2));
        assertEquals(3, SdlInput.button(4), "a side button is one lower");
    }
}
