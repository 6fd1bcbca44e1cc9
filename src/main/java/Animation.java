/*
 * Decodes a packed animation resource and draws its frames through SpriteBank objects. readFrom
 * fills the tables in a fixed stream order: parts (sprite ids with alternates), frame refs,
 * sequences of placed entries, actions as runs of two-short frame records in pairs, and two
 * rectangle tables. A draw resolves an action and a frame to a sequence index in pairs and walks
 * that sequence's entries. It splits each entry into a frame ref, an offset and a transform, and
 * finds the bank through findSprite, which maps a sprite id to its part's active slot. Every
 * instance draws from the one static sprites array that setSprites installs, and advanceFrame
 * steps a two-short pose of current frame and elapsed ticks.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Per part, the index into sprites that is actually drawn. It starts as the part's base id and
     * keeps whatever drawWithTransform last chose, so later plain drawFrame calls reuse that
     * choice.
     */
    private short[] activeFrames;
    /**
     * One zeroed short per part, created by readFrom, which means alternate 0 (the base part) and
     * palette 0 for every part.
     */
    private short[] defaultIndices;
    /**
     * Shared by all instances. findSprite reads it while drawing, so at draw time it must hold the
     * banks for this animation's part ids.
     */
    private static SpriteBank[] sprites;
    /**
     * getFrameCoords returns these arrays directly, scratchA for kind 2 and scratchB for kind 1,
     * so each call overwrites the array handed out by the previous call of the same kind.
     */
    private static short[] scratchA = new short[4];
    private static short[] scratchB = new short[4];
    // 精灵部件
    private short partCount;
    private short[] partIds;
    private short[][] partAlts;
    private short[][] partAltIds;
    // 变换帧：高16位为精灵id，低16位为精灵内的帧号
    private short frameCount;
    private int[] frameData;
    private short sequenceCount;
    private byte[] sequenceBytes;         // 每个画面两个字节：两类矩形的序号
    private byte[] sequenceLengths;
    /**
     * First entry index of each sequence; readFrom reads sequenceCount + 1 values.
     */
    private short[] sequenceStarts;
    // 渲染元素
    private short entryCount;
    /**
     * Packed placement: bits 28-30 hold the transform, 18-27 a frame ref into frameData, 9-17 a
     * signed x offset and 0-8 a signed y offset.
     */
    private int[] entries;
    private byte[] extraBytesA;
    public short extraCount;            // 动作数
    public byte[] extraBytesB;          // 每个动作的帧数
    /**
     * Offset in pairs of each action's first frame record. A frame record is two shorts, so frame
     * f of action a starts at extraStarts[a] + 2f.
     */
    public short[] extraStarts;
    private short pairCount;
    // 每帧两个short：第一个低10位为画面序号、10~14位为持续时长；第二个为附加标志
    public short[] pairs;
    private short rectCountA;
    private short rectCountB;
    /**
     * Four shorts per rectangle, picked per sequence by the two bytes in sequenceBytes.
     */
    private short[] rectsA;
    private short[] rectsB;
    private short tableCount;
    private byte[] tableBytes;

    /**
     * 64, the bit width of a long, used by markUsed to split an id into a word index and a bit.
     */
    private static final int BITS_PER_LONG = 1 << 6;

    public static void setSprites(SpriteBank[] sprites) {
        Animation.sprites = sprites;
    }

    public static SpriteBank[] getSprites() {
        return sprites;
    }

    // 固定画在(120,160)处
    public final void drawWithPose(final Graphics g, final int index, final short[] pose, final int x, final int y, final boolean flip, short[] components) {
        // Only index and pose[0] are used; x, y, flip and components are ignored. Passing null
        // bits makes drawWithTransform fall back to defaultIndices.
        drawWithTransform(g, index, pose[0], 120, 160, false, null);
    }

    /**
     * Draws the pose's current frame, then advances the pose in place; pose[0] is the frame and
     * pose[1] the tick count within it.
     */
    public final void drawAndUpdate(final Graphics g, final int action, final short[] pose, final int x, final int y, final boolean flip) {
        drawFrame(g, action, pose[0], x, y, flip);
        advanceFrame((short) action, pose);
    }

    /**
     * Before drawing, picks the bank for each part from its control short. High byte 0 keeps the
     * base id, and n > 0 takes partAltIds[i][n - 1]. The low byte is the palette passed to
     * copyFrom along with the base part's bank. For 0x0203 the part uses partAltIds[i][1] with
     * palette 3. bits needs at least partCount entries.
     */
    public final void drawWithTransform(final Graphics g, final int action, final int frame, final int x, final int y, final boolean flip, final short[] bits) {
        short[] indices = bits == null ? defaultIndices : bits;

        for (int i = 0; i < partCount; i++) {
            int alt = indices[i] >> 8 & 0xFF;
            int palette = indices[i] & 0xFF;

            activeFrames[i] = alt == 0 ? partIds[i] : partAltIds[i][alt - 1];
            // activeFrames is a field rather than a local because findSprite reads it during
            // drawFrame.
            sprites[activeFrames[i]].copyFrom(sprites[partIds[i]], palette);
        }

        drawFrame(g, action, frame, x, y, flip);
    }

    public final void drawDefault(final Graphics g, final int action, final int frame, final int x, final int y, final boolean flip) {
        drawWithTransform(g, action, frame, x, y, flip, defaultIndices);
    }

    // § 画动画元素
    public final void drawFrameAt(final Graphics g, final int sequence, final int x, final int y, final boolean flip) {
        // Draws a sequence by its index without going through an action. flip is ignored, and each
        // piece uses anchor 0x14, which is Graphics.TOP | Graphics.LEFT.
        for (int i = 0; i < sequenceLengths[sequence]; i++) {
            int index = sequenceStarts[sequence] + i;
            int frameRef = entries[index] >> 18 & 0x3FF;
            int xx = entries[index] >> 9 & 0x1FF;
            int yy = entries[index] & 0x1FF;
            int transform = entries[index] >> 28 & 7;

            // Sign-extends the 9-bit offsets: when bit 8 is set the upper bits are filled, so
            // 0x1F0 (496) becomes -16, giving a range of -256..255.
            if ((xx & 0x100) != 0) {
                xx |= 0xFFFFFE00;
            }
            if ((yy & 0x100) != 0) {
                yy |= 0xFFFFFE00;
            }

            int spriteID = frameData[frameRef] >> 16 & 0xFFFF;
            int spriteFrame = frameData[frameRef] & 0xFFFF;
            SpriteBank sprite = findSprite(spriteID);
            sprite.drawFrame(g, spriteFrame, x + xx, y + yy, 0x14, transform);
        }
    }

    /**
     * Draws every entry of the sequence that this action frame points to, offset from (x, y); with
     * flip, each piece is mirrored around x.
     */
    public final void drawFrame(final Graphics g, final int action, final int frame, final int x, final int y, final boolean flip) {
        // The low 10 bits of the frame's first short give the sequence; for example, extraStarts
        // 10 with frame 3 reads pairs[16].
        int sequenceIndex = pairs[extraStarts[action] + (frame << 1)] & 0x3FF;

        for (int i = 0; i < sequenceLengths[sequenceIndex]; i++) {
            int index = sequenceStarts[sequenceIndex] + i;
            int frameRef = entries[index] >> 18 & 0x3FF;
            int xx = entries[index] >> 9 & 0x1FF;
            int yy = entries[index] & 0x1FF;
            int transform = entries[index] >> 28 & 0x7;

            if ((xx & 0x100) != 0) {
                xx |= 0xFFFFFE00;
            }
            if ((yy & 0x100) != 0) {
                yy |= 0xFFFFFE00;
            }

            int spriteID = frameData[frameRef] >> 16 & 0xFFFF;
            int spriteFrame = frameData[frameRef] & 0xFFFF;

            SpriteBank sprite = findSprite(spriteID);

            // The remap swaps 0 with 4 and 2 with 5, and sends 1 to 6 and 3 to 7; 6, 7 and any
            // other value are left unchanged.
            if (flip) {
                // 水平翻转：换算变换方式并镜像x坐标
                transform = transform == 0 ? 4 : transform == 4 ? 0 : transform == 2 ? 5 : transform == 5 ? 2 : transform == 1 ? 6 : transform == 3 ? 7 : transform;

                // Mirrors the piece's left edge around x using its drawn width, for which
                // transforms 6 and 7 use the frame height. With xx 10 and width 20, the piece
                // spanning 10..30 moves to -30..-10.
                if (transform == 6 || transform == 7) {
                    xx = -xx - sprite.getFrameHeight(spriteFrame);
                } else {
                    xx = -xx - sprite.getFrameWidth(spriteFrame);
                }
            }

            sprite.drawFrame(g, spriteFrame, x + xx, y + yy, 0x14, transform);
        }
    }

    /**
     * Linear search for the part whose base id equals spriteID, returning the bank in that part's
     * active slot, so an alternate chosen by drawWithTransform stands in for the base id. An id
     * not among partIds leaves i at partCount and throws ArrayIndexOutOfBoundsException.
     */
    private SpriteBank findSprite(final int spriteID) {
        int i = 0;

        for (; i < partCount && partIds[i] != spriteID; i++) {
        }

        return sprites[activeFrames[i]];
    }

    ////////////////////////////////////////////////////
    //
    // 获取指定画面的碰撞矩形框
    //
    ////////////////////////////////////////////////////
    public final short[] getFrameCoords(final byte kind, final int action, final int frame) {
        // Kind 1 reads the first rect byte of the frame's sequence and copies that rectangle from
        // rectsA; kind 2 reads the second byte and uses rectsB; any other kind returns null. For
        // sequence 5, kind 1 reads sequenceBytes[10], and a value of 3 copies rectsA[12..15].
        int index = pairs[extraStarts[action] + (frame << 1)] & 0x3FF;
        int rectOffset;

        switch (kind) {
        case 1:
            rectOffset = (sequenceBytes[index << 1] & 0xFF) << 2;
            System.arraycopy(rectsA, rectOffset, scratchB, 0, 4);
            return scratchB;
        case 2:
            rectOffset = (sequenceBytes[1 + (index << 1)] & 0xFF) << 2;
            System.arraycopy(rectsB, rectOffset, scratchA, 0, 4);
            return scratchA;
        default:
        }

        return null;
    }

    /**
     * True when the frame's second short has any bit set. The nibble getters below split that same
     * short, so 0x1234 gives low 4, second 3, third 2 and high 1.
     */
    public final boolean hasExtra(final int action, final int frame) {
        short flags = pairs[extraStarts[action] + (1 + (frame << 1))];

        return (flags != 0);
    }

    public final int getLowNibble(final int action, final int frame) {
        short flags = pairs[extraStarts[action] + (1 + (frame << 1))];

        return flags & 0xF;
    }

    public final int getSecondNibble(final int action, final int frame) {
        short flags = pairs[extraStarts[action] + (1 + (frame << 1))];

        return (flags & 0xF0) >> 4;
    }

    public final int getThirdNibble(final int action, final int frame) {
        short flags = pairs[extraStarts[action] + (1 + (frame << 1))];

        return (flags & 0xF00) >> 8;
    }

    /**
     * Masking the sign-extended short with 0xF000 keeps the result in 0..15 even when the short is
     * negative.
     */
    public final int getHighNibble(final int action, final int frame) {
        short flags = pairs[extraStarts[action] + (1 + (frame << 1))];

        return (flags & 0xF000) >> 12;
    }

    /**
     * index is an action; the value is the frame count at which advanceFrame wraps.
     */
    public final int getFrameCount(final int index) {
        return extraBytesB[index];
    }

    /**
     * Bits 10-14 of the frame's first short, so 0..31 ticks.
     */
    public final int getDuration(final int action, final int frame) {
        return pairs[extraStarts[action] + (frame << 1)] >> 10 & 0x1F;
    }

    ////////////////////////////////////////////////////
    //
    // 计算下一帧
    //
    ////////////////////////////////////////////////////
    public final void advanceFrame(final short action, final short[] pose) {
        // Counts ticks in pose[1] and moves to the next frame once they reach the frame's
        // duration, wrapping pose[0] to 0 after the action's last frame. With duration 3,
        // successive calls leave ticks at 1, then 2, then reset to 0 and advance; a duration of 0
        // or 1 advances on every call. pose[0] must be a valid frame of the action.
        pose[1]++;

        if (pose[1] < (pairs[extraStarts[action] + (pose[0] << 1)] >> 10 & 0x1F)) {
            return;
        }

        pose[1] = 0;
        pose[0]++;

        if (!(pose[0] < extraBytesB[action])) {
            pose[0] = 0;
        }
    }

    /**
     * Fields must appear in the stream in exactly this order, big-endian as DataInputStream reads
     * them. Each count sizes the arrays that follow it. The start tables hold count + 1 shorts,
     * pairCount counts two-short records, each rectangle is four shorts and each table row is five
     * bytes. Alternate-id counts per part are a byte, while partAlts counts are a short.
     */
    public static Animation readFrom(final DataInputStream in) throws IOException {
        Animation animation = new Animation();

        animation.partCount = in.readShort();
        animation.partIds = new short[animation.partCount];
        animation.activeFrames = new short[animation.partCount];
        animation.partAlts = new short[animation.partCount][];
        animation.partAltIds = new short[animation.partCount][];

        for (int currRow = 0; currRow < animation.partCount; currRow++) {
            animation.partIds[currRow] = in.readShort();
            // Starts each part on its base bank so drawing works before any drawWithTransform
            // call.
            animation.activeFrames[currRow] = animation.partIds[currRow];
        }

        for (int currRow = 0; currRow < animation.partCount; currRow++) {
            short num = in.readShort();
            animation.partAlts[currRow] = new short[num];

            for (int i = 0; i < num; i++) {
                animation.partAlts[currRow][i] = in.readShort();
            }
        }

        for (int currRow = 0; currRow < animation.partCount; currRow++) {
            byte num = in.readByte();
            animation.partAltIds[currRow] = new short[num];

            for (int i = 0; i < num; i++) {
                animation.partAltIds[currRow][i] = in.readShort();
            }
        }

        animation.frameCount = in.readShort();
        animation.frameData = new int[animation.frameCount];

        for (int currRow = 0; currRow < animation.frameCount; currRow++) {
            animation.frameData[currRow] = in.readInt();
        }

        animation.sequenceCount = in.readShort();
        animation.sequenceBytes = new byte[animation.sequenceCount << 1];
        in.readFully(animation.sequenceBytes);
        animation.sequenceLengths = new byte[animation.sequenceCount];
        in.readFully(animation.sequenceLengths);
        animation.sequenceStarts = new short[animation.sequenceCount + 1];

        for (int currRow = 0; currRow < animation.sequenceStarts.length; currRow++) {
            animation.sequenceStarts[currRow] = in.readShort();
        }

        animation.entryCount = in.readShort();
        animation.entries = new int[animation.entryCount];

        for (int currRow = 0; currRow < animation.entryCount; currRow++) {
            animation.entries[currRow] = in.readInt();
        }

        animation.extraCount = in.readShort();
        animation.extraBytesA = new byte[animation.extraCount];
        in.readFully(animation.extraBytesA);
        animation.extraBytesB = new byte[animation.extraCount];
        in.readFully(animation.extraBytesB);
        animation.extraStarts = new short[animation.extraCount + 1];

        for (int currRow = 0; currRow < animation.extraStarts.length; currRow++) {
            animation.extraStarts[currRow] = in.readShort();
        }

        animation.pairCount = in.readShort();
        animation.pairs = new short[animation.pairCount << 1];

        for (int currRow = 0; currRow < animation.pairs.length; currRow++) {
            animation.pairs[currRow] = in.readShort();
        }

        animation.rectCountA = in.readShort();
        animation.rectCountB = in.readShort();
        animation.rectsA = new short[animation.rectCountA << 2];
        animation.rectsB = new short[animation.rectCountB << 2];

        for (int currRow = 0; currRow < animation.rectsA.length; currRow++) {
            animation.rectsA[currRow] = in.readShort();
        }

        for (int currRow = 0; currRow < animation.rectsB.length; currRow++) {
            animation.rectsB[currRow] = in.readShort();
        }

        animation.tableCount = in.readShort();
        animation.tableBytes = new byte[animation.tableCount * 5];
        in.readFully(animation.tableBytes);

        // A new instance always has null here, so every part gets the zeroed default control
        // short.
        if (animation.defaultIndices == null) {
            animation.defaultIndices = new short[animation.partCount];
        }

        return animation;
    }

    /**
     * Sets one bit for each sprite id the animation can draw, both base ids and alternates; id 130
     * sets bit 2 of table[2]. table must reach index maxId / 64.
     */
    public final void markUsed(final long[] table) {
        for (int i = 0; i < partIds.length; i++) {
            table[partIds[i] / BITS_PER_LONG] |= 1L << partIds[i] % BITS_PER_LONG;

            for (int j = 0; j < partAltIds[i].length; j++) {
                table[partAltIds[i][j] / BITS_PER_LONG] |= 1L << partAltIds[i][j] % BITS_PER_LONG;
            }
        }
    }

    /**
     * Drops the frame, sequence, action and rectangle data but keeps the part tables, so markUsed
     * still works afterwards. Drawing and frame queries dereference the dropped arrays and throw
     * NullPointerException.
     */
    public final void release() {
        frameData = null;
        sequenceBytes = null;
        sequenceLengths = null;
        entries = null;
        extraBytesA = null;
        extraBytesB = null;
        pairs = null;
        rectsA = null;
        rectsB = null;
        tableBytes = null;
    }
}
