/*
 * One slot-machine reel: a fixed strip of symbol indices, a current position, and a pixel scroll
 * offset used to draw the previous, current and next symbols stacked vertically. startSpin sets a
 * distance in pixels, and each updateSpin call moves part of it with easing, stepping the position
 * back one symbol whenever the offset passes half a symbol. The symbol queries return -1 while a
 * spin is running. Images and symbol size are static and shared by all reels; the first
 * constructor loads them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotReel {
    // Symbol image indices along the reel strip
    private static int[] symbols = { 9, 6, 6, 2, 2, 2, 2, 3, 3, 3, 3, 8,
        1, 1, 1, 1, 5, 5, 0, 0, 0, 0, 7, 7, 4, 4, 4, 1, 1, 0,
        0, 9, 6, 6, 2, 2, 2, 2, 3, 3, 3, 3, 8,
        1, 1, 1, 1, 5, 5, 0, 0, 0, 0, 7, 7, 4, 4, 4, 1, 1, 0 };

    private static Image[] symbolImages;

    /**
     * symbolHeight is the image height plus 3 pixels of spacing; all reels use the values from
     * image 0.
     */
    private static int symbolWidth, symbolHeight;

    private int position, x, posY, offsetX, offsetY, width, height, baseY,
        frames, scrollOffset = 0, spinRemaining = 0, spinStep = 0;

    public SlotReel(int x, int y, int width, int height) {
        if (symbolImages == null) {
            symbolImages = new Image[10];
            try {
                for (int i = 0; i < 10; i++)
                    symbolImages[i] = Image.createImage("/s"
                        + Integer.toString(i));

            } catch (Exception e) {
            }
        }
        this.x = x;
        baseY = y;
        posY = y;
        this.width = width;
        this.height = height;
        frames = 3;
        if (symbolImages != null) {
            symbolWidth = symbolImages[0].getWidth();
            symbolHeight = symbolImages[0].getHeight() + 3;
        }
        // Centres the symbol in the reel box, e.g. width 40 and symbolWidth 32 give offsetX 4.
        offsetX = (width - symbolWidth) / 2;
        offsetY = (height - symbolHeight) / 2;
        // The reel's x is added to the seed, as the reels are made within the same millisecond.
        Random random = new Random(System.currentTimeMillis() + x);
        // nextInt may be negative, so the remainder lies from -59 to 59 and abs maps it to 0..59.
        position = Math.abs((random.nextInt() % (symbols.length - 1)));
    }

    public int wrapIndex(int pos) {
        int symLen = symbols.length;
        // Adding the length first lets -1 wrap to 60; any pos from -61 up maps into 0..60.
        return (pos + symLen) % symLen;
    }
    
    public int currentSymbol() {
        if (isSpinning())
            return -1;
        return symbols[position];
    }
    
    public int nextSymbol() {
        if (isSpinning())
            return -1;
        return symbols[wrapIndex(position + 1)];
    }
    
    public int previousSymbol() {
        if (isSpinning())
            return -1;
        return symbols[wrapIndex(position - 1)];
    }
    
    public void paint(Graphics g) {
        if (symbolImages == null)
            return;
        // The previous symbol is drawn one symbol height above the current one and the next one
        // below; scrollOffset shifts all three down together.
        g.drawImage(symbolImages[symbols[wrapIndex(position - 1)]],
            x + offsetX, posY + offsetY - symbolHeight + scrollOffset,
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(symbolImages[symbols[position]], x + offsetX,
            posY + offsetY + scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawImage(symbolImages[symbols[wrapIndex(position + 1)]], x
            + offsetX, posY + offsetY + symbolHeight + scrollOffset, Graphics.TOP | Graphics.LEFT);
    }
    
    public boolean isSpinning() {
        return spinRemaining > 0;
    }
    
    public boolean startSpin(int frames) {
        if (isSpinning())
            return false;
        // Distance is in pixels, e.g. 5 frames with symbolHeight 35 gives 175.
        spinRemaining = frames * symbolHeight;
        spinStep = 0;
        return true;
    }
    
    public void updateSpin() {
        if (spinRemaining > 0) {
            int step = 0;
            if (spinRemaining > symbolHeight * 2)
                step = symbolHeight / 4;
            else if (spinRemaining > symbolHeight) {
                step = symbolHeight / 8;
            } else if (spinRemaining > symbolHeight / 10)
                step = symbolHeight / 16;
            else
                step = spinRemaining;
            // With spinStep starting at 0, the first four ticks halve the step and ticks five to
            // eight cut a quarter, because the second test increments spinStep again; from tick
            // nine the full step is used.
            if (spinStep++ < 4)
                step -= step / 2;
            else if (spinStep++ < 12)
                step -= step / 4;
            spinRemaining -= step;
            scrollOffset += step;
            // Subtracting a full height while moving back one position keeps the drawn column
            // continuous, e.g. with height 35, offset 18 becomes -17 and the previous symbol
            // becomes current.
            if (scrollOffset >= symbolHeight / 2) {
                scrollOffset -= symbolHeight;
                if (--position < 0)
                    position += symbols.length;
            }
        }
    }
}
