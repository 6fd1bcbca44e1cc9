/*
 * Holds one map's actors in a fixed 32-slot array with three index lists and drives them each
 * frame. The constructor stores the map size in statics shared by every World and passes it to
 * Camera's setup calls. update runs players, then enemies, then activate on all actors, moves the
 * camera to the player and compacts the lists with cleanup. paint draws a gridded ground and the
 * actors ordered by attrs[9].
 */
import javax.microedition.lcdui.Graphics;

/**
 * One map: its actors, kept in actors and listed by index in actorOrder (all), otherOrder
 * (enemies) and playerOrder (the player's side).
 */
public final class World {

    /**
     * Static, so getWidth and getHeight report the most recently constructed World.
     */
    private static int width;
    private static int height;

    /**
     * Slots are fixed: with 32 live actors, addActor's search runs off the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public Actor[] actors = new Actor[32];
    public int[] actorOrder = new int[32];
    public int actorCount;
    public int[] otherOrder = new int[32];
    public int otherCount;
    public int[] playerOrder = new int[32];
    public int playerCount;
    public short[] bounds;
    public Animation[] frameRenderers;
    public int rendererIndex;
    public int menuIndex;
    public boolean menuFlag;
    public int frameRate = 100;
    public PlayerCharacter player;

    public World(int width, int height) {
        World.width = width;
        World.height = height;
        frameRenderers = GameData.animations;
        Camera.initCamera((short) 0, (short) 0, (short) width, (short) height);
        Camera.setDefaultRect(0, 0, width, height);
        Camera.setInstance(null, false);
        // The same array as Camera.cameraRect, not a copy.
        bounds = Camera.cameraRect;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    // Type 0 player, 1 enemy, 2 camera region.
    public Actor spawn(short[] params) {
        // params[0] picks the type, and any value other than 0 or 1 makes a Camera.
        Actor actor;
        switch (params[0]) {
        case 0:
            actor = new PlayerCharacter();
            break;
        case 1:
            actor = new Enemy();
            break;
        default:
            actor = new Camera();
            break;
        }
        actor.attrs = new short[params.length];
        System.arraycopy(params, 0, actor.attrs, 0, params.length);
        // A negative params[1] leaves spriteIds unset; otherwise params[1] and params[4] fill
        // slots 0 and 6.
        if (params[1] >= 0) {
            actor.spriteIds = new short[7];
            actor.spriteIds[0] = params[1];
            actor.spriteIds[6] = params[4];
        }
        actor.setup();
        actor.setAction(actor.attrs[3]);
        return actor;
    }

    public void addActor(Actor actor) {
        int index = 0;
        // Takes the first free slot, so slots freed by cleanup are reused.
        while (actors[index] != null) {
            index++;
        }
        actors[index] = actor;
        actorOrder[actorCount++] = index;
        // Camera regions go only into actorOrder, and player becomes the latest PlayerCharacter
        // added.
        if (actor instanceof Enemy) {
            otherOrder[otherCount++] = index;
        } else if (actor instanceof PlayerCharacter) {
            playerOrder[playerCount++] = index;
            player = (PlayerCharacter) actor;
        }
    }

    // Drops the dead: actors other than the player that were flagged 128.
    public void cleanup() {
        // Empties each used slot and re-adds survivors in their actorOrder order, which packs them
        // low: with the player in 0, a flagged enemy in 1 and a live enemy in 2, the live enemy
        // moves to slot 1.
        int count = actorCount;
        actorCount = otherCount = playerCount = 0;
        for (int i = 0; i < count; i++) {
            Actor actor = actors[actorOrder[i]];
            actors[actorOrder[i]] = null;
            // The player is kept even when flagged.
            if (actor == player || !actor.hasFlag(128)) {
                addActor(actor);
            }
        }
    }

    public void update() {
        // Players update before enemies, activate runs for every actor including camera regions,
        // and cleanup comes last, so actors flagged during this call are removed in it.
        for (int i = 0; i < playerCount; i++) {
            actors[playerOrder[i]].update();
        }
        for (int i = 0; i < otherCount; i++) {
            actors[otherOrder[i]].update();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[actorOrder[i]].activate();
        }
        Camera.setTarget(player, false);
        Camera.updatePosition(false);
        cleanup();
    }

    // A plain ground with a grid, then the actors from the top down.
    public void paint(Graphics g) {
        int cx = Camera.getCameraX();
        int cy = Camera.getCameraY();
        g.setClip(0, 0, 240, 320);
        g.setColor(0x3C6E28);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x4A7F34);
        // Lines every 40 px shift with the camera so the grid scrolls: camera x 50 puts the first
        // line at 30.
        for (int x = 40 - cx % 40; x < 240; x += 40) {
            g.drawLine(x, 0, x, 320);
        }
        for (int y = 40 - cy % 40; y < 320; y += 40) {
            g.drawLine(0, y, 240, y);
        }
        // Insertion sort on attrs[9] that moves only past strictly greater keys, so equal keys
        // keep their actorOrder order, and higher values are painted later, over lower ones.
        int[] order = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            int j = i;
            while (j > 0 && actors[order[j - 1]].attrs[9] > actors[actorOrder[i]].attrs[9]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = actorOrder[i];
        }
        for (int i = 0; i < actorCount; i++) {
            // World position minus camera gives screen position.
            actors[order[i]].paintActor(g, actors[order[i]].getX() - cx, actors[order[i]].getY() - cy);
        }
    }
}
