/*
 * Base actor that World steps once per frame. update first checks for death: an actor at zero HP
 * is flagged 128 and pays out experience. Otherwise a running alert freezes it, or attrs[3] picks
 * one of four hooks that subclasses override. After that the body animation advances and the
 * floating message counts down. Positions are clamped to the world, and hit and bound rects come
 * from the current animation frame, mirrored when facing left. A hit subtracts damage, floats the
 * number, knocks the actor back and enters state 6, which drifts until the animation wraps and
 * then returns to state 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the player, the enemies and the camera regions. attrs holds the spawn parameters and
 * live state (0 type, 1 body animation, 2 attribute bits, 3 state, 4 avatar animation, 6 item
 * mode, 8 x, 9 y, 10/11 size of actors without animation, 15 direction 0 left 1 right 2 up 3
 * down, 16.. per type); stats 4/5 HP, 6/7 MP, 8 attack, 9 defence, 10 experience.
 */
public class Actor {

    /**
     * Shared by every actor; GameData.buildWorld sets world, and GameData.init sets dialog and
     * tables.
     */
    public static World world;
    public static PayDialog dialog;
    public static Tables tables;

    public short[] attrs;
    public int[] stats;
    public int flags;
    public byte phase;
    public byte subPhase;
    public boolean turnDone;
    public boolean busy;
    // [1] x, [0] y
    public short[] velocity = new short[2];
    public boolean[] immunity = new boolean[6];
    public int frameCount;
    public short skillDuration;
    public short targetDirection;
    public short[] spawnPoint;
    public short[] spriteIds;
    public short[] paletteData;
    public short state;
    public short oldState;
    public short previousState;
    public int stateTimer;
    public boolean stateChanged;
    public boolean introPending;
    public int introTimer;

    /**
     * Action index the body animation plays; setFrame sets it and restarts frame and tick at 0.
     */
    private short action;
    // [frame, tick] of the body animation
    private short[] anim = new short[2];
    private boolean animDone;
    private int alertTimer;
    private String message;
    private int messageTimer;

