// Stand-in for Forge's event base class; not the real class.
package net.minecraftforge.eventbus.api;

/** Base of everything posted on an {@link IEventBus}. No stand-in event can be cancelled. */
public class Event {
}
