/*
 * Loads a UI layout and draws its cells. The constructor reads labels with inline control codes,
 * plus cell records, from /bin/uiform_1.bin into static tables, and a static initializer sizes
 * per-animation playback state from uires_1.bin. Each cell is 18 shorts, including an animation
 * id, action and sequence, fill and border color indices, a label index, bounds at 9-12, an align
 * code at 13 and a text mode at 14. drawCellContents paints fill, border, animation and text in
 * that order, and animations are drawn by swapping Animation's shared sprite array to the UI banks
 * and back to GameData.mainSprites. initAnimations must run before a playing animation is drawn,
 * since it creates the pose slots of animation 0 that drawAnimation advances.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiForm {

    // =============================================================================
    // region 定义常量/字段/变量
    // =============================================================================
    private static int resState;
    private static int globalFlags;
    /**
     * Indexed [type][cell][18 shorts]: type groups cells and the second index picks one, as read
     * by readCells.
     */
    private static short[][][] mainData;
    private static String[] labels;
    /**
     * Per label, triples of (character index, command, argument), read by readStrings and applied
     * while that label is drawn.
     */
    private static short[][] labelCodes;
    /**
     * 16777215 is 0xFFFFFF, white in the RGB form setColor takes; each label starts drawing in it.
     */
    private static int defaultColor = 16777215;
    /**
     * Any value >= 0 draws a one-pixel outline behind label characters, so the initial 0 outlines
     * in black until the color is set negative.
     */
    private static int outlineColor;
    /**
     * Holds the text color while the outline copies are drawn in outlineColor.
     */
    private static int savedColor;
    // 每个UI动画资源中各动作的播放状态（当前帧、计时）
    private static short[][][] uiAnimFrames;
    /**
     * Scrolling state for text mode 1, shared by all cells. Changing the resId or the text resets
     * it, so only one scrolling text keeps its position at a time.
     */
    private static int scrollOffset = 0;
    private static int scrollResId = 0;
    /**
     * Milliseconds, compared against System.currentTimeMillis, that scrolling text waits after a
     * reset before it starts to move.
     */
    private static int holdTicks = 1500;
    private static long lastScrollTime;
    private static String lastTxt = "";
    /**
     * A cell's align code (short 13) indexes this table, and the result is passed as the anchor to
     * drawChar and drawString. Text takes no VCENTER anchor, so the centred codes 1, 4 and 8 anchor
     * at the top. A code outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] alignmentMap = {0x14, 0x14, 0x24, 0x11, 0x11, 0x41, 0x21, 0x18, 0x18, 0x28};
    /**
     * Filled by GameData.loadAnimations in initAnimations. Cell animation ids index
     * cachedAnimations, and cachedSprites is installed into Animation while drawing.
     */
    private static Animation[] cachedAnimations = new Animation[20];
    private static SpriteBank[] cachedSprites = new SpriteBank[35];
    /**
     * Scratch copies of the last cell's animation id, action and sequence, overwritten by each
     * draw call.
     */
    private static short curAnimType;
    private static short curAnimFrame;
    private static short curAnimSequence;

    static {
        // Only the first short of uires_1.bin is used, to size the outer uiAnimFrames array; the
        // inner arrays come from initAnimations. On failure the stack trace is printed and
        // uiAnimFrames stays null.
        try {
            DataInputStream dis = GameData.openStream("uires_1.bin");
            int frameGroupCount = dis.readShort();
            dis.readShort(); // 跳过一个short
            uiAnimFrames = new short[frameGroupCount][][];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion
    // =============================================================================
    // region 草·其他
    // =============================================================================
    public UiForm() {
        // Every construction reloads the static tables. Labels are read before cells because that
        // is their order in the stream. A read failure prints the stack trace and leaves any table
        // not yet reassigned as it was, which is null on first load.
        resState = 0;
        globalFlags = 0;
        String str = "/bin/uiform_1.bin";

        DataInputStream dis = null;
        try {
            // Calls getResourceAsStream on String's class; the leading slash makes the path
            // absolute rather than package-relative.
            dis = new DataInputStream(new String().getClass().getResourceAsStream(str));
            readStrings(dis);
            readCells(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each label is a short count, that many control shorts, then a modified UTF-8 string from
     * readUTF. The count is in shorts, so a label with two control triples stores 6.
     */
    private static void readStrings(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        labels = new String[count];
        labelCodes = new short[count][];

        for (int i = 0; i < count; i++) {
            short splitCount = dis.readShort();
            labelCodes[i] = new short[splitCount];

            for (int j = 0; j < splitCount; j++) {
                labelCodes[i][j] = dis.readShort();
            }

            labels[i] = dis.readUTF();
        }
    }

    /**
     * Every cell is a fixed 18 shorts, with no per-cell length in the stream.
     */
    private static void readCells(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        mainData = new short[count][][];
        int DATA_LEN = 18;

        for (int i = 0; i < count; i++) {
            short cellCount = dis.readShort();
            mainData[i] = new short[cellCount][];

            for (int j = 0; j < cellCount; j++) {
                mainData[i][j] = new short[DATA_LEN];

                for (int k = 0; k < DATA_LEN; k++) {
                    mainData[i][j][k] = dis.readShort();
                }
            }
        }
    }

    // endregion
    // =============================================================================
    // region 动·初始化
    // =============================================================================
    public static void initAnimations() {
        // Loads animation 0 and its banks only while slot 0 is empty, but rebuilds its pose slots
        // on every call, one [frame, tick] pair per action. Calling it again therefore restarts
        // every action of that animation from frame 0.
        if (cachedAnimations[0] == null) {
            GameData.loadAnimations("uires_1.bin", new int[]{0}, cachedAnimations, cachedSprites);
        }

        // 无论是刚加载还是旧的，都要对其进行初始化
        uiAnimFrames[0] = new short[cachedAnimations[0].extraCount][2];

        for (int j = 0; j < uiAnimFrames[0].length; j++) {
            uiAnimFrames[0][j][0] = 0;
            uiAnimFrames[0][j][1] = 0;
        }
    }

    private static short getAnimId(int type, int index) {
        return mainData[type][index][2];
    }

    private static short getAnimFrame(int type, int index) {
        return mainData[type][index][3];
    }

    private static short getAnimSequence(int type, int index) {
        return mainData[type][index][4];
    }

    /**
     * A negative index means no fill and yields -1; otherwise the index looks up
     * GameData.colorTable. getBorderColor uses short 6 the same way.
     */
    private static int getFillColor(int type, int index) {
        if (mainData[type][index][5] < 0) {
            return -1;
        }

        return GameData.colorTable[mainData[type][index][5]];
    }

    private static int getBorderColor(int type, int index) {
        if (mainData[type][index][6] < 0) {
            return -1;
        }

        return GameData.colorTable[mainData[type][index][6]];
    }

    private static short getStringIndex(int type, int index) {
        return mainData[type][index][8];
    }

    /**
     * Returns a fresh array of x, y, width and height (shorts 9-12), so callers can change it
     * without touching mainData.
     */
    public static short[] getBounds(int type, int index) {
        short[] bounds = new short[4];
        System.arraycopy(mainData[type][index], 9, bounds, 0, 4);
        return bounds;
    }

    private static short getAlign(int type, int index) {
        short align = mainData[type][index][13];
        align = (short) alignmentMap[align];
        return align;
    }

    // endregion
    // =============================================================================
    // region 带·画外框
    // =============================================================================
    public static void drawFocusRect(Graphics g, short[] parentBounds, int resType, int resIndex) {
        // Draws the given cell's animation centred in a 2 x 2 box at the parent's bottom-right
        // corner. For parent (10, 20, 100, 30) the box is (108, 48, 2, 2), which drawAnimation
        // centres at (109, 49). Passing -1 as frameOverride means the animation plays.
        short[] anchor = new short[4];
        anchor[0] = (short) (parentBounds[0] + parentBounds[2] - 2);
        anchor[1] = (short) (parentBounds[1] + parentBounds[3] - 2);
        anchor[2] = 2;
        anchor[3] = 2;
        drawAnimation(g, resType, resIndex, anchor, -1);
    }

    public static void setOutlineColor(int color) {
        outlineColor = color;
    }

    /**
     * Uses the cell's own colors and label, with no overrides.
     */
    public static void drawCell(Graphics g, int type, int index, int frameOverride) {
        drawCellContents(g, type, index, -1, -1, -1, null, frameOverride);
    }

    // endregion
    // =============================================================================
    // region 递·按类型来
    // =============================================================================
    public static void drawCellContents(Graphics g, int type, int idx, int fillColor, int borderColor, int textColor, String text, int frameOverride) {
        // Paints fill, border, animation and text in that order, each only if the cell defines it;
        // idx -1 draws nothing. Non-null text replaces the label and goes through drawCellText;
        // otherwise the label is drawn here character by character, with wrapping and control
        // codes.
        if (idx == -1) {
            return;
        }

        int fc = getFillColor(type, idx);
        // An override color applies only when the cell itself has a fill, so it cannot add a fill
        // to a cell without one. The same holds for the border below.
        if (fc != -1) {
            short[] r = getBounds(type, idx);
            int fillColor_ = fillColor;

            if (fillColor_ == -1) {
                fillColor_ = getFillColor(type, idx);
            }

            g.setColor(fillColor_);
            g.fillRect(r[0], r[1], r[2], r[3]);
        }

        int bc = getBorderColor(type, idx);
        if (bc != -1) {
            short[] r = getBounds(type, idx);
            int borderColor_ = borderColor;

            if (borderColor_ == -1) {
                borderColor_ = getBorderColor(type, idx);
            }

            g.setColor(borderColor_);
            // Width and height minus one keep the one-pixel outline inside the w x h area, since
            // drawRect covers one pixel more than its size.
            g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
        }

        short animId = getAnimId(type, idx);
        if (animId >= 0) {
            drawAnimation(g, type, idx, getBounds(type, idx), frameOverride);
        }

        // 画文字
        String strText = text;

        if (strText != null) {
            // Caller text is drawn with anchor 0, which Graphics treats as TOP | LEFT, with no
            // outline (-1) and resId 0.
            drawCellText(g, strText, type, idx, 0, textColor, -1, 0);
        } else {
            short textId = getStringIndex(type, idx);
            // -1 means the cell has no label; other negative values also draw nothing, since only
            // textId >= 0 is drawn.
            if (textId == -1) {
                return;
            }

            short[] r = getBounds(type, idx);
            textId = getStringIndex(type, idx);
            short align = getAlign(type, idx);

            if (textId >= 0) {
                if (strText != null) {
                    strText = text;
                } else {
                    strText = labels[textId];
                }

                short[] labelInfo = labelCodes[textId];
                // The branches below set the first character's anchor point. 0x14 uses the
                // top-left corner, 0x21 the bottom edge and 17 (0x11) the top edge, both with x
                // offset by half the free width. For box x 10, width 100 and string width 40, that
                // x is 40.
                int drawX = 0;
                int drawY = 0;
                int strWidth = g.getFont().stringWidth(strText);
                // Number of whole font-height lines that fit: a height of 40 with a 12-pixel font
                // allows 3.
                int maxLine = r[3] / g.getFont().getHeight();

                // 确定首字符绘制坐标
                if (align == 0x14) {
                    drawX = r[0];
                    drawY = r[1];
                } else if (align == 0x21) {
                    drawX = r[0] + (r[2] - strWidth) / 2;
                    drawY = r[1] + r[3];
                } else if (align == 17) {
                    drawX = r[0] + (r[2] - strWidth) / 2;
                    drawY = r[1];
                }

                int idxLbl = 0;
                int line = 0;
                boolean flag = false;
                // 控制标记：每组三个short（字符下标、指令、参数）
                g.setColor(defaultColor);

                // For each character, the first triple whose character index matches applies its
                // command. 0 breaks the line before the character, 1 does nothing, 2 sets color
                // and font from the style argument via GameData, and 3 restores style 0. The break
                // after the switch skips later triples for the same index.
                for (int i = 0; i < strText.length(); i++) {
                    flag = false;
                    idxLbl = 0;

                    for (int j = 0; j < labelInfo.length / 3; j++) {
                        if (i != labelInfo[idxLbl]) {
                            idxLbl += 3;
                            continue;
                        }

                        short style;
                        switch (labelInfo[idxLbl + 1]) {
                        case 0:
                            flag = true;
                            break;
                        case 1:
                            break;
                        case 2:
                            style = labelInfo[idxLbl + 2];
                            g.setColor(GameData.getStyleColor(style));
                            g.setFont(GameData.getStyleFont(style));
                            break;
                        case 3:
                            g.setColor(GameData.getStyleColor(0));
                            g.setFont(GameData.getStyleFont(0));
                            break;
                        }

                        break;
                    }

                    char c = strText.charAt(i);
                    int curW = g.getFont().charWidth(c);
                    // Wraps on a forced break or when the character would pass the box's right
                    // edge. Lines advance by TextMetrics.lineHeight, while maxLine was counted
                    // with the font height. Reaching maxLine returns from the whole method, so
                    // with maxLine 3 the third wrap stops drawing.
                    if (flag || (drawX + curW) > r[0] + r[2]) {
                        line++;
                        drawX = r[0];
                        drawY += TextMetrics.lineHeight;

                        if (line >= maxLine) {
                            return;
                        }
                    }

                    savedColor = g.getColor();

                    // The outline is four copies shifted one pixel left, right, down and up, and
                    // then the character is drawn on top in the saved color.
                    if (outlineColor >= 0) {
                        g.setColor(outlineColor);
                        g.drawChar(c, drawX + 1, drawY, align);
                        g.drawChar(c, drawX - 1, drawY, align);
                        g.drawChar(c, drawX, drawY + 1, align);
                        g.drawChar(c, drawX, drawY - 1, align);
                    }

                    g.setColor(savedColor);
                    g.drawChar(c, drawX, drawY, align);
                    drawX += g.getFont().charWidth(c);
                }
            }
        }
    }

    // endregion
    // =============================================================================
    // region 各·画动画
    // =============================================================================
    public static void drawAnimation(Graphics g, int type, int index, short[] r, int frameOverride) {
        // Draws the cell's animation centred in r, in one of three modes. With sequence -1 and a
        // frameOverride, it draws that fixed frame of the action with default part settings. With
        // sequence -1 and no override, it plays the action from its pose in uiAnimFrames and
        // advances that pose on each call. Any other sequence is drawn directly as a static
        // sequence. A negative animation id prints a message and draws nothing.
        curAnimType = getAnimId(type, index);
        curAnimFrame = getAnimFrame(type, index);
        curAnimSequence = getAnimSequence(type, index);

        if (curAnimType < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
            return;
        } else {
            int x = r[0] + r[2] / 2;
            int y = r[1] + r[3] / 2;
            // Animation resolves sprites through its static array, so the UI banks are installed
            // before drawing and GameData.mainSprites is restored afterwards.
            Animation.setSprites(cachedSprites);

            if (curAnimSequence == -1) {
                if (frameOverride != -1) {
                    cachedAnimations[curAnimType].drawDefault(g, curAnimFrame, frameOverride, x, y, false);
                } else {
                    cachedAnimations[curAnimType].drawAndUpdate(g, curAnimFrame, uiAnimFrames[curAnimType][curAnimFrame], x, y, false);
                }
            } else {
                cachedAnimations[curAnimType].drawFrameAt(g, curAnimSequence, x, y, false);
            }

            Animation.setSprites(GameData.mainSprites);
        }
    }

    /**
     * Splits animId into ranges of 500: the range picks one of the type-5 cells, and the remainder
     * is the frame drawn. Ranges 0-6 map to cells 1, 2, 3, 6, 4, 5 and 7; for 1003 the range is 2,
     * so the cell is (5, 3) and the frame is 3. Ids from 3500 up match no case and reuse the
     * previous curAnimType and curAnimFrame.
     */
    public static void drawAnimationFrame(Graphics g, int animId, int x, int y) {
        int type = animId / 500;
        switch (type) {
        case 0:
            curAnimType = getAnimId(5, 1);
            curAnimFrame = getAnimFrame(5, 1);
            break;
        case 1:
            curAnimType = getAnimId(5, 2);
            curAnimFrame = getAnimFrame(5, 2);
            animId = (short) (animId - 500);
            break;
        case 2:
            curAnimType = getAnimId(5, 3);
            curAnimFrame = getAnimFrame(5, 3);
            animId = (short) (animId - 1000);
            break;
        case 3:
            curAnimType = getAnimId(5, 6);
            curAnimFrame = getAnimFrame(5, 6);
            animId = (short) (animId - 1500);
            break;
        case 4:
            curAnimType = getAnimId(5, 4);
            curAnimFrame = getAnimFrame(5, 4);
            animId = (short) (animId - 2000);
            break;
        case 5:
            curAnimType = getAnimId(5, 5);
            curAnimFrame = getAnimFrame(5, 5);
            animId = (short) (animId - 2500);
            break;
        case 6:
            curAnimType = getAnimId(5, 7);
            curAnimFrame = getAnimFrame(5, 7);
            animId = (short) (animId - 3000);
            break;
        }

        if (curAnimType < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
            return;
        } else {
            Animation.setSprites(cachedSprites);
            cachedAnimations[curAnimType].drawFrame(g, curAnimFrame, animId, x, y, false);
            Animation.setSprites(GameData.mainSprites);
        }
    }

    /**
     * Ignores type and always reads the cell of type 8 at index. Returns true when that action's
     * pose is at frame 0 with 0 ticks, which holds before it plays and again right after it wraps.
     */
    public static boolean isAnimEmpty(int type, int index) {
        curAnimType = getAnimId(8, index);
        curAnimFrame = getAnimFrame(8, index);
        curAnimSequence = getAnimSequence(8, index);

        short[] frame = uiAnimFrames[curAnimType][curAnimFrame];
        if (frame[0] == 0 && frame[1] == 0) {
            return true;
        }

        return false;

    }

    // endregion
    // =============================================================================
    // region 文·画文字(涉及滚动)
    // =============================================================================
    private static void drawCellText(Graphics g, String s, int type, int index, int align, int color, int shadowColor, int resId) {
        // Short 14 of the cell selects the mode: 0 draws a wrapped block from offset 0 anchored
        // top-left, ignoring align; 1 scrolls the block vertically; any other value draws a single
        // line with drawString. A shadowColor >= 0 adds an outline.
        short[] r = getBounds(type, index);

        switch (mainData[type][index][14]) {
        case 0:
            TextRenderer.drawOutlinedTextBlock(g, s, 0, r[0], r[1], r[2], r[3], Graphics.TOP | Graphics.LEFT, color, shadowColor);
            break;
        case 1:
            if (scrollResId != resId || !lastTxt.equals(s)) {
                lastTxt = s;
                scrollOffset = 0;
                scrollResId = resId;
                lastScrollTime = System.currentTimeMillis();
            }

            // The returned len serves as the text's extent and is compared with the box height and
            // with the scroll offset.
            int len = TextRenderer.drawOutlinedTextBlock(g, lastTxt, scrollOffset, r[0], r[1], r[2], r[3], align, color, shadowColor);

            // Once holdTicks milliseconds have passed since the last reset, the offset drops by
            // one per call while len exceeds the box height. lastScrollTime is set only on reset,
            // so the pause happens once. With box height 40 and len 100, the offset runs 0, -1 ...
            // -101, then jumps to 40 and counts down again.
            if (System.currentTimeMillis() - lastScrollTime >= holdTicks && len > r[3]) {
                scrollOffset--;
            }

            if (-scrollOffset > len) {
                scrollOffset = r[3];
            }

            break;
        default:
            int textX;
            int textY;

            // Anchor 17 (TOP | HCENTER) centres horizontally on the top edge. Otherwise x is inset
            // one pixel and y centres one line, so height 30 with lineHeight 12 gives y + 9.
            if (align == 17) {
                textX = r[0] + r[2] / 2;
                textY = r[1];
            } else {
                textX = r[0] + 1;
                textY = r[1] + (r[3] - TextMetrics.lineHeight) / 2;
            }

            if (shadowColor >= 0) {
                g.setColor(shadowColor);
                g.drawString(s, textX + 1, textY, align);
                g.drawString(s, textX - 1, textY, align);
                g.drawString(s, textX, textY + 1, align);
                g.drawString(s, textX, textY - 1, align);
            }

            g.setColor(color);
            g.drawString(s, textX, textY, align);
            break;
        }
    }

    // endregion
    // =============================================================================
    // region 其他
    // =============================================================================
    public static final void drawText(Graphics g, String s, int type, int index, int color, int shadowColor, int resId) {
        // Unlike drawCellContents with caller text, this passes the cell's mapped align code,
        // which modes 1 and single-line use.
        if (s == null) {
            return;
        }

        // The cell's own align is used.
        drawCellText(g, s, type, index, getAlign(type, index), color, shadowColor, resId);
    }

    /**
     * Same copy as getBounds, taking short arguments.
     */
    public static short[] copyBounds(short type, short index) {
        short[] bounds = new short[4];
        System.arraycopy(mainData[type][index], 9, bounds, 0, 4);
        return bounds;
    }

    /**
     * Centres the ranged frame id from drawAnimationFrame in r.
     */
    public static void drawAnimationAt(Graphics g, int animId, short[] r) {
        drawAnimationFrame(g, animId, r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /**
     * Draws s right-aligned in lb as 6-pixel glyph frames, vertically centred. For lb (0, 0, 60,
     * 20) and "12", glyphs go at x 50 and 56 with y 10. Digits map to 0-9, and + - / % : D U map
     * to 10-16; any other character becomes its offset from '0'. Types 2 and 3 add 500 and 1000 to
     * pick another glyph range in drawAnimationFrame; other types stay in range 0.
     */
    public static final void drawNumber(Graphics g, String s, short[] lb, int type) {
        if (s == null) {
            return;
        }

        int w = 6;
        int count = s.length();
        int fw = lb[2] - (count * w);
        int fh = lb[3];
        short x = (short) ((lb[0] + fw) + 3 - 1);
        short y = (short) (lb[1] + fh / 2);

        for (int i = 0; i < count; i++) {
            int n = s.charAt(i);
            switch (n) {
            case '+':
                n = 10;
                break;
            case '-':
                n = 11;
                break;

            case '/':
                n = 12;
                break;
            case '%':
                n = 13;
                break;
            case ':':
                n = 14;
                break;
            case 'D':
                n = 15;
                break;
            case 'U':
                n = 16;
                break;
            default:
                n = n - '0';
                break;
            }

            // 纯数字
            switch (type) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                n += 500;
                break;
            case 3:
                n += 1000;
                break;
            default:
                break;
            }

            drawAnimationFrame(g, n, x, y);
            x += w;
        }

        // Resets the clip to the rectangle (0, 0, 240, 320) after the glyphs are drawn.
        g.setClip(0, 0, 240, 320);
    }

    // endregion
}
