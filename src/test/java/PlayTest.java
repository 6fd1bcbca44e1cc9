/*
 * Plays from a new game through GameTestSupport, holding or tapping keys frame by frame. The tests
 * check the player's attrs and stats, the camera, the quest states and the world's actor count.
 * attrs[3] holds the action state, seen here as 0 idle, 1 walking, 5 attacking, 6 hurt and 9
 * dashing, and attrs[15] holds the facing. Keys 8 and 4 move right and left, 1 and 2 up and down,
 * 16384 attacks, and 64, 32, 512 and 16 trigger skills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play as the keys drive it through World.update.
 */
public class PlayTest {

    /**
     * otherOrder indexes into actors; its first entry is the enemy these tests move next to the
     * player.
     */
    private static Actor firstEnemy() {
        return GameData.world.actors[GameData.world.otherOrder[0]];
    }

    @Test
    public void heldArrowWalksAndTapDashes() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        int x = player.getX();
        KeyInput.keyPressed(8);
        GameTestSupport.frames(5);
        // After five frames held, the player is walking, state 1, and faces direction 1.
        assertEquals(1, player.attrs[3]);
        assertEquals(1, player.attrs[15]);
        // the first frame turns and starts the walk, each later one steps
        assertEquals(x + 4 * player.stats[2], player.getX());
        // Two frames after the release, the walk has ended.
        KeyInput.keyReleased(8);
        GameTestSupport.frames(2);
        assertEquals(0, player.attrs[3]);

