package com.velralia.netschematic.forge;

import com.velralia.netschematic.ui.widget.Clipboard;

import net.minecraft.client.Minecraft;

/** The text fields' clipboard: the game's keyboard handler; empty while there is no game. */
final class ForgeClipboard implements Clipboard {

    /**
     * Never returns null: with no game, or no text on the clipboard, the result is an empty
     * string.
     */
    @Override
    public String get() {
        Minecraft minecraft = Minecraft.m_91087_();
        String text = minecraft == null ? null : minecraft.f_91068_.m_90876_();
        return text == null ? "" : text;
    }

    @Override
    public void set(String text) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no game the text is dropped, and null is written as an empty string.
        if (minecraft != null) {
            minecraft.f_91068_.m_90911_(text == null ? "" : text);
        }
    }
}
