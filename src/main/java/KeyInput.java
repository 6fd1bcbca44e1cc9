/*
 * Latches key events into three bit sets. getMask turns a key code, or failing that a game action,
 * into one bit. keyPressed and keyReleased update the sets from the event callbacks, the game
 * reads them with isHeld, isPressed and isReleased, and endFrame runs after each update to drop
 * the one-frame edges.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Key latch. Masks: 1 up, 2 down, 4 left, 8 right, 16 key 1, 32 key 7, 64 key 9, 128 key 5,
 * 256 key *, 512 key #, 1024 key 0, 2048 key 3, 4096 left soft key, 8192 right soft key,
 * 16384 fire, 32768 clear.
 */
public final class KeyInput {

    /**
     * Bits of the keys down right now: set by keyPressed, cleared by keyReleased, and left alone
     * by clear.
     */
    private static int held;
    /**
     * A bit stays here across endFrame calls for as long as its key is held, and drops at the
     * first endFrame after release; clear drops it even while the key is still down.
     */
    private static int pressed;
    /**
     * Bits released since the last endFrame or clear.
     */
    private static int released;

    /**
     * Key codes are checked first, so a numeric key wins over any game action it also has.
     * Unmapped input gives 0, which keyPressed and keyReleased then leave without effect.
     */
    public static int getMask(int keyCode, int gameAction) {
        switch (keyCode) {
        case Canvas.KEY_NUM2:
            return 1;
        case Canvas.KEY_NUM8:
            return 2;
        case Canvas.KEY_NUM4:
            return 4;
        case Canvas.KEY_NUM6:
            return 8;
        case Canvas.KEY_NUM1:
            return 16;
        case Canvas.KEY_NUM7:
            return 32;
        case Canvas.KEY_NUM9:
            return 64;
        case Canvas.KEY_NUM5:
            return 128;
        case Canvas.KEY_STAR:
            return 256;
        case Canvas.KEY_POUND:
            return 512;
        case Canvas.KEY_NUM0:
            return 1024;
        case Canvas.KEY_NUM3:
            return 2048;
        case -6:
            return 4096;
        case -7:
            return 8192;
        case -8:
            return 32768;
        }
        // Reached only when the key code is unmapped; FIRE is the one source of 16384.
        switch (gameAction) {
        case Canvas.UP:
            return 1;
        case Canvas.DOWN:
            return 2;
        case Canvas.LEFT:
            return 4;
        case Canvas.RIGHT:
            return 8;
        case Canvas.FIRE:
            return 16384;
        }
        return 0;
    }

    public static void keyPressed(int mask) {
        held |= mask;
        pressed |= mask;
    }

    public static void keyReleased(int mask) {
        held &= ~mask;
        released |= mask;
    }

    // A released key keeps its press bit until here, so a tap inside one frame still counts.
    public static void endFrame() {
        // A key pressed and released before this call is still seen by isPressed during that
        // frame, then it is gone: held lacks the bit, so the AND clears it.
        pressed &= held;
        released = 0;
    }

    public static void clear() {
        // held is kept, so isHeld still reports keys that are down while isPressed reports none of
        // them.
        pressed = 0;
        released = 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (released & mask) != 0;
    }
}
