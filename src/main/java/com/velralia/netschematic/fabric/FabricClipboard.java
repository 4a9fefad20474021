package com.velralia.netschematic.fabric;

import com.velralia.netschematic.ui.widget.Clipboard;

import net.minecraft.client.Minecraft;

/** The text fields' clipboard: the game's keyboard handler; empty while there is no game. */
final class FabricClipboard implements Clipboard
{
    @Override
    public String get()
    {
        final Minecraft minecraft = Minecraft.getInstance();
        final String text = minecraft == null ? null : minecraft.keyboardHandler.getClipboard();
        return text == null ? "" : text;
    }

    @Override
    public void set(final String text)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null)
        {
            minecraft.keyboardHandler.setClipboard(text == null ? "" : text);
        }
    }
}
