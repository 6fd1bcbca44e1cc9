/*
 * Checks PlayerCharacter's item rules: stacking and removing in the bag and in storage, and
 * equipping two items into the same slot. setItemTables installs a two-group table in
 * GameData.itemTables, and each test starts from PlayerRulesTest.newPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BagRulesTest {

    // id, type, count, slot, level, price, icon, use type, HP, MP, max HP, max MP, attack, defence
    static void setItemTables() {
        // Group 0 holds ids 0 and 1, attack 5 and 12, both in slot 0; group 1 holds id 8 with HP
        // 50. Item.find takes group then id.
        GameData.itemTables = new short[][][] {{
            {0, 1, 0, 0, 1, 40, 0, 0, 0, 0, 0, 0, 5, 0},
            {1, 1, 0, 0, 1, 90, 1, 0, 0, 0, 0, 0, 12, 0}}, {
            {8, 2, 0, 0, 1, 10, 8, 0, 50, 0, 0, 0, 0, 0}}};
    }

    @Test
    public void sameIdsStackAndEmptyStacksLeave() {
        setItemTables();
        PlayerCharacter player = PlayerRulesTest.newPlayer();
        player.addToBag(Item.find((short) 0, (short) 0));
        player.addToBag(Item.find((short) 0, (short) 0));
        assertEquals(1, player.bagItems.size());
        // The bag is keyed by the item id as a string.
        assertEquals(2, ((Item) player.bagItems.get("0")).getCount());
        player.removeFromBag(Item.find((short) 0, (short) 0), 1);
        assertEquals(1, ((Item) player.bagItems.get("0")).getCount());
        player.removeFromBag(Item.find((short) 0, (short) 0), 1);
        assertTrue(player.bagItems.isEmpty());

        Item potion = Item.find((short) 1, (short) 8);
        player.addToStorage(potion);
        // The test expects this change to reach the stored stack and expects adding one more to a
        // stack of 999 to leave it at 999.
        potion.values[2] = 999;
        player.addToStorage(Item.find((short) 1, (short) 8));
        assertEquals(999, ((Item) player.storageItems.get("8")).getCount());
        // Removing the whole 999 empties storage.
        player.removeFromStorage(potion, 999);
        assertTrue(player.storageItems.isEmpty());
    }

    @Test
    public void equipSwapsTheBonus() {
        setItemTables();
        PlayerCharacter player = PlayerRulesTest.newPlayer();
        int attack = player.stats[8];
        for (short id = 0; id < 2; id++) {
            player.addItemById(id);
        }
        // Both items use slot 0, so the second replaces the first: attack ends at base + 12, not
        // base + 17.
        assertTrue(player.equipItem(Item.find((short) 0, (short) 0)));
        assertTrue(player.equipItem(Item.find((short) 0, (short) 1)));
        assertEquals(attack + 12, player.stats[8]);
        assertEquals(1, player.stats[26]);
    }
}
