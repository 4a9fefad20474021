package com.velralia.netschematic;

import com.velralia.netschematic.ui.widget.Widget;
import mcsreplacement.McsServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The official-name game loop and input for the Fabric and NeoForge screen tests: runs the client
 * loop's steps on the game a loader's launcher started, and gives input as the game window does.
 */
public class GameInput {

    protected GameInput() {
    }

    /** A temporary game directory whose settings point at the MCS replacement. */
    protected static Path gameDirectory(String loader, McsServer server) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Files.createTempDirectory("netschematic-" + loader);
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/netschematic.json"), ("{\"baseUrl\":\"" + server.baseUrl()
                + "\",\"maxRetries\":0,\"requestsPerSecond\":1000,\"requestBurst\":1000}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** One turn of the client loop: queued tasks, a tick, a frame. */
    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        mc.runTasks();
        mc.tick();
        mc.renderFrame(0, 0, 0f);
    }

    public static void await(String what, BooleanSupplier done) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        frame();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            frame();
        }
    }

    /** A left click (SDL button 1) at GUI coordinates, then a frame. */
    public static void click(double x, double y) {
        Minecraft.getInstance().screen.mouseClicked(x, y, 1);
        Minecraft.getInstance().screen.mouseReleased(x, y, 1);
        frame();
    }

    public static void click(Widget w) {
        click(w.x() + w.width() / 2.0, w.y() + w.height() / 2.0);
    }

    public static void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.getInstance().screen.charTyped(c, 0);
        }
        frame();
    }

    /** A key press with an SDL scancode and modifier bits. */
    public static void key(int scancode, int modifiers) {
        Minecraft.getInstance().screen.keyPressed(new KeyEvent(scancode, modifiers));
        frame();
    }
}
