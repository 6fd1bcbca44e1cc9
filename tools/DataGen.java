/*
 * Builds the game's binary data from tables spelled out in code: the UI forms, two sprite resource
 * files and the gameplay data. Bank objects collect each distinct frame size per colour, and Anim
 * objects pack boxes into sequences and sequences into timed actions. writeRes writes every
 * animation and then every bank, which by then holds each frame size the sequences asked for.
 * writeUiForm gathers label strings into a shared list while it builds the forms, then writes the
 * labels ahead of the forms that index them. Every file goes through DataOutputStream, so numbers
 * are big-endian and strings are modified UTF-8 with a 2-byte length.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given: uiform_1.bin, uires_1.bin, actres_1.bin
 * and data.bin. Art is a placeholder: each sprite bank is one plain colour, so frames show as
 * boxes. Run: java tools/DataGen.java src/main/resources/bin
 */
public class DataGen {

    // Bank colours: 0 white, 1 red, 2 yellow, 3 grey, 4 green, 5 blue, 6 orange, 7 purple
    static final int[] COLOURS = {0xFFFFFF, 0xD03030, 0xF0D040, 0x808080, 0x40B040, 0x4070E0, 0xF09030, 0xA050C0};
    /**
     * LH is the 15-pixel step between text lines: a box for n lines is n × LH + 8 tall, and each
     * marker moves down LH per line.
     */
    static final int LH = 15;

    /**
     * args[0] must name the output folder; without it the array access throws.
     */
    public static void main(String[] args) throws IOException {
        String dir = args[0];
        writeUiRes(dir + "/uires_1.bin");
        writeActRes(dir + "/actres_1.bin");
        writeUiForm(dir + "/uiform_1.bin");
        writeData(dir + "/data.bin");
    }

    // ----------------------------------------------------------------- banks and animations

    static class Bank {
        /**
         * One sprite bank: a fill colour and the list of frame sizes asked for, where a frame's
         * list index is the number that sequences refer to.
         */
        int colour;
        List<int[]> frames = new ArrayList<>();

        Bank(int colour) {
            this.colour = colour;
        }

