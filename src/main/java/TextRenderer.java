/*
 * Draws text and panels on a 240x320 screen. setup picks a system font and publishes its metrics
 * to TextMetrics. The draw methods wrap text with wrap and split, then draw each line with an
 * optional one-pixel outline made of four shifted copies. Block and scrolling draws clip to their
 * box and then reset the clip to the full screen rather than to the caller's clip. Message boxes
 * and tooltips build on the block drawer and a translucent fill.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text drawing helpers: wrapped and outlined text, translucent fills, message boxes and
 * tooltips. Every draw method uses the font chosen by setup, or the graphics' font before that.
 */
public final class TextRenderer {

    // Sideways scroll of drawOutlinedTextInRect; callers reset both when the text changes.
    public static int scrollX;
    public static int scrollY;
    /**
     * null until setup, and then applyFont leaves the graphics' font unchanged.
     */
    private static Font font;

    public static void setup(int size) {
        // Any size other than small or large falls back to medium.
        if (size != Font.SIZE_SMALL && size != Font.SIZE_LARGE) {
            size = Font.SIZE_MEDIUM;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        TextMetrics.lineHeight = font.getHeight();
        // Measured on one CJK ideograph, so layouts sized in such characters match the font.
        TextMetrics.charWidth = font.charWidth('\u4e2d');
    }

    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int rgb) {
        // Alpha 0xC0 (192 of 255) replaces whatever top byte rgb had.
        fillTranslucentRect(g, new short[] {(short) x, (short) y, (short) w, (short) h},
                0xC0000000 | (rgb & 0xFFFFFF));
    }

