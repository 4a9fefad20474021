// Stand-in for Minecraft's KeyboardHandler (official and SRG names); not the real class.
package net.minecraft.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/** The clipboard part of the keyboard handler: the AWT system clipboard, or one in memory without a display. */
public class KeyboardHandler {
    private String headless = "";

    public String getClipboard() {
        if (GraphicsEnvironment.isHeadless()) {
            return headless;
        }
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data == null ? "" : data.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** SRG name of {@link #getClipboard()}. */
    public String m_90876_() {
        return getClipboard();
    }

    public void setClipboard(String text) {
        if (GraphicsEnvironment.isHeadless()) {
            headless = text == null ? "" : text;
            return;
        }
        StringSelection sel = new StringSelection(text == null ? "" : text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /** SRG name of {@link #setClipboard(String)}. */
    public void m_90911_(String text) {
        setClipboard(text);
    }
}
