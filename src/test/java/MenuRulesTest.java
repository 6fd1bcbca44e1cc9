import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuRulesTest {

    @Test
    public void spendingSkillPointsLevelsSkillAndReturnsRemainder() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        Skills.data[0] = 1;
        // Row 11 of skill 0 is the number of points a level needs.
        int required = Skills.getValue(0, 11);
        player.stats[24] = 10;
        // This is one short of that, so spending a point completes the level.
        player.stats[51] = required - 1;
        GameTestSupport.menuChoice(2);
        // a tap of fire spends two points: the one over the requirement comes back
        GameTestSupport.tap(16384);
        assertEquals(2, Skills.data[0]);
        assertEquals(9, player.stats[24]);
        assertTrue(GameMenu.active);
        GameTestSupport.frames(5);
        GameTestSupport.tap(4096);
        assertFalse(GameMenu.active);
        // the page takes down its notice, so the next test finds it clear
        GameTestSupport.frame();
    }

    @Test
    public void questListWrapsAndOpensEntryUnderCursor() throws Exception {
        GameTestSupport.newGame();
        // Quest 1, in state 0, stays out of the list, so down from quest 0 lands on quest 2.
        GameData.questStates = new byte[] {1, 0, 1, 1, 99, 1, 1, 100};
        GameData.questTexts = new String[16];
        for (int i = 0; i < 16; i++) {
            GameData.questTexts[i] = "quest " + i / 2 + (i % 2 == 0 ? " title" : " details");
        }
        // system screen, once its box has grown: quests
        GameTestSupport.menuChoice(3);
        GameTestSupport.frames(5);
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        // up from the first entry, down from the last, then down once more
        int[][] steps = {{1, 7}, {2, 0}, {2, 2}};
        // Each step gives the key, then the quest whose details fire must open.
        for (int[] step : steps) {
            GameTestSupport.tap(step[0]);
            GameTestSupport.tap(16384);
            int index = ((Integer) GameTestSupport.menu("detailIndex")).intValue();
            String[][] entries = (String[][]) GameTestSupport.menu("listEntries");
            assertEquals("quest " + step[1] + " details", entries[index][1]);
            GameTestSupport.tap(8192);
        }
    }
}
