// Stand-in for Minecraft's game window and main loop (no single real counterpart); not the real code.
package net.minecraft.client;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import net.minecraft.client.input.KeyCodes;
import net.minecraft.client.input.KeyEvent;

/**
 * An AWT window that is the game: the calling thread becomes the client thread and runs the loop
 * (queued tasks, 20 ticks a second, a frame of the current screen at the GUI scale, shown in the
 * window). AWT mouse, wheel, key and character events become the screen's input calls on the
 * client thread, with SDL scancodes and SDL mouse buttons; with no screen open, keys click the
 * key mappings. Closing the window returns from {@link #run}.
 */
public final class GameWindow {
    /**
     * The GUI scale is fixed at 2 here, while the game derives it from its GUI scale option and
     * the window size.
     */
    private static final int SCALE = 2;

    private final Minecraft mc;
    private final Frame frame = new Frame("Minecraft (stand-in)");
    private final Canvas canvas = new Canvas();
    private volatile boolean open = true;
    private volatile int mouseX;
    private volatile int mouseY;

    private GameWindow(Minecraft mc) {
        this.mc = mc;
    }

    /** Opens the window and runs the game on the calling thread until the window is closed. */
    public static void run(Minecraft mc) {
        new GameWindow(mc).loop();
    }

    private void loop() {
        mc.claimClientThread();
        canvas.setSize(1280, 720);
        canvas.setIgnoreRepaint(true);
        canvas.setFocusTraversalKeysEnabled(false);
        frame.add(canvas);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                open = false;
            }
        });
        canvas.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int w = canvas.getWidth() / SCALE;
                int h = canvas.getHeight() / SCALE;
                mc.execute(() -> mc.resize(w, h, SCALE));
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX() / SCALE;
                mouseY = e.getY() / SCALE;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                canvas.requestFocus();
                double x = e.getX() / (double) SCALE;
                double y = e.getY() / (double) SCALE;
                int button = KeyCodes.sdlButton(e.getButton());
                mc.execute(() -> {
                    if (mc.screen != null) {
                        mc.screen.mouseClicked(x, y, button);
                    }
                });
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                double x = e.getX() / (double) SCALE;
                double y = e.getY() / (double) SCALE;
                int button = KeyCodes.sdlButton(e.getButton());
                mc.execute(() -> {
                    if (mc.screen != null) {
                        mc.screen.mouseReleased(x, y, button);
                    }
                });
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                double x = e.getX() / (double) SCALE;
                double y = e.getY() / (double) SCALE;
                double amount = -e.getPreciseWheelRotation();
                mc.execute(() -> {
                    if (mc.screen != null) {
                        mc.screen.mouseScrolled(x, y, 0, amount);
                    }
                });
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                int scancode = KeyCodes.sdlFromAwt(e);
                int mods = KeyCodes.modifiers(e);
                mc.execute(() -> {
                    if (mc.screen != null) {
                        mc.screen.keyPressed(new KeyEvent(scancode, mods));
                    } else {
                        KeyMapping.click(KeyCodes.glfwFromSdl(scancode));
                    }
                });
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent e) {
                char c = e.getKeyChar();
                int mods = KeyCodes.modifiers(e);
                boolean shortcut = e.isControlDown() && !e.isAltDown() || e.isMetaDown();
                if (c < 32 || c == 127 || c == java.awt.event.KeyEvent.CHAR_UNDEFINED || shortcut) {
                    return;
                }
                mc.execute(() -> {
                    if (mc.screen != null) {
                        mc.screen.charTyped(c, mods);
                    }
                });
            }
        });
        frame.setVisible(true);
        canvas.requestFocus();
        mc.resize(canvas.getWidth() / SCALE, canvas.getHeight() / SCALE, SCALE);

        long tickNanos = 50_000_000L;
        long nextTick = System.nanoTime();
        while (open) {
            mc.runTasks();
            long now = System.nanoTime();
            for (int i = 0; i < 10 && now >= nextTick; i++) {
                mc.tick();
                nextTick += tickNanos;
            }
            if (now - nextTick > 1_000_000_000L) {
                nextTick = now;
            }
            float partial = 1f - Math.max(0, Math.min(1f, (nextTick - now) / (float) tickNanos));
            BufferedImage img = mc.renderFrame(mouseX, mouseY, partial);
            Graphics g = canvas.getGraphics();
            if (g != null) {
                g.drawImage(img, 0, 0, null);
                g.dispose();
                Toolkit.getDefaultToolkit().sync();
            }
            try {
                // Frames are paced by a fixed 16 ms sleep here, not by the game's framerate limit
                // or vsync settings.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mc.screen != null) {
            mc.setScreen(null);
        }
        frame.dispose();
    }
}