    public static void fillTranslucentRect(Graphics g, short[] xywh, int argb) {
        int w = xywh[2];
        int h = xywh[3];
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of w pixels is built once and drawn h times with alpha processing, instead of
        // allocating w by h pixels.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, 0, xywh[0], xywh[1] + j, w, 1, true);
        }
    }

    public static int drawTextBlock(Graphics g, String s, int offset, int x, int y, int w, int h,
            int anchor) {
        // Draws in the current color; an outline of -1 turns the outline off.
        return drawOutlinedTextBlock(g, s, offset, x, y, w, h, anchor, g.getColor(), -1);
    }

    public static int drawOutlinedTextBlock(Graphics g, String s, int offset, int x, int y, int w,
            int h, int anchor, int color, int outline) {
        if (s == null) {
            return 0;
        }
        Font f = applyFont(g);
        String[] lines = wrap(f, s, w);
        int lh = TextMetrics.lineHeight;
        int lx = x;
        int lineAnchor = Graphics.LEFT | Graphics.TOP;
        // Only HCENTER is checked; every other anchor draws left-aligned from x.
        if ((anchor & Graphics.HCENTER) != 0) {
            lx = x + w / 2;
            lineAnchor = Graphics.HCENTER | Graphics.TOP;
        }
        g.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + offset + i * lh;
            if (ly + lh <= y || ly >= y + h) {
                continue;
            }
            drawOutlinedString(g, lines[i], lx, ly, lineAnchor, color, outline);
        }
        g.setClip(0, 0, 240, 320);
        // The height of all lines, clipped ones included, so five lines of 14 give 70 whatever the
        // offset.
        return lines.length * lh;
    }

    public static int drawOutlinedTextBlockInRect(Graphics g, String s, int offset, short[] r,
            int anchor, int color, int outline) {
        return drawOutlinedTextBlock(g, s, offset, r[0], r[1], r[2], r[3], anchor, color, outline);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor,
            int color, int outline) {
        if (s == null) {
            return;
        }
        applyFont(g);
        // Any negative outline turns it off; 0 is a valid color and gives a black outline.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        // Drawn last so the main text sits on top of the outline; the graphics keeps color
        // afterwards.
        g.drawString(s, x, y, anchor);
    }

    public static void drawOutlinedTextInRect(Graphics g, String s, short[] r, int anchor,
            int color, int outline) {
        if (s == null) {
            return;
        }
        Font f = applyFont(g);
        // Centres one line vertically: a box 20 high with a line height of 14 puts the text 3 px
        // down.
        int y = r[1] + (r[3] - TextMetrics.lineHeight) / 2;
        int sw = f.stringWidth(s);
        if (sw <= r[2]) {
            if ((anchor & Graphics.HCENTER) != 0) {
                drawOutlinedString(g, s, r[0] + r[2] / 2, y, Graphics.HCENTER | Graphics.TOP,
                        color, outline);
            } else {
                drawOutlinedString(g, s, r[0], y, Graphics.LEFT | Graphics.TOP, color, outline);
            }
            return;
        }
        // Too wide: scroll left by 2 px a call, then come back in from the right edge.
        g.setClip(r[0], r[1], r[2], r[3]);
        drawOutlinedString(g, s, r[0] - scrollX, y, Graphics.LEFT | Graphics.TOP, color, outline);
        scrollX += 2;
        // Once the text has moved past its own width, scrollX becomes minus the box width, which
        // places its start at the box's right edge: a 150 px string in a 100 px box scrolls to
        // 152, then restarts at -100.
        if (scrollX > sw) {
            scrollX = -r[2];
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void drawMessageBox(Graphics g, String msg, String ok, String cancel, int type,
            int color) {
        Font f = applyFont(g);
        int w = 200;
        // A null msg gives no text rows, only the button row.
        int textH = msg == null ? 0 : wrap(f, msg, w - 8).length * TextMetrics.lineHeight;
        int h = textH + TextMetrics.lineHeight + 16;
        // Height is text plus one row plus 16, at least 60: three lines of 14 give 42 + 14 + 16 =
        // 72.
        if (h < 60) {
            h = 60;
        }
        // Centred on the 240x320 screen, so x is 20.
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        fillTranslucent(g, x, y, w, h, 0x202040);
        g.setColor(0x9CE7B8);
        g.drawRect(x, y, w - 1, h - 1);
        // The block is clipped to textH, which is exactly the wrapped lines' height.
        drawOutlinedTextBlock(g, msg, 0, x + 4, y + 6, w - 8, textH,
                Graphics.HCENTER | Graphics.TOP, color, 0);
        // Both labels sit 2 px above the bottom edge; a null label is skipped by
        // drawOutlinedString.
        drawOutlinedString(g, ok, x + 4, y + h - 2, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0);
        drawOutlinedString(g, cancel, x + w - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT,
                0xFFFFFF, 0);
    }

    public static void drawTooltip(Graphics g, String s, int w, int x, int y, int h, int maxW) {
        if (s == null) {
            return;
        }
        Font f = applyFont(g);
        String[] lines = wrap(f, s, maxW - 6);
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            int lw = f.stringWidth(lines[i]);
            if (lw > widest) {
                widest = lw;
            }
        }
        // Width is at least w, wide enough for the widest line plus 6 of padding, but never more
        // than maxW.
        int bw = Math.min(Math.max(w, widest + 6), maxW);
        // Height is at least h.
        int bh = Math.max(lines.length * TextMetrics.lineHeight + 6, h);
        int bx = x;
        // Shifted left to stay on the 240 px screen, then pinned at 0 when the box is wider than
        // the screen.
        if (bx + bw > 240) {
            bx = 240 - bw;
        }
        if (bx < 0) {
            bx = 0;
        }
        // Placed above y when it fits, otherwise starting at y.
        int by = y - bh >= 0 ? y - bh : y;
        fillTranslucent(g, bx, by, bw, bh, 0x202040);
        g.setColor(0x9CE7B8);
        g.drawRect(bx, by, bw - 1, bh - 1);
        // Wrapping again at bw - 6 gives the same lines, since no measured line is wider than
        // widest and each break was forced by the wider limit.
        drawOutlinedTextBlock(g, s, 0, bx + 3, by + 3, bw - 6, bh - 6,
                Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
    }

    private static Font applyFont(Graphics g) {
        if (font != null) {
            g.setFont(font);
        }
        return g.getFont();
    }

    // Splits s at '\n' and wherever the next char would pass w (at least one char a line).
    private static String[] wrap(Font f, String s, int w) {
        // Two passes, counting and then filling, size the array exactly without a growable list.
        String[] lines = new String[split(f, s, w, null)];
        split(f, s, w, lines);
        return lines;
    }

    // Counts the lines of s, and stores them in out when out is not null.
    private static int split(Font f, String s, int w, String[] out) {
        int count = 0;
        int start = 0;
        int lineW = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // The line ends without its '\n', so "a\n" gives one line "a" and "\n\n" gives two
            // empty lines; an empty string gives none.
            if (c == '\n') {
                if (out != null) {
                    out[count] = s.substring(start, i);
                }
                count++;
                start = i + 1;
                lineW = 0;
                continue;
            }
            int cw = f.charWidth(c);
            // i > start keeps at least one char on a line even when that char alone is wider than
            // w. With w 24 and 12 px chars, "abcd" breaks before 'c' into "ab" and "cd".
            if (i > start && lineW + cw > w) {
                if (out != null) {
                    out[count] = s.substring(start, i);
                }
                count++;
                start = i;
                lineW = 0;
            }
            lineW += cw;
        }
        if (start < len) {
            if (out != null) {
                out[count] = s.substring(start);
            }
            count++;
        }
        return count;
    }
}
