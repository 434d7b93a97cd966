/*
 * Drives the show1 MIDlet through MicroEmulator's headless mode and checks the MemoryCardCanvas it
 * shows, reading the canvas's package-visible fields directly. The static canvas field is set once
 * by start, and the tests run in name order, each one building on the screen and state the
 * previous test left behind. Helpers feed key codes straight into keyPressed and keyReleased, then
 * poll until the canvas has handled the key and any transition has ended. Pixel checks compare the
 * 24-bit colour at fixed points with the flat colours listed below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs show1 once in MicroEmulator's headless mode and walks through the jobs in order: each test
 * starts on the screen the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryCardCanvasTest {

    // the flat colours of the placeholder pictures or0..or8, the overlay, the splash and lz.png
    static final int[] PICTURES = {0xC82828, 0x28A028, 0x2828C8, 0xDCC828, 0xC828C8, 0x28C8C8, 0xF08C14, 0x783C14, 0x646464};
    static final int OVERLAY = 0xFAFAA0, SPLASH = 0x1E3C78, LOADING = 0x008080;

    /**
     * Shared by every test and by LargeScreenTest, which reassigns it when it starts a second
     * emulator.
     */
    static MemoryCardCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        start("--usesystemclassloader", "show1");
    }

    // starts the emulator with these arguments and waits for show1's canvas
    static void start(String... arguments) {
        // The MIDlet first makes a blank Form current, so the wait lasts until the current screen
        // is the canvas itself; only then is the cast safe.
        Headless.main(arguments);
        waitFor(() -> show1.midlet != null && Display.getDisplay(show1.midlet).getCurrent() instanceof MemoryCardCanvas);
        canvas = (MemoryCardCanvas) Display.getDisplay(show1.midlet).getCurrent();
    }

    /**
     * Polls every 5 ms and fails with "timed out" once 10 seconds pass; a condition that is
     * already true returns at once without sleeping.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    // waits until the canvas has handled the key, and any transition it started has ended
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each key is sent as a press and then a release, and the next key waits until lastKey
            // is back to 0 and previousImage is null, so no key lands mid-transition.
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            waitFor(() -> canvas.lastKey == 0 && canvas.previousImage == null);
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so an opaque 0xFFC82828 becomes 0xC82828 and matches
        // PICTURES[0].
        return rgb[0] & 0xFFFFFF;
    }

    static void assertPicture(int level) {
        // Sampling at (88, 110), the centre of the 176 x 220 screen, happens only after the
        // transition ends, so the new picture fills that point.
        waitFor(() -> canvas.currentLevel == level && canvas.previousImage == null);
        assertEquals(PICTURES[level], pixel(canvas.currentImage, 88, 110));
    }

    // runs the menu entry by moving the highlight there with right presses
    static void runEntry(int entry) {
        // The highlight wraps from 7 to 0, so stepping right always reaches entries 0 through 7.
        while (canvas.menuIndex != entry) {
            press(-4);
        }
        press(53);
    }

    @Test
    public void t01StartUpShowsSplashLoadingImageAndTitle() {
        waitFor(() -> canvas.splashImage != null && pixel(canvas.splashImage, 88, 110) == SPLASH);
        waitFor(() -> canvas.loadingImage != null);
        assertEquals(LOADING, pixel(canvas.loadingImage, 0, 0));
        // the overlay has slid in to the right edge, over picture 0
        waitFor(() -> canvas.splashImage != null && pixel(canvas.splashImage, 175 - 59, 0) == OVERLAY);
        assertEquals(PICTURES[0], pixel(canvas.splashImage, 175 - 60, 0));
        assertEquals(OVERLAY, pixel(canvas.splashImage, 175, 219));
    }

    @Test
    public void t02AnyKeyShowsTheGridAndArrowsMoveTheCursor() throws Exception {
        Thread.sleep(500);
        press(49);
        waitFor(() -> canvas.lastKey == 0 && canvas.menuActive && canvas.backBuffer != null);
        for (int i = 0; i < 9; i++) {
            // Each cell is sampled at its centre: for i = 4 this gives (1 * 59 + 29, 1 * 74 + 36)
            // = (88, 110).
            assertEquals(PICTURES[i], pixel(canvas.backBuffer, i % 3 * 59 + 29, i / 3 * 74 + 36));
        }
        int phase = canvas.flashPhase;
        // Waiting for a phase change proves the cursor flash is animating before the arrows move
        // it.
        waitFor(() -> canvas.flashPhase != phase);
        press(-4, -2);
        assertEquals(1, canvas.cursorCol);
        assertEquals(1, canvas.cursorRow);
    }

    @Test
    public void t03GridCursorStopsAtTheEdges() {
        press(50, 50);
        assertEquals(0, canvas.cursorRow);
        press(52, 52);
        assertEquals(0, canvas.cursorCol);
        press(54, 54, 54);
        assertEquals(2, canvas.cursorCol);
        press(56, 56, 56);
        assertEquals(2, canvas.cursorRow);
    }

    @Test
    public void t04SelectOpensThePictureUnderTheCursor() {
        // From row 2, column 2, key 52 moves to column 1, so select opens picture 2 * 3 + 1 = 7.
        press(52, -5);
        assertFalse(canvas.menuActive);
        assertPicture(7);
        assertTrue(canvas.menuVisible);
    }

    @Test
    public void t05MenuHighlightWrapsAndFiveRunsTheEntry() {
        press(-3);
        assertEquals(7, canvas.menuIndex);
        press(-4);
        assertEquals(0, canvas.menuIndex);
        // Running entry 1 from picture 7 shows picture 8; in t06 the same entry wraps 8 to 0, and
        // entry 0 wraps 0 back to 8.
        press(54, 53);
        assertPicture(8);
    }

    @Test
    public void t06NextAndPreviousWrapRound() {
        press(53);
        assertPicture(0);
        press(52, 53);
        assertPicture(8);
    }

    @Test
    public void t07StyleEntryCyclesTheTransitions() {
        for (int expected : new int[] {1, 2, 3, 0}) {
            runEntry(6);
            assertEquals(expected, canvas.variant);
            // Computed before the style change so each new variant is checked by opening the
            // following picture through it.
            int next = (canvas.currentLevel + 1) % 9;
            runEntry(1);
            assertPicture(next);
        }
    }

    @Test
    public void t08ZoomEntriesKeepTheScreenCentre() {
        runEntry(4);
        assertEquals(3, canvas.zoomLevel);
        // Zoom level 3 keeps the centre fixed: 88 - 66 = 22 and, below, 110 - 82 = 28.
        assertEquals(88 - 88 * 3 / 4, canvas.scrollX);
        assertEquals(110 - 110 * 3 / 4, canvas.scrollY);
        runEntry(3);
        assertEquals(0, canvas.zoomLevel);
        assertEquals(0, canvas.scrollX);
    }

    @Test
    public void t09SlideshowAdvancesUntilAKeyStopsIt() {
        int next = (canvas.currentLevel + 1) % 9;
        runEntry(2);
        assertTrue(canvas.slideshowRunning);
        // While the slideshow runs, the bar sits lower than its base position.
        assertTrue(canvas.menuY > canvas.menuBaseY);
        assertPicture(next);
        press(50);
        assertFalse(canvas.slideshowRunning);
        assertEquals(canvas.menuBaseY, canvas.menuY);
    }

    @Test
    public void t10HiddenBarLetsKeysActAtOnce() {
        int level = canvas.currentLevel;
        press(57);
        // The bar is still up from t09, so key 57 must leave the picture unchanged here.
        assertEquals("digit keys wait while the bar is up", level, canvas.currentLevel);
        runEntry(5);
        assertFalse(canvas.menuVisible);
        assertTrue(canvas.menuY >= canvas.menuBaseY + canvas.cellSize);
        press(57);
        assertPicture((level + 1) % 9);
        press(53);
        assertTrue(canvas.menuVisible);
        assertEquals(canvas.menuBaseY, canvas.menuY);
    }

    @Test
    public void t11ZoomStopsAtBothEndsAndScrollStaysInsideThePicture() {
        runEntry(5);
        press(49);
        assertEquals(0, canvas.zoomLevel);
        press(51, 54, 54, 54, 56, 56, 56);
        // The scroll limits are 176 - 132 = 44 and 220 - 165 = 55, so extra right and down presses
        // stop there.
        assertEquals(176 - 176 * 3 / 4, canvas.scrollX);
        assertEquals(220 - 220 * 3 / 4, canvas.scrollY);
        press(52, 52, 52, 50, 50, 50, 50);
        assertEquals(0, canvas.scrollX);
        assertEquals(0, canvas.scrollY);
        press(51, 51, 51, 51, 51, 51, 51);
        assertEquals(-4, canvas.zoomLevel);
    }

    @Test
    public void t12ZeroStopsTheSlideshowWithoutRestartingIt() throws Exception {
        press(48);
        assertTrue(canvas.slideshowRunning);
        press(48);
        // The pause gives a wrongly restarted slideshow time to show up as running again.
        Thread.sleep(50);
        assertFalse(canvas.slideshowRunning);
    }

    @Test
    public void t13BackToTheGridOnTheLastPictureThenQuit() {
        int level = canvas.currentLevel;
        press(-7);
        assertTrue(canvas.menuActive);
        // The grid cursor returns to the open picture's cell: level 5 gives row 1, column 2.
        assertEquals(level / 3, canvas.cursorRow);
        assertEquals(level % 3, canvas.cursorCol);
        press(35);
        assertFalse(canvas.running);
        // Quitting must also make the emulator drop show1 as its current MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != show1.midlet);
    }

    @Test
    public void t14UnsignedBytesCountFrom128Up() {
        assertEquals(255, MemoryCardCanvas.toUnsigned((byte) -1));
        assertEquals(128, MemoryCardCanvas.toUnsigned((byte) 0x80));
        // The first byte is the high byte: 0x80 << 8 | 0xFF = 0x80FF.
        assertEquals(0x80FF, MemoryCardCanvas.combineUnsigned((byte) 0x80, (byte) 0xFF));
    }
}
