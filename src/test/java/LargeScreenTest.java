import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Runs show1 on a 360 x 640 screen, in a JVM of its own, and opens a picture through the random
 * blocks transition.
 */
public class LargeScreenTest {

    @Test
    public void randomBlocksRunOnALargeScreen() throws Exception {
        // A JVM of its own because the emulator and the static canvas field live once per JVM.
        MemoryCardCanvasTest.start("--usesystemclassloader", "--resizableDevice", "360", "640", "show1");
        MemoryCardCanvas canvas = MemoryCardCanvasTest.canvas;
        // The overlay at x 300 shows the splash has finished at the 360 width.
        MemoryCardCanvasTest.waitFor(() -> canvas.splashImage != null && canvas.splashImage.getWidth() == 360
                && MemoryCardCanvasTest.pixel(canvas.splashImage, 300, 0) == MemoryCardCanvasTest.OVERLAY);
        Thread.sleep(500);
        MemoryCardCanvasTest.press(49, 53);
        MemoryCardCanvasTest.assertPicture(0);
        MemoryCardCanvasTest.runEntry(6);
        assertEquals(1, canvas.variant);
        MemoryCardCanvasTest.runEntry(1);
        MemoryCardCanvasTest.assertPicture(1);
    }
}
