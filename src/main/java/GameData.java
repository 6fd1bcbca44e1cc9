/*
 * Static hub of the game. init reads data.bin in a fixed field order, loads one animation file and
 * opens the title. update and paint dispatch on currentState, and an open GameMenu dialog takes
 * precedence over every state. New and loaded games both build the world from the spawn rows.
 * Saves go to record-store slots with a label first, so the slot scan reads only that label.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game states, the data of data.bin and saving. States: 2 title, 4 play, 7 system screen,
 * 9 menu pages, 13 load page from the title.
 */
public final class GameData {

    /**
     * Stays -1 until init calls setState(2).
     */
    public static byte currentState = -1;
    public static byte returnState;
    public static Animation[] animations = new Animation[4];
    public static SpriteBank[] mainSprites = new SpriteBank[32];
    public static int[] colorTable;
    private static int[] styleColors;
    private static byte[] styleSizes;
    public static String playerName;
    // rows of values per table: 0 equipment, 1 items; name and description per item id
    public static short[][][] itemTables = new short[2][][];
    public static String[] itemTexts;
    // title and details per quest
    public static String[] questTexts;
    // 0 not started, 99 done but not handed in, 100 complete, else under way
    public static byte[] questStates;
    private static byte[] questStart;
    private static byte[] skillStart;
    private static short mapWidth;
    private static short mapHeight;
    // spawn parameters: the player first, then enemies and camera regions
    private static short[][] spawns;
    // a new game's equipment, storage items and gold
    private static short[] startEquipment;
    private static short[] startStorage;
    private static int startGold;
    public static World world;
    public static PlayerCharacter player;
    public static int setupValue = Font.SIZE_MEDIUM;
    public static int optionIndex;
    public static int frameCount;
    public static boolean[] slotUsed = new boolean[2];
    private static String[] slotLabels = new String[2];

    public static DataInputStream openStream(String name) {
        return new DataInputStream(GameData.class.getResourceAsStream("/bin/" + name));
    }

