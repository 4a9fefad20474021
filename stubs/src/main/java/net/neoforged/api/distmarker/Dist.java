// Stand-in for NeoForge's Dist (the physical side a mod runs on); not the real class.
package net.neoforged.api.distmarker;

/**
 * NeoForge's Dist also has isClient() and isDedicatedServer(); this stub has neither.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
