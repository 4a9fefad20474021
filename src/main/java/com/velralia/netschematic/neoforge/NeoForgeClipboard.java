package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.ui.widget.Clipboard;

import net.minecraft.client.Minecraft;

/** The text fields' clipboard: the game's keyboard handler; empty while there is no game. */
final class NeoForgeClipboard implements Clipboard {
    @Override
    public String get() {
        // Never returns null: with no game, or no text on the clipboard, the result is an empty
        // string.
        Minecraft minecraft = Minecraft.getInstance();
        String text = minecraft == null ? null : minecraft.keyboardHandler.getClipboard();
        return text == null ? "" : text;
    }

    @Override
    public void set(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no game the text is dropped, and null is written as an empty string.
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(text == null ? "" : text);
        }
    }
}
