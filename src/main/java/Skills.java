/**
 * Reads per-skill levels from data and looks up a skill's row in Actor.tables by its level, while
 * texts holds a name and a description per skill.
 */
public final class Skills {

    // level of skills 0..3; 0 = not learned
    public static byte[] data;
    // name and description per skill
    public static String[] texts;

    public static boolean isUnlocked(int id) {
        return data[id] > 0;
    }

    public static boolean isMaxLevel(int id) {
        return data[id] >= 3;
    }

    public static void levelUp(int id) {
        // There is no bound here; isMaxLevel reports level 3 and above.
        data[id]++;
    }

    public static short getIndex(int id) {
        return data[id];
    }

    public static int getValue(int id, int col) {
        return getValueAtLevel(id, data[id], col);
    }

    public static int getValueAtLevel(int id, int level, int col) {
        // index maps a skill and level to a row of costs, and col picks the column, so getCost for
        // skill 2 at level 1 reads costs[index[2][1]][2].
        return Actor.tables.costs[Actor.tables.index[id][level]][col];
    }

    public static int getCost(int id) {
        return getValue(id, 2);
    }

    public static String getName(int id) {
        // Pairs are laid out name then description, so skill 3 uses texts[6] and texts[7].
        return texts[id * 2];
    }

    public static String getDescription(int id) {
        return texts[id * 2 + 1];
    }
}
