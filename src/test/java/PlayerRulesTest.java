/*
 * Checks two player rules on hand-built class tables, with no game running: a hit always takes at
 * least 1 HP, and experience past the requirement levels the player up and keeps the remainder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerRulesTest {

    // Level 1: max HP 100, attack 10, defence 3, 50 experience to the next level; max HP +20 a level.
    static PlayerCharacter newPlayer() {
        // In each row, column 3 is the level-1 value and column 2 the growth per level, both in
        // hundredths: 10000 and 2000 give 100 and +20.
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

    /**
     * A bare actor with a single stat set, enough for the rule under test to read.
     */
    static Actor actor(int stat, int value) {
        Actor actor = new Actor();
        actor.attrs = new short[21];
        actor.stats = new int[11];
        actor.stats[stat] = value;
        return actor;
    }

    @Test
    public void hitTakesAtLeastOne() {
        PlayerCharacter player = newPlayer();
        // Attack 2 against defence 3 would do -1; the rule raises it to 1, so HP falls from 100 to
        // 99.
        assertTrue(player.attackTarget(actor(8, 2)));
        assertEquals(99, player.stats[4]);
    }

    @Test
    public void levelUpKeepsTheRemainderAndGrowsMaxHp() {
        PlayerCharacter player = newPlayer();
        // 60 experience against the 50 needed gives level 2, max HP 100 + 20 = 120 and 60 − 50 =
        // 10 carried in stats[10].
        player.gainExperience(actor(10, 60));
        assertEquals(120, player.stats[5]);
        assertEquals(10, player.stats[10]);
    }
}
