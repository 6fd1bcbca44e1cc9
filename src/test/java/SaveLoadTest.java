/*
 * Saves and loads through the real pages, using GameTestSupport's record store, which a test can
 * empty with clearRecords or make fail with recordsFail. Saves go through the system screen and
 * the save page; loads go through the title's second line and the slot page, state 13.
 * GameData.saveRecord and loadRecord are also called directly to fill a slot or read it back. The
 * revive test answers the offer by setting Actor.dialog.paid before the dialog closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving from the system screen, loading from the title, and the revive offer.
 */
public class SaveLoadTest {

    // From play to the save page 111, fire on slot 1.
    private static void openSavePage() throws Exception {
        GameTestSupport.menuChoice(3);
        GameTestSupport.frames(5);
        // optionIndex 0 puts the system screen's cursor on Save, whatever an earlier test left
        // there.
        GameData.optionIndex = 0;
        GameTestSupport.tap(16384);
        GameTestSupport.tap(16384);
    }

    // After it has grown; the page sees the result a frame later.
    private static void closeDialog(int key) {
        GameTestSupport.frames(5);
        GameTestSupport.tap(key);
        GameTestSupport.frame();
    }

    @Test
    public void savedGameLoadsBackFromTheTitle() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // Emptying the store lets slot 1 save without an overwrite question.
        GameTestSupport.clearRecords();
        GameData.world.cleanup();
        // Each of these values moves away from its new-game default so the load below can tell
        // them apart.
        player.setPosition(333, 222);
        player.addGold(55);
        player.addItemById((short) 5);
        Skills.data[1] = 2;
        GameData.questStates[1] = 1;
        int gold = player.getGold();
        openSavePage();
        // The save shows a notice dialog, and slotUsed[0] marks slot 1 as filled.
        assertTrue(GameMenu.active);
        assertTrue(GameData.slotUsed[0]);
        closeDialog(4096);
        // a save to slot 2 leaves slot 1 as it was
        player.addGold(1000);
        // Down and fire save to slot 2, with the extra 1000 gold that slot 1 must not have.
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        closeDialog(4096);
        assertTrue(GameData.slotUsed[1]);

        // At the title, down to Load and fire opens the slot page, state 13; fire on slot 1 loads
        // into play, state 4.
        GameTestSupport.start();
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        assertEquals(13, GameData.currentState);
        GameTestSupport.tap(16384);
        assertEquals(4, GameData.currentState);
        // Loading replaces GameData.player, so the new object is read, and the world must refer to
        // that same object.
        player = GameData.player;
        assertEquals(333, player.getX());
        assertEquals(222, player.getY());
        assertEquals(gold, player.getGold());
        assertEquals(1, ((Item) player.bagItems.get("5")).getCount());
        // The storage count of 2 is the new game's two small HP potions, saved and loaded
        // unchanged.
        assertEquals(2, ((Item) player.storageItems.get("8")).getCount());
        assertEquals(2, Skills.data[1]);
        assertEquals(1, GameData.questStates[1]);
        assertEquals(player, GameData.world.player);
        // the loaded quest states are the ones that the camera region sets
        KeyInput.keyPressed(1);
        GameTestSupport.frames(30);
        assertEquals(1, GameData.questStates[0]);
    }

    @Test
    public void usedSlotAsksBeforeItIsOverwritten() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // Filling slot 1 directly makes the page ask before overwriting it; the gold stored there
        // is the starting 200.
        assertTrue(GameData.saveRecord("szsg_Name", 1));
        player.addGold(1000);
        openSavePage();
        assertTrue(((Boolean) GameTestSupport.menu("overwriteConfirm")).booleanValue());
        // 8192 declines the overwrite: the flag clears and slot 1 still holds 200.
        closeDialog(8192);
        assertFalse(((Boolean) GameTestSupport.menu("overwriteConfirm")).booleanValue());
        assertTrue(GameData.loadRecord("szsg_Name", 1));
        assertEquals(200, GameData.player.getGold());

        // This time fire accepts the overwrite, so slot 1 then holds 200 + 1000.
        GameData.player.addGold(1000);
        GameTestSupport.tap(16384);
        closeDialog(4096);
        assertTrue(GameData.loadRecord("szsg_Name", 1));
        assertEquals(1200, GameData.player.getGold());

        // an overwrite that fails says so once and the page takes keys again
        closeDialog(4096);
        // recordsFail is reset in finally, so a failing assertion cannot leave later tests with a
        // store that fails.
        GameTestSupport.recordsFail = true;
        try {
            GameTestSupport.tap(16384);
            closeDialog(4096);
            assertTrue(GameMenu.active);
            closeDialog(4096);
        } finally {
            GameTestSupport.recordsFail = false;
        }
        assertFalse(GameMenu.active);
        assertFalse(((Boolean) GameTestSupport.menu("overwriteConfirm")).booleanValue());
    }

    @Test
    public void emptySlotLoadsNothing() throws Exception {
        // The store is emptied after start, so slot 2 has no save.
        GameTestSupport.start();
        GameTestSupport.clearRecords();
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        GameTestSupport.tap(2);
        GameTestSupport.tap(16384);
        // Fire on the empty slot shows a notice, and closing it leaves the slot page in place.
        assertTrue(GameMenu.active);
        assertTrue(((Boolean) GameTestSupport.menu("saveEmptyFlag")).booleanValue());
        closeDialog(4096);
        assertEquals(13, GameData.currentState);
        GameTestSupport.tap(8192);
        assertEquals(2, GameData.currentState);
    }

    @Test
    public void reviveOfferUnpaidGoesBackToTheTitle() throws Exception {
        PlayerCharacter player = GameTestSupport.newGame();
        // HP 0 sets flag 128 on the next frame and shows the revive offer, which closes unpaid and
        // returns to the title.
        player.stats[4] = 0;
        GameTestSupport.frame();
        assertTrue(player.hasFlag(128));
        assertTrue(GameMenu.active);
        closeDialog(4096);
        assertEquals(2, GameData.currentState);

        player = GameTestSupport.newGame();
        player.stats[4] = 0;
        player.stats[6] = 0;
        GameTestSupport.frame();
        // Marking the offer paid before it closes revives the player in play with full HP and MP.
        // The flag is reset afterwards so later offers answer unpaid.
        Actor.dialog.paid = true;
        closeDialog(4096);
        Actor.dialog.paid = false;
        assertEquals(4, GameData.currentState);
        assertFalse(player.hasFlag(128));
        assertEquals(player.stats[5], player.stats[4]);
        assertEquals(player.stats[7], player.stats[6]);
    }
}
