/*
 * Keeps one shared viewport, 240 by 320, whose corner is clamped to the world and mirrored into
 * cameraRect. The viewport either runs a scripted glide started by startMove or follows the target
 * actor within targetBounds. Camera instances act as regions: one becomes the active instance when
 * the target overlaps it, narrowing targetBounds, and leaves when the target's centre exits its
 * bounds or it is cancelled. initCamera must run first, since it allocates cameraRect and
 * defaultRect, and setInstance must run before any follow update reads targetBounds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera
  extends Actor
{
  private static short cameraX;
  private static short cameraY;
  private static short viewWidth;
  private static short viewHeight;
  /**
   * Allocated by initCamera and filled by setDefaultRect; used as the fallback for any edge whose
   * flag is not 1.
   */
  private static short[] defaultRect;
  public static short[] cameraRect;
  /**
   * Rebuilt by each setInstance call and read only by the follow path of updatePosition.
   */
  private static short[] targetBounds;
  private static Actor target;
  private static Camera instance;
  /**
   * Pixels per axis the follow path moves per call; replaced by the speed of each finished
   * scripted move.
   */
  private static int scrollSpeed = 10;
  private static boolean moving;
  private static short destX = -1;
  private static short destY = -1;
  /**
   * A value of -1 can never equal a clamped camera position, so the first glide step is never
   * taken as stuck.
   */
  private static short lastX = -1;
  private static short lastY = -1;
  private static short speed = 0;
  private static Actor movingActor;
  // Per edge: 1 = use this actor's bounds, otherwise the default rect
  private byte[] rectFlags;
  
  public final void saveState(DataOutputStream data)
    throws IOException
  {
    // State 1 is the active state set by activate, so an active region is saved as state 0.
    if (attrs[3] == 1) {
      attrs[3] = 0;
    }
    super.saveState(data);
  }
  
  public final void loadState(DataInputStream data)
    throws IOException
  {
    super.loadState(data);
  }
  
  public static void initCamera(short x, short y, short width, short height)
  {
    cameraX = 0;
    cameraY = 0;
    viewWidth = 240;
    viewHeight = 320;
    cameraRect = new short[4];
    cameraRect[0] = cameraX;
    cameraRect[1] = cameraY;
    cameraRect[2] = ((short)(cameraX + viewWidth));
    cameraRect[3] = ((short)(cameraY + viewHeight));
    defaultRect = new short[4];
    instance = null;
  }
  
  public static void setDefaultRect(int x1, int y1, int x2, int y2) {
    defaultRect[0] = 0;
    defaultRect[1] = 0;
    defaultRect[2] = ((short)(0 + x2));
    defaultRect[3] = ((short)(0 + y2));
  }
  
  public static void setInstance(Camera region, boolean snap)
  {
    instance = region;
    
    short[] bounds;
    byte[] edgeFlags;
    if (region == null) {
      bounds = defaultRect;
      edgeFlags = new byte[] { 1, 1, 1, 1 };
    } else {
      bounds = instance.getBounds();
      edgeFlags = instance.rectFlags;
    }
    // A flag other than 1 takes that edge from the default rect instead of the region's bounds.
    short x1 = edgeFlags[0] == 1 ? bounds[0] : defaultRect[0];
    short y1 = edgeFlags[2] == 1 ? bounds[1] : defaultRect[1];
    short x2 = edgeFlags[1] == 1 ? bounds[2] : defaultRect[2];
    // Edge flags cross axes: rectFlags[0] picks x1 and rectFlags[1] picks x2, but rectFlags[2]
    // picks y1 and rectFlags[3] picks y2, matching how setup loads them from attrs 17, 18,
    // 15 and 16.
    short y2 = edgeFlags[3] == 1 ? bounds[3] : defaultRect[3];
    
    // Widen the region outward by stats[25] horizontally and stats[26] vertically on both sides;
    // with no instance the default rect is used as is.
    if (instance != null) {
      x1 = (short)(x1 - instance.stats[25]);
      y1 = (short)(y1 - instance.stats[26]);
      x2 = (short)(x2 + instance.stats[25]);
      y2 = (short)(y2 + instance.stats[26]);
    }
    
    targetBounds = new short[] { x1, y1, x2, y2 };
    
    // A snap jumps straight to the new bounds; otherwise updatePosition scrolls there over later
    // calls.
    if (snap) updatePosition(true);
  }
  
  public static void startMove(Actor a, short tx, short ty, short moveSpeed) {
    moving = true;
    movingActor = a;
    // Subtracting half the view size (120, 160) puts the point (tx, ty) at the centre of the view.
    destX = ((short)(tx - 120));
    destY = ((short)(ty - 160));
    lastX = -1;
    lastY = -1;
    speed = moveSpeed;
  }
  
  public static boolean updatePosition(boolean snap)
  {
    // A scripted move overrides following; with no target and no move there is nothing to do and
    // the call reports done.
    if ((target == null) || (moving)) {
      if (!moving) return true;
      int newX = cameraX;
      int newY = cameraY;
      boolean done = false;
      
      // Stuck at the map edge: stop moving
      if ((newX == lastX) && (newY == lastY)) {
        done = true;
      }
      else {
        int dist = MathUtil.distance(destX - newX, destY - newY);
        
        // Once within one step, land exactly on the destination rather than overshoot.
        if (dist < speed) {
          done = true;
          newX = destX;
          newY = destY;
        } else {
          lastX = (short)newX;
          lastY = (short)newY;
          
          int angle = MathUtil.angle(destX - newX, -(destY - newY));
          newX += MathUtil.cosScale(speed, angle);
          // The angle is taken with y flipped upward, so the sine term is negated back into screen
          // coordinates.
          newY += -MathUtil.sinScale(speed, angle);
        }
      }
      
      setPosition((short)newX, (short)newY);
      
      if (done) {
        // Releases the actor that started the move; the glide speed then becomes the follow scroll
        // speed.
        movingActor.busy = false;
        destX = -1;
        destY = -1;
        scrollSpeed = speed;
        speed = 0;
        moving = false;
        movingActor = null;
      }
      return done;
    }
    int x = cameraX;
    int y = cameraY;
    
    int targetX = x;
    int targetY = y;
    
    short targetWorldCenterX = 0;
    short targetWorldCenterY = 0;
    
    if (target != null) {
      targetWorldCenterX = target.attrs[8];
      targetWorldCenterY = target.attrs[9];
    }
    
    if (target != null) {
      // Each case centres the target: 240 / 10 * 5 is 120 and 320 / 10 * 5 is 160, the same as
      // halving. Any other value leaves the goal at the current position.
      switch (target.attrs[15]) {
      case 0: 
        targetX = targetWorldCenterX - viewWidth / 10 * 5;
        targetY = targetWorldCenterY - viewHeight / 2;
        break;
      case 1: 
        targetX = targetWorldCenterX - viewWidth / 10 * 5;
        targetY = targetWorldCenterY - viewHeight / 2;
        break;
      case 2: 
        targetY = targetWorldCenterY - viewHeight / 10 * 5;
        targetX = targetWorldCenterX - viewWidth / 2;
        break;
      case 3: 
        targetY = targetWorldCenterY - viewHeight / 10 * 5;
        targetX = targetWorldCenterX - viewWidth / 2;
      }
    }
    
    short rx = targetBounds[0];
    short ry = targetBounds[1];
    int rWidth = targetBounds[2] - targetBounds[0];
    int rHeight = targetBounds[3] - targetBounds[1];
    
    // A region no wider than the view is centred instead: bounds 0..200 give 0 + 100 - 120 = -20,
    // which setPosition then clamps to 0.
    if (rWidth <= viewWidth) {
      targetX = rx + rWidth / 2 - viewWidth / 2;
    } else if (targetX < rx) {
      targetX = rx;
    } else if (targetX + viewWidth > rx + rWidth) {
      targetX = rx + rWidth - viewWidth;
    }
    
    if (rHeight <= viewHeight) {
      targetY = ry + rHeight / 2 - viewHeight / 2;
    } else if (targetY < ry) {
      targetY = ry;
    } else if (targetY + viewHeight > ry + rHeight) {
      targetY = ry + rHeight - viewHeight;
    }
    
    if (!snap) {
      // Steps at most scrollSpeed per axis and stops on the goal: x 100, goal 95, speed 10 gives
      // 90, corrected to 95.
      if (x > targetX) {
        x -= scrollSpeed;
        if (x < targetX) {
          x = targetX;
        }
      }
      else if (x < targetX) {
        x += scrollSpeed;
        if (x > targetX) {
          x = targetX;
        }
      }
      
      if (y > targetY) {
        y -= scrollSpeed;
        if (y < targetY) {
          y = targetY;
        }
      }
      else if (y < targetY) {
        y += scrollSpeed;
        if (y > targetY) {
          y = targetY;
        }
      }
    } else {
      x = targetX;
      y = targetY;
    }
    
    setPosition((short)x, (short)y);
    
    // Compares the values before setPosition clamps them.
    if ((x == targetX) && (y == targetY)) return true;
    return false;
  }
  
  public static void setPosition(short x, short y)
  {
    cameraX = x;
    cameraY = y;
    
    if (cameraX < 0) cameraX = 0;
    if (cameraY < 0) cameraY = 0;
    
    // The upper clamp runs after the lower one, so a world smaller than the view leaves a negative
    // corner.
    if (cameraX > (short)(World.getWidth() - viewWidth))
      cameraX = ((short)(World.getWidth() - viewWidth));
    if (cameraY > (short)(World.getHeight() - viewHeight)) {
      cameraY = ((short)(World.getHeight() - viewHeight));
    }
    
    // cameraRect is updated in place, so the array handed out by getCameraRect always shows the
    // current view.
    cameraRect[0] = cameraX;
    cameraRect[1] = cameraY;
    cameraRect[2] = ((short)(cameraX + viewWidth));
    cameraRect[3] = ((short)(cameraY + viewHeight));
  }
  
  public static int getCameraX()
  {
    return cameraX;
  }
  
  public static int getCameraY()
  {
    return cameraY;
  }
  
  public static short[] getCameraRect() {
    return cameraRect;
  }
  
  public static boolean setTarget(Actor a, boolean snap)
  {
    if (a != target) {
      target = a;
    }
    
    // A new target may lie outside the active region, which then detaches itself.
    if (instance != null) {
      instance.validateTarget();
    }
    
    if (snap) {
      updatePosition(true);
      return true;
    }
    return false;
  }
  
  public final void setup()
  {
    stats = new int[27];
    // stats[23] and stats[24] are flag indices set on activation and on detach, a negative index
    // meaning none; stats[25] and stats[26] are the margins setInstance adds.
    stats[23] = attrs[19];
    stats[24] = attrs[20];
    stats[25] = attrs[21];
    stats[26] = attrs[22];
    
    rectFlags = new byte[4];
    rectFlags[0] = ((byte)attrs[17]);
    rectFlags[1] = ((byte)attrs[18]);
    rectFlags[2] = ((byte)attrs[15]);
    rectFlags[3] = ((byte)attrs[16]);
  }
  
  public final void onReset()
  {
  }
  
  public final void setState(short newState) {
    oldState = attrs[3];
    attrs[3] = newState;
    stateTimer = 0;
    stateChanged = true;
    
    switch (newState) {
    // Entering state 8 rewinds the animation and, if introPending is set, starts introTimer at 50
    // and sets Game.frameDelay to 10.
    case 8: 
      setFrame((short)0);
      if (introPending) {
        introTimer = 50;
        Game.frameDelay = 10L;
      }
      break;
    }
    
    state = newState;
    previousState = oldState;
  }
  
  public final void activate() {
    // Only one region is active at a time, and a region only activates once a target exists and
    // overlaps it.
    if ((target == null) || (instance != null) || (!overlaps(target)))
      return;
    // No snap here, so the view scrolls into the region's bounds.
    setInstance(this, false);
    setState((short)1);
    
    if (stats[23] >= 0) {
      Game.flags[stats[23]] = 1;
    }
  }
  
  public final void validateTarget() {
    if (target == null) {
      return;
    }
    short[] r = getBounds();
    // attrs[8] and attrs[9] are the same target point the follow path centres on.
    boolean onScreen = MathUtil.pointInRect(target.attrs[8], target.attrs[9], r[0], r[1], r[2], r[3]);
    
    if (!onScreen) {
      detach();
      setState((short)0);
    }
  }
  
  public final void cancel() {
    detach();
    setState((short)3);
  }
  
  private void detach() {
    // With no instance every edge flag is 1, so the bounds fall back to the whole default rect.
    setInstance(null, false);
    if (stats[24] >= 0) {
      Game.flags[stats[24]] = 1;
    }
  }
}