        /**
         * Returns the index of the frame of this size and adds one only when no frame has the same
         * w and h, so two 20 × 30 boxes in one bank share a single frame.
         */
        int frame(int w, int h) {
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i)[0] == w && frames.get(i)[1] == h) {
                    return i;
                }
            }
            frames.add(new int[] {w, h});
            return frames.size() - 1;
        }

        /**
         * Writes the frame count, then each frame as a rectangle at 0, 0 of its own w × h. Then
         * comes a byte 1, the PNG's length and a 128 × 64 PNG filled with the bank colour.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeShort(frames.size());
            for (int[] f : frames) {
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(f[0]);
                out.writeShort(f[1]);
            }
            BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 128; x++) {
                    image.setRGB(x, y, colour);
                }
            }
            // The PNG is encoded in memory first so that its length can be written ahead of its
            // bytes.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out.writeByte(1);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
    }

    /**
     * One Bank per COLOURS entry, in the same order, so a bank number in a box is an index into
     * COLOURS.
     */
    static Bank[] banks() {
        Bank[] banks = new Bank[COLOURS.length];
        for (int i = 0; i < banks.length; i++) {
            banks[i] = new Bank(COLOURS[i]);
        }
        return banks;
    }

    /**
     * One animation: packed frame references, sequences of boxes, two rectangle lists, and actions
     * made of timed sequences.
     */
    static class Anim {
        /**
         * Several Anims of a file share these banks, so frame indices count across all of them.
         */
        Bank[] banks;
        /**
         * Each entry is bank << 16 | frame index in that bank; seq keeps the entries unique, so
         * equal boxes share one.
         */
        List<Integer> frameData = new ArrayList<>();
        List<int[]> sequences = new ArrayList<>(); // rectA, rectB, then entries
        List<short[]> rectsA = new ArrayList<>();
        List<short[]> rectsB = new ArrayList<>();
        List<List<int[]>> actions = new ArrayList<>(); // frames: sequence, duration, flags

        /**
         * Entry 0 of each rectangle list is an empty rectangle, the index seq stores for null
         * bounds.
         */
        Anim(Bank[] banks) {
            this.banks = banks;
            rect(rectsA, 0, 0, 0, 0);
            rect(rectsB, 0, 0, 0, 0);
        }

        /**
         * Appends the rectangle and returns its index; equal rectangles are not merged, so each
         * call adds one.
         */
        static int rect(List<short[]> list, int x1, int y1, int x2, int y2) {
            list.add(new short[] {(short) x1, (short) y1, (short) x2, (short) y2});
            return list.size() - 1;
        }

        // boxes: bank, x, y, w, h each; a box at x, y from the anchor
        int seq(int[] boundsA, int[] boundsB, int... boxes) {
            // s[0] and s[1] take the two rectangle indices; each later slot takes one packed box,
            // read five ints at a time.
            int[] s = new int[2 + boxes.length / 5];
            s[0] = boundsA == null ? 0 : rect(rectsA, boundsA[0], boundsA[1], boundsA[2], boundsA[3]);
            s[1] = boundsB == null ? 0 : rect(rectsB, boundsB[0], boundsB[1], boundsB[2], boundsB[3]);
            for (int i = 0; i < boxes.length; i += 5) {
                int bank = boxes[i];
                // The bank and the box's size become a frame reference: bank 5 with a new 20 × 30
                // frame at index 0 gives 5 << 16 | 0 = 327680.
                int fd = (bank << 16) | banks[bank].frame(boxes[i + 3], boxes[i + 4]);
                int index = frameData.indexOf(fd);
                if (index < 0) {
                    frameData.add(fd);
                    index = frameData.size() - 1;
                }
                // Puts the frame data index at bit 18 and up and the x and y offsets in 9 bits
                // each. The 0x1FF mask keeps two's complement offsets from -256 to 255, so -10 is
                // stored as 502.
                s[2 + i / 5] = (index << 18) | ((boxes[i + 1] & 0x1FF) << 9) | (boxes[i + 2] & 0x1FF);
            }
            sequences.add(s);
            return sequences.size() - 1;
        }

        // frames: sequence, duration, flags each
        void action(int... frames) {
            // Groups the flat arguments into sequence, duration and flags triples; a call with no
            // arguments gives an action with no frames.
            List<int[]> list = new ArrayList<>();
            for (int i = 0; i < frames.length; i += 3) {
                list.add(new int[] {frames[i], frames[i + 1], frames[i + 2]});
            }
            actions.add(list);
        }

        /**
         * Writes the animation as parallel tables: used banks, frame references, sequences and
         * their boxes, actions and their frames, then both rectangle lists and a closing 0.
         */
        void write(DataOutputStream out) throws IOException {
            // Each bank that any frame reference uses is listed once, in order of first use,
            // followed by a 0 short and then a 0 byte for each.
            List<Integer> parts = new ArrayList<>();
            for (int fd : frameData) {
                if (!parts.contains(fd >> 16)) {
                    parts.add(fd >> 16);
                }
            }
            out.writeShort(parts.size());
            for (int p : parts) {
                out.writeShort(p);
            }
            for (int p : parts) {
                out.writeShort(0);
            }
            for (int p : parts) {
                out.writeByte(0);
            }
            out.writeShort(frameData.size());
            for (int fd : frameData) {
                out.writeInt(fd);
            }
            out.writeShort(sequences.size());
            for (int[] s : sequences) {
                // Rectangle indices go out as single bytes, so only their low 8 bits reach the
                // file.
                out.writeByte(s[0]);
                out.writeByte(s[1]);
            }
            for (int[] s : sequences) {
                out.writeByte(s.length - 2);
            }
            // A sequence's start is the count of boxes before it: sequences of 1, 0 and 3 boxes
            // start at 0, 1 and 1, and the total 4 follows twice.
            int start = 0;
            for (int[] s : sequences) {
                out.writeShort(start);
                start += s.length - 2;
            }
            out.writeShort(start);
            out.writeShort(start);
            for (int[] s : sequences) {
                for (int i = 2; i < s.length; i++) {
                    out.writeInt(s[i]);
                }
            }
            out.writeShort(actions.size());
            for (List<int[]> a : actions) {
                out.writeByte(0);
            }
            for (List<int[]> a : actions) {
                out.writeByte(a.size());
            }
            // Action starts count two shorts per frame, so actions of 4 and 2 frames start at 0
            // and 8. The total follows, then the frame count pair / 2.
            int pair = 0;
            for (List<int[]> a : actions) {
                out.writeShort(pair);
                pair += a.size() * 2;
            }
            out.writeShort(pair);
            out.writeShort(pair / 2);
            for (List<int[]> a : actions) {
                for (int[] f : a) {
                    // The duration sits above bit 10 and the sequence index in the low 10 bits:
                    // sequence 3 shown for 2 frames gives 2 << 10 | 3 = 2051. Sequence indices
                    // must stay below 1024 to keep out of the duration bits.
                    out.writeShort(f[1] << 10 | f[0]);
                    out.writeShort(f[2]);
                }
            }
            out.writeShort(rectsA.size());
            out.writeShort(rectsB.size());
            for (short[] r : rectsA) {
                for (short v : r) {
                    out.writeShort(v);
                }
            }
            for (short[] r : rectsB) {
                for (short v : r) {
                    out.writeShort(v);
                }
            }
            out.writeShort(0);
        }
    }

    /**
     * A resource file is the animation count, the bank count, every animation, then every bank
     * with its image.
     */
    static void writeRes(String file, Bank[] banks, Anim... anims) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(anims.length);
        out.writeShort(banks.length);
        for (Anim a : anims) {
            a.write(out);
        }
        for (Bank b : banks) {
            b.write(out);
        }
        out.close();
    }

    // A box of w x h centred on the anchor.
    static int[] centred(int bank, int w, int h) {
        // -w / 2 truncates toward zero: a 5-wide box covers -2 to 2, and a 6-wide one covers -3 to
        // 2.
        return new int[] {bank, -w / 2, -h / 2, w, h};
    }

    // UI animation 0: the actions its cells name.
    static final int A_DIGITS = 0, A_DIGITS_RED = 1, A_DIGITS_GOLD = 2, A_EQUIP_ICONS = 3, A_ITEM_ICONS = 4,
            A_SKILL_ICONS = 5, A_ALERT_ICONS = 6, A_FOCUS = 7, A_MENU = 8, A_BAG_TABS = 9, A_QUEST_TABS = 10,
            A_RANKS = 11, A_ALERT_MARK = 12, A_SHAKE = 13, A_EFFECT_ATTACK = 16, A_EFFECT_DEFENCE = 17, A_HUD = 18;

    /**
     * The order of the action calls below fixes the action numbers that the A_ constants name,
     * from 0 for the digits to 18 for the HUD.
     */
    static void writeUiRes(String file) throws IOException {
        Bank[] banks = banks();
        Anim a = new Anim(banks);
        // Digit sets in white, red and gold: each of the 17 frames is its own sequence of one 5 ×
        // 8 box, with duration and flags 0.
        int[] digitBanks = {0, 1, 2};
        for (int d = 0; d < 3; d++) {
            int[] frames = new int[17 * 3];
            for (int i = 0; i < 17; i++) {
                frames[i * 3] = a.seq(null, null, centred(digitBanks[d], 5, 8));
            }
            a.action(frames);
        }
        // Action 3 holds 8 equipment icons in bank 6 and action 4 holds 16 item icons in bank 4,
        // with sizes varied as iconAction does.
        iconAction(a, 8, 6, 20);
        iconAction(a, 16, 4, 20);
        int[] skillIcons = new int[8 * 3];
        for (int i = 0; i < 8; i++) {
            // Skill icons 0 to 3 are blue and 4 to 7 grey, shrinking 2 pixels per step within each
            // four: 22, 20, 18, 16.
            skillIcons[i * 3] = a.seq(null, null, centred(i < 4 ? 5 : 3, 22 - i % 4 * 2, 22 - i % 4 * 2));
        }
        a.action(skillIcons);
        // Action 6, the alert icons: red, orange and yellow 22-pixel squares.
        a.action(a.seq(null, null, centred(1, 22, 22)), 0, 0, a.seq(null, null, centred(6, 22, 22)), 0, 0,
                a.seq(null, null, centred(2, 22, 22)), 0, 0);
        // focus: a blinking bar along the bottom, drawn from the cell's bottom right corner
        a.action(a.seq(null, null, 0, -35, -3, 36, 3), 3, 0, a.seq(null, null), 2, 0);
        // page 9 marker at line i of the menu box
        int menuTop = -(4 * LH + 8) / 2 + 4;
        // menuTop is -(4 × 15 + 8) / 2 + 4 = -30, the first text line of the 68-tall menu box
        // measured from its centre. Each marker sits 3 pixels into its line, and x -64 is 6 pixels
        // inside the left edge of the 140-wide box.
        a.action(a.seq(null, null, 1, -64, menuTop + 3, 6, LH - 6), 0, 0, a.seq(null, null, 1, -64, menuTop + LH + 3, 6, LH - 6), 0, 0,
                a.seq(null, null, 1, -64, menuTop + 2 * LH + 3, 6, LH - 6), 0, 0, a.seq(null, null, 1, -64, menuTop + 3 * LH + 3, 6, LH - 6), 0, 0);
        // bag and quest tabs: a bar under the chosen tab
        a.action(a.seq(null, null, 1, -100, 8, 60, 2), 0, 0, a.seq(null, null, 1, -10, 8, 50, 2), 0, 0);
        // The quest tab bars at y -140 are measured from the centre of the 240 × 320 quests frame,
        // which puts them 20 pixels from its top.
        a.action(a.seq(null, null, 1, -110, -140, 60, 2), 0, 0, a.seq(null, null, 1, -50, -140, 70, 2), 0, 0);
        // Action 11, the ranks: grey, green and yellow 14-pixel squares, one for each of the three
        // rank names in data.bin.
        a.action(a.seq(null, null, centred(3, 14, 14)), 0, 0, a.seq(null, null, centred(4, 14, 14)), 0, 0,
                a.seq(null, null, centred(2, 14, 14)), 0, 0);
        // Action 12, the alert mark: a 28 × 2 bar just below the anchor, in red, orange or yellow.
        a.action(a.seq(null, null, 1, -14, 12, 28, 2), 0, 0, a.seq(null, null, 6, -14, 12, 28, 2), 0, 0,
                a.seq(null, null, 2, -14, 12, 28, 2), 0, 0);
        // Actions 13 to 15, one per colour: the 22-pixel square jumps between x -15 and -7 every
        // frame, an 8-pixel shake.
        int[] shakeBanks = {1, 6, 2};
        for (int i = 0; i < 3; i++) {
            int b = shakeBanks[i];
            a.action(a.seq(null, null, b, -15, -11, 22, 22), 1, 0, a.seq(null, null, b, -7, -11, 22, 22), 1, 0,
                    a.seq(null, null, b, -15, -11, 22, 22), 1, 0, a.seq(null, null, b, -7, -11, 22, 22), 1, 0);
        }
        // Actions 16 and 17 pulse a 10-pixel and then a 6-pixel square every 4 frames, red for
        // attack and blue for defence.
        a.action(a.seq(null, null, centred(1, 10, 10)), 4, 0, a.seq(null, null, centred(1, 6, 6)), 4, 0);
        a.action(a.seq(null, null, centred(5, 10, 10)), 4, 0, a.seq(null, null, centred(5, 6, 6)), 4, 0);
        // HUD bars drawn full: HP and MP, relative to the centre of the 240x34 panel
        a.action(a.seq(null, null, 1, -90, -13, 40, 6, 1, -50, -13, 40, 6, 5, -90, 1, 40, 6, 5, -50, 1, 40, 6), 0, 0);
        // The UI file holds this single animation over all eight banks.
        writeRes(file, banks, a);
    }

    /**
     * Each icon's width shrinks 2 pixels per step within a group of four, and its height drops 4
     * in every other group: with size 20, icon 5 is 18 × 16 and icon 8 is 20 × 20 again.
     */
    static void iconAction(Anim a, int count, int bank, int size) {
        int[] frames = new int[count * 3];
        for (int i = 0; i < count; i++) {
            frames[i * 3] = a.seq(null, null, centred(bank, size - i % 4 * 2, size - i / 4 % 2 * 4));
        }
        a.action(frames);
    }

    // Actor animations: 0 effects, 1 the player's body, 2 the avatar, 3 an enemy.
    static void writeActRes(String file) throws IOException {
        // All four actor animations draw on these same banks.
        Bank[] banks = banks();
        // The body rectangle runs from x -10 to 10 and from y -30 to 0, so the anchor is at the
        // bottom of the 20 × 30 body.
        int[] body = {-10, -30, 10, 0};
        Anim effects = new Anim(banks);
        int[] effectBanks = {2, 1, 4};
        for (int i = 0; i < 3; i++) {
            // Effects 0 to 2: yellow, red and green bars above the body switch between 36 and 44
            // wide every 2 frames.
            int s1 = effects.seq(null, null, effectBanks[i], -18, -40, 36, 4);
            int s2 = effects.seq(null, null, effectBanks[i], -22, -44, 44, 4);
            effects.action(s1, 2, 0, s2, 2, 0, s1, 2, 0, s2, 2, 0);
        }
        // Actions 3 to 26 are single empty frames, which number the rising mark below as action
        // 27.
        int empty = effects.seq(null, null);
        for (int i = 3; i < 27; i++) {
            effects.action(empty, 0, 0);
        }
        // Action 27: a white 6 × 10 mark that bobs between y -48 and -58.
        int up1 = effects.seq(null, null, 0, -3, -48, 6, 10);
        int up2 = effects.seq(null, null, 0, -3, -58, 6, 10);
        effects.action(up1, 2, 0, up2, 2, 0, up1, 2, 0, up2, 2, 0, up1, 2, 0, up2, 2, 0);

        // Player actions take numbers in the order they are added: 0 to 2 idle, 3 to 5 walking, 6
        // to 8 a still side pose, 9 to 17 attacks, 18 to 20 hurt and 21 to 23 down. Each group has
        // one action per direction: side, up, down.
        Anim player = new Anim(banks);
        // upBody and downBody add a white 8 × 4 mark high or low on the body, so the three
        // directions look different.
        int side = player.seq(body, body, 5, -10, -30, 20, 30);
        int upBody = player.seq(body, body, 5, -10, -30, 20, 30, 0, -4, -30, 8, 4);
        int downBody = player.seq(body, body, 5, -10, -30, 20, 30, 0, -4, -10, 8, 4);
        // The step pose is 2 pixels shorter than the standing one, which makes a bounce when the
        // walk alternates them.
        int step = player.seq(body, body, 5, -10, -28, 20, 28);
        int[] idle = {side, upBody, downBody};
        for (int s : idle) {
            player.action(s, 0, 0);
        }
        // walking, also the dash: 8 pixels at the start of each frame
        for (int s : idle) {
            // Each walk frame lasts 1 and alternates the direction's pose with the step.
            player.action(s, 1, 8, step, 1, 8, s, 1, 8, step, 1, 8);
        }
        // These three hold the attacks at action 9 and up.
        for (int i = 6; i < 9; i++) {
            player.action(side, 0, 0);
        }
        // attacks of phases 0..2: a lunge step, then a hit frame with the weapon out
        int[][] reach = {{0, -30, 34, 0}, {-14, -58, 14, -10}, {-14, -20, 14, 28}};
        // Weapon boxes are white, bank 0: a 20 × 4 bar out to the side, or a 4 × 22 strip above or
        // below.
        int[][] weapon = {{0, 10, -20, 20, 4}, {0, -2, -52, 4, 22}, {0, -2, -2, 4, 22}};
        for (int p = 0; p < 3; p++) {
            for (int d = 0; d < 3; d++) {
                // Attack action 9 + 3 × phase + direction: a wind-up with flag 2, then the hit
                // frame with the reach rectangle and flag 0x10, then a recovery frame. All three
                // phases are built the same.
                int hit = player.seq(reach[d], body, 5, -10, -30, 20, 30, weapon[d][0], weapon[d][1], weapon[d][2], weapon[d][3], weapon[d][4]);
                player.action(idle[d], 2, 2, hit, 2, 0x10, idle[d], 2, 0);
            }
        }
        // Hurt shows a red body for 2 frames, then the direction's idle pose.
        int hurt = player.seq(body, body, 1, -10, -30, 20, 30);
        for (int d = 0; d < 3; d++) {
            player.action(hurt, 2, 0, idle[d], 2, 0);
        }
        // Down is a grey 30 × 10 box lying at the anchor.
        int down = player.seq(body, body, 3, -15, -10, 30, 10);
        for (int d = 0; d < 3; d++) {
            player.action(down, 0, 0);
        }

        // Avatar actions 0 and 1 show the face still; action 2 alternates it between 50 and 48
        // tall every 6 frames.
        Anim avatar = new Anim(banks);
        int face = avatar.seq(null, null, 5, -20, -50, 40, 50);
        avatar.action(face, 0, 0);
        avatar.action(face, 0, 0);
        avatar.action(face, 6, 0, avatar.seq(null, null, 5, -20, -48, 40, 48), 6, 0);

        Anim enemy = new Anim(banks);
        // The strike's rectangle reaches 30 pixels to either side of the anchor, so it covers both
        // facings.
        int[] reachAround = {-30, -44, 30, 14};
        int standing = enemy.seq(body, body, 1, -10, -30, 20, 30);
        int walking = enemy.seq(body, body, 1, -10, -28, 20, 28);
        // The striking pose adds an orange 18 × 6 weapon box at x 8.
        int striking = enemy.seq(reachAround, body, 1, -10, -30, 20, 30, 6, 8, -22, 18, 6);
        int hurtEnemy = enemy.seq(body, body, 0, -10, -30, 20, 30);
        // The action number equals the state: 1 walks, 5 stands 6 frames, strikes with flag 0x10
        // and rests 4, 6 flashes white when hurt, and every other state stands.
        for (int state = 0; state < 10; state++) {
            switch (state) {
            case 1:
                enemy.action(standing, 2, 0, walking, 2, 0);
                break;
            case 5:
                enemy.action(standing, 3, 0, standing, 3, 0, striking, 2, 0x10, standing, 4, 0);
                break;
            case 6:
                enemy.action(hurtEnemy, 2, 0, standing, 2, 0);
                break;
            default:
                enemy.action(standing, 0, 0);
            }
        }
        // The animations go out as 0 effects, 1 player, 2 avatar, 3 enemy, the numbers that the
        // body and avatar columns of the actor rows in data.bin use.
        writeRes(file, banks, effects, player, avatar, enemy);
    }

    // ----------------------------------------------------------------- forms and labels

    static List<String> labels = new ArrayList<>();

    /**
     * Returns the label's index, which a cell keeps in short 8; the same text added twice gets two
     * entries.
     */
    static int label(String text) {
        labels.add(text);
        return labels.size() - 1;
    }

    // 18 shorts: 2 anim, 3 action, 4 fixed sequence, 5 fill, 6 border, 8 label, 9..12 rect,
    // 13 align code, 14 text mode
    static short[] cell(int anim, int action, int fill, int border, int label, int x, int y, int w, int h, int mode) {
        // Shorts 0, 1, 7 and 15 to 17 stay 0, short 4 is -1 and the align code, short 13, is 0.
        // The helpers below pass -1 for any animation, fill, border or label a cell lacks.
        return new short[] {0, 0, (short) anim, (short) action, -1, (short) fill, (short) border, 0, (short) label,
                (short) x, (short) y, (short) w, (short) h, 0, (short) mode, 0, 0, 0};
    }

    /**
     * A box with no animation, drawn in text mode 2.
     */
    static short[] box(int fill, int border, int label, int x, int y, int w, int h) {
        return cell(-1, 0, fill, border, label, x, y, w, h, 2);
    }

    /**
     * Only a rectangle and a text mode: no fill, border, label or animation.
     */
    static short[] text(int x, int y, int w, int h, int mode) {
        return cell(-1, 0, -1, -1, -1, x, y, w, h, mode);
    }

    /**
     * A cell of UI animation 0 that plays the given action, one of the A_ constants.
     */
    static short[] anim(int action, int x, int y, int w, int h) {
        return cell(0, action, -1, -1, -1, x, y, w, h, 2);
    }

    /**
     * An empty, zero-size cell that fills a number a form does not use.
     */
    static short[] none() {
        return text(0, 0, 0, 0, 2);
    }

    /**
     * Fills the form with empty cells, so the set calls below replace only the cells a page uses
     * and the other cell numbers stay in place.
     */
    static List<short[]> form(int count) {
        List<short[]> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            cells.add(none());
        }
        return cells;
    }

    // Colours: 0 black, 1 white, 2 parchment panel, 3 brown border, 4 dark red, 5 gold, 6 grey, 7 light
    // cells, 8 highlight
    static void writeUiForm(String file) throws IOException {
        // Forms take numbers in the order added: 0 skills, 1 shop, 2 title, 3 keys, 4 slots, 5
        // icons, 6 action menu, 7 quantity, 8 HUD, 9 system, 10 empty, 11 quests, 12 menu, 13
        // status, 14 bag. MenuPagesTest checks several of these numbers.
        List<List<short[]>> forms = new ArrayList<>();

        List<short[]> skills = form(16);
        // Cell 1 of a page is its frame box, the cell MenuPagesTest samples for the fill.
        skills.set(1, box(2, 3, label("Skills                  Points"), 0, 0, 240, 320));
        for (int i = 0; i < 4; i++) {
            // Four skill rows 52 pixels apart, each with a highlighted box, a grey 8-tall bar and
            // a text line.
            skills.set(2 + i, box(8, 3, -1, 10, 30 + i * 52, 220, 48));
            skills.set(6 + i, box(6, -1, -1, 20, 64 + i * 52, 150, 8));
            skills.set(10 + i, text(20, 36 + i * 52, 150, 18, 2));
        }
        skills.set(14, text(170, 4, 60, 12, 2));
        skills.set(15, text(10, 244, 220, 70, 0));
        forms.add(skills);

        List<short[]> shop = form(11);
        shop.set(1, box(2, 3, label("Shop"), 0, 0, 240, 320));
        for (int i = 0; i < 3; i++) {
            // Three shop rows 30 pixels apart, each with an item box and a price box to its right.
            shop.set(2 + i, box(7, 3, -1, 10, 30 + i * 30, 150, 26));
            shop.set(5 + i, box(7, 3, -1, 164, 30 + i * 30, 66, 26));
        }
        shop.set(8, text(10, 130, 220, 120, 0));
        shop.set(10, text(130, 296, 100, 12, 2));
        forms.add(shop);

        List<short[]> title = form(4);
        // The title box fills with colour 8, the 0xA8C8F0 MenuPagesTest expects; the New game and
        // Load game lines follow at y 190 and 220.
        title.set(1, box(8, 3, label("  Action RPG"), 50, 80, 140, 40));
        title.set(2, box(-1, -1, label("New game"), 80, 190, 80, 18));
        title.set(3, box(-1, -1, label("Load game"), 80, 220, 80, 18));
        forms.add(title);

        List<short[]> keys = form(12);
        // Soft key labels: cells 0, 4 and 7 sit at the bottom left, and cells 2, 9 and 11 at the
        // bottom right, where cell 9 has no label.
        keys.set(0, box(-1, -1, label("OK"), 4, 302, 50, 16));
        keys.set(2, box(-1, -1, label("Back"), 200, 302, 40, 16));
        keys.set(4, box(-1, -1, label("Save"), 4, 302, 50, 16));
        keys.set(7, box(-1, -1, label("Menu"), 4, 302, 50, 16));
        keys.set(9, box(-1, -1, -1, 200, 302, 40, 16));
        keys.set(11, box(-1, -1, label("Exit"), 200, 302, 40, 16));
        forms.add(keys);

        List<short[]> slots = form(9);
        // The slot page frame holds a title line and two slot areas 62 pixels apart, with OK and
        // Back below them.
        slots.set(1, box(2, 3, -1, 34, 58, 172, 204));
        slots.set(2, text(34, 62, 172, 20, 2));
        for (int i = 0; i < 2; i++) {
            slots.set(3 + i, text(44, 96 + i * 62, 152, 52, 2));
            slots.set(5 + i, text(50, 110 + i * 62, 140, 28, 2));
        }
        slots.set(7, box(-1, -1, label("OK"), 40, 240, 60, 16));
        slots.set(8, box(-1, -1, label("Back"), 160, 240, 40, 16));
        forms.add(slots);

        List<short[]> icons = form(8);
        int[] iconActions = {A_DIGITS, A_DIGITS_RED, A_DIGITS_GOLD, A_EQUIP_ICONS, A_ITEM_ICONS, A_SKILL_ICONS, A_ALERT_ICONS};
        // Cells 1 to 7 play actions 0 to 6, the digits and icons, in 20 × 20 cells.
        for (int i = 0; i < iconActions.length; i++) {
            icons.set(1 + i, anim(iconActions[i], 0, 0, 20, 20));
        }
        forms.add(icons);

        List<short[]> actionMenu = form(6);
        // The Use and Sell lines are 26 pixels apart, each over a highlight box.
        actionMenu.set(0, box(2, 3, -1, 70, 120, 100, 60));
        actionMenu.set(2, box(8, -1, -1, 74, 126, 92, 22));
        actionMenu.set(3, box(8, -1, -1, 74, 152, 92, 22));
        actionMenu.set(4, box(-1, -1, label("Use"), 80, 130, 80, 18));
        actionMenu.set(5, box(-1, -1, label("Sell"), 80, 156, 80, 18));
        forms.add(actionMenu);

        List<short[]> quantity = form(8);
        // The quantity box puts the count in cell 6 between the < and > labels, and the price in
        // cell 7.
        quantity.set(0, box(2, 3, -1, 50, 110, 140, 100));
        quantity.set(1, box(-1, -1, label("Quantity"), 60, 114, 120, 18));
        quantity.set(2, box(-1, -1, label("<"), 62, 140, 16, 20));
        quantity.set(3, box(-1, -1, label(">"), 164, 140, 16, 20));
        quantity.set(4, box(-1, -1, label("Price"), 60, 170, 60, 18));
        quantity.set(5, box(-1, -1, label("OK          Back"), 60, 190, 124, 16));
        quantity.set(6, box(7, 3, -1, 84, 140, 72, 20));
        quantity.set(7, text(110, 172, 70, 12, 2));
        forms.add(quantity);

        List<short[]> hud = form(21);
        // The 240 × 34 cell centres the A_HUD bars on 120, 17: the bar at -90, -13 lands at 30, 4
        // and the MP row at 30, 18, over text cells 11 and 12.
        hud.set(1, cell(0, A_HUD, 2, 3, label("HP\nMP"), 0, 0, 240, 34, 2));
        hud.set(2, box(-1, 3, -1, 28, 2, 84, 24));
        for (int i = 0; i < 4; i++) {
            hud.set(3 + i, text(40 + i * 30, 294, 24, 24, 2));
        }
        hud.set(7, text(150, 2, 30, 12, 2));
        hud.set(8, text(180, 294, 24, 24, 2));
        hud.set(9, box(-1, -1, label("Lv"), 124, 0, 24, 14));
        hud.set(10, box(-1, -1, label("Menu"), 206, 302, 34, 16));
        hud.set(11, text(30, 4, 80, 6, 2));
        hud.set(12, text(30, 18, 80, 6, 2));
        hud.set(13, text(30, 28, 80, 3, 2));
        hud.set(14, text(190, 18, 44, 12, 2));
        hud.set(15, anim(A_EFFECT_ATTACK, 124, 18, 12, 12));
        hud.set(16, anim(A_EFFECT_DEFENCE, 140, 18, 12, 12));
        hud.set(17, anim(A_ALERT_MARK, 180, 294, 24, 24));
        // Cells 18 to 20 play the shake actions 13 to 15 at the spot where cell 17 shows the alert
        // mark.
        for (int i = 0; i < 3; i++) {
            hud.set(18 + i, anim(A_SHAKE + i, 180, 294, 24, 24));
        }
        forms.add(hud);

        List<short[]> system = form(7);
        // Five lines make the box 5 × LH + 8 = 83 tall. Marker cells 2 to 6 step down by LH from y
        // 73, 3 pixels below the box top.
        system.set(1, box(2, 3, label("    Save\n    Quests\n    Equipment shop\n    Item shop\n    Title"), 24, 70, 192, 5 * LH + 8));
        for (int i = 0; i < 5; i++) {
            system.set(2 + i, box(4, -1, -1, 28, 73 + i * LH, 6, LH - 6));
        }
        forms.add(system);

        // Form 10 has no cells; it keeps the quests at 11 and the menu at 12.
        forms.add(form(0));

        List<short[]> quests = form(19);
        // Cells 6 to 15 are five list rows 26 pixels apart, each with a highlight box and a text
        // cell.
        quests.set(1, cell(0, A_QUEST_TABS, 2, 3, label("  Active      Completed"), 0, 0, 240, 320, 2));
        quests.set(4, text(10, 298, 60, 18, 2));
        quests.set(5, text(190, 298, 50, 18, 2));
        for (int i = 0; i < 5; i++) {
            quests.set(6 + i, box(8, -1, -1, 10, 30 + i * 26, 220, 24));
            quests.set(11 + i, text(14, 30 + i * 26, 212, 24, 2));
        }
        // Cells 17 and 18, a panel over the list and a text area in mode 1, make up the detail
        // view.
        quests.set(17, box(2, 3, -1, 10, 30, 220, 250));
        quests.set(18, text(16, 36, 208, 238, 1));
        forms.add(quests);

        List<short[]> menu = form(2);
        // The box is 4 × LH + 8 = 68 tall, the height from which the page 9 marker's menuTop is
        // derived.
        menu.set(1, cell(0, A_MENU, 2, 3, label("    Status\n    Bag\n    Skills\n    System"), 50, 100, 140, 4 * LH + 8, 2));
        forms.add(menu);

        List<short[]> status = form(15);
        // The eight stat values sit in cells 4 to 11 at y 98 + i × LH, beside the label lines of
        // the frame.
        status.set(1, box(2, 3, label("HP\nMP\nAttack\nDefence\nLuck\nSpeed\nMorale\nGold"), 10, 96, 220, 8 * LH + 8));
        status.set(2, text(20, 10, 60, 80, 2));
        status.set(3, text(90, 12, 140, 18, 2));
        for (int i = 0; i < 8; i++) {
            status.set(4 + i, text(100, 98 + i * LH, 120, 10, 2));
        }
        status.set(12, box(6, -1, -1, 90, 66, 140, 6));
        status.set(13, text(110, 38, 120, 18, 2));
        status.set(14, anim(A_RANKS, 90, 40, 16, 16));
        forms.add(status);

        List<short[]> bag = form(46);
        // The bag has six stat lines, three equipped cells 40 pixels apart, the tab cell and five
        // slots 44 pixels apart. Cells 21 to 43 stay empty, and cell 44 holds the blinking focus
        // bar.
        bag.set(1, box(2, 3, label("HP\nMP\nAttack\nDefence\nLuck\nSpeed"), 96, 16, 140, 6 * LH + 8));
        for (int i = 0; i < 6; i++) {
            bag.set(2 + i, text(150, 18 + i * LH, 80, 10, 2));
        }
        bag.set(8, text(150, 110, 80, 10, 2));
        bag.set(9, text(10, 130, 100, 5, 2));
        bag.set(10, text(30, 106, 80, 18, 2));
        bag.set(11, anim(A_RANKS, 10, 108, 16, 16));
        for (int i = 0; i < 3; i++) {
            bag.set(12 + i, text(20 + i * 40, 146, 30, 30, 2));
        }
        // The tab cell's centre is 120, 201: x -100 puts the first bar at x 20 and -10 puts the
        // second at x 110, both at y 209.
        bag.set(15, cell(0, A_BAG_TABS, 2, 3, label("  Equipment    Items"), 10, 190, 220, 22, 2));
        for (int i = 0; i < 5; i++) {
            bag.set(16 + i, box(7, 3, -1, 15 + i * 44, 224, 36, 36));
        }
        bag.set(44, anim(A_FOCUS, 0, 0, 36, 36));
        bag.set(45, text(10, 16, 70, 86, 2));
        forms.add(bag);

        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // For each label, each line break is written as the triple (position in the text without
        // breaks, 0, 0), followed by that text: "HP\nMP" gives codes 2, 0, 0 and the text "HPMP".
        out.writeShort(labels.size());
        for (String l : labels) {
            List<Integer> codes = new ArrayList<>();
            StringBuilder plain = new StringBuilder();
            for (char c : l.toCharArray()) {
                if (c == '\n') {
                    codes.add(plain.length());
                    codes.add(0);
                    codes.add(0);
                } else {
                    plain.append(c);
                }
            }
            out.writeShort(codes.size());
            for (int c : codes) {
                out.writeShort(c);
            }
            out.writeUTF(plain.toString());
        }
        // Then comes each form's cell count, followed by its cells of 18 shorts each.
        out.writeShort(forms.size());
        for (List<short[]> f : forms) {
            out.writeShort(f.size());
            for (short[] c : f) {
                for (short v : c) {
                    out.writeShort(v);
                }
            }
        }
        out.close();
    }

    // ----------------------------------------------------------------- game data

    static void writeShorts(DataOutputStream out, int... values) throws IOException {
        // A count and then the values; a value outside the short range keeps only its low 16 bits.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /**
     * A count, then each string in writeUTF form with its own 2-byte length.
     */
    static void writeStrings(DataOutputStream out, String... strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    /**
     * A row count, then each row as its own counted list, so rows may differ in length, as the
     * 23-short camera region row does beside the 21-short actor rows.
     */
    static void writeRows(DataOutputStream out, int[][] rows) throws IOException {
        out.writeShort(rows.length);
        for (int[] r : rows) {
            writeShorts(out, r);
        }
    }

    static void writeData(String file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The palette that form cells index by fill and border number: entry 2 is the parchment
        // and entry 8 the title fill that MenuPagesTest checks.
        int[] colours = {0x000000, 0xFFFFFF, 0xD8C8A0, 0x705830, 0x802020, 0xE8C060, 0x606060, 0xF0E8D0, 0xA8C8F0};
        out.writeShort(colours.length);
        for (int c : colours) {
            out.writeInt(c);
        }
        out.writeShort(2);
        out.writeInt(0xFFFFFF);
        out.writeInt(0xFFD040);
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("Hero");
        writeStrings(out, "Recruit", "Soldier", "Captain");
        // Names and descriptions alternate in item id order: item n's name is string 2n and its
        // text 2n + 1.
        writeStrings(out,
                "Wood sword", "Attack +5.", "Iron sword", "Attack +12. Level 3.",
                "Leather armour", "Defence +4.", "Iron helm", "Defence +3.",
                "Boots", "Defence +1.", "Ring", "Max HP +20.",
                "Steel armour", "Defence +10. Level 5.", "Magic ring", "Max MP +20. Level 2.",
                "Small HP potion", "HP +50.", "HP potion", "HP +150.",
                "Small MP potion", "MP +30.", "MP potion", "MP +90.",
                "Old letter", "A letter for the captain.");
        // id, type, count, slot, level, price, icon, use type, HP, MP, max HP, max MP, attack, defence
        writeRows(out, new int[][] {
            {0, 1, 0, 0, 1, 40, 0, 0, 0, 0, 0, 0, 5, 0},
            {1, 1, 0, 0, 3, 120, 1, 0, 0, 0, 0, 0, 12, 0},
            {2, 1, 0, 1, 1, 50, 2, 0, 0, 0, 0, 0, 0, 4},
            {3, 1, 0, 2, 1, 40, 3, 0, 0, 0, 0, 0, 0, 3},
            {4, 1, 0, 3, 1, 30, 4, 0, 0, 0, 0, 0, 0, 1},
            {5, 1, 0, 4, 1, 60, 5, 0, 0, 0, 20, 0, 0, 0},
            {6, 1, 0, 1, 5, 300, 6, 0, 0, 0, 0, 0, 0, 10},
            {7, 1, 0, 4, 2, 90, 7, 0, 0, 0, 0, 20, 0, 0}});
        // Items 8 and 9 restore HP and 10 and 11 restore MP; item 12, type 3 with use type 1, is
        // the letter that the items tab refuses.
        writeRows(out, new int[][] {
            {8, 2, 0, 0, 1, 10, 8, 0, 50, 0, 0, 0, 0, 0},
            {9, 2, 0, 0, 1, 30, 9, 0, 150, 0, 0, 0, 0, 0},
            {10, 2, 0, 0, 1, 10, 10, 0, 0, 30, 0, 0, 0, 0},
            {11, 2, 0, 0, 1, 30, 11, 0, 0, 90, 0, 0, 0, 0},
            {12, 3, 0, 0, 1, 0, 12, 1, 0, 0, 0, 0, 0, 0}});
        // level growth: one class, rows 2 max HP, 4 max MP, 5 attack, 6 defence, 11 experience
        // to the next level
        int[][] growth = new int[12][4];
        // In the format PlayerRulesTest builds by hand, column 3 is the level-1 value and column 2
        // the growth, both in hundredths: max HP 120 +20, max MP 60 +10, attack 15 +3, defence 5
        // +2.
        growth[2] = new int[] {0, 0, 2000, 12000};
        growth[4] = new int[] {0, 0, 1000, 6000};
        growth[5] = new int[] {0, 0, 300, 1500};
        growth[6] = new int[] {0, 0, 200, 500};
        growth[11] = new int[] {0, 500, 2000, 5000};
        // One class, so one growth table follows.
        out.writeShort(1);
        writeRows(out, growth);
        // skill level rows: 1 HP, 2 mana, 5 attack, 6 defence, 7 seconds, 11 points, 12 cooldown
        int[][] costs = new int[16][];
        // index[s][l] names the cost row for skill s at level l, s × 4 + l: skill 2 at level 3
        // uses row 11.
        int[][] index = new int[4][4];
        for (int s = 0; s < 4; s++) {
            for (int l = 0; l < 4; l++) {
                // max(l, 1) gives level 0 the same numbers as level 1.
                int lv = Math.max(l, 1);
                int[] row = new int[13];
                // Mana is 10, 14, 18 and 22 for skills 0 to 3, and the points to the next level
                // are 10 × lv, so skill 0 at level 1 needs 10.
                row[2] = 10 + s * 4;
                row[11] = 10 * lv;
                switch (s) {
                case 0:
                    // Skill 0 adds 10 × lv attack and skill 1 adds 8 × lv for 10 seconds; skill 2
                    // adds 6 × lv defence for 10 seconds and skill 3 heals 40 × lv. Short 12 is
                    // each skill's cooldown.
                    row[5] = 10 * lv;
                    row[12] = 2;
                    break;
                case 1:
                    row[5] = 8 * lv;
                    row[7] = 10;
                    row[12] = 5;
                    break;
                case 2:
                    row[6] = 6 * lv;
                    row[7] = 10;
                    row[12] = 5;
                    break;
                default:
                    row[1] = 40 * lv;
                    row[12] = 6;
                }
                costs[s * 4 + l] = row;
                index[s][l] = s * 4 + l;
            }
        }
        writeRows(out, costs);
        writeRows(out, index);
        // Skill names and descriptions alternate in skill order.
        writeStrings(out, "Power strike", "A heavy blow.", "War cry", "Attack up for a while.",
                "Iron skin", "Defence up for a while.", "Second wind", "Heals and strikes.");
        writeBytes(out, 3, 1, 1, 0);
        writeStrings(out, "Scout the camp", "Walk into the camp in the north-east of the map.",
                "Leave the camp", "Walk out of the camp again.",
                "Training", "Finish the training with the captain.");
        writeBytes(out, 0, 0, 100);
        // The map's width, 480, comes first, then 640; PlayTest's camera check relies on the 480.
        out.writeShort(480);
        out.writeShort(640);
        // 0 type, 1 body, 2 bits, 3 state, 4 avatar, 6 item mode, 8 x, 9 y, 10/11 size,
        // 15 direction, 16.. per type
        writeRows(out, new int[][] {
            {0, 1, 0, 0, 2, 0, 1, 0, 120, 200, 0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0},
            {1, 3, 0, 0, -1, 0, 0, 0, 300, 300, 0, 0, 0, 0, 0, 0, 2, 40, 18, 2, 60},
            {1, 3, 0, 0, -1, 0, 0, 0, 200, 320, 0, 0, 0, 0, 0, 0, 2, 40, 18, 2, 60},
            {1, 3, 0, 0, -1, 0, 0, 0, 400, 560, 0, 0, 0, 0, 0, 0, 2, 60, 22, 3, 60},
            // camera region: edge flags 15..18, enter and leave flags 19/20, widening 21/22
            {2, -1, 0, 0, -1, 0, 0, 0, 300, 40, 160, 160, 0, 0, 0, 1, 1, 1, 1, 0, 1, 20, 20}});
        // starting equipment, storage and gold
        writeShorts(out, 0, 1, 2);
        // Equipment ids 0, 1 and 2 come just before this. The storage lists potion 8 twice, so it
        // shows as one entry of count 2, which PlayTest and SaveLoadTest read.
        writeShorts(out, 8, 8, 10, 12);
        // Starting gold of 200, the amount SaveLoadTest finds in a slot saved from a new game.
        out.writeInt(200);
        out.close();
    }

    /**
     * A count, then each value's low byte, so values must fit in 0 to 255 or -128 to 127.
     */
    static void writeBytes(DataOutputStream out, int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeByte(v);
        }
    }
}
