/*
 * Drives the in-game menu pages from a new game by tapping keys through GameTestSupport and
 * reading GameMenu's fields by name. The tests then check the page number, the flags, the player's
 * stats, the bag and the gold those pages change. The assertions show what each key does: 16384 is
 * fire, 8192 opens the menu and steps back, 1 and 2 move up and down, 8 moves right, and 4096
 * closes a notice dialog. Tests that leave a notice up close it before they end, so the next test
 * finds GameMenu inactive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu pages as the keys drive them through GameMenu.update.
 */
public class MenuPagesTest {

    /**
     * The panel colour that DataGen writes as palette entry 2, used as the fill of the HUD and of
     * every page frame checked here except the title's.
     */
    private static final int PARCHMENT = 0xD8C8A0;

    /**
     * GameMenu's "state" field holds the page on screen: 9 is the menu box, and 3, 5, 7, 8 and 12
     * are pages reached from it in these tests.
     */
    private static int page() throws Exception {
        return ((Integer) GameTestSupport.menu("state")).intValue();
    }

    /**
     * Starts a new game and picks a line of the menu box: 0 status, 1 bag, 2 skills, 3 system, as
     * the forms in everyPagePaintsItsFrame confirm. It returns the new player so the test can read
     * its stats.
     */
    private static PlayerCharacter openChoice(int choice) throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        GameTestSupport.menuChoice(choice);
        return player;
    }

    /**
     * The cast throws ClassCastException if the named field does not hold a Boolean.
     */
    private static boolean flag(String name) throws Exception {
        return ((Boolean) GameTestSupport.menu(name)).booleanValue();
    }

    @Test
    public void menuOpensItsPagesAndBackReturnsToPlay() throws Exception {
        GameTestSupport.newGame();
        // From play, 8192 opens the menu box, so the game state and the page both become 9.
        GameTestSupport.tap(8192);
        assertEquals(9, GameData.currentState);
        assertEquals(9, page());
        // Fire on the first line opens page 3; one 8192 steps back to the box and a second leaves
        // for play, state 4.
        GameTestSupport.tap(16384);
        assertEquals(3, page());
        GameTestSupport.tap(8192);
        assertEquals(9, page());
        GameTestSupport.tap(8192);
        assertEquals(4, GameData.currentState);
        // Choice 3 leaves the menu box for the system screen, so the game state is 7, not 9.
        openChoice(3);
        assertEquals(7, GameData.currentState);
    }

    @Test
    public void bagEquipsUnequipsAndRefusesTooHighALevel() throws Exception {
        // Page 5 is the bag; attack is read before anything is equipped so the wood sword's +5 can
        // be checked against it.
        PlayerCharacter player = openChoice(1);
        assertEquals(5, page());
        int attack = player.stats[8];
        GameTestSupport.tap(2);
        // fire still held once the page has cleared the keys does not choose in the action menu
        GameTestSupport.hold(16384, 3);
        assertTrue(flag("actionMenuOpen"));
        // Fire picks Use in the action menu: stats[26] takes item id 0 and attack rises by the 5
        // in DataGen's item table.
        GameTestSupport.tap(16384);
        assertEquals(0, player.stats[26]);
        assertEquals(attack + 5, player.stats[8]);
        // an equipped item asks before it is taken off
        GameTestSupport.tap(16384);
        // A second fire on the equipped sword asks first, and confirming takes it off, so
        // stats[26] goes back to -1 and attack returns.
        assertTrue(flag("confirmEquip"));
        GameTestSupport.tap(16384);
        assertEquals(-1, player.stats[26]);
        assertEquals(attack, player.stats[8]);
        // the iron sword needs level 3
        GameTestSupport.tap(8);
        // After the move right, the first fire opens the action menu and the second picks Use,
        // which the level 1 player is refused.
        GameTestSupport.tap(16384);
        GameTestSupport.tap(16384);
        assertTrue(flag("levelTooLowFlag"));
        assertEquals(-1, player.stats[26]);
        // 8192 takes the notice down but leaves the bag page open.
        GameTestSupport.tap(8192);
        assertFalse(flag("levelTooLowFlag"));
        assertEquals(5, page());
    }

    @Test
    public void bagSellsAQuantityForHalfItsPrice() throws Exception {
        PlayerCharacter player = openChoice(1);
        // A second wood sword joins the one the new game starts with; refresh rebuilds the page's
        // list so the count of 2 shows.
        player.addToBag(Item.find((short) 0, (short) 0));
        GameMenu.context.refresh();
        int gold = player.getGold();
        // Down, then fire opens the action menu, down moves to Sell, and fire opens the quantity
        // box.
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        assertTrue(flag("quantityMode"));
        // In the shop test two rights raise the quantity from 1 to 3, but here it stops at the 2
        // swords owned.
        GameTestSupport.tap(8);
        GameTestSupport.tap(8);
        assertEquals(2, ((Integer) GameTestSupport.menu("quantity")).intValue());
        GameTestSupport.tap(16384);
        // Both swords go, so the bag's entry under key "0" is removed, and the gold rises by 2 ×
        // 40 / 2 = 40.
        assertNull(player.bagItems.get("0"));
        assertEquals(gold + 40, player.getGold());
    }

    @Test
    public void itemsTabUsesAnItemAndBlocksALetter() throws Exception {
        PlayerCharacter player = openChoice(1);
        // Right switches to the items tab: the starting storage ids 8, 8, 10 and 12 make 3
        // entries, since the two 8s share one.
        GameTestSupport.tap(8);
        assertEquals(3, GameMenu.context.getItemCount());
        // MP is emptied so that the potion's +30 is the whole new value.
        player.stats[6] = 0;
        GameTestSupport.tap(2);
        // Down, then right, puts the cursor on item 10, the small MP potion.
        GameTestSupport.tap(8);
        assertEquals(10, GameMenu.context.getSelectedItem().getId());
        // Fire opens the action menu and fire again uses the potion. The last one leaves storage,
        // and the cursor falls to the next entry, item 12.
        GameTestSupport.tap(16384);
        GameTestSupport.tap(16384);
        assertEquals(30, player.stats[6]);
        assertNull(player.storageItems.get("10"));
        assertEquals(12, GameMenu.context.getSelectedItem().getId());
        // Item 12 is the letter, use type 1 in DataGen's table; fire on it raises showBlocked and
        // opens no action menu.
        GameTestSupport.tap(16384);
        assertTrue(flag("showBlocked"));
        assertFalse(flag("actionMenuOpen"));
    }

    @Test
    public void skillsPageRefusesAnUnlearnedAndAMaxedSkill() throws Exception {
        // Page 7 holds the skills; 100 points is plenty, so neither refusal below can come from a
        // lack of points.
        PlayerCharacter player = openChoice(2);
        assertEquals(7, page());
        player.stats[24] = 100;
        // Fire on the first skill is refused as already maxed, and the refusal shows as a notice
        // dialog, so GameMenu.active is true.
        GameTestSupport.tap(16384);
        assertTrue(flag("skillMaxFlag"));
        assertTrue(GameMenu.active);
        // The dialog takes six frames to grow before 4096 can close it, and one more frame lets
        // the page drop its flag.
        GameTestSupport.frames(6);
        GameTestSupport.tap(4096);
        assertFalse(GameMenu.active);
        GameTestSupport.frame();
        assertFalse(flag("skillMaxFlag"));
        // Up moves to skill 3, which stays at level 0: it is refused, no points are spent and its
        // level is unchanged.
        GameTestSupport.tap(1);
        GameTestSupport.tap(16384);
        assertTrue(flag("skillNotLearnedFlag"));
        assertEquals(100, player.stats[24]);
        assertEquals(0, Skills.data[3]);
        GameTestSupport.frames(6);
        GameTestSupport.tap(4096);
        GameTestSupport.frame();
        assertFalse(flag("skillNotLearnedFlag"));
    }

    @Test
    public void systemScreenOpensTheShopAndBuysAQuantity() throws Exception {
        PlayerCharacter player = openChoice(3);
        // Five frames let the system box grow before it takes keys.
        GameTestSupport.frames(5);
        // Two downs reach the third line, the equipment shop, which opens as menu page 12 under
        // game state 9.
        GameTestSupport.tap(2);
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        assertEquals(9, GameData.currentState);
        assertEquals(12, page());
        int gold = player.getGold();
        // Fire on the first entry, the wood sword at 40 gold, opens the quantity box. Two rights
        // make 3, and fire buys them: 1 owned + 3 bought = 4, and the gold falls by 3 × 40 = 120.
        GameTestSupport.tap(16384);
        GameTestSupport.tap(8);
        GameTestSupport.tap(8);
        GameTestSupport.tap(16384);
        assertEquals(4, ((Item) player.bagItems.get("0")).getCount());
        assertEquals(gold - 3 * 40, player.getGold());
        // not enough gold
        player.stats[11] = 10;
        // The gold lives in stats[11], as getGold then reads 10. That is below the sword's 40, so
        // the purchase is refused and the 10 stays.
        GameTestSupport.tap(16384);
        GameTestSupport.tap(16384);
        assertTrue(flag("insufficientGold"));
        assertEquals(10, player.getGold());
        // Two taps of 8192 lead back out to the system screen, state 7.
        GameTestSupport.tap(8192);
        GameTestSupport.tap(8192);
        assertEquals(7, GameData.currentState);
    }

    @Test
    public void systemScreenOpensTheQuestsAndReturnsToTheTitle() throws Exception {
        openChoice(3);
        GameTestSupport.frames(5);
        // Down to Quests and fire opens page 8; 8192 from there returns straight to play, state 4,
        // not to the system screen.
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        assertEquals(8, page());
        GameTestSupport.tap(8192);
        assertEquals(4, GameData.currentState);
        openChoice(3);
        GameTestSupport.frames(5);
        // Up from the first line wraps to the last, Title, and fire returns to the title screen,
        // state 2.
        GameTestSupport.tap(1);
        GameTestSupport.tap(16384);
        assertEquals(2, GameData.currentState);
    }

    @Test
    public void longDialogScrollsOnceItHasGrown() throws Exception {
        GameTestSupport.newGame();
        Graphics g = GameTestSupport.screen().getGraphics();
        // The text metrics must be set before the dialog can measure its lines.
        TextRenderer.setup(GameData.setupValue);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        // 40 lines is more than the dialog box can show, so it has to scroll.
        GameMenu.showDialog(text.toString(), "OK", "", 1);
        // Painting each frame while the box grows lays the text out before any key is tapped.
        for (int i = 0; i < 5; i++) {
            GameTestSupport.frame();
            GameData.paint(g);
        }
        // Each down scrolls one line height plus 2 pixels, so two downs leave the offset at -2 ×
        // (lineHeight + 2).
        GameTestSupport.tap(2);
        GameTestSupport.tap(2);
        assertEquals(-2 * (TextMetrics.lineHeight + 2), ((Integer) GameTestSupport.menu("scrollOffset")).intValue());
        // Three ups after two downs: the offset stops at 0 instead of going positive.
        GameTestSupport.tap(1);
        GameTestSupport.tap(1);
        GameTestSupport.tap(1);
        assertEquals(0, ((Integer) GameTestSupport.menu("scrollOffset")).intValue());
    }

    // The page's frame, cell 1 of its form, shows its fill just inside the border.
    private static void assertPainted(Image screen, int form, int fill) {
        Graphics g = screen.getGraphics();
        // Magenta fills the screen first, a colour no page uses, so a frame that paints nothing at
        // the sampled pixel fails the check.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 320);
        GameData.paint(g);
        // r[0] and r[1] are the cell's top-left corner; one pixel in from it lies inside the
        // border and shows the fill.
        short[] r = UiForm.getBounds(form, 1);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, r[0] + 1, r[1] + 1, 1, 1);
        // The alpha byte is masked off before the compare with the plain RGB fill.
        assertEquals(fill, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void everyPagePaintsItsFrame() throws Exception {
        Image screen = GameTestSupport.screen();
        TextRenderer.setup(GameData.setupValue);
        // The title screen is form 2, whose box fills with palette colour 8.
        GameTestSupport.start();
        assertPainted(screen, 2, 0xA8C8F0);
        // Fire starts a new game whose HUD is form 8; 8192 then opens the menu box, form 12.
        GameTestSupport.tap(16384);
        assertPainted(screen, 8, PARCHMENT);
        GameTestSupport.tap(8192);
        assertPainted(screen, 12, PARCHMENT);
        // Forms for menu choices 0 to 3: status 13, bag 14, skills 0 and system 9.
        int[] forms = {13, 14, 0, 9};
        for (int choice = 0; choice < 4; choice++) {
            GameTestSupport.newGame();
            GameTestSupport.menuChoice(choice);
            GameTestSupport.frames(5);
            assertPainted(screen, forms[choice], PARCHMENT);
            // Down and fire open the second entry. On the system screen that is Quests, form 11;
            // the other pages keep their own form.
            GameTestSupport.tap(2);
            GameTestSupport.tap(16384);
            assertPainted(screen, choice == 3 ? 11 : forms[choice], PARCHMENT);
            // If that fire left a notice up, it is grown and closed here so the next new game
            // starts with no dialog.
            if (GameMenu.active) {
                GameTestSupport.frames(5);
                GameTestSupport.tap(4096);
                GameTestSupport.frame();
            }
        }
    }

    // The shop's title cell, a short label in the full width, with align code 4: centred.
    @Test
    public void centredLabelDrawsInTheMiddleOfItsCell() throws Exception {
        Image screen = GameTestSupport.screen();
        GameTestSupport.start();
        // Reflection reaches the private form table. Form 1 is the shop, cell 1 is its title box,
        // and short 13 of the cell is the align code set below.
        Field data = UiForm.class.getDeclaredField("mainData");
        data.setAccessible(true);
        ((short[][][]) data.get(null))[1][1][13] = 4;
        Graphics g = screen.getGraphics();
        UiForm.drawCell(g, 1, 1, -1);
        int[] rgb = new int[240];
        int left = 240;
        int right = -1;
        // Scans the first lineHeight rows across the full 240-pixel width for white text pixels,
        // keeping the leftmost and rightmost columns.
        for (int y = 0; y < TextMetrics.lineHeight; y++) {
            screen.getRGB(rgb, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((rgb[x] & 0xFFFFFF) == 0xFFFFFF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(right > left);
        // The middle of the text must lie within one character width of x 120, the centre of the
        // 240-wide cell.
        assertEquals(120, (left + right) / 2, TextMetrics.charWidth);
    }

    @Test
    public void dialogGrowsThenClosesWithItsResult() throws Exception {
        GameTestSupport.newGame();
        GameMenu.showDialog("text", "OK", "Cancel", 1);
        // 8192 is ignored while the box is still growing. After five frames it picks the right
        // button, Cancel, which gives result 2.
        GameTestSupport.tap(8192);
        assertTrue(GameMenu.active);
        GameTestSupport.frames(5);
        GameTestSupport.tap(8192);
        assertFalse(GameMenu.active);
        assertEquals(2, ((Integer) GameTestSupport.menu("result")).intValue());
        // With an empty right label, 8192 does nothing and fire closes the dialog with result 3.
        GameMenu.showDialog("text", "OK", "", 1);
        GameTestSupport.frames(5);
        GameTestSupport.tap(8192);
        assertTrue(GameMenu.active);
        GameTestSupport.tap(16384);
        assertFalse(GameMenu.active);
        assertEquals(3, ((Integer) GameTestSupport.menu("result")).intValue());
    }
}
