/*
 * Provides the abstract base for this mod's Forge screens, bridging the game's Screen to the
 * widget toolkit. One WidgetContainer root spans the whole screen. Each frame a fresh
 * GraphicsContext wraps the GuiGraphics, and the title, subclass content, widgets and tooltip all
 * draw through it. Input callbacks re-check the root's bounds, floor mouse coordinates to ints and
 * forward them; mouse down, scroll and key presses restart the tooltip delay.
 */
package com.velralia.netschematic.forge;

import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextureHandle;
import com.velralia.netschematic.ui.widget.TooltipDelay;
import com.velralia.netschematic.ui.widget.WidgetContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the forge screens: hosts the widget tree in {@link #root} at the screen's full bounds,
 * draws background, title, {@link #renderContent}, the widgets and the delayed tooltip, and hands
 * the game's input (GLFW key codes, buttons 0 left, 1 right, 2 middle) to the widgets.
 */
public abstract class NetSchematicScreen extends Screen {

    /**
     * GLFW key codes for the three keys this screen treats specially.
     */
    private static final int GLFW_ESCAPE = 256;
    private static final int GLFW_ENTER = 257;
    private static final int GLFW_KP_ENTER = 335;

    protected final WidgetContainer root = new WidgetContainer();
    /**
     * Restarted by m_6575_, mouse down, scroll and every key press, so the tooltip waits again
     * after each of those.
     */
    private final TooltipDelay tooltipDelay = new TooltipDelay();
    private final String titleText;

    protected NetSchematicScreen(String title) {
        super(Component.m_237113_(title));
        this.titleText = title;
    }

    /** Screen-specific drawing between the title and the widgets; nothing by default. */
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float partialTick) {
    }

    /** Lays the screen out at the given size without a game. */
    void initForTesting(int w, int h) {
        // Sets the size fields syncRoot compares against, then calls m_7856_ directly; the
        // overridden m_6575_ does not run, so root keeps its old bounds until syncRoot corrects
        // them on the next render or mouse event.
        this.f_96543_ = w;
        this.f_96544_ = h;
        m_7856_();
    }

    private void syncRoot() {
        // Bounds are re-set only when they differ, so an unchanged size costs no setBounds call.
        // Example: root at 0,0,320,240 with size fields 400 and 300 is moved to 0,0,400,300.
        if (root.x() != 0 || root.y() != 0 || root.width() != this.f_96543_ || root.height() != this.f_96544_) {
            root.setBounds(0, 0, this.f_96543_, this.f_96544_);
        }
    }

    @Override
    public void m_6575_(Minecraft minecraft, int width, int height) {
        // Root gets its bounds before the superclass call, so anything that runs during that call
        // already sees the full-screen root.
        this.tooltipDelay.reset();
        root.setBounds(0, 0, width, height);
        super.m_6575_(minecraft, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        syncRoot();
        // The order sets the stacking: background, title at 10,7 in opaque white with shadow,
        // subclass content, widgets, and the tooltip last, on top of everything.
        m_280273_(graphics);
        GraphicsContext ctx = new GraphicsContext(graphics, this.f_96547_);
        ctx.drawText(this.titleText, 10, 7, 0xFFFFFFFF, true);
        renderContent(ctx, mouseX, mouseY, partialTick);
        root.render(ctx, mouseX, mouseY, partialTick);
        // The tooltip shows only once the delay has passed and the root reports at least one line
        // at the pointer.
        if (this.tooltipDelay.ready(mouseX, mouseY, System.nanoTime())) {
            List<String> tooltip = root.tooltipAt(mouseX, mouseY);
            if (!tooltip.isEmpty()) {
                ctx.drawTooltip(tooltip, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        syncRoot();
        this.tooltipDelay.reset();
        // Math.floor rather than a cast keeps negative fractions on the right pixel: -0.5 floors
        // to -1, whereas (int) would give 0.
        return root.onMouseDown((int) Math.floor(mouseX), (int) Math.floor(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        syncRoot();
        // Release does not restart the tooltip delay, unlike press and scroll.
        return root.onMouseUp((int) Math.floor(mouseX), (int) Math.floor(mouseY), button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        syncRoot();
        this.tooltipDelay.reset();
        return root.onMouseScroll((int) Math.floor(mouseX), (int) Math.floor(mouseY), amount);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        this.tooltipDelay.reset();
        if (keyCode == GLFW_ESCAPE) {
            // Escape first leaves a focused text field, and only then the screen.
            if (root.hasTextInputFocus()) {
                root.setFocused(false);
            } else {
                m_7379_();
            }
            return true;
        }
        // Escape is always consumed above; every other key reaches the widgets with keypad enter
        // (335) rewritten to enter (257), so widgets need only test 257.
        return root.onKeyDown(keyCode == GLFW_KP_ENTER ? GLFW_ENTER : keyCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go straight to the widgets and, unlike key presses, leave the tooltip
        // delay running.
        return root.onCharTyped(codePoint, modifiers);
    }

    /** {@link RenderContext} over one frame's {@link GuiGraphics}. */
    private static final class GraphicsContext implements RenderContext {
        private final GuiGraphics graphics;
        private final Font font;

        GraphicsContext(GuiGraphics graphics, Font font) {
            this.graphics = graphics;
            this.font = font;
        }

        @Override
        public void fill(int x, int y, int width, int height, int color) {
            // Width and height become exclusive right and bottom edges: x 5 with width 3 covers 5
            // up to 8; a zero or negative size draws nothing.
            if (width > 0 && height > 0) {
                graphics.m_280509_(x, y, x + width, y + height, color);
            }
        }

        @Override
        public void outline(int x, int y, int width, int height, int color) {
            // Four one-pixel strips: full-width top and bottom rows, and side columns shortened by
            // two so corners are not drawn twice. A 10x4 box gets sides 2 high; a box under 3 high
            // gets sides with no height, which fill skips.
            fill(x, y, width, 1, color);
            fill(x, y + height - 1, width, 1, color);
            fill(x, y + 1, 1, height - 2, color);
            fill(x + width - 1, y + 1, 1, height - 2, color);
        }

        @Override
        public void drawText(String text, int x, int y, int color, boolean shadow) {
            graphics.m_280056_(font, text, x, y, color, shadow);
        }

        @Override
        public int textWidth(String text) {
            return font.m_92895_(text);
        }

        @Override
        public int fontHeight() {
            return font.f_92710_;
        }

        @Override
        public void blit(TextureHandle texture, int x, int y, int width, int height) {
            // Only textures made by ForgePreviewCache can be drawn; any other handle is skipped
            // without error. The pixel size recorded at registration is passed along with the id.
            if (texture instanceof ForgePreviewCache.Texture) {
                ForgePreviewCache.Texture t = (ForgePreviewCache.Texture) texture;
                graphics.m_280411_(t.id, x, y, width, height, 0, 0, t.width, t.height, t.width, t.height);
            }
        }

        /**
         * Width and height become right and bottom edges, as in fill.
         */
        @Override
        public void pushScissor(int x, int y, int width, int height) {
            // GuiGraphics keeps the stack and intersects each entry with the one below.
            graphics.m_280588_(x, y, x + width, y + height);
        }

        @Override
        public void popScissor() {
            // Pairs with the latest pushScissor and removes that entry from the stack.
            graphics.m_280618_();
        }

        @Override
        public void drawTooltip(List<String> lines, int x, int y) {
            // Lines are converted one for one and drawn as a single tooltip at the given point.
            List<Component> components = new ArrayList<>(lines.size());
            for (String line : lines) {
                components.add(Component.m_237113_(line));
            }
            graphics.m_280666_(font, components, x, y);
        }

        @Override
        public Object nativeContext() {
            // Hands out this frame's GuiGraphics itself, for callers that need more than this
            // interface offers.
            return graphics;
        }
    }
}
