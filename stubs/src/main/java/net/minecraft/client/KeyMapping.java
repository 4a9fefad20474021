// Stand-in for Minecraft's KeyMapping (official and SRG names; the constructor keeps its name); not the real class.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named key binding with a GLFW key code; presses while no screen is open count as clicks. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Stand-in only: the GLFW key code bound. */
    public int keyCode() {
        return key;
    }

    /** Stand-in only: every mapping made so far. */
    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    /** A press of a GLFW key while no screen is open. */
    public static void click(int keyCode) {
        // Every mapping on this key counts it; Minecraft clicks only one per key.
        for (KeyMapping m : ALL) {
            if (m.key == keyCode) {
                m.clickCount++;
            }
        }
    }

    /** True once per press not yet taken. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** SRG name of {@link #consumeClick()}. */
    public boolean m_90859_() {
        return consumeClick();
    }
}
