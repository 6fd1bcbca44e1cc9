import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleThenNewGameReachesPlay() throws Exception {
        GameTestSupport.start();
        assertEquals(2, GameData.currentState);
        GameTestSupport.tap(16384);
        assertEquals(4, GameData.currentState);
        assertNotNull(GameData.world.player);
        assertEquals(1, GameData.player.stats[0]);
        // the map's enemies and camera region are in the world beside the player
        assertEquals(3, GameData.world.otherCount);
        // data.bin has five actor rows: the player, three enemies and the camera region.
        assertEquals(5, GameData.world.actorCount);
    }
}
