// Stand-in for Minecraft's Screen (official and SRG names); not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyCodes;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen. The game calls the official names; each official hook's default calls
 * its SRG alias, so a screen may override either set. The official input hooks take SDL
 * scancodes ({@link KeyEvent}) and SDL buttons (1 left, 2 middle, 3 right); their defaults hand
 * GLFW key codes and GLFW buttons (0 left, 1 right, 2 middle) to the SRG-named ones.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    /** SRG name of {@link #minecraft}; set together with it. */
    protected Minecraft f_96541_;
    public int width;
    /** SRG name of {@link #width}; set together with it. */
    public int f_96543_;
    public int height;
    /** SRG name of {@link #height}; set together with it. */
    public int f_96544_;
    protected Font font;
    /** SRG name of {@link #font}; set together with it. */
    protected Font f_96547_;

    protected Screen(Component title) {
        this.title = title;
    }

    /** NeoForge's accessor for the game this screen is shown in; null before the screen is shown. */
    public Minecraft getMinecraft() {
        return minecraft != null ? minecraft : f_96541_;
    }

    /** Called by the game when the screen is shown or the window is resized. */
    public void init(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** SRG name of {@link #init(Minecraft, int, int)}: sets the game, font and size, then {@link #init()}. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96541_ = minecraft;
        this.font = minecraft.font;
        this.f_96547_ = minecraft.font;
        this.width = width;
        this.f_96543_ = width;
        this.height = height;
        this.f_96544_ = height;
        init();
    }

    protected void init() {
        m_7856_();
    }

    /** SRG name of {@link #init()}. */
    protected void m_7856_() {
    }

    public void tick() {
    }

    public void removed() {
        m_7861_();
    }

    /** SRG name of {@link #removed()}. */
    public void m_7861_() {
    }

    public void onClose() {
        m_7379_();
    }

    /** SRG name of {@link #onClose()}: leaves the screen; does nothing when not shown. */
    public void m_7379_() {
        Minecraft mc = getMinecraft();
        if (mc != null) {
            mc.setScreen(null);
        }
    }

    public boolean isPauseScreen() {
        return m_7043_();
    }

    /** SRG name of {@link #isPauseScreen()}. */
    public boolean m_7043_() {
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** SRG name of {@link #render}: the default draws the background. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
    }

    /** SRG name of {@code renderBackground}: darkens the game behind the screen. */
    public void m_280273_(GuiGraphics graphics) {
        int w = minecraft != null ? width : f_96543_;
        int h = minecraft != null ? height : f_96544_;
        // This is one flat colour; the game draws its own menu background here instead.
        graphics.fill(0, 0, w, h, 0xC8101010);
    }

    /** A press of an SDL mouse button (1 left, 2 middle, 3 right). */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, KeyCodes.glfwButton(button));
    }

    /** SRG name of {@code mouseClicked}, with a GLFW button (0 left, 1 right, 2 middle). */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A release of an SDL mouse button (1 left, 2 middle, 3 right). */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return m_6348_(mouseX, mouseY, KeyCodes.glfwButton(button));
    }

    /** SRG name of {@code mouseReleased}, with a GLFW button (0 left, 1 right, 2 middle). */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Wheel turned; positive {@code scrollY} is away from the user (up). */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return m_6050_(mouseX, mouseY, scrollY);
    }

    /** SRG name of {@code mouseScrolled}, vertical amount only. */
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** A key press with an SDL scancode. */
    public boolean keyPressed(KeyEvent event) {
        return m_7933_(KeyCodes.glfwFromSdl(event.key()), event.key(), event.modifiers());
    }

    /** SRG name of {@code keyPressed}, with a GLFW key code: Escape (256) closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The game closes on Escape only when shouldCloseOnEsc allows it, and also moves focus on
        // Tab; this stub only closes.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return false;
    }

    /** A typed character. */
    public boolean charTyped(char codePoint, int modifiers) {
        return m_5534_(codePoint, modifiers);
    }

    /** SRG name of {@link #charTyped(char, int)}. */
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }
}
