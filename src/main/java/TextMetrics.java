/**
 * Metrics of the current text font, shared by the UI code. The defaults let code run without a
 * font; TextRenderer.setup sets the real values.
 */
public final class TextMetrics {

    // line advance of the current font
    public static int lineHeight = 14;
    // width of one CJK char of the current font
    public static int charWidth = 12;
    // titles by stats[55], filled by GameData from data.bin
    public static String[] rankNames;
}
