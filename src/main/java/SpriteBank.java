/*
 * Holds one sprite sheet read from a stream: four shorts per frame for its source rectangle, plus
 * one PNG per palette. drawFrame decodes a palette's PNG on first use and caches it in images.
 * copyFrom shares these arrays with a base bank, so a palette decoded through one sharing bank is
 * ready for all of them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet: frame rectangles (x, y, w, h) and a PNG per palette, decoded on first draw.
 */
public final class SpriteBank {

    // Animation's transform codes 0..7 as MIDP transforms
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270};

    /**
     * Frame f occupies rects[4f] to rects[4f + 3] as x, y, w, h.
     */
    private short[] rects;
    private byte[][] pngs;
    private Image[] images;
    /**
     * Index into pngs and images for drawFrame.
     */
    private int palette;

    public static SpriteBank readFrom(DataInputStream in) throws IOException {
        SpriteBank bank = new SpriteBank();
        // A frame count of 3 allocates 12 shorts.
        bank.rects = new short[in.readShort() << 2];
        for (int i = 0; i < bank.rects.length; i++) {
            bank.rects[i] = in.readShort();
        }
        bank.pngs = new byte[in.readByte()][];
        bank.images = new Image[bank.pngs.length];
        for (int i = 0; i < bank.pngs.length; i++) {
            // readFully blocks until the whole PNG is read, or throws EOFException.
            bank.pngs[i] = new byte[in.readInt()];
            in.readFully(bank.pngs[i]);
        }
        return bank;
    }

    public void copyFrom(SpriteBank base, int palette) {
        // The arrays themselves are assigned, not copied, so both banks share frames, PNGs and
        // decoded images.
        rects = base.rects;
        pngs = base.pngs;
        images = base.images;
        this.palette = palette;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (images[palette] == null) {
            images[palette] = Image.createImage(pngs[palette], 0, pngs[palette].length);
        }
        // Frame 2 starts at rects[8].
        int i = frame << 2;
        // A transform outside 0..7 throws ArrayIndexOutOfBoundsException.
        g.drawRegion(images[palette], rects[i], rects[i + 1], rects[i + 2], rects[i + 3], TRANSFORMS[transform], x, y, anchor);
    }

    public int getFrameWidth(int frame) {
        return rects[(frame << 2) + 2];
    }

    public int getFrameHeight(int frame) {
        return rects[(frame << 2) + 3];
    }
}
