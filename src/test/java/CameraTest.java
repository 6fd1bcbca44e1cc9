/*
 * Checks that Camera.setTarget centres a 240x320 view on the target inside a 600x800 map and
 * clamps it at the map's edges.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraTest {

    @Test
    public void cameraCentresOnTargetAndStaysInMap() {
        new World(600, 800);
        Actor hero = new Actor();
        hero.attrs = new short[21];
        // Each case is target x, y then camera x, y: (300, 400) centres at (180, 240), the far
        // corner clamps to (360, 480), and the origin to (0, 0).
        int[][] cases = {{300, 400, 180, 240}, {600, 800, 360, 480}, {0, 0, 0, 0}};
        for (int[] c : cases) {
            hero.setPosition(c[0], c[1]);
            Camera.setTarget(hero, true);
            assertEquals(c[2], Camera.getCameraX());
            assertEquals(c[3], Camera.getCameraY());
        }
    }
}
