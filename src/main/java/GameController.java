/*
 * Fills a Vector of Items for one list id and tracks the selection and the first visible row. Bag
 * and storage are insertion-sorted by id; catalogues keep table order as fresh copies. Key
 * handling moves the selection with wraparound, and scrollTo keeps the window of 3 or 5 rows over
 * it. load must run before input or rendering; refresh reloads and keeps the old selection
 * clamped.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The list behind the bag and shop pages: 6 the bag, 5 the storage, 9 the equipment catalogue,
 * 10 the item catalogue. The bag strip shows five items, the shop list three.
 */
public final class GameController {

    public static GameController instance = new GameController();

    private Vector items = new Vector();
    private int list;
    private int selected;
    private int first;

    public void load(int list, boolean reset) {
        this.list = list;
        items.removeAllElements();
        switch (list) {
        case 5:
            addSorted(GameData.player.storageItems);
            break;
        case 6:
            addSorted(GameData.player.bagItems);
            break;
        case 9:
        case 10:
            short[][] rows = GameData.itemTables[list - 9];
            for (int i = 0; i < rows.length; i++) {
                // Catalogue entries are fresh copies from Item.find with count 0.
                items.addElement(Item.find((short) (list - 9), rows[i][0]));
            }
            break;
        }
        if (reset) {
            selected = 0;
            first = 0;
        }
        // An empty list makes selected -1 here, and the next check lifts it to 0.
        if (selected >= items.size()) {
            selected = items.size() - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        scrollTo(selected);
    }

    // Reloads the same list after a sale, an equip or a use.
    public void refresh() {
        load(list, false);
    }

    private void addSorted(Hashtable table) {
        Enumeration e = table.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            int i = 0;
            // Ascending id order; an item whose id equals an existing one goes before it.
            while (i < items.size() && ((Item) items.elementAt(i)).getId() < item.getId()) {
                i++;
            }
            items.insertElementAt(item, i);
        }
    }

    private int getWindow() {
        return list == 9 || list == 10 ? 3 : 5;
    }

    private void scrollTo(int index) {
        selected = index;
        if (selected < first) {
            first = selected;
        }
        // With a window of 5 and 8 items, selecting 6 from first 0 gives first 2.
        if (selected >= first + getWindow()) {
            first = selected - getWindow() + 1;
        }
        // Keeps the window full at the end; with an empty list first stays 0.
        if (first > items.size() - getVisibleRows()) {
            first = items.size() - getVisibleRows();
        }
    }

    private void move(int step) {
        if (items.size() > 0) {
            // Wraps around: from 0 a step of -1 in 4 items selects 3.
            scrollTo((selected + step + items.size()) % items.size());
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int i) {
        return (Item) items.elementAt(i);
    }

    public Item getSelectedItem() {
        return items.size() > 0 ? getItem(selected) : null;
    }

    // Row of the selection in the window.
    public int getCursor() {
        return selected - first;
    }

    public int getVisibleRows() {
        return Math.min(getWindow(), items.size());
    }

    public int getFirstVisible() {
        return first;
    }

    // Bag strip: left and right.
    public void handleListInput() {
        if (KeyInput.isPressed(4)) {
            move(-1);
        } else if (KeyInput.isPressed(8)) {
            move(1);
        }
    }

    // Shop list: up and down.
    public void handleInput() {
        if (KeyInput.isPressed(1)) {
            move(-1);
        } else if (KeyInput.isPressed(2)) {
            move(1);
        }
    }
}
