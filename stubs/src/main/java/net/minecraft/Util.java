// Stand-in for Minecraft's Util (official and SRG names); not the real class.
package net.minecraft;

/** The platform helper that opens links; with no browser here it prints the address. */
public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.CURRENT;
    }

    /** SRG name of {@link #getPlatform()}. */
    public static OS m_137581_() {
        return getPlatform();
    }

    public enum OS {
        CURRENT;

        public void openUri(String uri) {
            System.out.println("[Minecraft] Opening URL: " + uri);
        }

        /** SRG name of {@link #openUri(String)}. */
        public void m_137646_(String uri) {
            openUri(uri);
        }
    }
}
