/**
 * Chases the player when near and attacks when in reach. Spawn parameters: 16 speed, 17 HP,
 * 18 attack, 19 defence, 20 experience given.
 */
public final class Enemy extends Actor {

    private static final int SIGHT = 140;
    private static final int REACH = 26;

    public void setup() {
        // Eleven slots cover the stats indices up to 10 that Actor uses.
        stats = new int[11];
        stats[2] = attrs[16];
        stats[4] = stats[5] = attrs[17];
        stats[8] = attrs[18];
        stats[9] = attrs[19];
        stats[10] = attrs[20];
    }

    // Idle and walking: turn to the player, walk up to it and attack.
    public void executePendingAction() {
        PlayerCharacter player = world.player;
        int dx = player.getX() - getX();
        int dy = player.getY() - getY();
        // Out of sight or with the player down, the enemy falls back to idle action 0.
        if (player.hasFlag(128) || MathUtil.distance(dx, dy) > SIGHT) {
            if (attrs[3] != 0) {
                setAction((short) 0);
            }
            return;
        }
        // The larger axis picks the facing, and ties go horizontal.
        short direction = (short) (Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3));
        if (direction != attrs[15]) {
            setDirection(direction);
        }
        // Reach is a square test on both axes, not a distance.
        if (Math.abs(dx) <= REACH && Math.abs(dy) <= REACH) {
            setAction((short) 5);
        } else {
            if (attrs[3] != 1) {
                setAction((short) 1);
            }
            faceDirection(direction);
        }
    }

    public void resolveAction() {
        executePendingAction();
    }

    // Attacking: a hit frame that meets the player's hit box hits it.
    public void updateMovement() {
        PlayerCharacter player = world.player;
        // isPhaseEnd limits the player to one hit per hit frame.
        if (isPhaseEnd() && isCurrentPhase() && player.isAlive() && Utils.overlaps(getBounds(), player.getHitBox())) {
            player.attackTarget(this);
        }
        if (isAnimDone()) {
            setAction((short) 0);
        }
        // The super call applies any leftover knockback while attacking.
        super.updateMovement();
    }
}
