// Stand-in for Minecraft's Component (official and SRG names); not the real class.
package net.minecraft.network.chat;

/** A plain text component: only literal text, which is all the callers build. */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text == null ? "" : text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    /** SRG name of {@link #literal(String)}. */
    public static Component m_237113_(String text) {
        return literal(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
