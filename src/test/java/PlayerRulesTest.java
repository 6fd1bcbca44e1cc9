import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerRulesTest {

    // Level 1: max HP 100, attack 10, defence 3, 50 experience to the next level; max HP +20 a level.
    static PlayerCharacter newPlayer() {
        Actor.tables = new Tables();
        Actor.tables.stats = new short[1][12][4];
        Actor.tables.stats[0][2] = new short[] {0, 0, 2000, 10000};
        Actor.tables.stats[0][5] = new short[] {0, 0, 0, 1000};
        Actor.tables.stats[0][6] = new short[] {0, 0, 0, 300};
        Actor.tables.stats[0][11] = new short[] {0, 0, 0, 5000};
        PlayerCharacter player = new PlayerCharacter();
        player.attrs = new short[21];
        player.initStats();
        return player;
    }

    static Actor actor(int stat, int value) {
        Actor actor = new Actor();
        actor.attrs = new short[21];
        actor.stats = new int[11];
        actor.stats[stat] = value;
        return actor;
    }

    @Test
    public void hitTakesAttackLessDefenceAtLeastOne() {
        PlayerCharacter player = newPlayer();
        assertTrue(player.attackTarget(actor(8, 15)));
        assertEquals(88, player.stats[4]);
        assertEquals(6, player.attrs[3]);
        player.setAction((short) 0);
        player.attackTarget(actor(8, 2));
        assertEquals(87, player.stats[4]);
    }

    @Test
    public void experienceOverThresholdLevelsUp() {
        PlayerCharacter player = newPlayer();
        player.stats[4] = 1;
        player.gainExperience(actor(10, 60));
        assertEquals(2, player.stats[0]);
        assertEquals(120, player.stats[5]);
        assertEquals(120, player.stats[4]);
        assertEquals(168, player.stats[24]);
        assertEquals(10, player.stats[10]);
    }
}