    public static void init() {
        // Fields must be read in file order. An IOException stops reading, but init still goes on
        // with the rest.
        try {
            DataInputStream in = openStream("data.bin");
            colorTable = Utils.readInts(in);
            styleColors = Utils.readInts(in);
            styleSizes = Utils.readData(in);
            playerName = in.readUTF();
            TextMetrics.rankNames = readStrings(in);
            itemTexts = readStrings(in);
            itemTables[0] = readRows(in);
            itemTables[1] = readRows(in);
            Actor.tables = new Tables();
            // A count, then that many row tables.
            Actor.tables.stats = new short[in.readShort()][][];
            for (int i = 0; i < Actor.tables.stats.length; i++) {
                Actor.tables.stats[i] = readRows(in);
            }
            Actor.tables.costs = readRows(in);
            Actor.tables.index = readRows(in);
            Skills.texts = readStrings(in);
            skillStart = Utils.readData(in);
            questTexts = readStrings(in);
            questStart = Utils.readData(in);
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            spawns = readRows(in);
            startEquipment = Utils.readShorts(in);
            startStorage = Utils.readShorts(in);
            startGold = in.readInt();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadAnimations("actres_1.bin", new int[] {0, 1, 2, 3}, animations, mainSprites);
        Animation.setSprites(mainSprites);
        new UiForm();
        UiForm.initAnimations();
        Actor.dialog = new PayDialog();
        setState((byte) 2);
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    private static short[][] readRows(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Utils.readShorts(in);
        }
        return rows;
    }

    /**
     * The file holds the animation count, the bank count, the animations and then the banks.
     * Only the asked animations are kept, in out at their ids, and only the banks they use.
     */
    public static void loadAnimations(String file, int[] ids, Animation[] out, SpriteBank[] banks) {
        try {
            DataInputStream in = openStream(file);
            int count = in.readShort();
            int bankCount = in.readShort();
            // One bit per bank: bank 70 is bit 6 of word 1.
            long[] used = new long[bankCount / 64 + 1];
            for (int i = 0; i < count; i++) {
                Animation animation = Animation.readFrom(in);
                for (int j = 0; j < ids.length; j++) {
                    // Animations not asked for are still read, so the stream stays aligned.
                    if (ids[j] == i) {
                        out[i] = animation;
                        animation.markUsed(used);
                    }
                }
            }
            for (int i = 0; i < bankCount; i++) {
                SpriteBank bank = SpriteBank.readFrom(in);
                // Every bank is read in sequence, but only those marked by a kept animation are
                // stored.
                if ((used[i / 64] & 1L << i % 64) != 0) {
                    banks[i] = bank;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getStyleColor(int style) {
        return styleColors[style];
    }

    public static Font getStyleFont(int style) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, styleSizes[style]);
    }

    public static int[] getActiveQuests() {
        return findQuests(false);
    }

    public static int[] getCompletedQuests() {
        return findQuests(true);
    }

    private static int[] findQuests(boolean completed) {
        int count = 0;
        int[] ids = new int[questStates.length];
        for (int i = 0; i < questStates.length; i++) {
            // The active list takes any nonzero state, so it includes 99 and 100; the completed
            // list takes only 100.
            if (completed ? questStates[i] == 100 : questStates[i] != 0) {
                ids[count++] = i;
            }
        }
        int[] found = new int[count];
        System.arraycopy(ids, 0, found, 0, count);
        return found;
    }

    public static void setState(byte state) {
        currentState = state;
        // Cleared on every change so the press that caused it is not read again by the new state.
        KeyInput.clear();
        switch (state) {
        case 2:
            optionIndex = 0;
            break;
        case 7:
            optionIndex = 0;
            GameMenu.pushState(14);
            GameMenu.startOpenAnimation(0, 180);
            break;
        case 13:
            GameMenu.pushState(13);
            break;
        }
    }

    public static void update() {
        frameCount++;
        // While a dialog is open, no state updates.
        if (GameMenu.active) {
            GameMenu.updateDialog();
            return;
        }
        switch (currentState) {
        case 2:
            if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                // Two title options: 0 starts a new game, 1 opens the load page.
                optionIndex = 1 - optionIndex;
                KeyInput.clear();
            } else if (KeyInput.isPressed(20480)) {
                if (optionIndex == 0) {
                    newGame();
                } else {
                    setState((byte) 13);
                }
            }
            break;
        case 4:
            // The player is down and the revive offer has closed.
            if (player.hasFlag(128)) {
                // Revive restores full HP and MP and returns the player to state 0; declining goes
                // back to the title.
                if (Actor.dialog.paid) {
                    player.flags &= ~128;
                    player.stats[4] = player.stats[5];
                    player.stats[6] = player.stats[7];
                    player.setAction((short) 0);
                } else {
                    setState((byte) 2);
                }
                break;
            }
            world.update();
            if (KeyInput.isPressed(8192)) {
                // Menu page 9 returns to play.
                returnState = 4;
                GameMenu.pushState(9);
                setState((byte) 9);
            }
            break;
        case 7:
            // No input while the open animation runs.
            if (GameMenu.stepOpenAnimation()) {
                break;
            }
            updateSystemScreen();
            break;
        case 9:
        case 13:
            GameMenu.update();
            break;
        }
    }

    // Page 14: save, quests, equipment shop, item shop, back to the title.
    private static void updateSystemScreen() {
        if (KeyInput.isPressed(1)) {
            // Up wraps around: (0+4)%5 = 4.
            optionIndex = (optionIndex + 4) % 5;
            KeyInput.clear();
        } else if (KeyInput.isPressed(2)) {
            optionIndex = (optionIndex + 1) % 5;
            KeyInput.clear();
        } else if (KeyInput.isPressed(8192)) {
            GameMenu.popState();
            GameMenu.pushState(9);
            setState((byte) 9);
        } else if (KeyInput.isPressed(20480)) {
            GameMenu.popState();
            switch (optionIndex) {
            case 0:
                GameMenu.pushState(111);
                break;
            case 1:
                GameMenu.pushState(8);
                break;
            case 2:
            case 3:
                // Options 2 and 3 give batch mode 0 and 1 on shop page 12.
                GameMenu.setBatchMode((byte) (optionIndex - 2));
                GameMenu.pushState(12);
                break;
            default:
                setState((byte) 2);
                return;
            }
            // Pages opened from here return to the system screen.
            returnState = 7;
            setState((byte) 9);
        }
    }

    public static void paint(Graphics g) {
        // Everything is laid out for a fixed 240x320 screen.
        g.setClip(0, 0, 240, 320);
        switch (currentState) {
        case 2:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            UiForm.drawCell(g, 2, 1, -1);
            UiForm.drawCell(g, 2, 2, -1);
            UiForm.drawCell(g, 2, 3, -1);
            short[] r = UiForm.getBounds(2, 2 + optionIndex);
            // Outlines the selected title option, cell 2 + optionIndex.
            GameMenu.strokeBox(g, r[0] - 2, r[1] - 2, r[2] + 3, r[3] + 3, 0xFF0000);
            GameMenu.paintButtonGroup(g, 131587);
            break;
        case 4:
            paintBackground(g);
            GameMenu.paintMainHud(g);
            break;
        case 7:
            if (GameMenu.isOpenAnimationDone()) {
                GameMenu.paintStates(g);
            } else {
                paintBackground(g);
                GameMenu.strokeBox(g, GameMenu.animX, GameMenu.animY, GameMenu.animWidth, GameMenu.animHeight, 0xFFFFFF);
            }
            GameMenu.paintButtonGroup(g, 0);
            break;
        case 9:
        case 13:
            GameMenu.paintStates(g);
            break;
        }
        if (GameMenu.active) {
            GameMenu.paintDialog(g);
        }
    }

    public static void paintBackground(Graphics g) {
        if (world != null) {
            world.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * New games work on copies, so the start tables read from data.bin stay intact.
     */
    private static byte[] copy(byte[] data) {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    // A world from data.bin with a new player in it.
    private static void buildWorld() {
        world = new World(mapWidth, mapHeight);
        Actor.world = world;
        questStates = copy(questStart);
        // Game.flags and questStates are one array, so flags set by camera regions are quest
        // states.
        Game.flags = questStates;
        // Row 0 is the player; the other rows are added first and the player last.
        for (int i = 1; i < spawns.length; i++) {
            world.addActor(world.spawn(spawns[i]));
        }
        player = (PlayerCharacter) world.spawn(spawns[0]);
        player.initStats();
        world.addActor(player);
        GameMenu.setPlayerData(player);
    }

    private static void newGame() {
        buildWorld();
        Skills.data = copy(skillStart);
        for (int i = 0; i < startEquipment.length; i++) {
            player.addItemById(startEquipment[i]);
        }
        for (int i = 0; i < startStorage.length; i++) {
            player.addToStorage(Item.find((short) 1, startStorage[i]));
        }
        player.addGold(startGold);
        startGame();
    }

    private static void startGame() {
        PlayerCharacter.initSkillIcons();
        Camera.setTarget(player, true);
        setState((byte) 4);
    }

    public static void startLoadedGame() {
        player.respawnSavedUnits();
        player.refreshFrame();
        startGame();
    }

    // Record n holds a label, the player, its skill slots and the quest states.
    public static boolean saveRecord(String name, int n) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            String label = playerName + " Lv" + player.stats[0];
            out.writeUTF(label);
            player.save(out);
            PlayerCharacter.saveSkillSlots(out);
            Utils.writeData(questStates, out);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1; empty records pad the store until id n exists. A new store
            // with n = 2 gets records 1 and 2.
            while (store.getNextRecordID() <= n) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(n, data, 0, data.length);
            store.closeRecordStore();
            // n is 1 or 2.
            slotLabels[n - 1] = label;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadRecord(String name, int n) {
        try {
            DataInputStream in = readRecord(name, n);
            // The label is skipped. buildWorld must run before player.load so a player exists to
            // fill.
            in.readUTF();
            buildWorld();
            player.load(in);
            player.loadSkillSlots(in);
            // The saved states replace the start copy made by buildWorld, and Game.flags is
            // re-pointed to match.
            questStates = Utils.readData(in);
            Game.flags = questStates;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static DataInputStream readRecord(String name, int n) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(n);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void scanSlots() {
        readSlotInfo(1);
        readSlotInfo(2);
    }

    // An empty or missing record leaves the slot unused.
    public static void readSlotInfo(int n) {
        try {
            slotLabels[n - 1] = readRecord("szsg_Name", n).readUTF();
            slotUsed[n - 1] = true;
        } catch (Exception e) {
            // The label "-" marks an unused slot.
            slotLabels[n - 1] = "-";
            slotUsed[n - 1] = false;
        }
    }

    public static String[] getSlotLabels() {
        return slotLabels;
    }
}
