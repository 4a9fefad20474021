// Stand-in for Minecraft's Gui (official names); not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The in-game overlay; here only the screen switch that the mod's screens call through it. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }
}
