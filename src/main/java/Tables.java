/**
 * Skills reads costs only through index, a row per skill level.
 */
public final class Tables {

    // [class][row][4 coefficients] of the level growth
    public short[][][] stats;
    // skill level rows; columns 1 HP, 2 mana cost, 5 attack, 6 defence, 7 effect seconds,
    // 11 points to the next level, 12 cooldown seconds
    public short[][] costs;
    // [skill][level] -> row of costs
    public short[][] index;
}
