/*
 * Checks Animation.readFrom and GameData.loadAnimations against hand-built binary data.
 * writeAnimation emits one animation record. The first test reads it back through a stream that
 * yields one byte per read; the second writes a file of two animations and three sprite banks and
 * asks for only one animation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AnimationDataTest {

    // One sprite per part, one sequence (rectsA 1, rectsB 0), one action of two frames:
    // duration 3 with flags 0x1234, then duration 1 with flags 0.
    static void writeAnimation(DataOutputStream out, int... parts) throws IOException {
        out.writeShort(parts.length);
        for (int part : parts) {
            out.writeShort(part);
        }
        for (int i = 0; i < parts.length; i++) {
            out.writeShort(0);
        }
        for (int i = 0; i < parts.length; i++) {
            out.writeByte(0);
        }
        out.writeShort(1);
        out.writeInt(parts[0] << 16);
        out.writeShort(1);
        out.write(new byte[] {1, 0, 1});
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(1);
        out.write(new byte[] {0, 2});
        out.writeShort(0);
        out.writeShort(4);
        out.writeShort(2);
        // Each frame is two shorts: duration shifted left by 10 (3 << 10 is 3072), then flags.
        for (int s : new int[] {3 << 10, 0x1234, 1 << 10, 0}) {
            out.writeShort(s);
        }
        out.writeShort(2);
        out.writeShort(1);
        // Twelve shorts form three rectangles of four: all zeros, then {-8, -30, 8, 0} and {-4,
        // -20, 4, -2}, which getFrameCoords returns for indexes 1 and 2.
        for (int s : new int[] {0, 0, 0, 0, -8, -30, 8, 0, -4, -20, 4, -2}) {
            out.writeShort(s);
        }
        out.writeShort(0);
    }

    @Test
    public void readFromGivesFramesFlagsRectsAndTiming() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeAnimation(new DataOutputStream(bytes), 5);
        // a stream that hands over one byte a read, as a slow one may
        Animation a = Animation.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        // The nibbles of 0x1234 from the low end are 4, 3 and 2.
        assertEquals(4, a.getLowNibble(0, 0));
        assertEquals(3, a.getSecondNibble(0, 0));
        assertEquals(2, a.getThirdNibble(0, 0));
        assertArrayEquals(new short[] {-8, -30, 8, 0}, a.getFrameCoords((byte) 1, 0, 0));
        assertArrayEquals(new short[] {-4, -20, 4, -2}, a.getFrameCoords((byte) 2, 0, 1));
        short[] pair = new short[2];
        // The first value turns to 1 on the third call, since frame 0 lasts 3, and back to 0 one
        // call later, since frame 1 lasts 1; the second value counts calls within the frame.
        short[][] expected = {{0, 1}, {0, 2}, {1, 0}, {0, 0}};
        for (short[] step : expected) {
            a.advanceFrame((short) 0, pair);
            assertArrayEquals(step, pair);
        }
    }

    @Test
    public void loadAnimationsKeepsAskedAnimationsAndTheirBanks() throws IOException {
        // The file goes into a bin directory under the test classpath root, where this test
        // expects loadAnimations to find "anim_test.bin".
        File dir = new File(AnimationDataTest.class.getResource("/").getPath(), "bin");
        dir.mkdirs();
        File file = new File(dir, "anim_test.bin");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Header: 2 animations, then 3 sprite banks.
        out.writeShort(2);
        out.writeShort(3);
        writeAnimation(out, 0, 1);
        writeAnimation(out, 2);
        for (int i = 0; i < 3; i++) {
            // Each bank is in SpriteBank.readFrom's layout: one frame of rectangle 8, 8, 8, 8, and
            // one palette whose three bytes are not a real PNG, which loading accepts because
            // decoding waits for drawFrame.
            out.writeShort(1);
            for (int j = 0; j < 4; j++) {
                out.writeShort(8);
            }
            out.writeByte(1);
            out.writeInt(3);
            out.write(new byte[] {1, 2, 3});
        }
        out.close();
        Animation[] animations = new Animation[2];
        SpriteBank[] banks = new SpriteBank[3];
        try {
            GameData.loadAnimations("anim_test.bin", new int[] {1}, animations, banks);
        } finally {
            // Deleted even when loading throws.
            file.delete();
        }
        // Only index 1 was asked for; its one part is 2, so only bank 2 is loaded, and animation
        // 0's banks 0 and 1 stay null.
        assertNull(animations[0]);
        assertNotNull(animations[1]);
        assertNull(banks[0]);
        assertNull(banks[1]);
        assertNotNull(banks[2]);
    }
}
