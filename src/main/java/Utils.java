/*
 * Small shared helpers: a bounded random int, rectangle tests on short arrays, and length-prefixed
 * reads and writes of short, int and byte arrays. Each read method expects the layout of the
 * matching write method.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class Utils {

    private static Random random = new Random();

    // 0..n-1
    public static int randomInt(int n) {
        // Clearing the sign bit keeps the result non-negative before the modulo; n must be
        // positive, and 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    // corners: x1, y1, x2, y2
    public static boolean inRange(int x, int y, short[] corners) {
        // Both edges are inclusive, with x1 <= x2 and y1 <= y2 expected.
        return MathUtil.pointInRect(x, y, corners[0], corners[1], corners[2], corners[3]);
    }

    public static boolean overlaps(short[] a, short[] b) {
        // Arrays are x1, y1, x2, y2, and the comparisons are strict, so boxes that only share an
        // edge, such as a right edge at 10 and a left edge at 10, do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Each array is written as its length followed by the values.
    public static void writeShorts(short[] data, DataOutputStream out) throws IOException {
        // The length is a short, so lengths up to 32767 read back intact, while a longer one reads
        // back negative.
        out.writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            out.writeShort(data[i]);
        }
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        short[] data = new short[in.readShort()];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readShort();
        }
        return data;
    }

    public static void writeInts(int[] data, DataOutputStream out) throws IOException {
        out.writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            out.writeInt(data[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int[] data = new int[in.readShort()];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readInt();
        }
        return data;
    }

    public static void writeData(byte[] data, DataOutputStream out) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    public static byte[] readData(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readShort()];
        // readFully blocks until all bytes arrive, or throws EOFException.
        in.readFully(data);
        return data;
    }
}
