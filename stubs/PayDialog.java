/**
 * Stand-in for the SMS billing service: it shows the offer through GameMenu.showDialog and
 * always answers unpaid. Only a test sets paid.
 */
public final class PayDialog {

    public byte type;
    public String title;
    public String text;
    public boolean paid;

    public void show(byte item, boolean flag) {
        GameMenu.showDialog(title + "\n" + text, "OK", "", 1);
    }
}
