/*
 * Provides the abstract base for this mod's NeoForge screens, bridging the game's Screen to the
 * widget toolkit. One WidgetContainer root spans the whole screen. Each frame a fresh
 * GraphicsContext wraps the GuiGraphics, and the title, subclass content, widgets and tooltip all
 * draw through it. Input callbacks re-check the root's bounds, floor mouse coordinates, convert
 * buttons and keys through SdlInput and forward them; mouse down, scroll and key presses restart
 * the tooltip delay.
 */
package com.velralia.netschematic.neoforge;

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
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Base of the neoforge screens: hosts the widget tree in {@link #root} at the screen's full bounds,
 * draws background, title, {@link #renderContent}, the widgets and the delayed tooltip, and hands
 * Minecraft's input (SDL codes, see {@link SdlInput}) to the widgets.
 */
public abstract class NetSchematicScreen extends Screen {
    /**
     * Compared against the key produced by SdlInput.key, not against the raw input.
     */
    private static final int GLFW_ESCAPE = 256;

    protected final WidgetContainer root = new WidgetContainer();
    /**
     * Restarted by init, mouse down, scroll and every key press, so the tooltip waits again after
     * each of those.
     */
    private final TooltipDelay tooltipDelay = new TooltipDelay();
    private final String titleText;

    protected NetSchematicScreen(String title) {
        super(Component.literal(title));
        this.titleText = title;
    }

    /** Screen-specific drawing between the title and the widgets; nothing by default. */
    protected void renderContent(RenderContext ctx, int mouseX, int mouseY, float delta) {
    }

    /** Lays the screen out at the given size without a game. */
    void initForTesting(int width, int height) {
        // Sets the size fields syncRoot compares against, then calls init() directly; the
        // overridden three-argument init does not run, so root keeps its old bounds until syncRoot
        // corrects them on the next render or mouse event.
        this.width = width;
        this.height = height;
        init();
    }

    private void syncRoot() {
        // Bounds are re-set only when they differ, so an unchanged size costs no setBounds call.
        // Example: root at 0,0,320,240 with a 400 by 300 screen is moved to 0,0,400,300.
        if (root.x() != 0 || root.y() != 0 || root.width() != this.width || root.height() != this.height) {
            root.setBounds(0, 0, this.width, this.height);
        }
    }

    @Override
    public void init(Minecraft minecraft, int width, int height) {
        this.tooltipDelay.reset();
        // Root gets its bounds before the superclass call, so anything that runs during that call
        // already sees the full-screen root.
        root.setBounds(0, 0, width, height);
        super.init(minecraft, width, height);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        syncRoot();
        // The order sets the stacking: background, title at 10,7 in opaque white with shadow,
        // subclass content, widgets, and the tooltip last, on top of everything.
        renderBackground(graphics, mouseX, mouseY, delta);
        GraphicsContext ctx = new GraphicsContext(graphics, this.font);
        ctx.drawText(this.titleText, 10, 7, 0xFFFFFFFF, true);
        renderContent(ctx, mouseX, mouseY, delta);
        root.render(ctx, mouseX, mouseY, delta);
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
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        syncRoot();
        this.tooltipDelay.reset();
        // The button number goes through SdlInput.button first; floor rather than a cast keeps
        // -0.5 on pixel -1, where (int) would give 0.
        return root.onMouseDown((int) Math.floor(mouseX), (int) Math.floor(mouseY), SdlInput.button(button));
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        syncRoot();
        // Release does not restart the tooltip delay, unlike press and scroll.
        return root.onMouseUp((int) Math.floor(mouseX), (int) Math.floor(mouseY), SdlInput.button(button));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        syncRoot();
        this.tooltipDelay.reset();
        // Only vertical scroll is forwarded; scrollX is dropped.
        return root.onMouseScroll((int) Math.floor(mouseX), (int) Math.floor(mouseY), scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        this.tooltipDelay.reset();
        int key = SdlInput.key(input);
        if (key == GLFW_ESCAPE) {
            // Escape first leaves a focused text field, and only then the screen.
            if (root.hasTextInputFocus()) {
                root.setFocused(false);
            } else {
                onClose();
            }
            return true;
        }
        // Escape is always consumed above; a converted key of -1 is reported as unhandled without
        // reaching the widgets.
        return key != -1 && root.onKeyDown(key, SdlInput.modifiers(input));
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Typed characters go straight to the widgets and, unlike key presses, leave the tooltip
        // delay running.
        return root.onCharTyped(character, modifiers);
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
                graphics.fill(x, y, x + width, y + height, color);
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
            graphics.drawString(font, text, x, y, color, shadow);
        }

        @Override
        public int textWidth(String text) {
            return font.width(text);
        }

        @Override
        public int fontHeight() {
            return font.lineHeight;
        }

        @Override
        public void blit(TextureHandle texture, int x, int y, int width, int height) {
            // Only textures made by NeoForgePreviewCache can be drawn; any other handle is skipped
            // without error. The whole image, at the size recorded at registration, is stretched
            // into the given box.
            if (texture instanceof NeoForgePreviewCache.Texture) {
                NeoForgePreviewCache.Texture t = (NeoForgePreviewCache.Texture) texture;
                graphics.blit(t.id, x, y, width, height, 0, 0, t.width, t.height, t.width, t.height);
            }
        }

        /**
         * Width and height become right and bottom edges, as in fill.
         */
        @Override
        public void pushScissor(int x, int y, int width, int height) {
            // GuiGraphics keeps the stack and intersects each entry with the one below.
            graphics.enableScissor(x, y, x + width, y + height);
        }

        @Override
        public void popScissor() {
            // Pairs with the latest pushScissor and removes that entry from the stack.
            graphics.disableScissor();
        }

        @Override
        public void drawTooltip(List<String> lines, int x, int y) {
            List<Component> components = new ArrayList<>(lines.size());
            for (String line : lines) {
                // Literal components show each line as given, not as a translation key.
                components.add(Component.literal(line));
            }
            graphics.renderComponentTooltip(font, components, x, y);
        }

        @Override
        public Object nativeContext() {
            // Hands out this frame's GuiGraphics itself, for callers that need more than this
            // interface offers.
            return graphics;
        }
    }
}
