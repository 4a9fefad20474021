// Stand-in for NeoForge's bus Event base class; not the real class.
package net.neoforged.bus.api;

public abstract class Event {
}