        x = player.getX();
        // A tap of 4 dashes left: state 9, direction 0. In six frames the dash covers more than
        // one walking step of stats[2].
        GameTestSupport.tap(4);
        assertEquals(9, player.attrs[3]);
        assertEquals(0, player.attrs[15]);
        GameTestSupport.frames(6);
        assertEquals(0, player.attrs[3]);
        assertTrue(player.getX() < x - player.stats[2]);
    }

    @Test
    public void cameraRegionLocksTheViewAndSetsItsFlags() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // At (380, 240), holding up for 30 frames walks the player into the camera region from
        // DataGen, at 300, 40 and 160 square. With its centre at x 300 + 160 / 2 = 380, a 240-wide
        // view would start at 260; the map's 480 width holds the view at 240.
        player.setPosition(380, 240);
        KeyInput.keyPressed(1);
        GameTestSupport.frames(30);
        assertEquals(1, GameData.questStates[0]);
        assertEquals(1, GameData.getActiveQuests().length - 1);
        // the region is centred in the view, which stays inside the 480-wide map
        assertEquals(480 - 240, Camera.getCameraX());
        assertEquals(0, Camera.getCameraY());
        // Five more frames up: the player keeps climbing, but the view stays at y 0.
        int y = player.getY();
        GameTestSupport.frames(5);
        assertTrue(player.getY() < y);
        assertEquals(0, Camera.getCameraY());
        // Holding down for 40 frames walks out of the region, which sets quest state 1 and lets
        // the camera follow the player down.
        KeyInput.keyReleased(1);
        KeyInput.keyPressed(2);
        GameTestSupport.frames(40);
        assertEquals(1, GameData.questStates[1]);
        assertTrue(Camera.getCameraY() > 0);
    }

    @Test
    public void attackKillsAnEnemyForExperienceAndALevel() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        Actor enemy = firstEnemy();
        int enemies = GameData.world.otherCount;
        // Facing direction 1 with the enemy 20 pixels ahead on the same row puts it inside the
        // attack's reach, and 1 HP means one hit kills it.
        player.setDirection((short) 1);
        enemy.setPosition(player.getX() + 20, player.getY());
        enemy.stats[4] = 1;
        GameTestSupport.tap(16384);
        // State 5 is the attack. Six frames later the enemy has left otherCount, the player is
        // level 2, and HP equals the new maximum.
        assertEquals(5, player.attrs[3]);
        GameTestSupport.frames(6);
        assertEquals(enemies - 1, GameData.world.otherCount);
        assertEquals(2, player.stats[0]);
        assertEquals(168, player.stats[24]);
        assertEquals(player.stats[5], player.stats[4]);
    }

    @Test
    public void enemyNearbyHitsBack() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // 20 pixels across and 10 down is close enough for the enemy to strike within 30 frames;
        // the loop stops on the first frame the player shows the hurt state.
        firstEnemy().setPosition(player.getX() + 20, player.getY() + 10);
        int hp = player.stats[4];
        boolean hit = false;
        for (int i = 0; i < 30 && !hit; i++) {
            GameTestSupport.frame();
            hit = player.attrs[3] == 6;
        }
        assertTrue(hit);
        // The damage is the enemy's attack, stats[8], less the player's defence, stats[9].
        assertEquals(hp - (firstEnemy().stats[8] - player.stats[9]), player.stats[4]);
    }

    @Test
    public void skillsTakeManaRunCooldownsAndTimedEffects() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        int mp = player.stats[6];
        int attack = player.stats[8];
        // Key 64, pressed for a frame and released, uses skill 1: its mana cost comes off stats[6]
        // and its attack value is added to stats[8].
        KeyInput.keyPressed(64);
        GameTestSupport.frame();
        KeyInput.keyReleased(64);
        GameTestSupport.frame();
        assertEquals(mp - Skills.getCost(1), player.stats[6]);
        assertEquals(attack + Skills.getValue(1, 5), player.stats[8]);
        // Counts the frames until the skill's action ends and the player is idle again.
        int frames = 0;
        while (player.attrs[3] != 0) {
            GameTestSupport.frame();
            frames++;
        }
        // not ready: a press once the skill's action has ended takes no mana
        KeyInput.keyPressed(64);
        GameTestSupport.frame();
        KeyInput.keyReleased(64);
        GameTestSupport.frame();
        assertEquals(mp - Skills.getCost(1), player.stats[6]);
        // The boost lasts getValue(1, 7) × 10 frames, 10 × 10 = 100 for DataGen's rows. Waiting
        // out the rest brings attack back to its old value.
        GameTestSupport.frames(Skills.getValue(1, 7) * 10 - frames);
        assertEquals(attack, player.stats[8]);

        // too little mana, and no potion to take
        player.storageItems.clear();
        // With storage empty there is no potion to draw on, so key 32 with no MP starts no action.
        player.stats[6] = 0;
        KeyInput.keyPressed(32);
        GameTestSupport.frame();
        KeyInput.keyReleased(32);
        assertEquals(0, player.attrs[3]);
    }

    @Test
    public void unlearnedSkillWaitsForItsLevel() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        int mp = player.stats[6];
        player.stats[4] = 50;
        // Key 512 is skill 3, still level 0, so holding it spends no mana.
        KeyInput.keyPressed(512);
        GameTestSupport.frame();
        assertEquals(mp, player.stats[6]);
        // Once the skill is learned while the key is held, the release uses it: the mana cost is
        // taken, HP rises by the row's heal value (40 at level 1 in DataGen) and phase becomes 2.
        Skills.data[3] = 1;
        GameTestSupport.frame();
        KeyInput.keyReleased(512);
        GameTestSupport.frame();
        assertEquals(mp - Skills.getCost(3), player.stats[6]);
        assertEquals(50 + Skills.getValue(3, 1), player.stats[4]);
        assertEquals(2, player.phase);
    }

    @Test
    public void alertHoldsEnemiesInViewAndShakesTheHud() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        Actor enemy = firstEnemy();
        enemy.setPosition(player.getX() + 60, player.getY());
        // Key 16 raises the alert: stats[58] becomes 1, the HUD shake starts at index 1 and the
        // cooldown is set to 180.
        KeyInput.keyPressed(16);
        GameTestSupport.frame();
        KeyInput.keyReleased(16);
        assertEquals(1, player.stats[58]);
        assertTrue(GameMenu.shaking);
        assertEquals(1, GameMenu.shakeIndex);
        assertEquals(180, player.skillCooldown);
        // For the first ten frames the enemy 60 pixels to the right keeps its place; in the next
        // ten it moves left toward the player.
        int x = enemy.getX();
        GameTestSupport.frames(10);
        assertEquals(x, enemy.getX());
        GameTestSupport.frames(10);
        assertTrue(enemy.getX() < x);
    }

    @Test
    public void lowHealthTakesAPotionFromStorage() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // Storage is keyed by item id as a string. "8" is the small HP potion, count 2 from the
        // new game's storage.
        Item potion = (Item) player.storageItems.get("8");
        int count = potion.getCount();
        // HP at 30 % of the maximum makes the next frame use a potion, which adds the potion's 50.
        player.stats[4] = player.stats[5] * 30 / 100;
        int hp = player.stats[4];
        GameTestSupport.frame();
        assertEquals(hp + 50, player.stats[4]);
        assertEquals(count - 1, potion.getCount());
        // After that heal, the following frame uses no second potion.
        GameTestSupport.frame();
        assertEquals(count - 1, potion.getCount());
    }
}
