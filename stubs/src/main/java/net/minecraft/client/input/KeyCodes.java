// Stand-in helper for Minecraft's input layer (no real counterpart): the key and button tables of the stand-in window.
package net.minecraft.client.input;

import java.awt.event.InputEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Tables from AWT key codes to SDL scancodes, from SDL scancodes to GLFW key codes, and from SDL
 * mouse buttons (1 left, 2 middle, 3 right) to GLFW ones (0 left, 1 right, 2 middle).
 */
public final class KeyCodes {
    static final boolean MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");

    private static final Map<Integer, Integer> AWT_TO_SDL = new HashMap<>();
    private static final Map<Integer, Integer> SDL_TO_GLFW = new HashMap<>();

    private static void key(int awt, int sdl, int glfw) {
        AWT_TO_SDL.put(awt, sdl);
        SDL_TO_GLFW.put(sdl, glfw);
    }

    static {
        for (int i = 0; i < 26; i++) {
            key(java.awt.event.KeyEvent.VK_A + i, 4 + i, 65 + i);
        }
        for (int i = 1; i <= 9; i++) {
            key(java.awt.event.KeyEvent.VK_0 + i, 29 + i, 48 + i);
        }
        key(java.awt.event.KeyEvent.VK_0, 39, 48);
        key(java.awt.event.KeyEvent.VK_ENTER, 40, 257);
        key(java.awt.event.KeyEvent.VK_ESCAPE, 41, 256);
        key(java.awt.event.KeyEvent.VK_BACK_SPACE, 42, 259);
        key(java.awt.event.KeyEvent.VK_TAB, 43, 258);
        key(java.awt.event.KeyEvent.VK_SPACE, 44, 32);
        key(java.awt.event.KeyEvent.VK_HOME, 74, 268);
        key(java.awt.event.KeyEvent.VK_PAGE_UP, 75, 266);
        key(java.awt.event.KeyEvent.VK_DELETE, 76, 261);
        key(java.awt.event.KeyEvent.VK_END, 77, 269);
        key(java.awt.event.KeyEvent.VK_PAGE_DOWN, 78, 267);
        key(java.awt.event.KeyEvent.VK_RIGHT, 79, 262);
        key(java.awt.event.KeyEvent.VK_LEFT, 80, 263);
        key(java.awt.event.KeyEvent.VK_DOWN, 81, 264);
        key(java.awt.event.KeyEvent.VK_UP, 82, 265);
        for (int i = 0; i < 12; i++) {
            key(java.awt.event.KeyEvent.VK_F1 + i, 58 + i, 290 + i);
        }
        SDL_TO_GLFW.put(88, 335); // keypad Enter
    }

    private KeyCodes() {
    }

    /** SDL scancode of an AWT key, 0 when unknown; the keypad Enter is 88. */
    public static int sdlFromAwt(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER
                && e.getKeyLocation() == java.awt.event.KeyEvent.KEY_LOCATION_NUMPAD) {
            return 88;
        }
        return AWT_TO_SDL.getOrDefault(e.getKeyCode(), 0);
    }

    /** GLFW key code of an SDL scancode, -1 when unknown. */
    public static int glfwFromSdl(int scancode) {
        return SDL_TO_GLFW.getOrDefault(scancode, -1);
    }

    /** Modifier bits 1 shift, 2 control, 4 alt, 8 super of an AWT input event. */
    public static int modifiers(InputEvent e) {
        return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0)
                | (e.isMetaDown() ? 8 : 0);
    }

    /** SDL button (1 left, 2 middle, 3 right) of an AWT mouse button (1 left, 2 middle, 3 right). */
    public static int sdlButton(int awtButton) {
        return awtButton;
    }

    /** GLFW button (0 left, 1 right, 2 middle) of an SDL button. */
    public static int glfwButton(int sdlButton) {
        return switch (sdlButton) {
            case 1 -> 0;
            case 2 -> 2;
            case 3 -> 1;
            default -> sdlButton - 1;
        };
    }
}
