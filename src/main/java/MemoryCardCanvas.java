/*
 * A full-screen picture gallery: the thread created in the constructor and started by start() runs
 * initGame (splash screens, a decoded loading image, a grid of thumbnails), then loops turning the
 * key state left by keyPressed and keyReleased into actions through handleInput and processInput.
 * menuActive switches between the thumbnail grid with a flashing frame around the cursor and a
 * single level image that can be zoomed, scrolled and changed through animated transitions, with
 * an icon bar that slides in and out. The game thread animates by changing fields and then calling
 * waitFrame, which repaints synchronously, so paint reads those fields between steps. boardImage
 * is shared scratch space for thumbnail shrinking and for zoomed drawing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MemoryCardCanvas extends FullCanvas implements Runnable {

    boolean useOffscreen = false; // draw the zoomed board through an extra offscreen image

    /**
     * Created by the constructor and started once by start(); its run loop ends when running turns
     * false.
     */
    Thread gameThread;
    /**
     * tileGraphics draws into boardImage and backBufferGraphics into backBuffer.
     */
    Graphics tileGraphics, backBufferGraphics;
    /**
     * backBuffer holds the thumbnail grid shown in menu mode; boardImage is a screen-sized
     * intermediate used by drawThumbnail and drawPicture.
     */
    Image currentImage, boardImage, backBuffer;
    Image offscreenImage;
    private Random randomSource;
    /**
     * gridCols and gridRows count the cells of 2 to the power gridShift pixels that the
     * random-block transition picks from.
     */
    int originY, colGap, rowGap, gridCols, gridRows, unusedCounter, revealBlockSize;
    byte shuffleBlock;
    /**
     * flashStep is -1 when no flash is running, otherwise 0..flashCount; effectType picks the
     * paint branch during a transition: 1 random blocks, 2 ragged columns, anything else the clip
     * rectangle.
     */
    int gridShift, flashStep, revealCount, effectType, waveRow;
    boolean effectInProgress;
    /**
     * Indexed by pixel coordinates of block corners rather than grid indices, because paint shifts
     * the random cell index left by gridShift before the lookup.
     */
    boolean[][] revealed;
    Image previousImage;
    int imageWidth, imageHeight, tileWidth, tileHeight, currentLevel;
    int cursorCol, cursorRow;
    int menuX, menuY, menuBaseY;
    Image cursorTopImage, cursorSideImage;
    /**
     * menuIndex is the highlighted icon of the bar; variant 0..3 picks the transition style used
     * by startTransition.
     */
    int menuIndex, menuCount, variant, menuItemSpacing;
    /**
     * menuKeys runs parallel to the bar: a non-zero entry makes that item act as the given key,
     * and a zero entry is handled by its index in processInput.
     */
    byte[] menuIconIndex, menuKeys;
    boolean oddTileWidth;
    int cellSize;
    boolean running;
    int animFrame;
    int screenWidth, screenHeight, boardHeight;
    boolean slideshowRunning, menuActive, keyReleasedFlag, keyHeld, selectPressed, keyConsumed, menuVisible;
    /**
     * currentDelay is the remaining key-repeat wait in units of 3 ms; pressDelay applies after a
     * fresh press and idleDelay between repeats.
     */
    long unusedTimestamp, pressDelay, idleDelay, currentDelay, slideshowStart;
    /**
     * flashCount is both the spacing of the flash lines and the last flashStep; zoomUnit is the
     * scroll distance on screen per key press.
     */
    int flashCount, zoomUnit;
    long flashIntervalMs, slideshowDelay, lastFlashTime;
    /**
     * zoomLevel 0 draws the image unscaled, positive values enlarge it and negative values use the
     * stepped drawing in drawPicture; scrollX and scrollY are offsets in image pixels.
     */
    int flashPhase, zoomLevel, scrollX, scrollY;
    /**
     * Positions and anchors that paint uses for the outgoing and incoming image while a transition
     * runs.
     */
    int previousAnchor, previousX, previousY, currentAnchor, currentX, currentY;
    int lastKey;
    boolean navPressed;
    Image loadingImage, splashImage;
    Image[] tileImages;
    /**
     * Clip rectangle of the opening transition; a zero width or height means no extra clip.
     */
    int clipX, clipY, clipW, clipH;
    boolean drawingTransition;
    /**
     * zoomStep indexes the table in setZoom; rowCount times tilesPerSide gives the number of
     * levels, 9 with the defaults.
     */
    int zoomStep, rowCount, tilesPerSide;
    byte backKey;
    byte[] shuffleOffsets;
    boolean exitRequested;
    boolean pendingRedraw;

    /**
     * Sets the defaults that initGame later adjusts to the real screen and icon sizes; the thread
     * is created here but only started by start().
     */
    public MemoryCardCanvas() {
        pendingRedraw = false;
        rowCount = 3;
        zoomUnit = 24;
        screenWidth = getWidth();
        screenHeight = getHeight();
        boardHeight = screenHeight;
        exitRequested = false;
        randomSource = new Random();
        gridShift = 3;
        currentLevel = 0;
        originY = 0;
        colGap = 1;
        rowGap = 1;
        tilesPerSide = 3;
        scrollX = 0;
        scrollY = 0;
        animFrame = 0;
        waveRow = 0;
        shuffleBlock = 8;
        flashStep = -1;
        revealBlockSize = 24;
        revealCount = 0;
        effectType = 0;
        cursorCol = 0;
        cursorRow = 0;
        menuActive = true;
        menuVisible = true;
        menuIndex = 0;
        variant = 0;
        menuCount = 8;
        // Icon numbers in the icon strip, one per bar item; item 6 is offset by variant in
        // drawMenu, so icons 6..9 show the four transition styles.
        menuIconIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 10};
        oddTileWidth = true;
        cellSize = 12;
        currentDelay = 3L;
        pressDelay = 70L;
        idleDelay = 20L;
        running = false;
        unusedCounter = 0;
        flashIntervalMs = 333L;
        slideshowDelay = 2377L;
        slideshowStart = 0L;
        slideshowRunning = false;
        flashCount = 8;
        // '#' is the back key; keyPressed also maps the -7 soft key onto it.
        backKey = KEY_POUND;
        // Items 0..4 stand for 7, 9, 0, 1 and 3 (previous, next, slideshow, zoom out, zoom in),
        // items 5 and 6 have no key and the last item is back.
        menuKeys = new byte[]{KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_NUM1, KEY_NUM3, 0, 0, backKey};
        unusedTimestamp = 0L;
        zoomStep = 0;
        navPressed = false;
        selectPressed = false;
        lastKey = 0;
        keyHeld = false;
        keyReleasedFlag = false;
        keyConsumed = true;
        gameThread = new Thread(this);
    }

    /**
     * repaint plus serviceRepaints blocks until paint has run, then the rest of the interval is
     * slept, so each call lasts at least millis; if paint takes 10 ms and millis is 47, it sleeps
     * 37 ms.
     */
    private final void waitFrame(int millis) {
        long startTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < millis) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a byte as 0..255, e.g. -1 becomes 255 and 127 stays 127.
     */
    static final int toUnsigned(byte value) {
        int unsigned = value;
        if (value < 0) {
            unsigned = 256 + value;
        }
        return unsigned;
    }

    /**
     * Builds the thumbnail grid only when backBuffer or its Graphics is null; each level is loaded
     * in turn, its cell is painted white for one frame, then the shrunken image is copied in.
     */
    private final void buildBackBuffer() {
        if (backBuffer == null | backBufferGraphics == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // Rows start at originY and are separated by rowGap, columns by colGap.
            int y = originY;
            int tileW = imageWidth / tilesPerSide;
            int tileH = imageHeight / tilesPerSide;
            int index = 0;
            for (int row = 0; row < rowCount; row++) {
                int x = 0;
                for (int col = 0; col < tilesPerSide; col++) {
                    loadLevel(index);
                    // Recomputed for each level because the images can differ in size; an image
                    // 176 wide gives a cell 58 wide and the next column at x 59.
                    tileW = imageWidth / tilesPerSide;
                    tileH = imageHeight / tilesPerSide;
                    backBufferGraphics.setColor(255, 255, 255);
                    backBufferGraphics.setClip(x, y, tileW, tileH);
                    backBufferGraphics.fillRect(x, y, tileW, tileH);
                    waitFrame(133);
                    drawThumbnail(x, y);
                    waitFrame(3);
                    x += tileW + colGap;
                    index++;
                }
                y += tileH + rowGap;
            }
        }
    }

    /**
     * Clearing running makes the run loop stop after its current pass; show1.quit() is called
     * last.
     */
    private final void exitProgram() {
        exitRequested = true;
        menuActive = true;
        running = false;
        show1.quit();
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Negative codes are remapped to digit codes, which lets the rest of the class compare only
     * digit and '#' codes. -1..-4 become 2/8/4/6 as up/down/left/right. -5 and -6 become 5 as
     * select. -7 becomes backKey.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 | keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = backKey;
        }
        // 5, '*', backKey and 0 count as select presses and every other key as navigation. The
        // game thread only acts when one of the two flags is set.
        if (keyCode == KEY_NUM5 | keyCode == KEY_STAR | keyCode == backKey | keyCode == KEY_NUM0) {
            selectPressed = true;
            navPressed = false;
        } else {
            navPressed = true;
            selectPressed = false;
        }
        keyConsumed = false;
        lastKey = keyCode;
        keyHeld = true;
        // A zero delay lets the run loop handle a fresh press without waiting out the repeat
        // delay.
        currentDelay = 0L;
    }

    /**
     * If the thread already consumed the press (keyConsumed true), the key is cleared at once.
     * Otherwise keyReleasedFlag defers the clear until after handleInput, so a quick tap is still
     * processed once.
     */
    protected final void keyReleased(int keyCode) {
        if (keyConsumed) {
            lastKey = 0;
            currentDelay = 0L;
        } else {
            keyReleasedFlag = true;
        }
        keyHeld = false;
        currentDelay = 0L;
    }

    /**
     * keyConsumed is set first so that a release arriving while this runs clears the key at once
     * in keyReleased.
     */
    private final void processInput() {
        keyConsumed = true;
        boolean slideshowWasRunning = slideshowRunning;
        if (slideshowRunning) {
            slideshowRunning = false;
            // Any key stops auto-advance and pulls the menu bar back up. slideshowWasRunning keeps
            // the 0 key from restarting it in the same call.
            scrollMenu(false);
        }
        // Grid mode: 2, 4, 6 and 8 move the cursor, clamped to the grid, and 5 or 0 opens the
        // chosen level, e.g. row 1 column 2 opens level 1 * 3 + 2 = 5.
        if (menuActive) {
            if (lastKey == backKey) {
                exitProgram();
                return;
            }
            if (lastKey == KEY_NUM4) {
                cursorCol--;
            }
            if (lastKey == KEY_NUM6) {
                cursorCol++;
            }
            if (lastKey == KEY_NUM2) {
                cursorRow--;
            }
            if (lastKey == KEY_NUM8) {
                cursorRow++;
            }
            if (cursorCol < 0) {
                cursorCol = 0;
            }
            if (cursorCol >= tilesPerSide) {
                cursorCol = tilesPerSide - 1;
            }
            if (cursorRow < 0) {
                cursorRow = 0;
            }
            if (cursorRow >= rowCount) {
                cursorRow = rowCount - 1;
            }
            if (lastKey == KEY_NUM5 | lastKey == KEY_NUM0) {
                menuActive = false;
                loadLevel(cursorRow * tilesPerSide + cursorCol);
            }
            return;
        }
        // With the bar visible, 4 and 6 move through its items and wrap around, so moving left
        // from item 0 selects item 7.
        if (menuVisible) {
            int handled = 1;
            if (lastKey == KEY_NUM4) {
                menuIndex--;
            }
            if (lastKey == KEY_NUM6) {
                menuIndex++;
            }
            if (menuIndex < 0) {
                menuIndex = menuCount - 1;
            }
            if (menuIndex >= menuCount) {
                menuIndex = 0;
            }
            if (lastKey == KEY_NUM5) {
                byte key = 0;
                try {
                    // Guards the array lookup so that a failure leaves key at 0.
                    key = menuKeys[menuIndex];
                } catch (Exception e) {
                }
                if (key != 0) {
                    // the menu entry stands in for a key press
                    lastKey = key;
                    // Clearing handled lets the substituted key fall through to the picture-mode
                    // handling below.
                    handled = 0;
                } else {
                    // Item 5 slides the bar off screen and hides it; item 6 cycles variant through
                    // 0..3.
                    if (menuIndex == 5) {
                        scrollMenu(true);
                        menuVisible = false;
                        return;
                    }
                    if (menuIndex == 6) {
                        variant++;
                        if (variant > 3) {
                            variant = 0;
                        }
                    }
                }
            }
            // The back key also falls through so that it reaches the check that returns to grid
            // mode.
            if (lastKey == backKey) {
                handled = 0;
            }
            if (handled != 0) {
                return;
            }
        }
        // With the bar hidden, 5 only brings it back.
        if (!menuVisible && lastKey == KEY_NUM5) {
            menuVisible = true;
            scrollMenu(false);
            return;
        }
        // 0 starts the slideshow: auto-advance counts from now, zoom is reset and the bar slides
        // away.
        if (!slideshowWasRunning & lastKey == KEY_NUM0) {
            slideshowStart = System.currentTimeMillis();
            slideshowRunning = true;
            zoomStep = 0;
            zoomLevel = 0;
            scrollMenu(true);
        }
        if (lastKey == backKey) {
            menuActive = true;
        }
        if (lastKey == KEY_NUM1) {
            setZoom(false);
        }
        if (lastKey == KEY_NUM3) {
            setZoom(true);
        }
        // While zoomed, 2/4/6/8 scroll by delta image pixels: zoomLevel -2 gives divisor 4 and 24
        // / 4 = 6, zoomLevel 3 gives 24 * 3 / 4 = 18; delta is kept at least 1.
        if (zoomLevel != 0) {
            int delta;
            if (zoomLevel < 0) {
                int divisor = -zoomLevel + 2;
                delta = zoomUnit / divisor;
                if (delta <= 0) {
                    delta = 1;
                }
            } else {
                delta = zoomUnit * zoomLevel / (zoomLevel + 1);
                if (delta <= 0) {
                    delta = 1;
                }
            }
            if (lastKey == KEY_NUM4) {
                scrollX -= delta;
            }
            if (lastKey == KEY_NUM6) {
                scrollX += delta;
            }
            if (lastKey == KEY_NUM2) {
                scrollY -= delta;
            }
            if (lastKey == KEY_NUM8) {
                scrollY += delta;
            }
        }
        // 7 goes to the previous level and 9 to the next, both wrapping.
        if (lastKey == KEY_NUM7 | lastKey == KEY_NUM9) {
            startTransition(lastKey == KEY_NUM9, true);
        }
        // Runs after zoom and scroll changes so the offsets stay inside the image.
        clampScroll();
    }

    /**
     * Processes the key once, then clears a key whose release arrived before it was handled.
     */
    private final void handleInput() {
        processInput();
        if (keyReleasedFlag) {
            lastKey = 0;
            keyReleasedFlag = false;
            currentDelay = 0L;
        }
    }

    /**
     * Lays the icons out left to right from menuX, menuItemSpacing apart, at the current menuY.
     */
    private final void drawMenu(Graphics graphics) {
        int x = menuX;
        for (int i = 0; i < menuCount; i++) {
            int iconIndex = menuIconIndex[i];
            if (iconIndex == 6) {
                // the transition entry shows the icon of the selected variant
                iconIndex += variant;
            }
            this.drawMenuItem(graphics, iconIndex, x, menuY, i == menuIndex);
            x += menuItemSpacing;
        }
    }

    /**
     * Slides the bar down below menuBaseY or back up to it, cellSize / 4 per frame when unzoomed
     * and cellSize / 2 when zoomed; with cellSize 12 and no zoom it moves 3 px in each 47 ms
     * frame.
     */
    private final void scrollMenu(boolean down) {
        int shift = 1;
        if (zoomLevel == 0) {
            shift = 2;
        }
        if (down) {
            // Only slides down from the resting position, and only while the bar is visible.
            if (menuVisible & (menuY <= menuBaseY)) {
                while (menuY < menuBaseY + cellSize) {
                    menuY += cellSize >> shift;
                    waitFrame(47);
                }
            }
        } else if (menuVisible & (menuY > menuBaseY)) {
            while (menuY > menuBaseY) {
                menuY -= cellSize >> shift;
                waitFrame(47);
            }
            // The last step can overshoot, so the bar is snapped back to its resting line.
            menuY = menuBaseY;
        }
    }

    /**
     * Tries a .jpg and then a .png for the level; if both fail, currentImage stays null, the old
     * sizes remain and currentLevel is not changed.
     */
    private final void loadLevel(int level) {
        currentImage = null;
        try {
            try {
                currentImage = Image.createImage("/or" + level + ".jpg");
            } catch (Exception e) {
                currentImage = Image.createImage("/or" + level + ".png");
            }
            imageWidth = currentImage.getWidth();
            imageHeight = currentImage.getHeight();
            // tileWidth and tileHeight from the most recently loaded image are what paint uses for
            // the grid cursor frame.
            tileWidth = imageWidth / tilesPerSide;
            tileHeight = imageHeight / tilesPerSide;
            currentLevel = level;
            // A new image always starts unzoomed.
            zoomStep = 0;
            zoomLevel = 0;
        } catch (Exception e) {
        }
    }

    final void resetAnimState() {
    }

    /**
     * Moves to the next or previous level, then animates the change with the style in variant,
     * blocking the game thread until the animation is done.
     */
    private final void startTransition(boolean forward, boolean wrap) {
        zoomStep = 0;
        zoomLevel = 0;
        int level = currentLevel;
        if (forward) {
            level++;
        } else {
            level--;
        }
        // With wrap, stepping past the ends jumps across, e.g. forward from level 8 goes to 0;
        // without wrap it stops at 0 or max.
        int max = tilesPerSide * rowCount - 1;
        if (wrap) {
            if (level < 0) {
                level = max;
            }
            if (level > max) {
                level = 0;
            }
        } else {
            if (level < 0) {
                level = 0;
            }
            if (level > max) {
                level = max;
            }
        }
        // Keeps the grid cursor on the new level, e.g. level 5 gives row 1 and column 2.
        cursorRow = level / tilesPerSide;
        cursorCol = level - cursorRow * tilesPerSide;
        // The outgoing image is kept in previousImage so paint can draw both during the effect.
        previousImage = currentImage;
        currentImage = null;
        loadLevel(level);
        // The slide uses a right anchor for whichever image comes in from the left side.
        currentAnchor = Graphics.TOP | Graphics.LEFT;
        previousAnchor = Graphics.TOP | Graphics.LEFT;
        currentX = 0;
        currentY = 0;
        previousX = 0;
        previousY = 0;
        effectType = 0;

        // With a 176 pixel screen, slideStep is 11 and stepDelay is 499 / 16 = 31 ms per slide
        // step.
        int slideStep = screenWidth >> 4;
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        effectInProgress = false;
        drawingTransition = false;
        int delayA = 499;
        int stepDelay = delayA / (screenWidth / slideStep);
        int stepDelay2 = stepDelay << 1;
        // delayB spreads roughly half a second over the rows of shuffleBlock pixels, e.g. 499 /
        // (208 / 8) = 19 ms.
        int delayB = delayA / (screenHeight / shuffleBlock);
        switch (variant) {
            case 0:  // horizontal slide
                effectInProgress = true;
                drawingTransition = true;
                int x;
                // Forward: both images are placed at x, the old one ending there and the new one
                // starting there, and x falls so the new image enters from the right.
                if (forward) {
                    previousAnchor = Graphics.TOP | Graphics.RIGHT;
                    x = screenWidth - slideStep;
                    while (x >= slideStep) {
                        currentX = x;
                        previousX = x;
                        waitFrame(stepDelay);
                        x -= slideStep;
                    }
                } else {
                    // Backward: the anchors swap and x rises, so the new image enters from the
                    // left.
                    currentAnchor = Graphics.TOP | Graphics.RIGHT;
                    x = slideStep;
                    while (x <= screenWidth - slideStep) {
                        currentX = x;
                        previousX = x;
                        waitFrame(stepDelay);
                        x += slideStep;
                    }
                }
                break;
            case 1:  // random blocks
                // One frame is drawn with drawingTransition on before the effect, then only the
                // new image is drawn.
                drawingTransition = true;
                waitFrame(17);
                drawingTransition = false;
                effectInProgress = true;
                effectType = 1;
                // Blocks revealed per paint; with 176 x 208 pixels and a block size of 53 this
                // gives 36608 / (53 * 8 * 8) = 10.
                revealCount = (screenWidth * screenHeight) / (revealBlockSize * 8 * (1 << gridShift));
                if (revealed == null) {
                    revealed = new boolean[screenWidth + 2][screenHeight + 2];
                }
                // On a large screen one frame's blocks already cover the area twice, so the
                // count would round to zero.
                int steps = Math.max(1, (screenWidth * screenHeight * 2) / (revealBlockSize * revealBlockSize * revealCount));
                // With the numbers above, steps is 73216 / (53 * 53 * 10) = 2 frames of 249 ms
                // each.
                int stepDelay3 = delayA / steps;
                for (int step = 0; step < steps; step++) {
                    waitFrame(stepDelay3);
                }
                break;
            case 2:  // ragged columns growing downwards
                drawingTransition = true;
                waitFrame(17);
                drawingTransition = false;
                effectInProgress = true;
                effectType = 2;
                int length = shuffleOffsets.length;
                for (int k = 0; k < length; k++) {
                    // Each column gets a random extra depth of 0..31 pixels with the default
                    // shuffleBlock of 8.
                    shuffleOffsets[k] = (byte) Math.abs(randomSource.nextInt() % (4 * shuffleBlock));
                }
                for (int row = 0; row < screenHeight; row += shuffleBlock) {
                    // waveRow is the common depth of all columns; paint adds each column's random
                    // offset to it.
                    waveRow = row;
                    waitFrame(delayB);
                }
                break;
            case 3:  // opening from the centre
                drawingTransition = true;
                waitFrame(17);
                drawingTransition = false;
                effectInProgress = true;
                int duration = 599;
                long startTime = System.currentTimeMillis();
                long now = startTime;
                int spread = 0;
                int maxSpread = screenWidth >> 1;
                clipY = 0;
                clipH = screenHeight;
                // The loop ends once spread passes maxSpread; on a 176 pixel screen spread runs
                // 11, 22 ... 99, so nine frames.
                while (now < startTime + duration & spread <= maxSpread) {
                    spread += slideStep;
                    // The clip is centred on the screen and widens by 2 * slideStep per frame.
                    clipX = maxSpread - spread;
                    clipW = spread << 1;
                    if (clipW > 0) {
                        waitFrame(stepDelay2);
                    }
                }
                break;
            default:
                break;
        }

        // Every effect leaves the same cleared state, so paint falls back to drawPicture.
        // previousImage is released here.
        effectType = 0;
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        effectInProgress = false;
        drawingTransition = false;
        previousImage = null;
        revealed = null;
    }

    /**
     * If the Nokia UI class can be loaded, readResource reads the resource in a loop; otherwise a
     * single read call fills as much of the array as it returns.
     */
    protected final byte[] loadResourceBytes(String name, int size) {
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return readResource(name, size);
        } catch (Exception e) {
            // without the Nokia UI classes the resource is read in a single call
            byte[] bytes = new byte[size];
            try {
                // The resource name always gets a .png suffix.
                InputStream inputStream = this.getClass().getResourceAsStream("/" + name + ".png");
                inputStream.read(bytes);
                inputStream.close();
            } catch (Exception e1) {
            }
            return bytes;
        }
    }

    /**
     * XORs each byte with a key byte that rises by one per byte and wraps as a byte; with key 5
     * the first bytes are XORed with 5, 6, 7 and so on.
     */
    protected final byte[] loadDecodedBytes(String name, int size, int key) {
        byte[] bytes = loadResourceBytes(name, size);
        byte keyByte = (byte) key;
        for (int i = 0; i < size; i++) {
            bytes[i] ^= keyByte;
            keyByte++;
        }
        return bytes;
    }

    /**
     * A missing resource returns a zero-filled array; reading loops because one read call may
     * return fewer bytes than asked.
     */
    public final byte[] readResource(String resource, int size) {
        byte[] bytes = new byte[size];
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/" + resource + ".png");
            if (inputStream == null) {
                return bytes;
            }
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int offset = 0;
            int read;
            do {
                read = dataInputStream.read(bytes, offset, bytes.length - offset);
                offset += read;
            } while (read != -1 && offset < bytes.length);
            dataInputStream.close();
            return bytes;
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Runs once on the game thread before the main loop: sizes the layout, shows the start
     * screens, waits for a key, loads the icon strip and builds the thumbnail grid.
     */
    private final void initGame() {
        boardHeight = screenHeight;
        if (useOffscreen) {
            // The offscreen drawing mode uses a shorter board, 140 or 110 pixels high depending on
            // the screen.
            boardHeight = screenHeight > 140 ? 140 : 110;
        }
        // On a 176 x 208 screen with gridShift 3 this gives 22 columns and 26 rows of 8 pixel
        // cells.
        gridCols = screenWidth >> gridShift;
        gridRows = screenHeight >> gridShift;
        // About 1/680 of the screen area, e.g. 176 * 208 / 680 = 53 pixels.
        revealBlockSize = (screenWidth * screenHeight) / 680;
        shuffleOffsets = new byte[9];

        int margin = 3; // pixel border
        // The bar items share the width inside the border, e.g. (176 - 6) / 8 = 21 pixels each.
        menuItemSpacing = (screenWidth - margin * 2) / menuCount;
        menuX = margin;
        // The bar rests just above the bottom border of the board.
        menuBaseY = boardHeight - cellSize - margin;
        menuY = menuBaseY;

        // A white full-screen image is shown first, then cleared.
        Image image = Image.createImage(screenWidth, screenHeight);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        splashImage = image;

        waitFrame(70);
        try {
            Thread.sleep(99L);
        } catch (Exception e) {
        }
        waitFrame(70);
        loadingImage = null;
        splashImage = null;
        try {
            // If this image cannot be loaded, the rest of this block is skipped.
            splashImage = Image.createImage("/lp.png");
            waitFrame(1500);
            image = Image.createImage(screenWidth, screenHeight);
            graphics = image.getGraphics();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            splashImage = image;
            waitFrame(7);
            loadingImage = null;
            splashImage = null;
        } catch (Exception e) {
        }
        // the first three bytes hold the payload length and the start of the XOR key
        byte[] vHeader = loadResourceBytes("lz", 3);
        // The payload length is read big-endian from the first two header bytes, and the third
        // header byte minus 3 becomes the starting key; header bytes 1 and 0 give 256 + 3 = 259
        // bytes to decode.
        byte[] imageData = loadDecodedBytes("lz", 3 + combineUnsigned(vHeader[0], vHeader[1]), vHeader[2] - 3);
        try {
            // The decoded image starts after the three header bytes. If it cannot be built, the
            // program exits.
            loadingImage = Image.createImage(imageData, 3, imageData.length - 3);
        } catch (Exception e) {
            exitProgram();
        }
        waitFrame(1700);
        loadingImage = null;

        loadLevel(0);
        try {
            image = Image.createImage(screenWidth, screenHeight);
            graphics = image.getGraphics();
            graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            Image flash = null;
            if (flash == null) {
                try {
                    flash = Image.createImage("/or_f.jpg");
                } catch (Exception e) {
                }
            }
            if (flash == null) {
                try {
                    flash = Image.createImage("/or_f.png");
                } catch (Exception e) {
                }
            }
            // x starts one overlay width to the left of 0, so the overlay's right edge starts one
            // width beyond the right screen edge.
            int x = 0 - flash.getWidth();
            loadingImage = null;
            int step = 8;
            // slide the overlay in from the right edge
            while (x <= 0) {
                graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(flash, screenWidth - x, 0, Graphics.TOP | Graphics.RIGHT);
                splashImage = image;
                waitFrame(37);
                x += step;
                // Snaps an overshoot to 0 so the last frame shows the overlay exactly at the edge;
                // with a width of 60, x runs -60, -52 ... -4 and then 4 becomes 0.
                if (x > 0 & x < step) {
                    x = 0;
                }
            }
            loadingImage = null;
            splashImage = image;
        } catch (Exception e) {
        }

        currentImage = null;

        if (splashImage != null) {
            waitFrame(170);
            lastKey = 0;
            // Waits for any key press, since keyPressed sets lastKey.
            while (lastKey == 0) {
                try {
                    Thread.sleep(17L);
                } catch (Exception e) {
                }
            }
        }
        loadingImage = null;
        splashImage = null;
        // Dropping the back buffer forces buildBackBuffer to rebuild it.
        backBuffer = null;
        backBufferGraphics = null;
        tileImages = new Image[2];
        try {
            tileImages[0] = Image.createImage("/f0.png");
            tileImages[1] = Image.createImage("/f1.png");
            int w = tileImages[0].getWidth();
            // The strip holds six icons per row; when the strip width is odd cellSize gets one
            // extra pixel, e.g. width 73 gives 12 + 1 = 13.
            cellSize = w / 6;
            oddTileWidth = false;
            if (w / 2 * 2 != w) {
                ++cellSize;
                oddTileWidth = true;
            }
            // The bar position is recomputed because cellSize may have changed.
            menuBaseY = boardHeight - cellSize - margin;
            menuY = menuBaseY;
        } catch (Exception e) {
            exitProgram();
            return;
        }
        boardImage = Image.createImage(screenWidth, screenHeight);
        tileGraphics = boardImage.getGraphics();

        imageWidth = 0;
        imageHeight = 0;
        zoomLevel = 0;

        // boardImage and tileGraphics must exist first, because drawThumbnail shrinks each
        // level through them.
        buildBackBuffer();
    }

    /**
     * Draws whatever the game thread has set up: the flash, the grid screen, a transition frame or
     * the level picture; every exception is caught so a frame is never aborted outward.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (flashStep >= 0) {
                graphics.setColor(0);
                // Draws black vertical lines flashCount pixels apart, shifted right by flashStep,
                // without drawing anything else.
                for (int x = 0; x <= screenWidth; x += flashCount) {
                    graphics.drawLine(x + flashStep, 0, x + flashStep, screenHeight);
                }
                return;
            }
            if (menuActive) {
                // The loading image wins over the splash image, and either wins over the grid.
                if (loadingImage != null) {
                    graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                } else if (splashImage != null) {
                    graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    if (backBuffer != null) {
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // frame around the selected thumbnail
                    int tileX = cursorCol * (tileWidth + colGap);
                    int tileY = cursorRow * (tileHeight + rowGap) + tileHeight + originY - 1;
                    int tileH = tileHeight;
                    int tileW = tileWidth;
                    // Cuts the frame where the cell runs past the bottom or right screen edge.
                    if (tileY > screenHeight - 1) {
                        tileH = tileHeight - (tileY - (screenHeight - 1));
                        tileY = screenHeight - 1;
                    }
                    if (tileX + tileW > screenWidth - 1) {
                        tileW = tileWidth - (tileX + tileWidth - (screenWidth - 1));
                    }
                    if (tileX > 0) {
                        --tileX;
                        ++tileW;
                    }
                    graphics.setClip(tileX, 0, tileW + 1, screenHeight);

                    // Defaults to 2 pixels when the cursor images are not there.
                    int cornerH = 2;
                    int cornerW = 2;
                    try {
                        cornerH = cursorTopImage.getHeight();
                        cornerW = cursorSideImage.getWidth();
                    } catch (Exception e) {
                    }
                    int bottomY = tileY;
                    if ((bottomY + cornerH) > screenHeight) {
                        bottomY = (screenHeight - cornerH);
                    }
                    int topY = tileY - tileH;
                    if (topY < 0) {
                        topY = 0;
                    }
                    graphics.setClip(0, (tileY - tileH) + 1, screenWidth, tileH);
                    int leftX = tileX;
                    if (leftX < 0) {
                        leftX = 0;
                    }
                    int rightX = tileX + tileW - 1;
                    if ((rightX + cornerW) > screenWidth) {
                        rightX = (screenWidth - cornerW);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    // The frame alternates between bright and dark red as run toggles flashPhase.
                    graphics.setColor(255, 0, 0);
                    if (flashPhase == 0) {
                        graphics.setColor(175, 0, 0);
                    }
                    if (backBuffer != null) {
                        graphics.drawRect(leftX, topY, rightX - leftX + 1, bottomY - topY + 1);
                    }
                }
            } else {
                if (effectInProgress | drawingTransition) {
                    if (effectType == 1) {
                        // Each paint tries revealCount random cells and skips cells already
                        // marked, so a cell is drawn at most once per transition.
                        for (int i = 0; i < revealCount; i++) {
                            int xx = Math.abs(randomSource.nextInt() % gridCols) << gridShift;
                            int yy = Math.abs(randomSource.nextInt() % gridRows) << gridShift;
                            if (!revealed[xx][yy]) {
                                graphics.setClip(xx, yy, revealBlockSize, revealBlockSize);
                                revealed[xx][yy] = true;
                                if (drawingTransition & previousImage != null) {
                                    graphics.drawImage(previousImage, previousX, previousY, previousAnchor);
                                }
                                if (effectInProgress & currentImage != null) {
                                    graphics.drawImage(currentImage, currentX, currentY, currentAnchor);
                                }
                            }
                        }
                    } else if (effectType == 2) {
                        int length = shuffleOffsets.length;
                        // The screen is cut into vertical strips shuffleBlock pixels wide;
                        // animFrame cycles through the nine random offsets, so strips past the
                        // ninth reuse them.
                        for (int k = 0; k < screenWidth; k += shuffleBlock) {
                            animFrame++;
                            if (animFrame >= length) {
                                animFrame = 0;
                            }
                            int waveY = waveRow + shuffleOffsets[animFrame];
                            graphics.setClip(k, 0, shuffleBlock, waveY);
                            if (drawingTransition & previousImage != null) {
                                graphics.drawImage(previousImage, previousX, previousY, previousAnchor);
                            }
                            if (effectInProgress & currentImage != null) {
                                graphics.drawImage(currentImage, currentX, currentY, currentAnchor);
                            }
                        }
                    } else {
                        // The opening effect uses its clip rectangle; the slide has a zero clip
                        // and draws at full screen.
                        if (clipW > 0 & clipH > 0) {
                            graphics.setClip(clipX, clipY, clipW, clipH);
                        }
                        if (drawingTransition & previousImage != null) {
                            graphics.drawImage(previousImage, previousX, previousY, previousAnchor);
                        }
                        if (effectInProgress & currentImage != null) {
                            graphics.drawImage(currentImage, currentX, currentY, currentAnchor);
                        }
                    }
                } else {
                    drawPicture(graphics);
                }
                // The bar is drawn while visible and not wholly slid below its resting line plus
                // cellSize.
                if (menuVisible & (menuY < menuBaseY + cellSize)) {
                    drawMenu(graphics);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins two bytes big-endian, e.g. 1 and 2 give 258.
     */
    static final int combineUnsigned(byte high, byte low) {
        return toUnsigned(high) * 256 + toUnsigned(low);
    }

    /**
     * After initGame, each pass handles a key with repeat timing, advances the slideshow, flashes
     * on a mode change and toggles the cursor frame colour, repainting only when something
     * changed.
     */
    public final void run() {
        initGame();
        waitFrame(3);

        lastKey = 0;

        long lastTime = 0L;
        boolean menuWas = menuActive;
        while (running) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            int repaintNeeded = 0;
            if (lastKey != 0) {
                // key repeat: wait out what is left of the delay unless the key is released or pressed again
                long timeSpent = System.currentTimeMillis() - lastTime;
                // currentDelay counts 3 ms units, so pressDelay 70 means 210 ms; if 60 ms have
                // passed since the last handling, (210 - 60) / 3 = 50 units remain.
                if (timeSpent >= currentDelay * 3L) {
                    currentDelay = 0L;
                } else {
                    currentDelay = (currentDelay * 3L - timeSpent) / 3L;
                }
                for (int i1 = 0; i1 < currentDelay; i1++) {
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {
                    }
                    // The wait ends early when the key is released or pressed again.
                    if (lastKey == 0 | keyHeld) {
                        break;
                    }
                }
                if (lastKey != 0) {
                    if (selectPressed | navPressed) {
                        handleInput();
                        repaintNeeded = 1;
                        // Select keys act once per press while navigation keys stay flagged and
                        // repeat while held.
                        selectPressed = false;
                    }
                }
                currentDelay = idleDelay;
                // The first repeat after a fresh press waits pressDelay (210 ms); later repeats
                // wait idleDelay (60 ms).
                if (keyHeld) {
                    keyHeld = false;
                    currentDelay = pressDelay;
                }
                lastTime = System.currentTimeMillis();
            }

            if (slideshowRunning) {
                long now = System.currentTimeMillis();
                // Auto-advance moves to the next level, wrapping, every slideshowDelay
                // milliseconds.
                if (now > slideshowStart + slideshowDelay) {
                    slideshowStart = now;
                    startTransition(true, true);
                    repaintNeeded = 1;
                    resetAnimState();
                }
            }
            // Switching between grid and picture mode plays the flash once.
            if (menuActive != menuWas) {
                flashScreen();
                menuWas = menuActive;
            }
            if (menuActive) {
                long now = System.currentTimeMillis();
                // flashPhase alternates between 0 and 1 every flashIntervalMs.
                if (now - lastFlashTime >= flashIntervalMs) {
                    flashPhase++;
                    if (flashPhase > 1) {
                        flashPhase = 0;
                    }
                    lastFlashTime = now;
                    repaintNeeded = 1;
                }
            }
            if (repaintNeeded != 0) {
                waitFrame(1);
            }
        }
    }

    /**
     * Keeps the scroll inside the image; with zoomLevel 1, a 176 pixel wide image and screen, the
     * visible width is 88 and scrollX is held to at most 88.
     */
    private final void clampScroll() {
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (zoomLevel > 0) {
            int maxX = imageWidth - (screenWidth * zoomLevel) / (zoomLevel + 1);
            if (scrollX > maxX) {
                scrollX = maxX;
            }
            int maxY = imageHeight - (screenHeight * zoomLevel) / (zoomLevel + 1);
            if (scrollY > maxY) {
                scrollY = maxY;
            }
        }
        if (zoomLevel < 0) {
            int divisor = -zoomLevel + 2;
            int maxX = imageWidth - screenWidth / divisor;
            if (scrollX > maxX) {
                scrollX = maxX;
            }
            int maxY = imageHeight - screenHeight / divisor;
            if (scrollY > maxY) {
                scrollY = maxY;
            }
        }
    }

    /**
     * running must be true before the thread starts, or the run loop would end right after
     * initGame.
     */
    final void start() {
        Display.getDisplay(show1.midlet).setCurrent(this);
        running = true;
        gameThread.start();
    }

    /**
     * Repaints once when the canvas is shown again.
     */
    public void showNotify() {
        super.showNotify();
        waitFrame(7);
    }

    // shrinks the current image by tilesPerSide into a thumbnail of the back buffer
    private final void drawThumbnail(int x0, int y0) {
        // Takes every tilesPerSide-th column of currentImage into boardImage, then every
        // tilesPerSide-th row of that within boardImage, and copies the top-left screen /
        // tilesPerSide area into the back buffer at x0, y0; a 176 wide image gives the columns 0,
        // 3 ... 174.
        if (backBuffer == null | backBufferGraphics == null) {
            return;
        }
        int step = tilesPerSide;
        int destCol = 0;
        int srcOffset = 0;
        for (int col = 0; col < imageWidth; col += step) {
            tileGraphics.setClip(destCol, 0, 1, screenHeight);
            tileGraphics.drawImage(currentImage, srcOffset, 0, Graphics.TOP | Graphics.LEFT);
            ++destCol;
            // Destination column d shows source column d - srcOffset, which is d + 2d = 3d when
            // step is 3.
            srcOffset -= step - 1;
        }
        int destRow = 0;
        int srcRowOffset = 0;
        for (int row = 0; row < imageHeight; row += step) {
            tileGraphics.setClip(0, destRow, screenWidth, 1);
            tileGraphics.drawImage(boardImage, 0, srcRowOffset, Graphics.TOP | Graphics.LEFT);
            ++destRow;
            srcRowOffset -= step - 1;
        }
        backBufferGraphics.setClip(x0, y0, screenWidth / step, screenHeight / step);
        backBufferGraphics.drawImage(boardImage, x0, y0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds up the width of each character; an empty string gives 0.
     */
    static final int measureText(Font font, String text) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Blocks the game thread for flashCount + 1 frames of at least 37 ms while paint draws the
     * lines, then restores normal drawing.
     */
    private final void flashScreen() {
        flashStep = 0;
        while (flashStep <= flashCount) {
            waitFrame(37);
            ++flashStep;
        }
        flashStep = -1;
    }

    /**
     * Picks an icon from a strip of six icons per row, using tileImages[1] for the selected item;
     * icon 10 is column 4, row 1, so the strip is shifted by 4 * size and 1 * size under a clip of
     * one cell.
     */
    private final void drawMenuItem(Graphics graphics, int icon, int x, int y, boolean selected) {
        int tileCount = 6;
        int size = cellSize;
        if (oddTileWidth) {
            --size;
        }
        int frame = 0;
        if (selected) {
            frame = 1;
        }
        int col = icon;
        int row = 0;
        while (col >= tileCount) {
            col -= tileCount;
            ++row;
        }
        int offsetX = col * size;
        int offsetY = row * size;
        graphics.setClip(x, y, cellSize, cellSize);
        graphics.drawImage(tileImages[frame], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawPicture(Graphics graphics) {
        try {
            // Unzoomed, the image is drawn at 0,0 and the scroll is ignored.
            if (zoomLevel == 0) {
                graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }

            Graphics screenGraphics = null;
            if (useOffscreen) {
                screenGraphics = graphics;
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(screenWidth, screenHeight);
                }
                graphics = offscreenImage.getGraphics();
            }

            int srcX;
            if (zoomLevel > 0) {
                // enlarge: columns first into boardImage, then rows onto the target
                srcX = 0;
                // Each pass draws zoomLevel columns straight and repeats the last one once, so
                // zoomLevel image columns fill zoomLevel + 1 screen columns; zoomLevel 3 enlarges
                // by 4/3 and zoomLevel 1 by 2.
                for (int x = 0; x < screenWidth; x++, x += zoomLevel) {
                    tileGraphics.setClip(x, 0, zoomLevel, screenHeight);
                    tileGraphics.drawImage(currentImage, srcX - scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
                    tileGraphics.setClip(x + zoomLevel, 0, 1, screenHeight);
                    srcX++;
                    tileGraphics.drawImage(currentImage, srcX - scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
                }
                int srcY = 0;
                // The same stretching repeated for rows, reading from the column-stretched
                // boardImage.
                for (int y = 0; y < screenHeight; y++, y += zoomLevel) {
                    graphics.setClip(0, y, screenWidth, zoomLevel);
                    graphics.drawImage(boardImage, 0, srcY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, y + zoomLevel, screenWidth, 1);
                    srcY++;
                    graphics.drawImage(boardImage, 0, srcY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int step2 = -zoomLevel + 2;
                srcX = 0;
                // Each outer pass draws step2 one-pixel columns; x and srcX rise together inside
                // the pass and srcX is stepped back one afterwards, so the image offset shifts by
                // one pixel per pass.
                for (int x = 0; x < screenWidth; x++) {
                    for (int k = 0; k < step2; k++) {
                        tileGraphics.setClip(x, 0, 1, screenHeight);
                        tileGraphics.drawImage(currentImage, srcX - scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
                        srcX++;
                        x++;
                    }
                    x--;
                    srcX--;
                }
                int srcY = 0;
                for (int y = 0; y < screenHeight; y++) {
                    for (int k = 0; k < step2; k++) {
                        graphics.setClip(0, y, screenWidth, 1);
                        graphics.drawImage(boardImage, 0, srcY, Graphics.TOP | Graphics.LEFT);
                        srcY++;
                        y++;
                    }
                    y--;
                    srcY--;
                }
            }
            if (useOffscreen) {
                screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Moves through a fixed table of zoom levels, clamped at its ends, and shifts the scroll so
     * that the image point at the screen centre stays at the centre.
     */
    private final void setZoom(boolean zoomIn) {
        byte[] zoomSteps = new byte[]{0, 3, 2, 1, -1, -2, -3, -4};
        int zoomCount = zoomSteps.length;
        if (zoomIn) {
            ++zoomStep;
        } else {
            --zoomStep;
        }
        if (zoomStep >= zoomCount) {
            zoomStep = zoomCount - 1;
        }
        if (zoomStep < 0) {
            zoomStep = 0;
        }
        int oldZoomLevel = zoomLevel;
        zoomLevel = zoomSteps[zoomStep];
        // At zoomLevel 0 drawPicture draws the image at 0,0 and ignores the scroll. Scroll is
        // reset here so that a later zoom does not start from a stale offset.
        if (zoomLevel == 0) {
            scrollX = 0;
            scrollY = 0;
            return;
        }
        // keep the point at the screen centre in place
        int centerX = 0;
        int centerY = 0;
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        // Unzoomed, the image point at the centre is simply half the screen size.
        if (oldZoomLevel == 0) {
            centerX = halfW;
            centerY = halfH;
        }
        if (oldZoomLevel < 0) {
            int divisor = -oldZoomLevel + 2;
            centerX = scrollX + halfW / divisor;
            centerY = scrollY + halfH / divisor;
        }
        if (oldZoomLevel > 0) {
            centerX = scrollX + (halfW * oldZoomLevel) / (oldZoomLevel + 1);
            centerY = scrollY + (halfH * oldZoomLevel) / (oldZoomLevel + 1);
        }
        if (zoomLevel < 0) {
            int divisor = -zoomLevel + 2;
            scrollX = centerX - halfW / divisor;
            scrollY = centerY - halfH / divisor;
        }
        // E.g. from no zoom to zoomLevel 3 on a 176 pixel screen: the centre is 88 and scrollX
        // becomes 88 - 88 * 3 / 4 = 22.
        if (zoomLevel > 0) {
            scrollX = centerX - (halfW * zoomLevel) / (zoomLevel + 1);
            scrollY = centerY - (halfH * zoomLevel) / (zoomLevel + 1);
        }
    }
}
