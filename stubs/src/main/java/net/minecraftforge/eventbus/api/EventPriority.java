// Stand-in for Forge's EventPriority; not the real class.
package net.minecraftforge.eventbus.api;

/** Listener priority; the stand-in bus calls listeners in the order they were added. */
public enum EventPriority {
    /**
     * Forge also has HIGHEST, HIGH, LOW and LOWEST.
     */
    NORMAL
}
