/*
 * Runs the in-game menu screens as a stack of numbered states. pushState enters a state and runs
 * its setup, update handles input for the top state once per frame, paintStates draws every
 * stacked state from bottom to top, and popState returns to the state below. A separate modal
 * dialog (showDialog, updateDialog, paintDialog) grows toward a target size and then stores in
 * result which key closed it; the skill, load and save states poll that value to clear their
 * message flags. Nearly all data sits in static fields shared by update and the paint methods:
 * cursor byte arrays, the paged quest list, per-screen popup flags and the shared list controller
 * in context.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu
{
    /**
     * Shared list controller, read from GameController.instance when the class loads. The bag,
     * shop and storage screens call load, handleInput, handleListInput and getSelectedItem on it,
     * and the paint methods read the same rows back from it.
     */
    public static GameController context;
    private static String[] itemTabNames;
    /**
     * Cursor in initCursor layout over the three item tab names. The static block sets it up as a
     * horizontal cursor.
     */
    private static byte[] stateBuffer;
    /**
     * True from showDialog until updateDialog closes the dialog with a button. Other code can test
     * it to know whether the dialog owns the keys.
     */
    public static boolean active;
    /**
     * Current animated dialog size. It starts at 0 and updateDialog grows it by 50 per call until
     * it reaches targetWidth and targetHeight. Text is drawn and keys are handled only when both
     * sizes have reached their targets.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * How the last dialog closed: 0 while it is open, 1 for the OK key, 2 for the cancel key, 3
     * for the alternate confirm keys. States 7, 13 and 111 treat any value above 0 as "dialog
     * dismissed".
     */
    private static int result;
    private static int targetWidth;
    private static int targetHeight;
    private static String message;
    private static String okLabel;
    private static String cancelLabel;
    /**
     * Vertical text offset of the dialog body, always 0 or negative. Up moves it back toward 0 and
     * down moves it lower, one line step at a time.
     */
    private static int scrollOffset;
    /**
     * Height of the dialog text as measured by the last paintDialog call. updateDialog uses it to
     * decide whether scrolling is possible, so its value lags by one paint.
     */
    private static int contentHeight;
    /**
     * Picks the dialog's target size and text style. 0 is compact, 1 and 4 are 210x145, and 3 is
     * 238x318. Type 4 draws plain text instead of outlined text. Type 3 shifts the text down 25
     * pixels and ignores the alternate confirm keys.
     */
    private static int dialogType;
    /**
     * Open-animation box. stepOpenAnimation keeps it centred on the 240x320 screen while the size
     * grows.
     */
    public static int animX;
    public static int animY;
    public static int animWidth;
    public static int animHeight;
    public static int animTargetWidth;
    public static int animTargetHeight;
    /**
     * State directly below the top of the stack, or -1 when the top is the bottom entry.
     */
    private static int prevState;
    /**
     * Top of the state stack; update dispatches on it and pushState runs its setup. It becomes -1
     * after the last entry is popped.
     */
    private static int state;
    /**
     * Holds up to 15 stacked states. Pushing a state that is already on the stack cuts the stack
     * back to that entry, so no state appears twice.
     */
    private static int[] stateStack;
    /**
     * Index of the top entry in stateStack; -1 means the stack is empty.
     */
    private static int stackTop;
    /**
     * Player whose stats the pages show and change. pushState refreshes it from GameData.player
     * when entering pages 3, 5, 7 and 9.
     */
    private static PlayerCharacter playerData;
    /**
     * Scratch rectangle laid out as x, y, width, height, reused by every paint method. Its
     * contents are only valid until the next assignment, so read it right after you fill it.
     */
    private static short[] tempRect;
    /**
     * Cycles through 0..6: it is incremented once per update and wraps to 0 when it passes 6.
     */
    private static int frameCounter;
    /**
     * Player numbers formatted as text by loadStatLabels when the status or bag page is entered.
     * Slots 0..9 and 12 are filled, so the pages show values from that moment, not live values.
     */
    private static String[] statLabels;
    /**
     * Frame state passed to Animation.advanceFrame by drawAvatar. It is kept between paints so the
     * avatar animation carries on from frame to frame.
     */
    private static short[] avatarPose;
    /**
     * Horizontal two-tab cursor on the bag page (state 5). Tab 0 is the bag list, loaded with
     * context.load(6); tab 1 is the storage list, loaded with context.load(5). Selling, equipping
     * and icon choice all branch on it.
     */
    private static byte[] selectionState;
    /**
     * Focus on the bag page: 0 is the tab row, 1 is the item list.
     */
    private static byte subState;
    /**
     * Set when equipItem returns false. The bag page then shows a message and ignores other input
     * until back is pressed.
     */
    private static boolean levelTooLowFlag;
    /**
     * Set when the chosen bag item is already equipped. Confirm unequips it and back dismisses the
     * prompt.
     */
    private static boolean confirmEquip;
    private static String equipConfirmText;
    /**
     * Sell-count prompt on the bag page. quantity stays between 1 and the selected item's count.
     */
    private static boolean quantityMode;
    private static int quantity;
    /**
     * Set when a use-type-1 item is confirmed on the storage tab. blockedText is shown until back
     * is pressed.
     */
    private static boolean showBlocked;
    private static String blockedText;
    /**
     * Two-choice popup on the bag page. Choice 0 equips the item (bag tab) or takes it from
     * storage (storage tab); choice 1 opens the sell-count prompt.
     */
    private static boolean actionMenuOpen;
    private static int actionChoice;
    /**
     * Vertical cursor over the four skills on the skill page.
     */
    private static byte[] skillSelect;
    /**
     * Copy of skillSelect[0] taken each frame; ids 0..3 are the only ones that spend points.
     */
    private static int skillId;
    /**
     * Points spent per confirm frame on the skill page. Each frame with confirm held adds one, and
     * any frame without it resets the value to 2, so holding confirm spends faster and faster.
     */
    private static int skillPoints;
    /**
     * While any of these four flags is set, the skill page ignores input until the dialog closes
     * (result above 0), and then all four are cleared together.
     */
    private static boolean skillNoPointsFlag;
    private static boolean skillMaxFlag;
    private static boolean skillUpFlag;
    private static boolean skillNotLearnedFlag;
    /**
     * Vertical four-entry cursor set up when state 23 is entered.
     */
    private static byte[] listBuf;
    /**
     * Two-tab cursor on the quest page: 0 shows active quests, 1 shows completed ones.
     */
    private static byte[] listMenuState;
    /**
     * Quest rows: [i][0] is the title with a status suffix and [i][1] is the detail text. Both
     * come from GameData.questTexts at index 2*id and 2*id+1.
     */
    private static String[][] listEntries;
    /**
     * Paging state of the quest list, in the layout described on initPagedList.
     */
    private static byte[] listScroll;
    /**
     * When true, the quest page shows the detail text of entry detailIndex instead of the list.
     * Only back is accepted in this mode.
     */
    private static boolean detailOpen;
    private static int detailIndex;
    /**
     * Vertical cursor over the four main-menu tabs; update copies its selection into menuChoice.
     */
    private static byte[] menuState;
    private static String[] menuTabs;
    /**
     * Copy of menuState[0], read by the main-menu paint to highlight the tab.
     */
    private static int menuChoice;
    private static byte sortType;
    /**
     * Shop destination. 0 loads list 9 and adds bought items to the bag; 1 loads list 10 and adds
     * them to storage. It must be set before pushState(12), because both the list and the
     * destination are read from it.
     */
    private static byte batchMode;
    /**
     * Buy-count popup on the shop page. buyQuantity stays between 1 and 999 and keeps its last
     * value from one purchase to the next.
     */
    private static boolean quantityOpen;
    private static boolean insufficientGold;
    private static String insufficientText;
    private static int buyQuantity;
    /**
     * Load-page message flags. Each one blocks input until the dialog reports a result.
     */
    private static boolean saveEmptyFlag;
    private static boolean loadErrorFlag;
    /**
     * While set, paintMainHud draws HUD cell 18+shakeIndex each frame and clears the flag once
     * that cell's animation reports empty.
     */
    public static boolean shaking;
    public static int shakeIndex;
    /**
     * Save-page flags. overwriteConfirm waits for the overwrite dialog; the other two wait for the
     * dialog that follows a save.
     */
    private static boolean overwriteConfirm;
    private static boolean saveErrorFlag;
    private static boolean unusedFlag;
    private static boolean saveOkFlag;
    /**
     * Selected save slot, 0 or 1. The record number passed to GameData is slotIndex+1.
     */
    private static int slotIndex;
    /**
     * Display text for the two slots, refreshed from GameData.getSlotLabels after each scan, read
     * or save.
     */
    private static String[] slotLabels;
    public static boolean busy;
    
    static {
        // The static block runs once when the class loads, so context keeps whatever
        // GameController.instance held at that moment.
        GameMenu.context = GameController.instance;
        GameMenu.itemTabNames = new String[] { "\u7269\u54c1", "\u88c5\u5907", "\u7279\u6b8a" };
        GameMenu.stateBuffer = new byte[3];
        // The item tabs use a horizontal cursor, so left and right move between them.
        initCursor(GameMenu.stateBuffer, GameMenu.itemTabNames.length, 0);
        GameMenu.dialogType = 0;
        final short[] array = new short[4];
        array[2] = 240;
        array[3] = 320;
        GameMenu.stateStack = new int[15];
        // -1 marks the stack as empty; the first pushState stores at index 0.
        GameMenu.stackTop = -1;
        GameMenu.statLabels = new String[13];
        GameMenu.avatarPose = new short[2];
        GameMenu.selectionState = new byte[3];
        GameMenu.levelTooLowFlag = false;
        GameMenu.confirmEquip = false;
        GameMenu.equipConfirmText = "\u5df2\u88c5\u5907\u7269\u54c1\uff0c\u662f\u5426\u5378\u8f7d\uff1f";
        GameMenu.quantity = 1;
        GameMenu.showBlocked = false;
        GameMenu.blockedText = "\u4e0d\u80fd\u4f7f\u7528";
        GameMenu.skillSelect = new byte[3];
        GameMenu.skillId = -1;
        // Starting value; the skill page resets it to 2 on the first frame without confirm held.
        GameMenu.skillPoints = 1;
        GameMenu.listBuf = new byte[3];
        GameMenu.listMenuState = new byte[3];
        GameMenu.listScroll = new byte[9];
        GameMenu.detailIndex = 0;
        GameMenu.menuTabs = new String[] { "\u5c5e\u6027", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf" };
        // The main-menu tabs use a vertical cursor, so up and down move between them.
        initCursor(GameMenu.menuState = new byte[3], GameMenu.menuTabs.length, 1);
        GameMenu.batchMode = 0;
        GameMenu.quantityOpen = false;
        GameMenu.insufficientGold = false;
        GameMenu.insufficientText = "\u91d1\u5e01\u4e0d\u8db3";
        GameMenu.buyQuantity = 1;
        final byte[] array2 = new byte[2];
        GameMenu.shaking = false;
        GameMenu.shakeIndex = 0;
        final String[] array3 = new String[2];
        array3[0] = "\u9053 \u5177";
        array3[1] = "\u4efb\u52a1\u7269\u54c1";
        final String[] array4 = new String[3];
        array4[0] = "\u4f7f\u7528";
        array4[1] = "\u5feb\u6377";
        array4[2] = "\u4e22\u5f03";
        final String[] array5 = new String[5];
        array5[0] = "\u4f7f\u7528";
        array5[1] = "\u5408\u5e76";
        array5[2] = "\u767b\u5f55";
        array5[3] = "\u8be6\u7ec6";
        array5[4] = "\u4e22\u5f03";
        final String[] array6 = new String[3];
        array6[0] = "\u4f7f\u7528";
        array6[1] = "\u8be6\u7ec6";
        array6[2] = "\u4e22\u5f03";
        final String[] array7 = new String[4];
        array7[0] = "\u4f7f\u7528";
        array7[1] = "\u5408\u5e76";
        array7[2] = "\u8be6\u7ec6";
        array7[3] = "\u4e22\u5f03";
        final String[] array8 = new String[2];
        array8[0] = "\u8be6\u7ec6";
        array8[1] = "\u4e22\u5f03";
        GameMenu.busy = false;
    }
    
    // Paged list layout: [0] row on page, [1] page, [2] page count, [3] page size,
    // [4] rows on last page, [7] row height, [8] row offset within page.
    private static void initPagedList(final byte[] array, final int n, final int n2, final byte b, final byte b2, final int n3) {
        // Starts at row 0 of page 0 with no window offset.
        array[0] = 0;
        array[1] = 0;
        array[7] = (byte)n3;
        // Page count is n/5 rounded up: 12 entries give 2, plus 1 for the remainder, so 3 pages.
        byte b3 = (byte)(n / 5);
        if (n % 5 != 0) {
            ++b3;
        }
        array[2] = b3;
        array[3] = 5;
        // Rows on the last page. 12 entries give 2; an exact multiple such as 10 gives a full page
        // of 5 instead of 0; 0 entries give 0 pages and 0 rows.
        byte b4 = (byte)(n % 5);
        if (n != 0 && n % 5 == 0) {
            b4 = array[3];
        }
        array[4] = b4;
        array[5] = -1;
        array[6] = 2;
        array[8] = 0;
    }
    
    /**
     * Returns the total entry count rebuilt from the page data. For 3 pages of 5 with 2 on the
     * last page: (3-1)*5+2 = 12. With no pages it returns 0, which update uses to refuse opening
     * details.
     */
    private static int getLastIndex(final byte[] array) {
        if (array[2] == 0) {
            return 0;
        }
        return (array[2] - 1) * array[3] + array[4];
    }
    
    /**
     * Rows on the current page: [4] on the last page, [3] on the others, and 0 when the list has
     * no pages. Both the list paint and the up/down logic use it.
     */
    private static byte getPageSize(final byte[] array) {
        if (array[2] == 0) {
            return 0;
        }
        if (array[1] == array[2] - 1) {
            return array[4];
        }
        return array[3];
    }
    
    /**
     * Absolute index of the cursor entry: page*pageSize + window offset + row. For example, page
     * 1, offset 2, row 4 gives 5+2+4 = 11. The byte result limits lists to 127 entries.
     */
    private static byte getCurrentIndex(final byte[] array) {
        return (byte)(array[1] * array[3] + array[8] + array[0]);
    }
    
    /**
     * Index of the first entry drawn on screen: the cursor index without the row. paintListPage
     * adds 0..pageSize-1 to it.
     */
    private static byte getPageStartIndex(final byte[] array) {
        return (byte)(array[1] * array[3] + array[8]);
    }
    
    // Cursor layout: [0] selected entry, [1] entry count, [2] 0 = horizontal, 1 = vertical.
    public static void initCursor(final byte[] array, final int n, final int n2) {
        // Each use resets the selection to the first entry.
        array[0] = 0;
        array[1] = (byte)n;
        array[2] = (byte)n2;
    }
    
    // Returns -7 left, -6 right, -4 up, -5 down, -1 confirm, -2 back, -3 nothing.
    public static int handleKeyInput(final byte[] array) {
        // -3 means no relevant key; it is returned unchanged when nothing below matches.
        int n = -3;
        // The previous key along the cursor's axis (left when horizontal, up when vertical) moves
        // the selection back and wraps from 0 to count-1. With 4 entries at 0 it gives 3.
        if (array[2] == 0 && KeyInput.isPressed(4) || array[2] == 1 && KeyInput.isPressed(1)) {
            array[0] = --array[0] < 0 ? (byte)(array[1] - 1) : array[0];
            if (array[2] == 0) {
                n = -7;
            }
            if (array[2] == 1) {
                n = -4;
            }
        }
        // The next key along the axis moves forward and wraps from count-1 to 0. With 4 entries at
        // 3 it gives 0.
        if (array[2] == 0 && KeyInput.isPressed(8) || array[2] == 1 && KeyInput.isPressed(2)) {
            array[0] = ++array[0] > array[1] - 1 ? (byte)0 : array[0];
            if (array[2] == 0) {
                n = -6;
            }
            if (array[2] == 1) {
                n = -5;
            }
        }
        // Keys across the axis only report a direction code and leave the selection alone. Callers
        // use this, for example, to move focus from the bag tabs down into the list.
        if (array[2] == 0 && KeyInput.isPressed(1) || array[2] == 1 && KeyInput.isPressed(4)) {
            if (array[2] == 0) {
                n = -4;
            }
            if (array[2] == 1) {
                n = -7;
            }
        }
        if (array[2] == 0 && KeyInput.isPressed(2) || array[2] == 1 && KeyInput.isPressed(8)) {
            if (array[2] == 0) {
                n = -5;
            }
            if (array[2] == 1) {
                n = -6;
            }
        }
        // Confirm and back are tested last, so they override any direction code from the same
        // frame, and confirm wins over back.
        if (KeyInput.isPressed(20480)) {
            n = -1;
        }
        else if (KeyInput.isPressed(8192) || KeyInput.isPressed(32768)) {
            n = -2;
        }
        return n;
    }
    
    /**
     * Opens the modal dialog at zero size; updateDialog then grows it and reads its keys, and
     * paintDialog draws it. An empty label is stored as null, which hides that button and makes
     * its key inert.
     */
    public static void showDialog(final String message, final String okLabel, final String cancelLabel, final int dialogType) {
        GameMenu.message = message;
        GameMenu.okLabel = okLabel;
        GameMenu.cancelLabel = cancelLabel;
        if ("".equals(okLabel)) {
            GameMenu.okLabel = null;
        }
        if ("".equals(cancelLabel)) {
            GameMenu.cancelLabel = null;
        }
        GameMenu.dialogWidth = 0;
        GameMenu.dialogHeight = 0;
        // Clearing result lets callers that poll result > 0 wait for this new dialog.
        GameMenu.result = 0;
        GameMenu.active = true;
        GameMenu.scrollOffset = 0;
        GameMenu.dialogType = dialogType;
        // Types without a case here (such as 2) keep the target size from the previous dialog.
        switch (dialogType) {
            case 0: {
                GameMenu.targetWidth = 210;
                // Four text rows of lineHeight+2 plus 3 pixels: with lineHeight 16 that is
                // (18<<2)+3 = 75.
                GameMenu.targetHeight = (TextMetrics.lineHeight + 2 << 2) + 3;
                break;
            }
            case 1:
            case 4: {
                GameMenu.targetWidth = 210;
                GameMenu.targetHeight = 145;
                break;
            }
            case 3: {
                GameMenu.targetWidth = 238;
                GameMenu.targetHeight = 318;
                break;
            }
        }
        final short[] array = new short[4];
        array[0] = (short)(240 - GameMenu.targetWidth >> 1);
        array[1] = (short)((320 + GameMenu.targetHeight >> 1) - TextMetrics.lineHeight);
        array[2] = (short)(TextMetrics.charWidth << 2);
        array[3] = 320;
        final short[] array2 = new short[4];
        array2[0] = (short)((240 + GameMenu.targetWidth >> 1) - (TextMetrics.charWidth << 2));
        array2[1] = (short)((320 + GameMenu.targetHeight >> 1) - TextMetrics.lineHeight);
        array2[2] = (short)(TextMetrics.charWidth << 2);
        array2[3] = 320;
    }
    
    /**
     * Draws the dialog centred on the 240x320 screen at its current animated size, so repeated
     * calls during growth show it expanding from the centre.
     */
    public static void paintDialog(final Graphics graphics) {
        final int n = (240 - GameMenu.dialogWidth) / 2;
        final int n2 = (320 - GameMenu.dialogHeight) / 2;
        // A translucent fill inset by 3 pixels and three nested outlines form the frame.
        TextRenderer.fillTranslucent(graphics, n + 3, n2 + 3, GameMenu.dialogWidth - 4, GameMenu.dialogHeight - 4, 7400946);
        strokeBox(graphics, n, n2, GameMenu.dialogWidth, GameMenu.dialogHeight, 2303268);
        strokeBox(graphics, n + 1, n2 + 1, GameMenu.dialogWidth - 2, GameMenu.dialogHeight - 2, 9496760);
        strokeBox(graphics, n + 2, n2 + 2, GameMenu.dialogWidth - 4, GameMenu.dialogHeight - 4, 1341075);
        // While the box is still growing, only the frame is drawn; text and labels appear once
        // both target sizes are reached.
        if (GameMenu.dialogWidth < GameMenu.targetWidth || GameMenu.dialogHeight < GameMenu.targetHeight) {
            return;
        }
        graphics.setColor(15132164);
        if (GameMenu.message != null) {
            int n3 = 0;
            if (GameMenu.dialogType == 3) {
                n3 += 25;
            }
            if (GameMenu.dialogType == 4) {
                // contentHeight is updated on every paint for updateDialog's scroll checks. The
                // text area is the box height minus 22 pixels for the button row and minus the
                // type-3 top offset.
                GameMenu.contentHeight = TextRenderer.drawTextBlock(graphics, GameMenu.message, GameMenu.scrollOffset, n + 3, n2 + n3 + 5, GameMenu.dialogWidth - 8, GameMenu.dialogHeight - 22 - n3, 20);
            }
            else {
                GameMenu.contentHeight = TextRenderer.drawOutlinedTextBlock(graphics, GameMenu.message, GameMenu.scrollOffset, n + 3, n2 + n3 + 5, GameMenu.dialogWidth - 8, GameMenu.dialogHeight - 22 - n3, 17, 6961408, 16777215);
            }
        }
        if (GameMenu.okLabel != null) {
            // OK sits at the bottom-left corner (anchor BOTTOM|LEFT) and cancel at the
            // bottom-right corner (anchor BOTTOM|RIGHT).
            TextRenderer.drawOutlinedString(graphics, GameMenu.okLabel, n + 4, n2 + GameMenu.dialogHeight - 2, 36, 16777215, 0);
        }
        if (GameMenu.cancelLabel != null) {
            TextRenderer.drawOutlinedString(graphics, GameMenu.cancelLabel, n + GameMenu.dialogWidth - 4, n2 + GameMenu.dialogHeight - 2, 40, 16777215, 0);
        }
    }
    
    /**
     * Called once per frame while the dialog is active. It either grows the box or, once the box
     * is full size, handles the closing and scrolling keys.
     */
    public static void updateDialog() {
        if (GameMenu.dialogWidth >= GameMenu.targetWidth && GameMenu.dialogHeight >= GameMenu.targetHeight) {
            // Key 4096 closes with result 1 only if an OK label exists; key 8192 closes with
            // result 2 only if a cancel label exists.
            if (KeyInput.isPressed(4096) && GameMenu.okLabel != null) {
                GameMenu.result = 1;
                GameMenu.active = false;
            }
            else if (KeyInput.isPressed(8192) && GameMenu.cancelLabel != null) {
                GameMenu.result = 2;
                GameMenu.active = false;
            }
            else {
                // Keys 128 or 16384 close with result 3 when an OK label exists, except in type-3
                // dialogs. In every other case up and down scroll the text.
                if ((!KeyInput.isPressed(128) && !KeyInput.isPressed(16384)) || GameMenu.okLabel == null) {
                    if (KeyInput.isPressed(1)) {
                        // Scrolling only happens when the text is at least as tall as the text
                        // area.
                        if (GameMenu.contentHeight >= GameMenu.dialogHeight - 22) {
                            // Up moves the text down one line step and is capped at offset 0, the
                            // top of the text.
                            GameMenu.scrollOffset += TextMetrics.lineHeight + 2;
                            if (GameMenu.scrollOffset > 0) {
                                GameMenu.scrollOffset = 0;
                            }
                        }
                        return;
                    }
                    // Down moves one step while the bottom of the view is still above the end of
                    // the text. With a 123-pixel area, content 200 and offset -72: 72+123 = 195 <
                    // 200, so one more step is allowed.
                    if (KeyInput.isPressed(2) && GameMenu.contentHeight >= GameMenu.dialogHeight - 22 && Math.abs(GameMenu.scrollOffset) + (GameMenu.dialogHeight - 22) < GameMenu.contentHeight) {
                        GameMenu.scrollOffset -= TextMetrics.lineHeight + 2;
                    }
                    return;
                }
                if (GameMenu.dialogType == 3) {
                    return;
                }
                GameMenu.result = 3;
                GameMenu.active = false;
            }
        }
        else {
            // Both axes grow 50 pixels per call and are capped at their targets. For 210x145 the
            // width goes 50, 100, 150, 200, 210, so the box is full size after five calls and the
            // sixth call reads keys.
            GameMenu.dialogWidth += 50;
            if (GameMenu.dialogWidth > GameMenu.targetWidth) {
                GameMenu.dialogWidth = GameMenu.targetWidth;
            }
            GameMenu.dialogHeight += 50;
            if (GameMenu.dialogHeight > GameMenu.targetHeight) {
                GameMenu.dialogHeight = GameMenu.targetHeight;
            }
        }
        // Input is cleared after growth frames and after a close, so the key that closed the
        // dialog does not reach the screen below. The scroll and type-3 paths return before this
        // line.
        KeyInput.clear();
    }
    
    /**
     * Resets the open animation to zero size at the origin. The width target is fixed at 192 and
     * the height target is taken from the second argument.
     */
    public static void startOpenAnimation(final int n, final int animTargetHeight) {
        GameMenu.animTargetWidth = 192;
        GameMenu.animTargetHeight = animTargetHeight;
        GameMenu.animX = 0;
        GameMenu.animY = 0;
        GameMenu.animWidth = 0;
        GameMenu.animHeight = 0;
    }
    
    /**
     * Grows the box 60 pixels per call on each axis, capped at the targets, and centres it again.
     * It returns true while it is still growing: a width of 192 goes 60, 120, 180, 192.
     */
    public static boolean stepOpenAnimation() {
        if (GameMenu.animWidth >= GameMenu.animTargetWidth && GameMenu.animHeight >= GameMenu.animTargetHeight) {
            return false;
        }
        GameMenu.animWidth += 60;
        GameMenu.animHeight += 60;
        if (GameMenu.animWidth > GameMenu.animTargetWidth) {
            GameMenu.animWidth = GameMenu.animTargetWidth;
        }
        if (GameMenu.animHeight > GameMenu.animTargetHeight) {
            GameMenu.animHeight = GameMenu.animTargetHeight;
        }
        GameMenu.animX = (240 - GameMenu.animWidth) / 2;
        GameMenu.animY = (320 - GameMenu.animHeight) / 2;
        return true;
    }
    
    /**
     * True only when both sizes equal their targets exactly, which stepOpenAnimation's capping
     * guarantees at the end.
     */
    public static boolean isOpenAnimationDone() {
        return GameMenu.animWidth == GameMenu.animTargetWidth && GameMenu.animHeight == GameMenu.animTargetHeight;
    }
    
    public static void setPlayerData(final PlayerCharacter playerData) {
        GameMenu.playerData = playerData;
    }
    
    /**
     * Per-frame input handler for the top state. The state is read into a local first, so a push
     * or pop inside a branch takes effect only on the next frame.
     */
    public static void update() {
        final int state = GameMenu.state;
        // frameCounter advances on every call, whatever the state.
        if (++GameMenu.frameCounter > 6) {
            GameMenu.frameCounter = 0;
        }
        switch (state) {
            // States 0, 1, 2 and 23 take no input here.
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            // Status page: back is the only key handled.
            case 3: {
                if (KeyInput.isPressed(8192)) {
                    popState();
                    // When GameData.returnState is 8, back leaves the menu for that game state.
                    // Otherwise the status page is replaced by the main menu (state 9).
                    if (GameData.returnState == 8) {
                        GameData.setState(GameData.returnState);
                        KeyInput.clear();
                    }
                    else {
                        pushState(9);
                    }
                }
                return;
            }
            // Bag page. Popups are checked in a fixed order, and each active popup ends the frame
            // with break, so the list and tabs get no input while it is open.
            case 5: {
                if (GameMenu.confirmEquip) {
                    // Confirm unequips the selected item; back only closes the prompt.
                    if (KeyInput.isPressed(20480)) {
                        GameData.player.unequipItem(GameMenu.context.getSelectedItem());
                        GameMenu.confirmEquip = false;
                    }
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.confirmEquip = false;
                    }
                    break;
                }
                if (GameMenu.showBlocked) {
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.showBlocked = false;
                    }
                    break;
                }
                if (GameMenu.levelTooLowFlag) {
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.levelTooLowFlag = false;
                    }
                    break;
                }
                if (GameMenu.quantityMode) {
                    // The count stays within 1..item count; left lowers it and right raises it.
                    if (KeyInput.isPressed(4)) {
                        if (GameMenu.quantity > 1) {
                            --GameMenu.quantity;
                        }
                        else {
                            GameMenu.quantity = 1;
                        }
                    }
                    else if (KeyInput.isPressed(8)) {
                        if (GameMenu.quantity < GameMenu.context.getSelectedItem().getCount()) {
                            ++GameMenu.quantity;
                        }
                        else {
                            GameMenu.quantity = GameMenu.context.getSelectedItem().getCount();
                        }
                    }
                    else if (KeyInput.isPressed(20480)) {
                        // The tab decides whether the sold amount comes out of the bag or out of
                        // storage.
                        if (GameMenu.selectionState[0] == 0) {
                            GameMenu.playerData.removeFromBag(GameMenu.context.getSelectedItem(), GameMenu.quantity);
                        }
                        else {
                            GameMenu.playerData.removeFromStorage(GameMenu.context.getSelectedItem(), GameMenu.quantity);
                        }
                        // Pays half of count times price, rounded down after multiplying: 3 items
                        // at 25 give 75/2 = 37 gold.
                        GameMenu.playerData.addGold(GameMenu.quantity * GameMenu.context.getSelectedItem().getPrice() / 2);
                        GameMenu.quantityMode = false;
                        // Refreshing the controller makes the list reflect the removed items on
                        // the next paint.
                        GameMenu.context.refresh();
                    }
                    else if (KeyInput.isPressed(8192)) {
                        GameMenu.quantityMode = false;
                    }
                    break;
                }
                if (GameMenu.actionMenuOpen) {
                    // Up or down switches between the two choices.
                    if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                        GameMenu.actionChoice = ((GameMenu.actionChoice == 0) ? 1 : 0);
                    }
                    if (KeyInput.isPressed(20480)) {
                        switch (GameMenu.actionChoice) {
                            case 0: {
                                GameMenu.actionMenuOpen = false;
                                if (GameMenu.selectionState[0] == 0) {
                                    // On the bag tab a false return from equipItem raises the
                                    // level message; on the storage tab the item is taken out of
                                    // storage.
                                    if (!GameData.player.equipItem(GameMenu.context.getSelectedItem())) {
                                        GameMenu.levelTooLowFlag = true;
                                    }
                                }
                                else {
                                    GameData.player.takeFromStorage(GameMenu.context.getSelectedItem());
                                }
                                GameMenu.context.refresh();
                                break;
                            }
                            case 1: {
                                GameMenu.actionMenuOpen = false;
                                // The sell-count prompt starts at 1 each time it is opened.
                                GameMenu.quantityMode = true;
                                GameMenu.quantity = 1;
                                break;
                            }
                        }
                    }
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.actionMenuOpen = false;
                    }
                    break;
                }
                switch (GameMenu.subState) {
                    case 0: {
                        // Left or right switches tab and reloads the list (tab 0 with list 6, tab
                        // 1 with list 5). Down moves focus into the list, but only if the list has
                        // items.
                        final int key = handleKeyInput(GameMenu.selectionState);
                        if (key != -7 && key != -6) {
                            if (key == -5 && GameMenu.context.getItemCount() > 0) {
                                GameMenu.subState = 1;
                            }
                            break;
                        }
                        switch (GameMenu.selectionState[0]) {
                            case 0: {
                                GameMenu.context.load(6, true);
                                break;
                            }
                            case 1: {
                                GameMenu.context.load(5, true);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Up goes back to the tab row when the controller's cursor is below its
                        // visible row count. Otherwise the controller handles the list keys.
                        if (KeyInput.isPressed(1) && GameMenu.context.getCursor() < GameMenu.context.getVisibleRows()) {
                            GameMenu.subState = 0;
                            break;
                        }
                        GameMenu.context.handleListInput();
                        final Item item = GameMenu.context.getSelectedItem();
                        if (KeyInput.isPressed(20480) && item != null) {
                            // Clears the confirm press so the back check at the end of this case
                            // and the popup opened below do not see it again this frame.
                            KeyInput.clear();
                            // Use-type-1 items on the storage tab open the blocked message instead
                            // of the action popup.
                            if (GameMenu.selectionState[0] == 1 && item.getUseType() == 1) {
                                GameMenu.showBlocked = true;
                                break;
                            }
                            if (GameMenu.context.getItemCount() <= 0) {
                                return;
                            }
                            // Equipped items go to the unequip prompt; all others open the action
                            // popup at choice 0.
                            if (GameData.player.isEquipped(item)) {
                                GameMenu.confirmEquip = true;
                            }
                            else {
                                GameMenu.actionMenuOpen = true;
                                GameMenu.actionChoice = 0;
                            }
                        }
                        // If the list has become empty, for example after the last item was sold,
                        // focus returns to the tab row.
                        if (GameMenu.context.getItemCount() <= 0) {
                            GameMenu.subState = 0;
                        }
                        break;
                    }
                }
                // Back leaves the bag page the same way as the status page.
                if (KeyInput.isPressed(8192)) {
                    popState();
                    if (GameData.returnState == 8) {
                        GameData.setState(GameData.returnState);
                        KeyInput.clear();
                    }
                    else {
                        pushState(9);
                    }
                }
                return;
            }
            case 7: {
                if (!GameMenu.skillNoPointsFlag && !GameMenu.skillMaxFlag && !GameMenu.skillUpFlag && !GameMenu.skillNotLearnedFlag) {
                    // Holding confirm spends points faster each frame.
                    if (KeyInput.isHeld(20480)) {
                        ++GameMenu.skillPoints;
                    }
                    else {
                        GameMenu.skillPoints = 2;
                    }
                    // The cursor moves every frame, and skillId follows it before any points are
                    // spent.
                    final int key = handleKeyInput(GameMenu.skillSelect);
                    GameMenu.skillId = GameMenu.skillSelect[0];
                    // Points are spent on a confirm press or while confirm is held. Any other
                    // frame only checks for back, which leaves the page the same way as the status
                    // page.
                    if (key != -1 && !KeyInput.isHeld(20480)) {
                        if (key == -2) {
                            popState();
                            if (GameData.returnState == 8) {
                                GameData.setState(GameData.returnState);
                                KeyInput.clear();
                            }
                            else {
                                pushState(9);
                                KeyInput.clear();
                            }
                        }
                    }
                    else {
                        switch (GameMenu.skillId) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                // A skill that is not unlocked or already at max level shows a
                                // one-button dialog and spends nothing.
                                if (!Skills.isUnlocked(GameMenu.skillId)) {
                                    GameMenu.skillNotLearnedFlag = true;
                                    showDialog("\u6280\u80fd\u8fd8\u672a\u5b66\u4e60", "\u786e\u5b9a", "", 0);
                                    return;
                                }
                                if (Skills.isMaxLevel(GameMenu.skillId)) {
                                    GameMenu.skillMaxFlag = true;
                                    showDialog("\u5df2\u7ecf\u5230\u8fbe\u6280\u80fd\u4e0a\u9650", "\u786e\u5b9a", "", 0);
                                    return;
                                }
                                // Takes the requested points from the pool returned by getExp and
                                // writes what remains into stats[24]. If the pool is short, all of
                                // it is spent and stats[24] becomes 0. With 5 available and 7
                                // requested, spent is 5.
                                final int requested = GameMenu.skillPoints;
                                final int available = GameMenu.playerData.getExp();
                                final int remaining = available - requested;
                                int spent;
                                if (remaining < 0) {
                                    GameMenu.playerData.stats[24] = 0;
                                    spent = available;
                                }
                                else {
                                    GameMenu.playerData.stats[24] = remaining;
                                    spent = requested;
                                }
                                // When the pool was short, skillPoints is lowered to the amount
                                // actually spent before it is added to progress, and the no-points
                                // dialog opens. Later frames then wait for that dialog.
                                if (GameMenu.skillPoints != spent) {
                                    GameMenu.skillPoints = spent;
                                    GameMenu.skillNoPointsFlag = true;
                                    showDialog("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9", "\u786e\u5b9a", "", 0);
                                }
                                // Progress for skill id is kept in stats[51+id] and compared with
                                // Skills.getValue(id, 11). Progress 8 with 3 spent against
                                // 10 needed gives 11, so 1 is passed on as the remainder and the
                                // skill levels up.
                                GameMenu.playerData.stats[51 + GameMenu.skillId] += GameMenu.skillPoints;
                                final int current = GameMenu.playerData.stats[51 + GameMenu.skillId];
                                final int required = Skills.getValue(GameMenu.skillId, 11);
                                // The level-up dialog also blocks input until it closes; progress
                                // below the requirement just leaves the bar higher on the next
                                // paint.
                                if (current >= required) {
                                    GameMenu.playerData.addExp(current - required);
                                    Skills.levelUp(GameMenu.skillId);
                                    GameMenu.skillUpFlag = true;
                                    showDialog("\u6280\u80fd\u63d0\u5347\u4e00\u7ea7", "\u786e\u5b9a", "", 0);
                                    return;
                                }
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                else if (GameMenu.result > 0) {
                    // Any closed dialog clears all four flags, so input resumes on the next frame.
                    GameMenu.skillNoPointsFlag = false;
                    GameMenu.skillMaxFlag = false;
                    GameMenu.skillUpFlag = false;
                    GameMenu.skillNotLearnedFlag = false;
                }
                return;
            }
            case 8: {
                // In detail view only back is handled; it returns to the list.
                if (GameMenu.detailOpen) {
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.detailOpen = false;
                    }
                    break;
                }
                // Left or right switches between active and completed quests and rebuilds the
                // entries. Back pops the page and sends GameData to state 4.
                final int tabKey = handleKeyInput(GameMenu.listMenuState);
                if (tabKey != -7 && tabKey != -6) {
                    if (tabKey == -2) {
                        popState();
                        GameData.setState((byte)4);
                        KeyInput.clear();
                        break;
                    }
                }
                else {
                    // Each active quest gets a suffix chosen by its questStates value: 99, 100 and
                    // every other value each have their own suffix.
                    if (GameMenu.listMenuState[0] == 0) {
                        final int[] quests = GameData.getActiveQuests();
                        GameMenu.listEntries = new String[quests.length][2];
                        for (int k = 0; k < quests.length; ++k) {
                            GameMenu.listEntries[k][0] = GameData.questTexts[quests[k] * 2];
                            if (GameData.questStates[quests[k]] == 99) {
                                GameMenu.listEntries[k][0] = new StringBuffer().append(GameMenu.listEntries[k][0]).append("(\u672a\u63d0\u4ea4)").toString();
                            }
                            else if (GameData.questStates[quests[k]] == 100) {
                                GameMenu.listEntries[k][0] = new StringBuffer().append(GameMenu.listEntries[k][0]).append("(\u5df2\u5b8c\u6210)").toString();
                            }
                            else {
                                GameMenu.listEntries[k][0] = new StringBuffer().append(GameMenu.listEntries[k][0]).append("(\u672a\u5b8c\u6210)").toString();
                            }
                            GameMenu.listEntries[k][1] = GameData.questTexts[quests[k] * 2 + 1];
                        }
                    }
                    else if (GameMenu.listMenuState[0] == 1) {
                        // Every completed quest gets the same suffix used for state 100.
                        final int[] quests = GameData.getCompletedQuests();
                        GameMenu.listEntries = new String[quests.length][2];
                        for (int l = 0; l < quests.length; ++l) {
                            GameMenu.listEntries[l][0] = GameData.questTexts[quests[l] * 2];
                            GameMenu.listEntries[l][0] = new StringBuffer().append(GameMenu.listEntries[l][0]).append("(\u5df2\u5b8c\u6210)").toString();
                            GameMenu.listEntries[l][1] = GameData.questTexts[quests[l] * 2 + 1];
                        }
                    }
                    // Paging restarts at the first entry of the rebuilt list.
                    GameMenu.listScroll[0] = 0;
                    GameMenu.listScroll[1] = 0;
                    initPagedList(GameMenu.listScroll, GameMenu.listEntries.length, 5, (byte)(-1), (byte)2, TextMetrics.lineHeight);
                }
                final byte[] scroll = GameMenu.listScroll;
                int listKey;
                // Down advances the row [0] within the page first. At the bottom row it shifts the
                // window [8], and then it moves to the next page. Reaching the end wraps
                // everything to 0. With 12 entries, down from row 4 of page 0 sets [8] to 1, so
                // the view shows entries 1..5 with the cursor on 5.
                if (KeyInput.isPressed(2)) {
                    if (scroll[2] > 0) {
                        // The bottom row of a page is pageSize-1. On a 5-row page that is row 4,
                        // the first row where 4 > 5-2.
                        if (scroll[0] > getPageSize(scroll) - 2) {
                            if (scroll[8] > getPageSize(scroll) - 2) {
                                scroll[8] = 0;
                                ++scroll[1];
                                if (getCurrentIndex(scroll) >= getLastIndex(scroll)) {
                                    scroll[0] = 0;
                                    scroll[8] = 0;
                                    scroll[1] = 0;
                                }
                            }
                            else if (scroll[2] != 1 && getCurrentIndex(scroll) < getLastIndex(scroll) - 1) {
                                ++scroll[8];
                            }
                            else {
                                scroll[0] = 0;
                                scroll[8] = 0;
                                scroll[1] = 0;
                            }
                        }
                        else if (getCurrentIndex(scroll) >= getLastIndex(scroll) - 1) {
                            scroll[0] = 0;
                            scroll[8] = 0;
                            scroll[1] = 0;
                        }
                        else {
                            ++scroll[0];
                        }
                        listKey = -5;
                    }
                    else {
                        listKey = -3;
                    }
                }
                else if (KeyInput.isPressed(1)) {
                    // Up reverses down: row first, then window offset, then page. On a single page
                    // it wraps to the last row. With several pages it jumps to page count-2 with
                    // [8] set to the last page's rows: with 12 entries that is page 1, row 4,
                    // offset 2, index 11.
                    if (scroll[2] > 0) {
                        if (scroll[0] <= 0) {
                            if (scroll[8] <= 0) {
                                --scroll[1];
                                if (scroll[1] < 0) {
                                    if (scroll[2] == 1) {
                                        scroll[1] = (byte)(scroll[2] - 1);
                                        scroll[0] = (byte)(getPageSize(scroll) - 1);
                                        scroll[8] = 0;
                                    }
                                    else {
                                        scroll[1] = (byte)(scroll[2] - 2);
                                        scroll[0] = (byte)(getPageSize(scroll) - 1);
                                        scroll[8] = scroll[4];
                                    }
                                }
                                else {
                                    // Moving back a page puts the window at that page's last
                                    // offset, so the cursor lands on the entry just before the old
                                    // one.
                                    scroll[8] = (byte)(getPageSize(scroll) - 1);
                                }
                            }
                            else {
                                --scroll[8];
                            }
                        }
                        else {
                            --scroll[0];
                        }
                        listKey = -4;
                    }
                    else {
                        listKey = -3;
                    }
                }
                else if (KeyInput.isPressed(20480)) {
                    listKey = -1;
                }
                else if (KeyInput.isPressed(8192) || KeyInput.isPressed(32768)) {
                    listKey = -2;
                }
                else {
                    listKey = -3;
                }
                // Confirm opens the detail text of the entry under the cursor, but only if the
                // list is not empty.
                if (listKey == -1 && getLastIndex(GameMenu.listScroll) > 0) {
                    GameMenu.detailIndex = getCurrentIndex(GameMenu.listScroll);
                    GameMenu.detailOpen = true;
                }
                return;
            }
            case 9: {
                // Main menu. Confirm on tab 0, 1 or 2 replaces the menu with the status (3), bag
                // (5) or skill (7) page. Tab 3 pops the menu and sends GameData to state 7. Back
                // pops it and sends GameData to state 4.
                final int key = handleKeyInput(GameMenu.menuState);
                GameMenu.menuChoice = GameMenu.menuState[0];
                if (key == -1) {
                    switch (GameMenu.menuChoice) {
                        case 0: {
                            // popState followed by pushState swaps the top entry, so the stack
                            // depth stays the same and pushState runs the new page's setup.
                            popState();
                            pushState(3);
                            break;
                        }
                        case 1: {
                            popState();
                            pushState(5);
                            break;
                        }
                        case 2: {
                            popState();
                            pushState(7);
                            break;
                        }
                        case 3: {
                            popState();
                            GameData.setState((byte)7);
                            break;
                        }
                    }
                    KeyInput.clear();
                    break;
                }
                if (key == -2) {
                    popState();
                    GameData.setState((byte)4);
                    KeyInput.clear();
                }
                return;
            }
            case 12: {
                // Shop page. The gold message blocks all input until back is pressed.
                if (GameMenu.insufficientGold) {
                    if (KeyInput.isPressed(8192)) {
                        GameMenu.insufficientGold = false;
                    }
                    break;
                }
                if (GameMenu.quantityOpen) {
                    if (KeyInput.isPressed(4)) {
                        if (GameMenu.buyQuantity > 1) {
                            --GameMenu.buyQuantity;
                        }
                        else {
                            GameMenu.buyQuantity = 1;
                        }
                    }
                    else if (KeyInput.isPressed(8)) {
                        // The buy count is capped at 999.
                        if (GameMenu.buyQuantity < 999) {
                            ++GameMenu.buyQuantity;
                        }
                        else {
                            GameMenu.buyQuantity = 999;
                        }
                    }
                    else if (KeyInput.isPressed(20480)) {
                        GameMenu.quantityOpen = false;
                        // Cost is count times unit price, checked against stats[11]. If the player
                        // is short, nothing is bought and the gold message opens. 3 items at 40
                        // need 120.
                        final int cost = GameMenu.buyQuantity * GameMenu.context.getSelectedItem().getPrice();
                        if (GameMenu.playerData.stats[11] < cost) {
                            GameMenu.insufficientGold = true;
                            break;
                        }
                        // Each unit is added with its own call, into the bag in mode 0 or storage
                        // in mode 1. The total cost is then taken off once.
                        switch (GameMenu.batchMode) {
                            case 0: {
                                for (int i = 0; i < GameMenu.buyQuantity; ++i) {
                                    GameMenu.playerData.addToBag(GameMenu.context.getSelectedItem());
                                }
                                break;
                            }
                            case 1: {
                                for (int j = 0; j < GameMenu.buyQuantity; ++j) {
                                    GameMenu.playerData.addToStorage(GameMenu.context.getSelectedItem());
                                }
                                break;
                            }
                        }
                        GameMenu.playerData.addGold(-cost);
                    }
                    else if (KeyInput.isPressed(8192)) {
                        GameMenu.quantityOpen = false;
                    }
                }
                else {
                    // Without a popup, the controller moves the list cursor, confirm opens the
                    // buy-count popup, and back pops the shop and returns GameData to returnState.
                    GameMenu.context.handleInput();
                    if (KeyInput.isPressed(20480)) {
                        GameMenu.quantityOpen = true;
                    }
                    if (KeyInput.isPressed(8192)) {
                        popState();
                        GameData.setState(GameData.returnState);
                        KeyInput.clear();
                    }
                }
                return;
            }
            case 13: {
                // Load page. While an error or empty-slot dialog is open, the page waits for its
                // result and then clears the flag.
                if (GameMenu.saveEmptyFlag) {
                    if (GameMenu.result > 0) {
                        GameMenu.saveEmptyFlag = false;
                    }
                    return;
                }
                if (GameMenu.loadErrorFlag) {
                    if (GameMenu.result > 0) {
                        GameMenu.loadErrorFlag = false;
                    }
                    return;
                }
                // Confirm on a used slot reads record slotIndex+1. On success the page is popped
                // and the loaded game starts; on failure an error dialog opens. An unused slot
                // opens the empty-slot dialog.
                if (KeyInput.isPressed(20480)) {
                    if (GameData.slotUsed[GameMenu.slotIndex]) {
                        if (!GameData.loadRecord("szsg_Name", GameMenu.slotIndex + 1)) {
                            GameMenu.loadErrorFlag = true;
                            showDialog("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                        }
                        else {
                            popState();
                            GameData.startLoadedGame();
                        }
                    }
                    else {
                        GameMenu.saveEmptyFlag = true;
                        showDialog("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
                    }
                    KeyInput.clear();
                    return;
                }
                // Back pops the load page and sends GameData to state 2.
                if (KeyInput.isPressed(8192)) {
                    popState();
                    GameData.setState((byte)2);
                    KeyInput.clear();
                    return;
                }
                // Only two slots exist: down selects slot 1 and up selects slot 0. Both reset
                // TextRenderer's scroll position.
                if (KeyInput.isPressed(2)) {
                    GameMenu.slotIndex = 1;
                    KeyInput.clear();
                    TextRenderer.scrollY = 0;
                    TextRenderer.scrollX = 0;
                    return;
                }
                if (KeyInput.isPressed(1)) {
                    TextRenderer.scrollY = 0;
                    TextRenderer.scrollX = 0;
                    GameMenu.slotIndex = 0;
                    KeyInput.clear();
                }
                break;
            }
            case 23:
                return;
            case 111: {
                // Save page. After a save dialog, input waits until the dialog reports a result.
                if (GameMenu.saveOkFlag) {
                    if (GameMenu.result > 0) {
                        GameMenu.saveOkFlag = false;
                    }
                    break;
                }
                if (GameMenu.overwriteConfirm) {
                    // In the overwrite dialog, result 1 (first button) or 3 saves. Result 2
                    // cancels, and 0 keeps waiting.
                    if (GameMenu.result != 1 && GameMenu.result != 3) {
                        if (GameMenu.result == 2) {
                            GameMenu.overwriteConfirm = false;
                        }
                        break;
                    }
                    // Both a successful and a failed save mark the slot as used and refresh the
                    // labels before showing their dialog.
                    if (GameData.saveRecord("szsg_Name", GameMenu.slotIndex + 1)) {
                        GameMenu.overwriteConfirm = false;
                        GameMenu.saveOkFlag = true;
                        showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                        markSlotSaved(GameMenu.slotIndex + 1);
                    }
                    else {
                        GameMenu.overwriteConfirm = false;
                        GameMenu.saveErrorFlag = true;
                        showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                        markSlotSaved(GameMenu.slotIndex + 1);
                    }
                }
                else {
                    if (GameMenu.saveErrorFlag) {
                        if (GameMenu.result > 0) {
                            GameMenu.saveErrorFlag = false;
                        }
                        break;
                    }
                    if (KeyInput.isPressed(2)) {
                        TextRenderer.scrollY = 0;
                        TextRenderer.scrollX = 0;
                        GameMenu.slotIndex = 1;
                        KeyInput.clear();
                    }
                    if (KeyInput.isPressed(1)) {
                        TextRenderer.scrollY = 0;
                        TextRenderer.scrollX = 0;
                        GameMenu.slotIndex = 0;
                        KeyInput.clear();
                    }
                    if (KeyInput.isPressed(20480)) {
                        // A used slot asks before overwriting; an unused slot is saved at once.
                        if (GameData.slotUsed[GameMenu.slotIndex]) {
                            GameMenu.overwriteConfirm = true;
                            showDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6", "\u53d6\u6d88", 0);
                        }
                        else if (GameData.saveRecord("szsg_Name", GameMenu.slotIndex + 1)) {
                            markSlotSaved(GameMenu.slotIndex + 1);
                            GameMenu.saveOkFlag = true;
                            showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                        }
                        else {
                            GameMenu.saveErrorFlag = true;
                            showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                        }
                        KeyInput.clear();
                        break;
                    }
                    // Back pops the save page and returns GameData to returnState.
                    if (KeyInput.isPressed(8192) || KeyInput.isPressed(32768)) {
                        popState();
                        GameData.setState(GameData.returnState);
                    }
                }
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws every state on the stack from the bottom up, so the top page is drawn last over the
     * pages under it. States without a case here draw nothing.
     */
    public static void paintStates(final Graphics graphics) {
        for (int i = 0; i <= GameMenu.stackTop; ++i) {
            switch (GameMenu.stateStack[i]) {
                case 3: {
                    paintStatusPage(graphics);
                    continue;
                }
                case 12: {
                    paintItemPage(graphics);
                    continue;
                }
                default: {
                    continue;
                }
                case 7: {
                    paintSkillPage(graphics);
                    continue;
                }
                case 8: {
                    paintListPage(graphics);
                    continue;
                }
                case 5: {
                    // The bag page is drawn inline: avatar, rank cell from stats[55], a bar,
                    // equipped icons, stat numbers, the item grid, and the popups on top.
                    GameData.paintBackground(graphics);
                    UiForm.drawCell(graphics, 14, 1, -1);
                    drawAvatar(graphics, UiForm.copyBounds((short)14, (short)45));
                    UiForm.drawCell(graphics, 14, 11, GameData.player.stats[55]);
                    UiForm.drawCellContents(graphics, 14, 10, -1, -1, 4725504, TextMetrics.rankNames[GameData.player.stats[55]], -1);
                    GameMenu.tempRect = UiForm.copyBounds((short)14, (short)9);
                    // Bar width is stats[10] over stats[23] times the bar width. The *10 and /10
                    // give the same integer result as width*stats[10]/stats[23]: 30 of 120 on a
                    // 100-pixel bar gives 25.
                    final int n = GameData.player.stats[10] * GameMenu.tempRect[2] * 10 / GameData.player.stats[23] / 10;
                    graphics.setColor(16776960);
                    // Clipping to the filled part and then restoring the full 240x320 clip keeps
                    // the fill inside the bar.
                    graphics.setClip(GameMenu.tempRect[0], GameMenu.tempRect[1], n, GameMenu.tempRect[3]);
                    graphics.fillRect(GameMenu.tempRect[0], GameMenu.tempRect[1], n, GameMenu.tempRect[3]);
                    graphics.setClip(0, 0, 240, 320);
                    UiForm.drawCell(graphics, 14, 15, GameMenu.selectionState[0]);
                    // Cells 12..14 show the icons of items whose ids are in stats[26..28]. Each id
                    // is looked up in bagItems as a string key, and -1 leaves the cell empty.
                    for (int j = 12; j <= 14; ++j) {
                        switch (j) {
                            case 12: {
                                if (GameData.player.stats[26] != -1) {
                                    UiForm.drawAnimationAt(graphics, 2000 + ((Item) GameData.player.bagItems.get(new StringBuffer().append(GameData.player.stats[26]).append("").toString())).getIconId(), UiForm.getBounds(14, j));
                                }
                                break;
                            }
                            case 13: {
                                if (GameData.player.stats[27] != -1) {
                                    UiForm.drawAnimationAt(graphics, 2000 + ((Item) GameData.player.bagItems.get(new StringBuffer().append(GameData.player.stats[27]).append("").toString())).getIconId(), UiForm.getBounds(14, j));
                                }
                                break;
                            }
                            case 14: {
                                if (GameData.player.stats[28] != -1) {
                                    UiForm.drawAnimationAt(graphics, 2000 + ((Item) GameData.player.bagItems.get(new StringBuffer().append(GameData.player.stats[28]).append("").toString())).getIconId(), UiForm.getBounds(14, j));
                                }
                                break;
                            }
                        }
                        if (GameMenu.subState == 0) {
                            GameMenu.tempRect = UiForm.copyBounds((short)14, (short)15);
                            UiForm.drawFocusRect(graphics, GameMenu.tempRect, 14, 44);
                        }
                    }
                    GameMenu.tempRect = UiForm.copyBounds((short)14, (short)8);
                    // statLabels[5] is stats[11], the amount the shop compares prices against.
                    UiForm.drawNumber(graphics, GameMenu.statLabels[5], GameMenu.tempRect, 1);
                    // Cells 2..7 show stats 4, 6, 8, 9, 33 and 2, read live from playerData rather
                    // than from statLabels.
                    for (int k = 2; k <= 7; ++k) {
                        GameMenu.tempRect = UiForm.getBounds(14, k);
                        String value = null;
                        switch (k) {
                            case 2: {
                                value = String.valueOf(GameMenu.playerData.stats[4]);
                                break;
                            }
                            case 3: {
                                value = String.valueOf(GameMenu.playerData.stats[6]);
                                break;
                            }
                            case 4: {
                                value = String.valueOf(GameMenu.playerData.stats[8]);
                                break;
                            }
                            case 5: {
                                value = String.valueOf(GameMenu.playerData.stats[9]);
                                break;
                            }
                            case 6: {
                                value = String.valueOf(GameMenu.playerData.stats[33]);
                                break;
                            }
                            case 7: {
                                value = String.valueOf(GameMenu.playerData.stats[2]);
                                break;
                            }
                        }
                        UiForm.drawNumber(graphics, value, GameMenu.tempRect, 1);
                    }
                    if (GameMenu.context.getItemCount() > 0) {
                        for (int l = 0; l < GameMenu.context.getVisibleRows() && l < GameMenu.context.getItemCount(); ++l) {
                            // Storage-tab icons use animation ids 2500+icon and bag-tab icons use
                            // 2000+icon.
                            if (GameMenu.selectionState[0] != 0) {
                                UiForm.drawAnimationAt(graphics, 2500 + GameMenu.context.getItem(GameMenu.context.getFirstVisible() + l).getIconId(), UiForm.getBounds(14, l + 16));
                            }
                            else {
                                UiForm.drawAnimationAt(graphics, 2000 + GameMenu.context.getItem(GameMenu.context.getFirstVisible() + l).getIconId(), UiForm.getBounds(14, l + 16));
                            }
                            (GameMenu.tempRect = UiForm.getBounds(14, l + 16))[0] = (short)(GameMenu.tempRect[0] + GameMenu.tempRect[2] - 10);
                            GameMenu.tempRect[1] = (short)(GameMenu.tempRect[1] + GameMenu.tempRect[3] - 10);
                            GameMenu.tempRect[2] = 10;
                            GameMenu.tempRect[3] = 10;
                            UiForm.drawNumber(graphics, String.valueOf(GameMenu.context.getItem(GameMenu.context.getFirstVisible() + l).getCount()), GameMenu.tempRect, 3);
                            // The focused item gets a focus frame and a tooltip with its name and
                            // description, anchored at the cell's horizontal middle.
                            if (l == GameMenu.context.getCursor() && GameMenu.subState == 1) {
                                GameMenu.tempRect = UiForm.getBounds(14, l + 16);
                                UiForm.drawFocusRect(graphics, GameMenu.tempRect, 14, 44);
                                GameMenu.tempRect[0] = (short)(GameMenu.tempRect[0] + GameMenu.tempRect[2] / 2);
                                TextRenderer.drawTooltip(graphics, new StringBuffer().append(GameMenu.context.getItem(GameMenu.context.getFirstVisible() + l).getName()).append(GameMenu.context.getItem(GameMenu.context.getFirstVisible() + l).getDescription()).toString(), 100, GameMenu.tempRect[0], GameMenu.tempRect[1], 40, 200);
                            }
                        }
                    }
                    if (GameMenu.actionMenuOpen) {
                        for (int n3 = 0; n3 <= 5; ++n3) {
                            // The popup draws cells 0..5 of form 6 but skips cell 3 when choice 0
                            // is active and cell 2 when choice 1 is active.
                            if ((GameMenu.actionChoice != 0 || n3 != 3) && (GameMenu.actionChoice != 1 || n3 != 2)) {
                                UiForm.drawCell(graphics, 6, n3, -1);
                            }
                        }
                    }
                    if (GameMenu.quantityMode) {
                        // The sell prompt draws cells 0..5 of form 7 and the current count in cell
                        // 6.
                        for (int n4 = 0; n4 <= 6; ++n4) {
                            if (n4 == 6) {
                                UiForm.drawCellContents(graphics, 7, 6, -1, -1, 0, String.valueOf(GameMenu.quantity), -1);
                            }
                            else {
                                UiForm.drawCell(graphics, 7, n4, -1);
                            }
                        }
                        GameMenu.tempRect = UiForm.copyBounds((short)7, (short)7);
                        // Shows the refund: half the total price, rounded down after multiplying.
                        UiForm.drawNumber(graphics, String.valueOf(GameMenu.quantity * GameMenu.context.getSelectedItem().getPrice() / 2), GameMenu.tempRect, 1);
                    }
                    // Messages are drawn last so they cover the page.
                    if (GameMenu.levelTooLowFlag) {
                        TextRenderer.drawMessageBox(graphics, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 0, 16777215);
                    }
                    if (GameMenu.showBlocked) {
                        TextRenderer.drawMessageBox(graphics, GameMenu.blockedText, null, "\u8fd4\u56de", 0, 16777215);
                    }
                    if (GameMenu.confirmEquip) {
                        TextRenderer.drawMessageBox(graphics, GameMenu.equipConfirmText, "\u662f", "\u5426", 0, 16777215);
                    }
                    continue;
                }
                case 9: {
                    GameData.paintBackground(graphics);
                    // The main-menu frame highlights the tab given by menuChoice.
                    UiForm.drawCell(graphics, 12, 1, GameMenu.menuChoice);
                    continue;
                }
                case 111: {
                    paintArchivePage(graphics);
                    continue;
                }
                case 13: {
                    paintLoadPage(graphics);
                    continue;
                }
                case 14: {
                    GameData.paintBackground(graphics);
                    UiForm.drawCell(graphics, 9, 1, -1);
                    // Form 9 shows cell 2+optionIndex on top of its base cell.
                    UiForm.drawCell(graphics, 9, 2 + GameData.optionIndex, -1);
                    continue;
                }
            }
        }
    }
    
    /**
     * Pushes a state, or if it is already on the stack, cuts the stack back to it and drops
     * everything above. With stack [9, 5], pushing 9 leaves [9]. The state's entry setup then runs
     * in both cases, so returning to a state resets it.
     */
    public static void pushState(final int n) {
        boolean b = false;
        for (int n2 = 0; n2 <= GameMenu.stackTop; ++n2) {
            if (GameMenu.stateStack[n2] == n) {
                b = true;
                GameMenu.stackTop = n2;
                GameMenu.state = GameMenu.stateStack[GameMenu.stackTop];
                if (GameMenu.stackTop > 0) {
                    GameMenu.prevState = GameMenu.stateStack[GameMenu.stackTop - 1];
                }
                else {
                    GameMenu.prevState = -1;
                }
                break;
            }
        }
        if (!b) {
            GameMenu.prevState = GameMenu.state;
            GameMenu.state = n;
            GameMenu.stateStack[++GameMenu.stackTop] = GameMenu.state;
        }
        switch (GameMenu.state) {
            case 0: {
                return;
            }
            case 1: {
                TextRenderer.setup(GameData.setupValue);
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                // Labels are formatted once on entry, so the status page shows the values from
                // this moment.
                loadStatLabels();
                return;
            }
            case 5: {
                loadStatLabels();
                // Entering the bag page closes all popups, focuses the tab row on the bag tab and
                // loads list 6.
                GameMenu.levelTooLowFlag = false;
                GameMenu.confirmEquip = false;
                GameMenu.actionMenuOpen = false;
                GameMenu.actionChoice = 0;
                GameMenu.quantityMode = false;
                GameMenu.showBlocked = false;
                GameMenu.subState = 0;
                initCursor(GameMenu.selectionState, 2, 0);
                GameMenu.context.load(6, true);
                return;
            }
            case 7: {
                GameMenu.playerData = GameData.player;
                initCursor(GameMenu.skillSelect, 4, 1);
                return;
            }
            case 8: {
                // Same list building as the tab switch in update, here for the active-quest tab.
                initCursor(GameMenu.listMenuState, 2, 0);
                final int[] quests = GameData.getActiveQuests();
                GameMenu.listEntries = new String[quests.length][2];
                for (int i = 0; i < quests.length; ++i) {
                    GameMenu.listEntries[i][0] = GameData.questTexts[quests[i] * 2];
                    if (GameData.questStates[quests[i]] == 99) {
                        GameMenu.listEntries[i][0] = new StringBuffer().append(GameMenu.listEntries[i][0]).append("(\u672a\u63d0\u4ea4)").toString();
                    }
                    else if (GameData.questStates[quests[i]] == 100) {
                        GameMenu.listEntries[i][0] = new StringBuffer().append(GameMenu.listEntries[i][0]).append("(\u5df2\u5b8c\u6210)").toString();
                    }
                    else {
                        GameMenu.listEntries[i][0] = new StringBuffer().append(GameMenu.listEntries[i][0]).append("(\u672a\u5b8c\u6210)").toString();
                    }
                    GameMenu.listEntries[i][1] = GameData.questTexts[quests[i] * 2 + 1];
                }
                // The detail view is closed so the page opens on the list.
                initPagedList(GameMenu.listScroll, GameMenu.listEntries.length, 5, (byte)(-1), (byte)2, TextMetrics.lineHeight);
                GameMenu.detailOpen = false;
                return;
            }
            case 9: {
                GameMenu.playerData = GameData.player;
                return;
            }
            case 12: {
                // The shop list comes from batchMode: list 9 in mode 0, list 10 in mode 1.
                switch (GameMenu.batchMode) {
                    case 0: {
                        GameMenu.context.load(9, true);
                        return;
                    }
                    case 1: {
                        GameMenu.context.load(10, true);
                        break;
                    }
                }
                return;
            }
            case 13: {
                // The load page clears its message flags, rescans the slots and selects slot 0.
                GameMenu.saveEmptyFlag = false;
                GameMenu.loadErrorFlag = false;
                GameMenu.slotIndex = 0;
                GameData.scanSlots();
                GameMenu.slotLabels = GameData.getSlotLabels();
                break;
            }
            case 23: {
                initCursor(GameMenu.listBuf, 4, 1);
                return;
            }
            case 111: {
                // The save page clears its flags, selects slot 0 and reads records 1 and 2. The
                // labels are refreshed after each read.
                GameMenu.slotIndex = 0;
                GameMenu.overwriteConfirm = false;
                GameMenu.saveErrorFlag = false;
                GameMenu.unusedFlag = false;
                GameMenu.saveOkFlag = false;
                loadArchive(1);
                loadArchive(2);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Drops the top entry and restores state and prevState from the entry below. Popping an empty
     * stack sets state to -1 and keeps stackTop at -1.
     */
    public static void popState() {
        if (--GameMenu.stackTop >= 0) {
            GameMenu.state = GameMenu.stateStack[GameMenu.stackTop];
            if (GameMenu.stackTop > 0) {
                GameMenu.prevState = GameMenu.stateStack[GameMenu.stackTop - 1];
            }
            else {
                GameMenu.prevState = -1;
            }
        }
        else {
            GameMenu.state = -1;
            if (GameMenu.stackTop < -1) {
                GameMenu.stackTop = -1;
            }
        }
    }
    
    private static void drawAvatar(final Graphics graphics, final short[] array) {
        // Draws the avatar from sprite slot 6, action 2. avatarPose is shared scratch filled
        // through advanceFrame, and its first entry picks the frame. The sprite is centred
        // horizontally, 8 pixels above the bottom of the bounds.
        final short animationIndex = GameMenu.playerData.spriteIds[6];
        final short[] palette = GameMenu.playerData.paletteData;
        final Animation animation = GameData.animations[animationIndex];
        animation.advanceFrame((short)2, GameMenu.avatarPose);
        animation.drawWithTransform(graphics, 2, GameMenu.avatarPose[0], array[0] + (array[2] >> 1), array[1] + array[3] - 8, false, palette);
    }
    
    /**
     * Fills a rectangle given as x, y, width, height through fillBox.
     */
    private static void fillBounds(final Graphics graphics, final short[] rect, final int color) {
        fillBox(graphics, rect[0], rect[1], rect[2], rect[3], color);
    }
    
    /**
     * Fills one pixel wider and taller than the given size, matching the area drawRect outlines,
     * and then restores the caller's colour.
     */
    public static final void fillBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int rgb) {
        final int color = graphics.getColor();
        graphics.setColor(rgb);
        graphics.fillRect(x, y, width + 1, height + 1);
        graphics.setColor(color);
    }
    
    /**
     * Outlines the box in the given colour and restores the caller's colour, so the three stacked
     * calls in paintDialog leave the text colour alone.
     */
    public static final void strokeBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int rgb) {
        final int color = graphics.getColor();
        graphics.setColor(rgb);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(color);
    }
    
    /**
     * Status page: background, avatar, rank cell from stats[55], player name, eight labels and the
     * stats[10]/stats[23] bar. It reads statLabels, so loadStatLabels must already have run;
     * pushState(3) does this.
     */
    private static final void paintStatusPage(final Graphics graphics) {
        GameData.paintBackground(graphics);
        UiForm.drawCell(graphics, 13, 1, -1);
        drawAvatar(graphics, UiForm.copyBounds((short)13, (short)2));
        UiForm.drawCell(graphics, 13, 14, GameData.player.stats[55]);
        UiForm.drawCellContents(graphics, 13, 13, -1, -1, 4725504, TextMetrics.rankNames[GameData.player.stats[55]], -1);
        UiForm.drawCellContents(graphics, 13, 3, -1, -1, 4725504, GameData.playerName, -1);
        // Cells 4..11 take labels 8, 9, 0, 1, 4, 3, 12 and 5, in that order.
        for (int i = 4; i <= 11; ++i) {
            GameMenu.tempRect = UiForm.getBounds(13, i);
            String s = null;
            switch (i) {
                case 4: {
                    s = GameMenu.statLabels[8];
                    break;
                }
                case 5: {
                    s = GameMenu.statLabels[9];
                    break;
                }
                case 6: {
                    s = GameMenu.statLabels[0];
                    break;
                }
                case 7: {
                    s = GameMenu.statLabels[1];
                    break;
                }
                case 8: {
                    s = GameMenu.statLabels[4];
                    break;
                }
                case 9: {
                    s = GameMenu.statLabels[3];
                    break;
                }
                case 10: {
                    s = GameMenu.statLabels[12];
                    break;
                }
                case 11: {
                    s = GameMenu.statLabels[5];
                    break;
                }
            }
            UiForm.drawNumber(graphics, s, GameMenu.tempRect, 1);
        }
        GameMenu.tempRect = UiForm.copyBounds((short)13, (short)12);
        final int n = GameData.player.stats[10] * GameMenu.tempRect[2] * 10 / GameData.player.stats[23] / 10;
        graphics.setColor(16776960);
        graphics.setClip(GameMenu.tempRect[0], GameMenu.tempRect[1], n, GameMenu.tempRect[3]);
        graphics.fillRect(GameMenu.tempRect[0], GameMenu.tempRect[1], n, GameMenu.tempRect[3]);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Copies GameData.player into playerData and formats the numbers as text. Slots 7, 8, 9 and 12
     * hold two stats joined as "a/b": stats 10/23, 4/5, 6/7 and 56/57.
     */
    private static void loadStatLabels() {
        GameMenu.playerData = GameData.player;
        GameMenu.statLabels[0] = String.valueOf(GameMenu.playerData.stats[8]);
        GameMenu.statLabels[1] = String.valueOf(GameMenu.playerData.stats[9]);
        GameMenu.statLabels[2] = String.valueOf(GameMenu.playerData.stats[37]);
        GameMenu.statLabels[3] = String.valueOf(GameMenu.playerData.stats[2]);
        GameMenu.statLabels[4] = String.valueOf(GameMenu.playerData.stats[33]);
        GameMenu.statLabels[5] = String.valueOf(GameMenu.playerData.stats[11]);
        GameMenu.statLabels[6] = String.valueOf(GameMenu.playerData.stats[0]);
        GameMenu.statLabels[7] = new StringBuffer().append(String.valueOf(GameMenu.playerData.stats[10])).append("/").append(String.valueOf(GameMenu.playerData.stats[23])).toString();
        GameMenu.statLabels[8] = new StringBuffer().append(String.valueOf(GameMenu.playerData.stats[4])).append("/").append(String.valueOf(GameMenu.playerData.stats[5])).toString();
        GameMenu.statLabels[9] = new StringBuffer().append(String.valueOf(GameMenu.playerData.stats[6])).append("/").append(String.valueOf(GameMenu.playerData.stats[7])).toString();
        GameMenu.statLabels[12] = new StringBuffer().append(String.valueOf(GameMenu.playerData.stats[56])).append("/").append(String.valueOf(GameMenu.playerData.stats[57])).toString();
    }
    
    /**
     * Skill page: four skill names with the selected one outlined in red, the point pool from
     * stats[24], a progress bar and a "progress/required" label per skill, and the selected
     * skill's description.
     */
    private static void paintSkillPage(final Graphics graphics) {
        GameData.paintBackground(graphics);
        UiForm.drawCell(graphics, 0, 1, -1);
        for (int i = 10; i < 14; ++i) {
            if (GameMenu.skillSelect[0] == i - 10) {
                UiForm.setOutlineColor(16711680);
                UiForm.drawCell(graphics, 0, 2 + GameMenu.skillSelect[0], -1);
                UiForm.drawCellContents(graphics, 0, i, -1, -1, 15335567, Skills.getName(i - 10), -1);
                UiForm.setOutlineColor(0);
            }
            else {
                UiForm.drawCellContents(graphics, 0, i, -1, -1, 4725504, Skills.getName(i - 10), -1);
            }
        }
        GameMenu.tempRect = UiForm.copyBounds((short)0, (short)14);
        UiForm.drawNumber(graphics, String.valueOf(GameMenu.playerData.stats[24]), GameMenu.tempRect, 1);
        new StringBuffer().append(1).append("/").append(1).toString();
        // Progress is stats[51+j] and the requirement is Skills.getValue(j, 11). A requirement of
        // 0 falls back to getValueAtLevel(j, 3, 11) for both numbers, so the bar is drawn at least
        // full.
        for (int j = 0; j < 4; ++j) {
            int n = GameMenu.playerData.stats[j + 51];
            int n2 = Skills.getValue(j, 11);
            if (n2 == 0) {
                n2 = (n = Skills.getValueAtLevel(j, 3, 11));
            }
            GameMenu.tempRect = UiForm.getBounds(0, j + 6);
            // Bar width uses progress+1: 0 of 10 on a 50-pixel bar gives 5 pixels, and 9 of 10
            // gives the full 50.
            final int n3 = (n + 1) * GameMenu.tempRect[2] / n2;
            graphics.setColor(16776960);
            graphics.setClip(GameMenu.tempRect[0], GameMenu.tempRect[1], n3, GameMenu.tempRect[3]);
            graphics.fillRect(GameMenu.tempRect[0], GameMenu.tempRect[1], n3, GameMenu.tempRect[3]);
            graphics.setClip(0, 0, 240, 320);
            final String string = new StringBuffer().append(n).append("/").append(n2).toString();
            (GameMenu.tempRect = UiForm.getBounds(0, j + 6))[2] = (short)(GameMenu.tempRect[2] - 5);
            GameMenu.tempRect[1] = (short)(GameMenu.tempRect[1] - 2);
            GameMenu.tempRect[3] = (short)(GameMenu.tempRect[3] + 3 + 2);
            UiForm.drawNumber(graphics, string, GameMenu.tempRect, 1);
        }
        UiForm.drawText(graphics, Skills.getDescription(GameMenu.skillSelect[0]), 0, 15, 6961408, 16777215, 0);
    }
    
    /**
     * Quest page. The detail view draws the text of entry detailIndex with a back label. Otherwise
     * it draws the current page's rows starting at getPageStartIndex.
     */
    private static final void paintListPage(final Graphics graphics) {
        GameData.paintBackground(graphics);
        UiForm.drawCell(graphics, 11, 1, GameMenu.listMenuState[0]);
        if (GameMenu.detailOpen) {
            UiForm.drawCell(graphics, 11, 17, -1);
            UiForm.drawText(graphics, GameMenu.listEntries[GameMenu.detailIndex][1], 11, 18, 6961408, 16777215, 0);
            UiForm.drawCellContents(graphics, 11, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
            return;
        }
        for (int i = 0; i < getPageSize(GameMenu.listScroll); ++i) {
            // The row whose absolute index equals the cursor index gets a red outline and
            // highlighted text; the other rows use the normal colour.
            if (getPageStartIndex(GameMenu.listScroll) + i == getCurrentIndex(GameMenu.listScroll)) {
                UiForm.setOutlineColor(16711680);
                UiForm.drawCell(graphics, 11, i + 6, -1);
                UiForm.drawText(graphics, GameMenu.listEntries[getPageStartIndex(GameMenu.listScroll) + i][0], 11, i + 11, 15335567, -1, 1);
                UiForm.setOutlineColor(0);
            }
            else {
                UiForm.drawCellContents(graphics, 11, i + 11, -1, -1, 4725504, GameMenu.listEntries[getPageStartIndex(GameMenu.listScroll) + i][0], -1);
            }
        }
        UiForm.drawCellContents(graphics, 11, 4, -1, -1, 4725504, "\u67e5\u770b", -1);
        UiForm.drawCellContents(graphics, 11, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
    }
    
    public static void setSortType(final byte sortType) {
        GameMenu.sortType = sortType;
    }
    
    public static byte getSortType() {
        return GameMenu.sortType;
    }
    
    /**
     * Must be set before pushState(12), which picks the shop list from it; update also reads it to
     * decide where bought items go.
     */
    public static void setBatchMode(final byte batchMode) {
        GameMenu.batchMode = batchMode;
    }
    
    /**
     * Shop page: names and prices of the visible rows, the selected item's description, gold from
     * stats[11], and the buy-count popup or gold message on top.
     */
    private static void paintItemPage(final Graphics graphics) {
        GameData.paintBackground(graphics);
        UiForm.drawCell(graphics, 1, 1, -1);
        if (GameMenu.context.getItemCount() > 0) {
            // Each row i puts its name in cell i+2 and its price in cell i+5; the cursor row is
            // highlighted.
            for (int i = 0; i < GameMenu.context.getVisibleRows(); ++i) {
                if (i == GameMenu.context.getCursor()) {
                    UiForm.setOutlineColor(16711680);
                    UiForm.drawCellContents(graphics, 1, i + 2, -1, -1, 15335567, GameMenu.context.getItem(GameMenu.context.getFirstVisible() + i).getName(), -1);
                    UiForm.drawCellContents(graphics, 1, i + 5, -1, -1, 15335567, String.valueOf(GameMenu.context.getItem(GameMenu.context.getFirstVisible() + i).getPrice()), -1);
                    UiForm.setOutlineColor(0);
                }
                else {
                    UiForm.setOutlineColor(0);
                    UiForm.drawCellContents(graphics, 1, i + 2, -1, -1, 4725504, GameMenu.context.getItem(GameMenu.context.getFirstVisible() + i).getName(), -1);
                    UiForm.drawCellContents(graphics, 1, i + 5, -1, -1, 4725504, String.valueOf(GameMenu.context.getItem(GameMenu.context.getFirstVisible() + i).getPrice()), -1);
                }
            }
            UiForm.drawText(graphics, GameMenu.context.getSelectedItem().getDescription(), 1, 8, 6961408, 16777215, 0);
        }
        GameMenu.tempRect = UiForm.copyBounds((short)1, (short)10);
        UiForm.drawNumber(graphics, String.valueOf(GameMenu.playerData.stats[11]), GameMenu.tempRect, 1);
        if (GameMenu.quantityOpen) {
            for (int j = 0; j <= 6; ++j) {
                if (j == 6) {
                    UiForm.drawCellContents(graphics, 7, 6, -1, -1, 0, String.valueOf(GameMenu.buyQuantity), -1);
                }
                else {
                    UiForm.drawCell(graphics, 7, j, -1);
                }
            }
            GameMenu.tempRect = UiForm.copyBounds((short)7, (short)7);
            // The popup shows the total price for the current buy count.
            UiForm.drawNumber(graphics, String.valueOf(GameMenu.context.getSelectedItem().getPrice() * GameMenu.buyQuantity), GameMenu.tempRect, 1);
        }
        if (GameMenu.insufficientGold) {
            TextRenderer.drawMessageBox(graphics, GameMenu.insufficientText, null, "\u8fd4\u56de", 0, 16777215);
        }
    }
    
    /**
     * Load page. When GameData itself is in state 13, the screen is cleared to black instead of
     * drawing the game background, then the panel, title and two slots are drawn.
     */
    private static void paintLoadPage(final Graphics graphics) {
        if (GameData.currentState != 13) {
            GameData.paintBackground(graphics);
        }
        else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
        }
        graphics.setColor(592136);
        graphics.fillRect(34, 58, 172, 204);
        UiForm.drawCell(graphics, 4, 1, -1);
        UiForm.drawCell(graphics, 4, 7, -1);
        UiForm.drawCell(graphics, 4, 8, -1);
        GameMenu.tempRect = UiForm.copyBounds((short)4, (short)2);
        // The title is centred by measuring its width with the current font; anchor 20 is
        // TOP|LEFT.
        TextRenderer.drawOutlinedString(graphics, "\u8bfb\u53d6\u8bb0\u5f55", GameMenu.tempRect[0] + (GameMenu.tempRect[2] - graphics.getFont().stringWidth("\u8bfb\u53d6\u8bb0\u5f55") >> 1), GameMenu.tempRect[1] + (GameMenu.tempRect[3] - TextMetrics.lineHeight) / 2, 20, 16777215, 0);
        // The selected slot is filled and its label drawn in red outline; the other slot's label
        // uses the normal text colours.
        for (int i = 0; i <= 1; ++i) {
            GameMenu.tempRect = UiForm.copyBounds((short)4, (short)(i + 3));
            if (i == GameMenu.slotIndex) {
                fillBounds(graphics, GameMenu.tempRect, 1341075);
            }
            strokeFrame(graphics, GameMenu.tempRect);
            GameMenu.tempRect = UiForm.copyBounds((short)4, (short)(i + 5));
            graphics.setColor(16777215);
            if (i == GameMenu.slotIndex) {
                graphics.setColor(16711680);
                TextRenderer.drawOutlinedTextInRect(graphics, GameMenu.slotLabels[i], new short[] { (short)(GameMenu.tempRect[0] - 3), (short)(GameMenu.tempRect[1] - 3), GameMenu.tempRect[2], GameMenu.tempRect[3] }, 17, 16777215, 16711680);
            }
            else {
                TextRenderer.drawOutlinedTextBlock(graphics, GameMenu.slotLabels[i], 0, GameMenu.tempRect[0] - 3, GameMenu.tempRect[1] - 3, GameMenu.tempRect[2], GameMenu.tempRect[3], 17, 6961408, 16777215);
            }
        }
    }
    
    /**
     * HUD. The stats[4]/stats[5] and stats[6]/stats[7] bars are drawn full by cell 1, and the
     * empty part is then covered in black. For 30 of 60 on an 80-pixel bar, black covers x+40 to
     * x+80.
     */
    public static void paintMainHud(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        UiForm.drawCell(graphics, 8, 1, -1);
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)11);
        final short n = GameMenu.tempRect[0];
        final short n2 = GameMenu.tempRect[1];
        final short n3 = GameMenu.tempRect[2];
        final short n4 = GameMenu.tempRect[3];
        final int n5 = GameData.player.stats[4] * n3 * 10 / GameData.player.stats[5] / 10;
        graphics.setColor(0);
        graphics.setClip(n + n5, n2, n3 - n5, n4);
        graphics.fillRect(n + n5, n2, n3 - n5, n4);
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)12);
        final short n6 = GameMenu.tempRect[0];
        final short n7 = GameMenu.tempRect[1];
        final short n8 = GameMenu.tempRect[2];
        final short n9 = GameMenu.tempRect[3];
        final int n10 = GameData.player.stats[6] * n8 * 10 / GameData.player.stats[7] / 10;
        graphics.setColor(0);
        graphics.setClip(n6 + n10, n7, n8 - n10, n9);
        graphics.fillRect(n6 + n10, n7, n8 - n10, n9);
        graphics.setClip(0, 0, 240, 320);
        UiForm.drawCell(graphics, 8, 2, -1);
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)13);
        final short n11 = GameMenu.tempRect[0];
        final short n12 = GameMenu.tempRect[1];
        final short n13 = GameMenu.tempRect[2];
        final short n14 = GameMenu.tempRect[3];
        // This bar works the other way: only the filled part of the stats[10]/stats[23] bar is
        // painted yellow.
        final int n15 = GameData.player.stats[10] * n13 * 10 / GameData.player.stats[23] / 10;
        graphics.setColor(16776960);
        graphics.setClip(n11, n12, n15, n14);
        graphics.fillRect(n11, n12, n15, n14);
        graphics.setClip(0, 0, 240, 320);
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)7);
        UiForm.drawNumber(graphics, String.valueOf(GameData.player.stats[0]), GameMenu.tempRect, 1);
        GameData.player.paintSkillIcons(graphics);
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)8);
        UiForm.drawAnimationAt(graphics, 3000 + GameData.player.stats[58], GameMenu.tempRect);
        UiForm.drawCell(graphics, 8, 17, GameData.player.stats[58]);
        // The cooldown overlay covers skillCooldown/180 of the icon's height, from the bottom up:
        // a cooldown of 90 on a 40-pixel icon covers the bottom 20 pixels.
        if (GameData.player.skillCooldown > 0) {
            final short[] bounds = UiForm.copyBounds((short)8, (short)8);
            final int skillCooldown = GameData.player.skillCooldown;
            TextRenderer.fillTranslucentRect(graphics, new short[] { bounds[0], (short)(bounds[1] + bounds[3] - bounds[3] * skillCooldown / 180), bounds[2], (short)(bounds[3] * skillCooldown / 180) }, -1879048192);
        }
        if (GameMenu.shaking) {
            UiForm.drawCell(graphics, 8, 18 + GameMenu.shakeIndex, -1);
            if (UiForm.isAnimEmpty(8, 18 + GameMenu.shakeIndex)) {
                GameMenu.shaking = false;
            }
        }
        GameMenu.tempRect = UiForm.copyBounds((short)8, (short)14);
        UiForm.drawNumber(graphics, new StringBuffer().append(GameData.player.stats[56]).append("/").append(GameData.player.stats[57]).toString(), GameMenu.tempRect, 1);
        UiForm.drawCell(graphics, 8, 9, -1);
        UiForm.drawCell(graphics, 8, 10, -1);
        // An active effect cell is drawn every frame while its timer is 30 or more. Below that it
        // is skipped on every eighth frame, so it blinks.
        if (GameData.player.skillActive[0] && (GameData.player.effectTimers[0] >= 30 || GameData.frameCount % 8 != 0)) {
            UiForm.drawCell(graphics, 8, 15, -1);
        }
        if (GameData.player.skillActive[1] && (GameData.player.effectTimers[1] >= 30 || GameData.frameCount % 8 != 0)) {
            UiForm.drawCell(graphics, 8, 16, -1);
        }
    }
    
    /**
     * Draws two cells of form 3 chosen by the code: 131584 gives cells 7 and 2, 131585 gives 4 and
     * 2, 131587 gives 0 and 9, 131586 gives 0 and 11, and any other code gives 0 and 2.
     */
    public static final void paintButtonGroup(final Graphics graphics, final int n) {
        int n2 = 0;
        int n3 = 2;
        if (n == 131584) {
            n2 = 7;
        }
        else if (n == 131585) {
            n2 = 4;
        }
        else if (n == 131587) {
            n3 = 9;
        }
        else if (n == 131586) {
            n3 = 11;
        }
        UiForm.drawCell(graphics, 3, n2, -1);
        UiForm.drawCell(graphics, 3, n3, -1);
    }
    
    /**
     * Reads slot info for record n and then reloads the labels, which pick up that read.
     */
    private static void loadArchive(final int n) {
        GameData.readSlotInfo(n);
        GameMenu.slotLabels = GameData.getSlotLabels();
    }
    
    /**
     * Takes the 1-based record number: record 2 marks slotUsed[1]. It then refreshes the labels so
     * the page shows the slot as used.
     */
    private static void markSlotSaved(final int n) {
        GameData.slotUsed[n - 1] = true;
        GameMenu.slotLabels = GameData.getSlotLabels();
    }
    
    /**
     * Save page: title, two slot boxes each with a fill and four nested outlines, and a
     * strokeFrame plus red-outlined label on the selected slot.
     */
    private static void paintArchivePage(final Graphics graphics) {
        GameData.paintBackground(graphics);
        UiForm.drawCell(graphics, 4, 1, -1);
        UiForm.drawCell(graphics, 4, 7, -1);
        UiForm.drawCell(graphics, 4, 8, -1);
        GameMenu.tempRect = UiForm.copyBounds((short)4, (short)2);
        TextRenderer.drawOutlinedString(graphics, "\u5b58\u6863", GameMenu.tempRect[0] + (GameMenu.tempRect[2] - graphics.getFont().stringWidth("\u5b58\u6863") >> 1), GameMenu.tempRect[1] + (GameMenu.tempRect[3] - TextMetrics.lineHeight) / 2, 20, 16777215, 0);
        for (int i = 3; i <= 4; ++i) {
            fillBounds(graphics, GameMenu.tempRect = UiForm.getBounds(4, i), 1056528);
            graphics.setColor(4004106);
            graphics.drawRect(GameMenu.tempRect[0], GameMenu.tempRect[1], GameMenu.tempRect[2], GameMenu.tempRect[3]);
            graphics.setColor(2952963);
            graphics.drawRect(GameMenu.tempRect[0] + 1, GameMenu.tempRect[1] + 1, GameMenu.tempRect[2] - 2, GameMenu.tempRect[3] - 2);
            graphics.setColor(1049600);
            graphics.drawRect(GameMenu.tempRect[0] + 2, GameMenu.tempRect[1] + 2, GameMenu.tempRect[2] - 4, GameMenu.tempRect[3] - 4);
            graphics.setColor(1049600);
            graphics.drawRect(GameMenu.tempRect[0] + 3, GameMenu.tempRect[1] + 3, GameMenu.tempRect[2] - 6, GameMenu.tempRect[3] - 6);
            if (GameMenu.slotIndex == i - 3) {
                strokeFrame(graphics, GameMenu.tempRect);
            }
            GameMenu.tempRect = UiForm.getBounds(4, i + 2);
            graphics.setColor(16777215);
            if (GameMenu.slotIndex == i - 3) {
                TextRenderer.drawOutlinedTextInRect(graphics, GameMenu.slotLabels[i - 3], GameMenu.tempRect, 17, 16777215, 16711680);
            }
            else {
                TextRenderer.drawOutlinedTextBlockInRect(graphics, GameMenu.slotLabels[i - 3], 0, GameMenu.tempRect, 17, 6961408, 16777215);
            }
        }
    }
    
    /**
     * Draws two nested outlines. Unlike strokeBox it leaves the second colour set on graphics, so
     * callers set their own colour afterwards.
     */
    private static void strokeFrame(final Graphics graphics, final short[] rect) {
        graphics.setColor(9496760);
        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
        graphics.setColor(1341075);
        graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
    }
}
