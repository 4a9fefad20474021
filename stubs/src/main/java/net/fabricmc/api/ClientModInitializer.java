// Stand-in for Fabric's ClientModInitializer; not the real interface.
package net.fabricmc.api;

/** A mod's client entrypoint, named under {@code entrypoints.client} in fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