    /**
     * Called by World once a frame.
     */
    public void update() {
        // Flag 128 is set by updateFrame, so this branch runs once per death and experience is
        // granted a single time.
        if (stats[4] <= 0 && !hasFlag(128)) {
            updateFrame();
            return;
        }
        // A true result skips the state hooks, but the animation below still advances.
        if (!updateAi()) {
            switch (attrs[3]) {
            case 0:
                executePendingAction();
                break;
            case 1:
                resolveAction();
                break;
            case 5:
                updateMovement();
                break;
            case 6:
                updateIdle();
                break;
            }
        }
        if (spriteIds != null) {
            getAnimation().advanceFrame(action, anim);
            // Frame and tick both back at 0 after advancing means the action has looped to its
            // start.
            animDone = anim[0] == 0 && anim[1] == 0;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
    }

    private Animation getAnimation() {
        return GameData.animations[spriteIds[0]];
    }

    // While an alert runs the actor holds still.
    public boolean updateAi() {
        if (alertTimer > 0) {
            alertTimer--;
            return true;
        }
        return false;
    }

    // Death: the player gets the experience and the actor leaves at the next cleanup.
    public void updateFrame() {
        setFlag(128);
        world.player.gainExperience(this);
    }

    public void executePendingAction() {
    }

    public void resolveAction() {
        setAction((short) 0);
    }

    public void updateMovement() {
        moveByVelocity();
    }

    public void updateIdle() {
        attackNormal();
        if (isAnimDone()) {
            setAction((short) 0);
        }
    }

    /**
     * State and animation change together, so every state change restarts the frame sequence.
     */
    public void setAction(short action) {
        attrs[3] = action;
        applyFrameTable();
    }

    public void setFrame(short action) {
        this.action = action;
        anim[0] = 0;
        anim[1] = 0;
        animDone = false;
    }

    public void applyFrameTable() {
        setFrame(attrs[3]);
    }

    public void refresh() {
        applyFrameTable();
    }

    /**
     * Zeroing velocity cancels any knockback still in progress when the actor turns.
     */
    public void setDirection(short direction) {
        attrs[15] = direction;
        velocity[0] = 0;
        velocity[1] = 0;
        applyFrameTable();
    }

    // A step of stats[2] pixels that way.
    public void faceDirection(short direction) {
        move(direction, stats[2]);
    }

    /**
     * Directions 0 to 3 are left, right, up and down; any other value leaves the position
     * unchanged.
     */
    private void move(int direction, int step) {
        switch (direction) {
        case 0:
            setPosition(attrs[8] - step, attrs[9]);
            break;
        case 1:
            setPosition(attrs[8] + step, attrs[9]);
            break;
        case 2:
            setPosition(attrs[8], attrs[9] - step);
            break;
        case 3:
            setPosition(attrs[8], attrs[9] + step);
            break;
        }
    }

    /**
     * Moves by the velocity, then decays each component by 1 toward zero. A knockback of 6
     * therefore travels 6+5+4+3+2+1 = 21 pixels over six calls.
     */
    private void moveByVelocity() {
        setPosition(attrs[8] + velocity[1], attrs[9] + velocity[0]);
        for (int i = 0; i < 2; i++) {
            if (velocity[i] != 0) {
                velocity[i] -= velocity[i] > 0 ? 1 : -1;
            }
        }
    }

    // Kept inside the world.
    public void setPosition(int x, int y) {
        // Inclusive range 0..width and 0..height; for example x = -3 becomes 0.
        attrs[8] = (short) Math.max(0, Math.min(x, World.getWidth()));
        attrs[9] = (short) Math.max(0, Math.min(y, World.getHeight()));
    }

    public int getX() {
        return attrs[8];
    }

    public int getY() {
        return attrs[9];
    }

    public short[] getBounds() {
        // Actors without sprites use the fixed size in attrs 10 and 11 as {x, y, x+w, y+h}.
        if (spriteIds == null) {
            return new short[] {attrs[8], attrs[9], (short) (attrs[8] + attrs[10]), (short) (attrs[9] + attrs[11])};
        }
        return place(getAnimation().getFrameCoords((byte) 1, action, anim[0]));
    }

    // Empty when the actor cannot be hit.
    public short[] getHitBox() {
        if (spriteIds == null) {
            return new short[4];
        }
        return place(getAnimation().getFrameCoords((byte) 2, action, anim[0]));
    }

    // Frame rect at the position, mirrored when facing left as the frame is drawn.
    private short[] place(short[] r) {
        // Facing left, the frame's x offsets are negated and swapped. For r = {2, -40, 10, 0} at x
        // = 100 the rect spans x 90..98.
        if (attrs[15] == 0) {
            return new short[] {(short) (attrs[8] - r[2]), (short) (attrs[9] + r[1]), (short) (attrs[8] - r[0]), (short) (attrs[9] + r[3])};
        }
        return new short[] {(short) (attrs[8] + r[0]), (short) (attrs[9] + r[1]), (short) (attrs[8] + r[2]), (short) (attrs[9] + r[3])};
    }

    // The other actor's position lies inside these bounds.
    public boolean overlaps(Actor actor) {
        // Only the other actor's position point is tested, not its rect.
        return Utils.inRange(actor.getX(), actor.getY(), getBounds());
    }

    public boolean isAlive() {
        return stats[4] > 0;
    }

    public int getTypeId() {
        return attrs[0];
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public boolean isEmptyPose(short[] pose) {
        return pose[0] == 0 && pose[1] == 0;
    }

    // A frame just began.
    public boolean isPhaseEnd() {
        return anim[1] == 0;
    }

    // A hit frame.
    public boolean isCurrentPhase() {
        return getAnimation().getSecondNibble(action, anim[0]) != 0;
    }

    public void advancePhase() {
        move(attrs[15], getDamage());
    }

    // The dash step.
    public int getDamage() {
        return getAnimation().getLowNibble(action, anim[0]);
    }

    // The lunge gain.
    public int getRegen() {
        return getAnimation().getThirdNibble(action, anim[0]);
    }

    // The action wrapped.
    public boolean isAnimDone() {
        return animDone;
    }

    public boolean attackTarget(Actor attacker) {
        // A dead target takes nothing and returns false.
        if (!isAlive()) {
            return false;
        }
        // Attack 12 against defence 15 still deals 1 damage, which shows as the message "$-1".
        int value = getAttackValue(attacker.getAttack(), stats[9]);
        showMessage(0, "$" + String.valueOf(-value));
        targetDirection = attacker.attrs[15];
        applyHit(attacker, attacker.getTypeId());
        setAction((short) 6);
        return true;
    }

    public int getAttack() {
        return stats[8];
    }

    public int getAttackValue(int attack, int defence) {
        // Damage is at least 1, and HP never drops below 0.
        int damage = Math.max(1, attack - defence);
        stats[4] = Math.max(0, stats[4] - damage);
        return damage;
    }

    // Knockback away from the attacker.
    public void applyHit(Actor attacker, int type) {
        // The vertical push is ±4, or 0 on the same row. The horizontal push is always ±6 and goes
        // right when the x values are equal.
        velocity[0] = (short) (attrs[9] < attacker.attrs[9] ? -4 : attrs[9] > attacker.attrs[9] ? 4 : 0);
        velocity[1] = (short) (attrs[8] < attacker.attrs[8] ? -6 : 6);
    }

    public void attackNormal() {
        moveByVelocity();
    }

    public void attackAlt() {
        moveByVelocity();
        moveByVelocity();
    }

    // duration in frames; the actor holds still until it runs out
    public void setAlert(byte type, int priority, short duration) {
        // Setting immunity[type] leaves a running alert untouched; type indexes a six-entry array.
        if (!immunity[type]) {
            alertTimer = duration;
        }
    }

    public void showMessage(int kind, String text) {
        message = text;
        // The message shows for 15 frames.
        messageTimer = 15;
    }

    public void restoreHealth(int amount) {
        // Healing never goes past max HP in stats[5].
        stats[4] = Math.min(stats[4] + amount, stats[5]);
    }

    public void restoreMana(int amount) {
        stats[6] = Math.min(stats[6] + amount, stats[7]);
    }

    public void recalcStats() {
        // Clamps current HP and MP after their maximums change.
        stats[4] = Math.min(stats[4], stats[5]);
        stats[6] = Math.min(stats[6], stats[7]);
    }

    public boolean canUseAction(Action action) {
        return !busy;
    }

    public void paintActor(Graphics g, int x, int y) {
        if (spriteIds != null) {
            getAnimation().drawWithTransform(g, action, anim[0], x, y, attrs[15] == 0, paletteData);
        }
        if (messageTimer > 0) {
            // The text rises 2 pixels per frame, from y-50 at timer 15 to y-78 at timer 1.
            int top = y - 50 - (15 - messageTimer) * 2;
            // A leading "$" marks a number, drawn without the "$" in a 60-pixel box centred on x.
            if (message.startsWith("$")) {
                UiForm.drawNumber(g, message.substring(1), new short[] {(short) (x - 30), (short) top, 60, 10}, 2);
            } else {
                TextRenderer.drawOutlinedString(g, message, x, top, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
            }
        }
    }

    public void saveState(DataOutputStream out) throws IOException {
        // loadState reads in the same order, attrs then stats, so the two must change together.
        Utils.writeShorts(attrs, out);
        Utils.writeInts(stats, out);
    }

    public void loadState(DataInputStream in) throws IOException {
        attrs = Utils.readShorts(in);
        stats = Utils.readInts(in);
    }

    public void setup() {
    }

    public void activate() {
    }
}
