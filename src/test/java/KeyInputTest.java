import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {

    @Test
    public void tapHoldReleaseAndClearLatch() {
        // Every key is one bit, so releasing all sixteen and ending a frame drops any state an
        // earlier test left.
        KeyInput.keyReleased(0xFFFF);
        KeyInput.endFrame();
        // a tap inside one frame counts for that frame only
        KeyInput.keyPressed(1);
        KeyInput.keyReleased(1);
        assertTrue(KeyInput.isPressed(1));
        assertTrue(KeyInput.isReleased(1));
        assertFalse(KeyInput.isHeld(1));
        KeyInput.endFrame();
        assertFalse(KeyInput.isPressed(1));
        assertFalse(KeyInput.isReleased(1));
        // a held key stays pressed across frames; its release clears at the end of the frame
        KeyInput.keyPressed(2);
        KeyInput.endFrame();
        assertTrue(KeyInput.isPressed(2));
        assertTrue(KeyInput.isHeld(2));
        KeyInput.keyReleased(2);
        assertTrue(KeyInput.isReleased(2));
        KeyInput.endFrame();
        assertFalse(KeyInput.isPressed(2));
        assertFalse(KeyInput.isReleased(2));
        // clear drops the press of a key still down
        KeyInput.keyPressed(16384);
        KeyInput.clear();
        assertFalse(KeyInput.isPressed(16384));
        assertTrue(KeyInput.isHeld(16384));
        // Release it and end the frame so the key is not still held when the next test starts.
        KeyInput.keyReleased(16384);
        KeyInput.endFrame();
    }
}
