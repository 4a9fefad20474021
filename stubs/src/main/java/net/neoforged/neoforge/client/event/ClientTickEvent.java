// Stand-in for NeoForge's ClientTickEvent (posted on NeoForge.EVENT_BUS every client tick); not the real class.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * NeoForge also has ClientTickEvent.Pre; only Post exists here.
 */
public abstract class ClientTickEvent extends Event {
    /** Posted after the game has run its tick. */
    public static final class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
