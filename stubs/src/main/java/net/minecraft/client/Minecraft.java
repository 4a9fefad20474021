// Stand-in for Minecraft's Minecraft client class (official and SRG names); not the real class.
package net.minecraft.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * The game client: the current screen, the client thread's task queue, ticks and frames. The
 * {@link GameWindow} drives it on screen; tests drive it the same way without a window
 * ({@link #runTasks()}, {@link #tick()}, {@link #renderFrame(int, int, float)}).
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final KeyboardHandler keyboardHandler;
    /** SRG name of {@link #keyboardHandler}. */
    public final KeyboardHandler f_91068_;
    public final File gameDirectory;
    public final Font font;
    public Screen screen;
    /** SRG name of {@link #screen}; set together with it. */
    public Screen f_91080_;

    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Consumer<Minecraft>> endTickHooks = new CopyOnWriteArrayList<>();
    private volatile Thread clientThread;
    private int guiWidth = 480;
    private int guiHeight = 270;
    private int guiScale = 2;
    private BufferedImage frame;

    /** Stand-in only: makes the game on a game directory; the calling thread is the client thread. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory.getAbsoluteFile();
        this.keyboardHandler = new KeyboardHandler();
        this.f_91068_ = keyboardHandler;
        this.font = new Font();
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** SRG name of {@link #getInstance()}. */
    public static Minecraft m_91087_() {
        return getInstance();
    }

    /** Shows a screen (null: back to the game); the old one is told it was removed. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        // Null stays null here; Minecraft opens the title screen when no world is loaded.
        screen = next;
        f_91080_ = next;
        if (next != null) {
            next.init(this, guiWidth, guiHeight);
        }
    }

    /** SRG name of {@link #setScreen(Screen)}. */
    public void m_91152_(Screen next) {
        setScreen(next);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** SRG name of {@link #getTextureManager()}. */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** Queues a task for the client thread; it runs at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        // Always queued here, even on the client thread; Minecraft's event loop can run such a
        // call at once.
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** SRG name of {@link #isSameThread()}. */
    public boolean m_18695_() {
        return isSameThread();
    }

    /** Stand-in only: a loader's end-of-tick event. */
    public void onEndTick(Consumer<Minecraft> hook) {
        endTickHooks.add(hook);
    }

    /** Stand-in only: the thread calling the loop from now on is the client thread. */
    public void claimClientThread() {
        clientThread = Thread.currentThread();
    }

    /** Stand-in only: runs the queued client-thread tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Stand-in only: one game tick (20 a second): the screen's, then the loaders' end-of-tick hooks. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        for (Consumer<Minecraft> hook : endTickHooks) {
            hook.accept(this);
        }
    }

    /** Stand-in only: sets the GUI size and scale; the open screen is laid out again. */
    public void resize(int guiWidth, int guiHeight, int guiScale) {
        this.guiWidth = Math.max(1, guiWidth);
        this.guiHeight = Math.max(1, guiHeight);
        this.guiScale = Math.max(1, guiScale);
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public int guiScale() {
        return guiScale;
    }

    /**
     * Stand-in only: draws one frame at the GUI scale (pointer in GUI pixels) and returns the image;
     * without a screen it shows the game's placeholder and the bound keys.
     */
    public BufferedImage renderFrame(int mouseX, int mouseY, float partialTick) {
        int w = guiWidth * guiScale;
        int h = guiHeight * guiScale;
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = frame.createGraphics();
        try {
            g.setColor(new Color(0x4A7A3A));
            g.fillRect(0, 0, w, h);
            g.scale(guiScale, guiScale);
            GuiGraphics graphics = new GuiGraphics(this, g, guiWidth, guiHeight);
            if (screen != null) {
                screen.render(graphics, mouseX, mouseY, partialTick);
            } else {
                graphics.drawString(font, "Minecraft (stand-in) - no screen open", 6, 6, 0xFFFFFFFF, true);
                int y = 20;
                for (KeyMapping m : KeyMapping.all()) {
                    String key = m.keyCode() >= 32 && m.keyCode() < 127 ? String.valueOf((char) m.keyCode())
                            : "#" + m.keyCode();
                    graphics.drawString(font, key + ": " + m.getName(), 6, y, 0xFFFFFF80, true);
                    y += 10;
                }
            }
        } finally {
            g.dispose();
        }
        return frame;
    }
}
