/**
 * values: 0 id, 1 type, 2 count, 3 equip slot 0..4, 4 required level, 5 price, 6 icon,
 * 7 use type, then the stat bonuses that getStats returns.
 */
public final class Item {

    // bonus column -> stats index: HP, MP, max HP, max MP, attack, defence
    public static final short[] STAT_INDEX = {4, 6, 5, 7, 8, 9};

    public short[] values;
    public short[] extra;

    // table 0 equipment, 1 items; a fresh copy with count 0, or null
    public static Item find(short table, short id) {
        // table is 0 for equipment or 1 for items. Any other value throws.
        short[][] rows = GameData.itemTables[table];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == id) {
                Item item = new Item();
                item.values = new short[rows[i].length];
                // The values are copied, so changing this item's count leaves the table row
                // untouched.
                System.arraycopy(rows[i], 0, item.values, 0, rows[i].length);
                item.values[2] = 0;
                item.extra = new short[0];
                return item;
            }
        }
        return null;
    }

    public static boolean same(Item a, Item b) {
        // Items are compared by id alone.
        return a.getId() == b.getId();
    }

    public short getId() {
        return values[0];
    }

    public short getType() {
        return values[1];
    }

    public short getCount() {
        return values[2];
    }

    public short getSlot() {
        return values[3];
    }

    public short getRequiredLevel(int table) {
        return values[4];
    }

    public short getPrice() {
        return values[5];
    }

    public short getIconId() {
        return values[6];
    }

    public short getUseType() {
        return values[7];
    }

    public short[] getStats() {
        // values needs at least 8 entries. Bonuses start at index 8 in the order of STAT_INDEX.
        short[] stats = new short[values.length - 8];
        System.arraycopy(values, 8, stats, 0, stats.length);
        return stats;
    }

    public String getName() {
        // itemTexts holds two entries per id. For id 3, the name is entry 6 and the description is
        // entry 7.
        return GameData.itemTexts[values[0] * 2];
    }

    public String getDescription() {
        return GameData.itemTexts[values[0] * 2 + 1];
    }
}
