/*
 * Drives the player-controlled actor. Each tick, updateAi turns key state into pendingAction and
 * pendingDirection. executePendingAction, resolveAction and updateMovement then turn these into
 * actions, attack phases and skill effects. checkCollision applies hits to other actors through
 * their attackTarget. Stats live in the inherited stats array: setLevel builds levels from a cubic
 * table curve, equipment and consumables add item stats through Item.STAT_INDEX, and activateSkill
 * adds timed skill bonuses that deactivateSkill removes. Bag and storage are Hashtables keyed by
 * the item id as a string. save and load handle the same field sequence, so they must change
 * together, and paintSkillIcons needs initSkillIcons to have run first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Actor {
   // 玩家角色类
   // 处理玩家输入、技能和物品交互

   private static short[][] frameTable = {
      {0, 0, 1, 2},
      {3, 3, 4, 5},
      {0, 0, 1, 2},
      {0, 0, 1, 2},
      {3, 3, 4, 5},
      {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17},
      {18, 18, 19, 20},
      {0, 0, 1, 2},
      {21, 21, 22, 23},
      {3, 3, 4, 5}
   };

   /**
    * Counts the ticks in which input is processed. Every 12th such tick, updateAi applies
    * regeneration; the count is also saved and loaded.
    */
   private int tickCounter;
   /**
    * The action chosen from input this tick, where -1 means none. updateAi resets it each tick
    * before reading keys.
    */
   private short pendingAction;
   /**
    * The direction requested this tick, 0 to 3 as attrs[15] uses it, where -1 means keep the
    * current facing.
    */
   private short pendingDirection;
   /**
    * Set on level-up and cleared by paintActor once the level-up animation's pose returns to 0,0.
    */
   private boolean showLevelUp;
   private short[] levelUpPose = new short[2];
   /**
    * While set, executePendingAction and updateMovement drop every pending action except 1 and 3,
    * and applyFrameTable stops changing the frame. It is static and is written to and read from
    * the save.
    */
   private static boolean lockedState;
   /**
    * When set, gainExperience doubles the experience taken from a defeated enemy.
    */
   public static boolean doubleExp = false;
   /**
    * Values are short arrays whose last two entries are unit stats and whose other entries are
    * spawn parameters (see respawnSavedUnits). Keys must be numeric strings, because save parses
    * them with Integer.parseInt.
    */
   public Hashtable savedPositions = new Hashtable();
   public int saveSlot = 0; // 槽位
   private short[] effectPose = new short[2];
   /**
    * Shared by the three alert commands (actions 12, 13 and 14). Each sets it to 180, and updateAi
    * decrements it by one per tick while it is positive.
    */
   public int skillCooldown; // 全局技能冷却/持续计数
   private boolean attackReady = false;
   /**
    * Maps row i of the level curve table to a stat slot, where -1 means the row is not applied.
    * The entries 5, 7, 8, 9 and 23 are the slots setLevel updates, including the level-up
    * threshold in stats[23].
    */
   private static final short[] statIndexMap = {
      -1,
      -1,
      5,
      -1,
      7,
      8,
      9,
      -1,
      -1,
      -1,
      -1,
      23
   };
   /**
    * Filled with -1 by initStats.
    */
   private short[] slotIds = new short[15];
   /**
    * Key masks for the four skill shortcuts. In updateAi, mask i selects equippedSkillSlots[i].
    */
   private static int[] skillFlagMasks = {32, 64, 256, 512};
   /**
    * Holds four values written by saveSkillSlots. loadSkillSlots overwrites an entry only when the
    * stored value is non-negative.
    */
   private static int[] skillCooldownSaves = new int[4];
   /**
    * The skill slot assigned to each shortcut key and icon position, where -1 means empty.
    */
   private static int[] equippedSkillSlots = {0, 1, 2, 3};
   private static short[][] skillIconRects;
   /**
    * Animation ids used to draw the three effect overlays, indexed by effect index.
    */
   private static short[] skillIds = {0, 1, 2};
   /**
    * True while the stat bonus of effect i is applied. deactivateSkill checks it so a bonus is
    * removed at most once.
    */
   public boolean[] skillActive = new boolean[3];
   /**
    * True while the animation of effect i is still playing. It is kept apart from skillActive
    * because the animation can end before or after the bonus does.
    */
   private boolean[] effectActive = new boolean[3];
   /**
    * Remaining ticks of each effect's stat bonus. They keep counting below zero after expiry,
    * which is harmless because deactivateSkill only subtracts while skillActive is set.
    */
   public int[] effectTimers = new int[3];
   /**
    * The exact amount each effect added to stats, stored so that removal takes back the same
    * amount even if the skill value changes meanwhile.
    */
   public short[] effectValues = new short[3];
   private short[][] effectPoses = new short[3][2];
   /**
    * Static type id of the last actor that hit the player. updateIdle reads it to choose attackAlt
    * for type 2 and attackNormal otherwise.
    */
   private static byte hitType = 0;
   /**
    * Per-slot cooldown in ticks, set by castSkill and counted down in updateAi. paintSkillIcons
    * also reads it for the shading overlay.
    */
   private int[] skillCooldownTimers = new int[4];
   /**
    * Items keyed by String.valueOf(item id). values[2] is the count.
    */
   public Hashtable bagItems = new Hashtable();
   public Hashtable storageItems = new Hashtable();

   /**
    * Clamps the new total to 0..999999; for example, 999990 + 50 stores 999999. It always returns
    * true.
    */
   public final boolean addGold(int amount) {
      int gold = this.getGold();
      gold += amount;
      if (gold > 999999) {
         gold = 999999;
      } else if (gold < 0) {
         gold = 0;
      }

      this.stats[11] = gold;
      return true;
   }

   /**
    * Morale in stats[56] is clamped to 0..99.
    */
   public final boolean addMorale(int amount) {
      this.stats[56] += amount;
      if (this.stats[56] > 99) {
         this.stats[56] = 99;
      } else if (this.stats[56] < 0) {
         this.stats[56] = 0;
      }

      return true;
   }

   /**
    * Re-creates every unit stored in savedPositions next to the player. For a 6-entry array, the
    * first 4 shorts go to world.spawn, entry 4 goes to stats[45] and entry 5 goes to stats[47].
    */
   public final void respawnSavedUnits() {
      Enumeration keys = this.savedPositions.keys();

      while (keys.hasMoreElements()) {
         Object key = keys.nextElement();
         short[] unitData = (short[])this.savedPositions.get(key);
         // The last two entries are not spawn parameters, so the copy stops two short of the end.
         short[] params = new short[unitData.length - 2];
         System.arraycopy(unitData, 0, params, 0, params.length);
         Actor actor = world.spawn(params);
         actor.stats[45] = unitData[params.length];
         actor.stats[47] = unitData[params.length + 1];
         // Flag 4 also makes alertAllies treat the unit as in range whatever its position.
         actor.setFlag(16);
         actor.setFlag(8);
         actor.setFlag(4);
         // The unit is placed at a random offset from the player's position in attrs[8]/attrs[9]
         // and faces the player's direction.
         short x = (short)(this.attrs[8] + Utils.randomInt(8));
         short y = (short)(this.attrs[9] + Utils.randomInt(8));
         actor.setPosition(x, y);
         actor.setDirection(this.attrs[15]);
         world.addActor(actor);
         world.cleanup();
      }
   }

   public final int getGold() {
      return this.stats[11];
   }

   /**
    * Builds a fresh 59-slot stats array from attrs and fixed starting values, then applies the
    * level-1 curve. It must run before anything else reads stats.
    */
   public final void initStats() {
      this.stats = new int[59];
      this.stats[2] = this.attrs[16];
      this.stats[34] = this.attrs[19];
      this.stats[10] = 0;
      this.stats[3] = this.attrs[17];
      this.stats[21] = this.attrs[18];
      // Slots 25 to 30 hold the equipped item ids, with -1 meaning an empty slot. equipItem,
      // unequipSlot, isEquipped and the item toggle in executePendingAction all depend on this.
      this.stats[26] = -1;
      this.stats[27] = -1;
      this.stats[28] = -1;
      this.stats[29] = -1;
      this.stats[25] = -1;
      this.stats[30] = -1;
      this.stats[31] = 0;
      this.stats[32] = 0;
      this.stats[33] = 5;
      this.stats[38] = 100;
      this.stats[12] = 0;
      this.stats[13] = 0;
      this.stats[14] = 0;
      this.stats[18] = 0;
      this.stats[19] = 0;
      this.stats[20] = 0;
      this.stats[15] = 0;
      this.stats[16] = 0;
      this.stats[17] = 0;
      // stats[41] is a gauge capped at stats[42]. It rises by 2 when the player is hit and by 8
      // when a target hit in checkCollision is flagged 128.
      this.stats[41] = 100;
      this.stats[42] = 100;
      this.stats[46] = this.stats[48] = 3;
      // Passing true skips subtracting the previous level's curve, which a newly zeroed array must
      // not have taken off.
      this.setLevel((short)1, true);

      for (int i = 0; i < this.slotIds.length; i++) {
         this.slotIds[i] = -1;
      }

      this.stats[35] = this.attrs[20];
      this.stats[36] = 0;
      this.stats[37] = 15;
      this.stats[40] = -1;
      this.stats[57] = 2;
      this.stats[58] = 0;
   }

   public final void setEffectId(int id) {
      this.stats[40] = id;
   }

   /**
    * Draws the effect overlays and any one-shot effect before the actor itself, so they appear
    * beneath it, and draws the level-up animation after it, on top.
    */
   public final void paintActor(Graphics g, int x, int y) {
      for (int i = 0; i < 3; i++) {
         if (this.effectActive[i]) {
            // The overlays use the renderer chosen by world.rendererIndex, while the one-shot and
            // level-up animations always use renderer 0.
            Animation renderer = world.frameRenderers[world.rendererIndex];
            renderer.advanceFrame(skillIds[i], this.effectPoses[i]);
            // An effect whose pose comes back empty has finished playing, so it is switched off
            // rather than drawn.
            if (isEmptyPose(this.effectPoses[i])) {
               this.effectActive[i] = false;
            } else {
               renderer.drawFrame(g, skillIds[i], this.effectPoses[i][0], x, y, false);
            }
         }
      }

      // stats[40] holds a one-shot effect id. It drops to -1 once its pose reads 0,0, which means
      // the animation has ended.
      if (this.stats[40] >= 0) {
         Animation renderer = world.frameRenderers[0];
         renderer.advanceFrame((short)this.stats[40], this.effectPose);
         if (this.effectPose[0] == 0 && this.effectPose[1] == 0) {
            this.stats[40] = -1;
         } else {
            renderer.drawFrame(g, this.stats[40], this.effectPose[0], x, y, false);
         }
      }

      super.paintActor(g, x, y);
      if (this.showLevelUp) {
         Animation rendererLevel = world.frameRenderers[0];
         rendererLevel.advanceFrame((short)27, this.levelUpPose);
         if (this.levelUpPose[0] == 0 && this.levelUpPose[1] == 0) {
            this.showLevelUp = false;
         } else {
            rendererLevel.drawFrame(g, 27, this.levelUpPose[0], x, y, false);
         }
      }
   }

   /**
    * Works on stats[24] and clamps the total to 0..999999. This is separate from the level
    * progress in stats[10] used by checkLevelUp.
    */
   public final boolean addExp(int amount) {
      int exp = this.getExp();
      exp += amount;
      if (exp > 999999) {
         exp = 999999;
      } else if (exp < 0) {
         exp = 0;
      }

      this.stats[24] = exp;
      return true;
   }

   public final int getExp() {
      return this.stats[24];
   }

   /**
    * Called when this player is hit by attacker. The player cannot be hit during attack phases 1
    * and 2 of state 5, and reacts only in states 0, 1, 3, 5 and 9. With bit 4096 of attrs[2] set,
    * damage and reaction are skipped, but the gauge still rises and true is returned.
    */
   public final boolean attackTarget(Actor attacker) {
      if (this.attrs[3] == 5 && (this.phase == 1 || this.phase == 2)) {
         return false;
      } else {
         switch (this.attrs[3]) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 9:
               if ((this.attrs[2] & 4096) != 4096) {
                  // Damage comes from the attacker's stats[8] against this player's stats[9]. A
                  // positive value shows as a floating negative number.
                  int value = this.getAttackValue(attacker.stats[8], this.stats[9]);
                  if (value > 0) {
                     this.showMessage(0, "$" + String.valueOf(-value));
                  }

                  // An actor already flagged 128 goes straight to action 8. Otherwise it takes the
                  // attacker's facing as its knockback direction and enters action 6.
                  if (this.hasFlag(128)) {
                     this.setAction((short)8);
                  } else {
                     this.targetDirection = attacker.attrs[15];
                     // hitType is static. It stores the attacker's type so that updateIdle can
                     // choose between attackAlt and attackNormal.
                     hitType = (byte)attacker.getTypeId();
                     this.applyHit(attacker, hitType);
                     this.setAction((short)6);
                  }
               }

               this.stats[41] += 2;
               this.stats[41] = Math.min(this.stats[41], this.stats[42]);
               return true;
            default:
               return false;
         }
      }
   }

   /**
    * Allows an action only in states 0, 1, 3, 5 and 9, and there defers to the superclass check.
    */
   public final boolean canUseAction(Action action) {
      return this.attrs[3] != 0 && this.attrs[3] != 1 && this.attrs[3] != 9 && this.attrs[3] != 3 && this.attrs[3] != 5 ? false : super.canUseAction(action);
   }

   /**
    * Any new action clears attackReady and marks the turn done, so collision checks in progress do
    * not carry over.
    */
   public final void setAction(short action) {
      super.setAction(action);
      this.attackReady = false;
      this.turnDone = true;
   }

   /**
    * The frame group is the attack phase in state 5, the subPhase in state 6, and 0 otherwise. The
    * frame is then picked from frameTable with the current direction in attrs[15].
    */
   public final void applyFrameTable() {
      byte index = 0;
      switch (this.attrs[3]) {
         case 5:
            index = this.phase;
            break;
         case 6:
            index = this.subPhase;
      }

      if (!lockedState) {
         super.setFrame(frameTable[this.attrs[3]][(index << 2) + this.attrs[15]]);
      }
   }

   /**
    * Runs once per tick. It auto-uses potions, ticks effect and cooldown timers, regenerates, and
    * reads input into pendingAction/pendingDirection. It then hands over to the superclass and
    * handles states 9 and 10 itself.
    */
   public final boolean updateAi() {
      // When current HP (stats[4]) is at or below 30% of its maximum (stats[5]), it tries storage
      // items 8 and then 9. The empty loop body means it stops at the first one consumed. For
      // example, with a maximum of 200, this fires at 60 or less.
      if (this.stats[4] <= this.stats[5] * 30 / 100) {
         for (int i = 8; i <= 9 && !this.takeFromStorage(Item.find((short)1, (short)i)); i++) {
         }
      }

      // The same rule applies to stats[6] against stats[7], using items 10 and 11.
      if (this.stats[6] <= this.stats[7] * 30 / 100) {
         for (int i = 10; i <= 11 && !this.takeFromStorage(Item.find((short)1, (short)i)); i++) {
         }
      }

      // An effect whose timer has run out loses its bonus. Deactivation is checked before the
      // decrement, so a bonus set to 3 ticks lasts through three calls.
      for (int i = 0; i < 3; i++) {
         if (this.effectTimers[i] <= 0) {
            this.deactivateSkill((short)i);
         }

         this.effectTimers[i]--;
      }

      if (this.skillCooldown > 0) {
         this.skillCooldown--;
      }

      for (int i = 0; i < this.skillCooldownTimers.length; i++) {
         if (this.skillCooldownTimers[i] > 0) {
            this.skillCooldownTimers[i]--;
         }
      }

      // Input and regeneration are skipped while flag 128 or 256 is set.
      if (!this.hasFlag(128) && !this.hasFlag(256)) {
         this.tickCounter++;
         if (this.tickCounter % 12 == 0) {
            this.restoreHealth(this.stats[31]);
            this.restoreMana(this.stats[32]);
         }

         this.pendingAction = -1;
         // Bit 8192 of attrs[2] or immunity[2] blocks all input for this tick, leaving both
         // pending values at -1.
         if ((this.attrs[2] & 8192) != 8192 && !this.immunity[2]) {
            this.pendingDirection = -1;
            int shortcut = -1;

            // The first held shortcut key that has a slot assigned wins. In the chains below, the
            // skill is cast only when no movement or command key applies.
            for (int i = 0; i < skillFlagMasks.length; i++) {
               if (KeyInput.isHeld(skillFlagMasks[i]) && equippedSkillSlots[i] >= 0) {
                  shortcut = equippedSkillSlots[i];
                  break;
               }
            }

            // In state 0, the command keys come first, then releases (action 2 toward a
            // direction), then presses (action 1). Keys that are only held change just the facing.
            // Key bits 1, 2, 4 and 8 map to directions 2, 3, 0 and 1.
            switch (this.attrs[3]) {
               case 0:
                  if (KeyInput.isHeld(16)) {
                     this.pendingAction = 13;
                     this.pendingDirection = this.attrs[15];
                  } else if (KeyInput.isHeld(2048)) {
                     this.pendingAction = 12;
                     this.pendingDirection = this.attrs[15];
                  } else if (KeyInput.isHeld(1024)) {
                     this.pendingAction = 14;
                     this.pendingDirection = this.attrs[15];
                  } else if (KeyInput.isHeld(16384) || KeyInput.isPressed(16384)) {
                     this.pendingAction = 3;
                     this.pendingDirection = this.attrs[15];
                  } else if (KeyInput.isReleased(1)) {
                     this.pendingAction = 2;
                     this.pendingDirection = 2;
                  } else if (KeyInput.isReleased(2)) {
                     this.pendingAction = 2;
                     this.pendingDirection = 3;
                  } else if (KeyInput.isReleased(4)) {
                     this.pendingAction = 2;
                     this.pendingDirection = 0;
                  } else if (KeyInput.isReleased(8)) {
                     this.pendingAction = 2;
                     this.pendingDirection = 1;
                  } else if (KeyInput.isPressed(1)) {
                     this.pendingAction = 1;
                     this.pendingDirection = 2;
                  } else if (KeyInput.isPressed(2)) {
                     this.pendingAction = 1;
                     this.pendingDirection = 3;
                  } else if (KeyInput.isPressed(4)) {
                     this.pendingAction = 1;
                     this.pendingDirection = 0;
                  } else if (KeyInput.isPressed(8)) {
                     this.pendingAction = 1;
                     this.pendingDirection = 1;
                  } else if (KeyInput.isHeld(1)) {
                     this.pendingDirection = 2;
                  } else if (KeyInput.isHeld(2)) {
                     this.pendingDirection = 3;
                  } else if (KeyInput.isHeld(4)) {
                     this.pendingDirection = 0;
                  } else if (KeyInput.isHeld(8)) {
                     this.pendingDirection = 1;
                  } else if (shortcut >= 0) {
                     this.castSkill(shortcut);
                  }
                  break;
               case 1:
                  // In state 1, key 128 or 16384 starts an attack in the current facing. Otherwise
                  // a fresh press starts a move.
                  if (!KeyInput.isHeld(128) && !KeyInput.isHeld(16384)) {
                     if (KeyInput.isPressed(1)) {
                        this.pendingAction = 1;
                        this.pendingDirection = 2;
                     } else if (KeyInput.isPressed(2)) {
                        this.pendingAction = 1;
                        this.pendingDirection = 3;
                     } else if (KeyInput.isPressed(4)) {
                        this.pendingAction = 1;
                        this.pendingDirection = 0;
                     } else if (KeyInput.isPressed(8)) {
                        this.pendingAction = 1;
                        this.pendingDirection = 1;
                     } else if (shortcut >= 0) {
                        this.castSkill(shortcut);
                     }
                  } else {
                     this.pendingAction = 3;
                     this.pendingDirection = this.attrs[15];
                  }
                  break;
               case 5:
                  // During phase 0 of state 5, held keys turn the player in place.
                  if (this.phase == 0) {
                     if (KeyInput.isHeld(1)) {
                        this.pendingDirection = 2;
                     } else if (KeyInput.isHeld(2)) {
                        this.pendingDirection = 3;
                     } else if (KeyInput.isHeld(8)) {
                        this.pendingDirection = 1;
                     } else if (KeyInput.isHeld(4)) {
                        this.pendingDirection = 0;
                     } else if (shortcut >= 0) {
                        this.castSkill(shortcut);
                     }

                     if (this.attrs[15] != this.pendingDirection && this.pendingDirection != -1) {
                        // The velocity is saved and restored around setDirection, so whatever
                        // setDirection does to velocity is undone and any movement in progress
                        // continues.
                        short oldX = this.velocity[1];
                        short oldY = this.velocity[0];
                        this.setDirection(this.pendingDirection);
                        this.velocity[1] = oldX;
                        this.velocity[0] = oldY;
                     }
                  }
            }

            // While key 16 is held, world.menuIndex cycles between 0 and 1, and world.menuFlag is
            // cleared either way.
            if (KeyInput.isHeld(16)) {
               if (++world.menuIndex > 1) {
                  world.menuIndex = 0;
               }

               switch (world.menuIndex) {
                  case 0:
                     world.menuFlag = false;
                     break;
                  case 1:
                     world.menuFlag = false;
               }
            }
         }
      }

      // When the superclass handles the tick, the player's own state handling is skipped.
      if (super.updateAi()) {
         return true;
      } else {
         switch (this.attrs[3]) {
            case 9:
               this.frameCount++;
               switch (this.pendingAction) {
                  case 3:
                     if (!this.hasFlag(16384)) {
                        this.phase = 0;
                        this.setAction((short)5);
                     }
               }

               if (this.pendingDirection != -1 && this.attrs[15] != this.pendingDirection) {
                  this.setDirection(this.pendingDirection);
               }

               if (this.pendingAction == -1 && this.isAnimDone()) {
                  this.setAction((short)0);
               }

               // At a phase end, stats[2] is replaced by getDamage() only for the faceDirection
               // call and then restored, so that call works with the damage value.
               if (this.isPhaseEnd()) {
                  int damage = this.getDamage();
                  int oldValue = this.stats[2];
                  this.stats[2] = damage;
                  this.faceDirection(this.attrs[15]);
                  this.stats[2] = oldValue;
                  if (this.isCurrentPhase()) {
                     this.turnDone = this.checkCollision();
                  }
               }

               return true;
            case 10:
               // Once the state-10 animation ends, the player returns to action 0. The case then
               // falls into default and returns false.
               if (this.isAnimDone()) {
                  this.setAction((short)0);
               }
            default:
               return false;
         }
      }
   }

   /**
    * Sets flag 128, which stops input in updateAi, and opens a type 2 dialog whose text offers to
    * revive the hero on the spot.
    */
   public final void updateFrame() {
      this.setFlag(128);
      dialog.type = 2;
      dialog.title = "《雇佣兵传奇|原地复活》";
      dialog.text = "原地复活:实现主角原地复活功能!";
      dialog.show((byte)1, false);
   }

   /**
    * Turns the pending input from updateAi into an action. Actions 5, 6, 7 and 10 come from
    * castSkill. Actions 6, 7 and 10 also start effects 0, 1 and 2 through skills 1, 2 and 3. Every
    * attack is refused while flag 16384 is set or lockedState holds.
    */
   public final void executePendingAction() {
      if (this.pendingDirection != -1 && this.attrs[15] != this.pendingDirection) {
         this.setDirection(this.pendingDirection);
      }

      if (lockedState && this.pendingAction != 1 && this.pendingAction != 3) {
         this.pendingAction = -1;
      }

      switch (this.pendingAction) {
         case 1:
            this.setAction((short)1);
            break;
         case 2:
            this.setAction((short)9);
            break;
         case 3:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 0;
               this.setAction((short)5);
            }
            break;
         case 5:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 1;
               this.setAction((short)5);
            }
            break;
         case 6:
            if (!this.hasFlag(16384) && !lockedState) {
               this.activateSkill((short)1, (short)0);
               this.phase = 2;
               this.setAction((short)5);
            }
            break;
         case 7:
            if (!this.hasFlag(16384) && !lockedState) {
               this.activateSkill((short)2, (short)1);
               this.phase = 2;
               this.setAction((short)5);
            }
            break;
         case 10:
            if (!this.hasFlag(16384) && !lockedState) {
               this.activateSkill((short)3, (short)2);
               this.phase = 2;
               this.setAction((short)5);
            }
            break;
         // Toggles the item whose id is in stats[30], with attrs[6] == 1 meaning off. Type 37
         // items switch on into mode 3 and other items into mode 2. A second use while in that
         // mode switches the item back to 1.
         case 11:
            // Flag 32768 or an empty item slot (-1) makes the toggle do nothing.
            if (!this.hasFlag(32768) && this.stats[30] != -1) {
               Item item = (Item)this.bagItems.get(String.valueOf(this.stats[30]));
               short itemMode = this.attrs[6];
               switch (item.getType()) {
                  case 37:
                     if (this.attrs[6] == 1) {
                        this.useItem((short)3);
                     } else if (this.attrs[6] == 3) {
                        this.attrs[6] = 1;
                     }
                     break;
                  default:
                     if (this.attrs[6] == 1) {
                        this.useItem((short)2);
                     } else if (this.attrs[6] == 2) {
                        this.attrs[6] = 1;
                     }
               }

               // Turning the item off takes back the stats that useItem added.
               if (this.attrs[6] == 1 && itemMode != 1) {
                  short[] itemStats = item.getStats();

                  for (int i = 0; i < itemStats.length; i++) {
                     if (itemStats[i] != 0 && Item.STAT_INDEX[i] != -1) {
                        this.stats[Item.STAT_INDEX[i]] -= itemStats[i];
                     }
                  }

                  this.recalcStats();
               }

               this.setAction((short)0);
            }
            break;
         case 12:
            // The three alert commands share skillCooldown at 180 ticks. Each also records its
            // kind in stats[58] and in GameMenu.shakeIndex.
            if (!this.immunity[3] && this.skillCooldown <= 0) {
               this.stats[58] = 2;
               GameMenu.shaking = true;
               GameMenu.shakeIndex = 2;
               this.setAlert((byte)3, 100, (short)2);
               this.alertAllies((byte)3, 100, (short)2);
               this.skillCooldown = 180;
            }
            break;
         case 13:
            if (!this.immunity[5] && this.skillCooldown <= 0) {
               this.stats[58] = 1;
               GameMenu.shaking = true;
               GameMenu.shakeIndex = 1;
               this.setAlert((byte)5, 100, (short)15);
               this.alertAllies((byte)5, 100, (short)15);
               this.skillCooldown = 180;
            }
            break;
         case 14:
            // Action 14 uses the same cooldown and alert pattern, with type 4, through summonUnit.
            this.summonUnit();
      }
   }

   /**
    * Applies alert type 4 with duration 15 to the player and qualifying enemies, records 0 in
    * stats[58] and GameMenu.shakeIndex, and starts the shared 180-tick cooldown. immunity[4] or a
    * running cooldown blocks it.
    */
   public final void summonUnit() {
      if (!this.immunity[4] && this.skillCooldown <= 0) {
         this.stats[58] = 0;
         GameMenu.shaking = true;
         GameMenu.shakeIndex = 0;
         this.setAlert((byte)4, 100, (short)15);
         this.alertAllies((byte)4, 100, (short)15);
         this.skillCooldown = 180;
      }
   }

   /**
    * Walks world.actorOrder from the end and alerts each living Enemy other than this one that is
    * not immune to type. An enemy counts as in range if it has flag 4 (as respawned units do) or
    * if its position lies inside world.bounds. The priority argument is not used; 100 is always
    * passed on.
    */
   private void alertAllies(byte type, int priority, short duration) {
      int idx = world.actorCount;

      while (--idx >= 0) {
         Actor actor = world.actors[world.actorOrder[idx]];
         if (actor != null && actor != this && actor.isAlive() && actor instanceof Enemy) {
            boolean inRange = actor.hasFlag(4)
               || MathUtil.pointInRect(
                  actor.attrs[8],
                  actor.attrs[9],
                  world.bounds[0],
                  world.bounds[1],
                  world.bounds[2],
                  world.bounds[3]
               );
            if (inRange && !actor.immunity[type]) {
               actor.setAlert(type, 100, duration);
            }
         }
      }
   }

   /**
    * Switches the item in stats[30] on as itemType and adds each nonzero item stat to the stat
    * slot named by Item.STAT_INDEX. Entries mapped to -1 are skipped.
    */
   private void useItem(short itemType) {
      if (!this.hasFlag(32768) && this.stats[30] != -1) {
         // Item stats are added to stats here; case 11 takes them back when the item is turned off.
         this.attrs[6] = itemType;
         Item item = (Item)this.bagItems.get(String.valueOf(this.stats[30]));
         short[] itemStats = item.getStats();

         for (int i = 0; i < itemStats.length; i++) {
            if (itemStats[i] != 0 && Item.STAT_INDEX[i] != -1) {
               this.stats[Item.STAT_INDEX[i]] += itemStats[i];
            }
         }

         this.setAction((short)0);
      }
   }

   /**
    * With no pending action it returns to action 0, and a pending attack starts phase 0 unless
    * flag 16384 forbids attacks. In state 1, any requested turn is applied and then passed to
    * faceDirection.
    */
   public final void resolveAction() {
      switch (this.pendingAction) {
         case -1:
            this.setAction((short)0);
            break;
         case 3:
            if (!this.hasFlag(16384)) {
               this.phase = 0;
               this.setAction((short)5);
            }
      }

      if (this.attrs[3] == 1) {
         if (this.pendingDirection != -1 && this.attrs[15] != this.pendingDirection) {
            this.setDirection(this.pendingDirection);
         }

         this.faceDirection(this.attrs[15]);
      }
   }

   public final void refreshFrame() {
      this.refresh();
   }

   /**
    * Advances an attack in progress. Skill actions queued during it restart state 5 in the skill's
    * phase and return at once. Unlike executePendingAction, these cases only set the phase; no
    * effect is activated here.
    */
   public final void updateMovement() {
      this.frameCount++;
      if (lockedState) {
         this.pendingAction = -1;
      }

      if (this.pendingAction == 4 && !this.hasFlag(16384)) {
         this.attackReady = false;
      }

      switch (this.pendingAction) {
         case 5:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 1;
               this.setAction((short)5);
               return;
            }
            break;
         case 6:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 2;
               this.setAction((short)5);
               return;
            }
            break;
         case 7:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 2;
               this.setAction((short)5);
               return;
            }
            break;
         case 10:
            if (!this.hasFlag(16384) && !lockedState) {
               this.phase = 2;
               this.setAction((short)5);
               return;
            }
      }

      // While the turn is not done, a positive getRegen() is added to velocity[1] each tick.
      if (!this.turnDone && this.getRegen() > 0) {
         this.velocity[1] = (short)(this.velocity[1] + this.getRegen());
      }

      // At each phase end the phase advances. In phase 1, the player first tries to hit every
      // overlapping living actor in actorOrder, and then checkCollision decides whether the turn
      // is done.
      if (this.isPhaseEnd()) {
         this.advancePhase();
         if (this.isCurrentPhase()) {
            if (this.phase == 1) {
               boolean result = false;
               short[] referenceBounds = this.getBounds();

               int idx = world.actorCount;
               while (--idx >= 0) {
                  Actor other = world.actors[world.actorOrder[idx]];
                  if (other != null && other != this && other.isAlive()) {
                     short[] otherBounds = other.getHitBox();
                     // A box with equal left/right or top/bottom values has no area, so it can
                     // never be hit; {10,10,10,20} is an example.
                     boolean hasHitBox = otherBounds[0] != otherBounds[2] && otherBounds[1] != otherBounds[3];
                     if (hasHitBox && Utils.overlaps(referenceBounds, otherBounds)
                        && Utils.inRange(other.getX(), other.getY(), Camera.cameraRect)
                        && other.attackTarget(this)) {
                        result = true;
                     }
                  }
               }
            }

            this.turnDone = this.checkCollision();
         }
      }

      // Only state 5 finishes by returning to action 0 when its animation ends, and only state 5
      // passes on to the superclass movement.
      if (this.attrs[3] == 5) {
         if (this.isAnimDone()) {
            this.turnDone = true;
            this.setAction((short)0);
         }

         super.updateMovement();
      }
   }

   /**
    * Plays the hit reaction chosen by the attacker type saved in attackTarget. When it ends, a
    * reaction with a subPhase goes on to action 10 instead of idle, and both phase counters are
    * reset.
    */
   public final void updateIdle() {
      switch (hitType) {
         case 2:
            this.attackAlt();
            break;
         default:
            this.attackNormal();
      }

      if (this.isAnimDone()) {
         if (this.subPhase == 0) {
            this.setAction((short)0);
         } else {
            this.setAction((short)10);
         }

         this.subPhase = 0;
         this.phase = 0;
      }
   }

   /**
    * Converts progress in stats[10] into levels while it reaches the threshold in stats[23]. The
    * stats[23] > 0 test stops an endless loop when the threshold is zero. For example, progress
    * 250 against a threshold of 100 leaves 150 and raises one level; setLevel then sets a new
    * threshold, and the loop repeats only if 150 still reaches it. It returns the last level
    * reached, or -1 if none.
    */
   public final int checkLevelUp() {
      short newLevel = -1;

      while (this.stats[10] >= this.stats[23] && this.stats[23] > 0) {
         this.stats[10] = this.stats[10] - this.stats[23];
         // At level 45, setLevel is called with the same level, which removes and re-adds the same
         // curve values, so the stats stay as they are.
         if ((newLevel = (short)this.stats[0]) < 45) {
            newLevel++;
            this.showMessage(0, "升至" + newLevel + "级");
            this.showLevelUp = true;
         } else {
            this.showMessage(0, "已升至最高45等级");
         }

         this.setLevel(newLevel, false);
         this.showLevelUp = true;
         this.stats[24] += 168;
      }

      return newLevel;
   }

   /**
    * Runs five rounds of the same single-level step checkLevelUp uses, without using progress in
    * stats[10]. Each round shows a message and adds 168 to stats[24].
    */
   public final void gainLevels(int count) {
      short level;
      for (int i = 0; i < 5; i++) {
         if ((level = (short)this.stats[0]) < 45) {
            level++;
            this.showMessage(0, "升至" + level + "级");
            this.showLevelUp = true;
         } else {
            this.showMessage(0, "已升至最高45等级");
         }

         this.setLevel(level, false);
         this.showLevelUp = true;
         this.stats[24] += 168;
      }
   }

   /**
    * Moves every mapped stat from the curve value of the current level (stats[0]) to that of the
    * given level, then refills HP and mana to their maxima. The curve is p0*g^3/100 + p1*g^2/100 +
    * p2*g/100 + p3/100 with g = level - 1, each term divided separately and the sum capped at
    * 32767. For example, p2 = 500 and p3 = 1000 at level 3 give 500*2/100 + 1000/100 = 20.
    */
   public final void setLevel(short level, boolean skipReset) {
      short previous = (short)(level - 1);
      // The old level's contribution must come off first, or equipment and other bonuses already
      // in these slots would be overwritten or counted twice.
      if (!skipReset) {
         for (int i = 0; i < statIndexMap.length; i++) {
            if (statIndexMap[i] != -1) {
               int gain = this.stats[0] - 1;
               short p0 = tables.stats[0][i][0];
               short p1 = tables.stats[0][i][1];
               short p2 = tables.stats[0][i][2];
               short p3 = tables.stats[0][i][3];
               int value = p0 * gain * gain * gain / 100 + p1 * gain * gain / 100 + p2 * gain / 100 + p3 / 100;
               if (value > 32767) {
                  value = 32767;
               }

               this.stats[statIndexMap[i]] -= value;
            }
         }
      }

      for (int i = 0; i < statIndexMap.length; i++) {
         if (statIndexMap[i] != -1) {
            short p0 = tables.stats[0][i][0];
            short p1 = tables.stats[0][i][1];
            short p2 = tables.stats[0][i][2];
            short p3 = tables.stats[0][i][3];
            int value = p0 * previous * previous * previous / 100 + p1 * previous * previous / 100 + p2 * previous / 100 + p3 / 100;
            if (value > 32767) {
               value = 32767;
            }

            this.stats[statIndexMap[i]] += value;
         }
      }

      this.stats[4] = this.stats[5];
      this.stats[6] = this.stats[7];
      this.stats[0] = previous + 1;
   }

   /**
    * Tests the player's bounds against every living actor in world.otherOrder and then in
    * world.playerOrder. A target counts only if its hit box has area, overlaps, lies inside
    * Camera.cameraRect and accepts the hit through attackTarget. It returns true if any target was
    * hit.
    */
   private boolean checkCollision() {
      boolean result = false;
      short[] selfBounds = this.getBounds();

      int idx = world.otherCount;
      while (--idx >= 0) {
         Actor other = world.actors[world.otherOrder[idx]];
         if (other != null && other != this && other.isAlive()) {
            short[] otherBounds = other.getHitBox();
            boolean hasHitBox = otherBounds[0] != otherBounds[2] && otherBounds[1] != otherBounds[3];
            if (hasHitBox && Utils.overlaps(selfBounds, otherBounds)
               && Utils.inRange(other.getX(), other.getY(), Camera.cameraRect)
               && other.attackTarget(this)) {
               result = true;
               // A target from the first list that has flag 128 after being hit adds 8 to the
               // gauge in stats[41], capped at stats[42].
               if (other.hasFlag(128)) {
                  this.stats[41] += 8;
                  this.stats[41] = Math.min(this.stats[41], this.stats[42]);
               }
            }
         }
      }

      idx = world.playerCount;
      while (--idx >= 0) {
         Actor other = world.actors[world.playerOrder[idx]];
         if (other != null && other != this && other.isAlive()) {
            short[] otherBounds = other.getHitBox();
            boolean hasHitBox = otherBounds[0] != otherBounds[2] && otherBounds[1] != otherBounds[3];
            if (hasHitBox && Utils.overlaps(selfBounds, otherBounds)
               && Utils.inRange(other.getX(), other.getY(), Camera.cameraRect)
               && other.attackTarget(this)) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Queues the skill in slot as a pending attack after checking, in order: that the skill is
    * unlocked, that the map allows attacks (flag 16384), the slot cooldown, that slot / 5 is 0
    * (slots 0 to 4), and that mana is enough. Each failure shows its own message. On success, mana
    * is paid and the slot cooldown starts.
    */
   private void castSkill(int slot) {
      if (Skills.isUnlocked(slot)) {
         if (this.hasFlag(16384)) {
            this.showMessage(-1, "当前地图不能攻击");
         }

         if (!this.hasFlag(16384)) {
            if (this.skillCooldownTimers[slot] > 0) {
               this.showMessage(-1, "技能未就绪");
            } else if (slot / 5 != 0) {
               this.showMessage(-1, "当前不能使用这个技能");
            } else if (this.stats[6] < Skills.getCost(slot)) {
               this.showMessage(0, "魔法不足");
            } else {
               // Skills.getValue(slot, 12) is scaled by 1000 / world.frameRate using integer
               // division; for example, 3 with a frame rate of 50 gives 3 * 20 = 60 ticks.
               this.skillDuration = (short)(Skills.getValue(slot, 12) * (1000 / world.frameRate));
               this.pendingDirection = this.attrs[15];
               switch (slot) {
                  case 0:
                     this.pendingAction = 5;
                     this.stats[6] -= Skills.getCost(slot);
                     break;
                  case 1:
                     this.pendingAction = 6;
                     this.stats[6] -= Skills.getCost(slot);
                     break;
                  case 2:
                     this.pendingAction = 7;
                     this.stats[6] -= Skills.getCost(slot);
                     break;
                  case 3:
                     // Skill 3 does not fire while facing direction 1 and is turned to direction 3
                     // instead.
                     if (this.attrs[15] == 1) {
                        this.pendingDirection = 3;
                     }

                     this.pendingAction = 10;
                     this.stats[6] -= Skills.getCost(slot);
               }

               this.skillCooldownTimers[slot] = this.skillDuration;
            }
         }
      }
   }

   /**
    * Adds the defeated enemy's stats[10] to level progress (doubled when doubleExp is set) and
    * resolves any level-ups at once.
    */
   public final void gainExperience(Actor enemy) {
      int exp = enemy.stats[10];
      if (doubleExp) {
         exp <<= 1;
      }

      this.stats[10] += exp;
      this.checkLevelUp();
   }

   /**
    * Writes in this order: attrs, stats, tickCounter, the bag (count, then values and extra per
    * item), storage (count, then values only), saveSlot, saved units (count, then numeric key and
    * shorts), a spawn-point marker byte of 1 or -1 followed by the point if present, Skills.data
    * and lockedState. The collections are read from world.player, so this is meant to be called on
    * that instance.
    */
   public final void save(DataOutputStream out) throws IOException {
      Utils.writeShorts(this.attrs, out);
      Utils.writeInts(this.stats, out);
      out.writeInt(this.tickCounter);
      Enumeration bagKeys = world.player.bagItems.keys();
      out.writeInt(world.player.bagItems.size());

      while (bagKeys.hasMoreElements()) {
         Item bagItem = (Item)world.player.bagItems.get(bagKeys.nextElement());
         Utils.writeShorts(bagItem.values, out);
         Utils.writeShorts(bagItem.extra, out);
      }

      Enumeration storageKeys = world.player.storageItems.keys();
      out.writeInt(world.player.storageItems.size());

      while (storageKeys.hasMoreElements()) {
         Item storageItem = (Item)world.player.storageItems.get(storageKeys.nextElement());
         Utils.writeShorts(storageItem.values, out);
      }

      out.writeInt(this.saveSlot);
      Enumeration posKeys = world.player.savedPositions.keys();
      out.writeInt(world.player.savedPositions.size());

      while (posKeys.hasMoreElements()) {
         String slot = (String)posKeys.nextElement();
         out.writeInt(Integer.parseInt(slot));
         Utils.writeShorts((short[])world.player.savedPositions.get(slot), out);
      }

      if (this.spawnPoint != null) {
         out.writeByte(1);
         Utils.writeShorts(this.spawnPoint, out);
      } else {
         out.writeByte(-1);
      }

      Utils.writeData(Skills.data, out);
      out.writeBoolean(lockedState);
   }

   /**
    * Reads the fields in exactly the order save writes them. The bag, storage and saved-unit
    * tables are replaced with new ones, and items are keyed by their id again. Storage items get
    * only values back, because extra is not saved for them.
    */
   public final void load(DataInputStream in) throws IOException {
      this.attrs = Utils.readShorts(in);
      this.stats = Utils.readInts(in);
      this.tickCounter = in.readInt();
      int bagCount = in.readInt();
      this.bagItems = new Hashtable();

      for (int i = 0; i < bagCount; i++) {
         Item bagItem = new Item();
         bagItem.values = Utils.readShorts(in);
         bagItem.extra = Utils.readShorts(in);
         this.bagItems.put(bagItem.getId() + "", bagItem);
      }

      int storageCount = in.readInt();
      this.storageItems = new Hashtable();

      for (int i = 0; i < storageCount; i++) {
         Item storageItem = new Item();
         storageItem.values = Utils.readShorts(in);
         this.storageItems.put(storageItem.getId() + "", storageItem);
      }

      this.saveSlot = in.readInt();
      int savedCount = in.readInt();
      this.savedPositions = new Hashtable();

      for (int i = 0; i < savedCount; i++) {
         int slot = in.readInt();
         short[] pos = Utils.readShorts(in);
         this.savedPositions.put(String.valueOf(slot), pos);
      }

      // A negative marker means no spawn point was saved, and the current spawnPoint is then left
      // as it is.
      if (in.readByte() >= 0) {
         this.spawnPoint = Utils.readShorts(in);
      }

      Skills.data = Utils.readData(in);
      lockedState = in.readBoolean();
   }

   /**
    * True for states 0, 1, 3, 4 and 9.
    */
   public final boolean isAttackState() {
      switch (this.attrs[3]) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 9:
            return true;
         default:
            return false;
      }
   }

   /**
    * During an attack phase p > 0, the attack gains Skills.getValue(p - 1, 5); for example, phase
    * 2 adds skill 1's value 5.
    */
   public final int getAttack() {
      return this.phase > 0 ? this.stats[8] + Skills.getValue(this.phase - 1, 5) : this.stats[8];
   }

   /**
    * Must run before paintSkillIcons, which reads these rectangles. Icon i takes the bounds of
    * element i + 3 of form 8.
    */
   public static void initSkillIcons() {
      skillIconRects = new short[4][4];

      for (int i = 0; i < skillIconRects.length; i++) {
         skillIconRects[i] = UiForm.getBounds(8, i + 3);
      }
   }

   /**
    * Writes the slot table, then one short for each of the four skillCooldownSaves entries.
    */
   public static void saveSkillSlots(DataOutputStream out) throws IOException {
      Utils.writeInts(equippedSkillSlots, out);

      for (int i = 0; i < skillCooldownSaves.length; i++) {
         if (skillCooldownSaves[i] != -1) {
            out.writeShort(skillCooldownSaves[i]);
         } else {
            out.writeShort(-1);
         }
      }
   }

   /**
    * The slot table is replaced as read. A negative saved value leaves the current
    * skillCooldownSaves entry unchanged.
    */
   public final void loadSkillSlots(DataInputStream in) throws IOException {
      equippedSkillSlots = Utils.readInts(in);

      for (int i = 0; i < skillCooldownSaves.length; i++) {
         short cooldown = in.readShort();
         if (cooldown >= 0) {
            skillCooldownSaves[i] = cooldown;
         }
      }
   }

   /**
    * Draws each shortcut icon. An icon on cooldown gets a translucent box rising from the bottom
    * whose height is h * remaining / maxTime. For example, h = 24, remaining 30 and max 60 give a
    * 12-pixel box at y + 12, which shrinks as the timer runs. Slots whose slot / 5 is not 0 get an
    * extra full overlay.
    */
   public final void paintSkillIcons(Graphics g) {
      for (int i = 0; i < equippedSkillSlots.length; i++) {
         if (equippedSkillSlots[i] != -1 && Skills.isUnlocked(i)) {
            UiForm.drawAnimationAt(g, 1500 + equippedSkillSlots[i], skillIconRects[i]);
            if (this.skillCooldownTimers[equippedSkillSlots[i]] > 0) {
               int maxTime = Skills.getValue(equippedSkillSlots[i], 12) * (1000 / world.frameRate);
               // A skill with no duration would divide by zero below, so its overlay is skipped.
               if (maxTime <= 0) {
                  continue;
               }

               int remaining = this.skillCooldownTimers[equippedSkillSlots[i]];
               TextRenderer.fillTranslucentRect(
                  g,
                  new short[]{
                     skillIconRects[i][0],
                     (short)(skillIconRects[i][1] + skillIconRects[i][3] - skillIconRects[i][3] * remaining / maxTime),
                     skillIconRects[i][2],
                     (short)(skillIconRects[i][3] * remaining / maxTime)
                  },
                  -1879048192
               );
            }

            // The clip is reset to the full 240x320 area after the overlay.
            g.setClip(0, 0, 240, 320);
            if (equippedSkillSlots[i] / 5 != 0) {
               TextRenderer.fillTranslucentRect(g, skillIconRects[i], -2130706433);
            }
         } else {
            UiForm.drawAnimationAt(g, 1504 + equippedSkillSlots[i], skillIconRects[i]);
         }
      }
   }

   /**
    * Starts effect effectIndex for skillId. The effect is cleared first so its bonus is never
    * stacked twice. Effect 0 adds value 5 to attack (stats[8]) and effect 1 adds value 6 to
    * defence (stats[9]), both for a duration from the cost table scaled by 1000 / frameRate.
    * Effect 2 adds value 1 to stats[4] once and sets no timer, so updateAi clears its flag on the
    * next tick.
    */
   private void activateSkill(short skillId, short effectIndex) {
      this.deactivateSkill(effectIndex);
      this.skillActive[effectIndex] = true;
      this.effectActive[effectIndex] = true;
      short levelIndex = Skills.getIndex(skillId);
      int effectValue;
      switch (effectIndex) {
         case 0:
            effectValue = tables.costs[tables.index[skillId][levelIndex]][7];
            this.effectTimers[effectIndex] = effectValue * (1000 / world.frameRate);
            this.effectValues[effectIndex] = (short)Skills.getValue(skillId, 5);
            this.stats[8] += this.effectValues[effectIndex];
            break;
         case 1:
            effectValue = tables.costs[tables.index[skillId][levelIndex]][7];
            this.effectTimers[effectIndex] = effectValue * (1000 / world.frameRate);
            this.effectValues[effectIndex] = (short)Skills.getValue(skillId, 6);
            this.stats[9] += this.effectValues[effectIndex];
            break;
         case 2:
            this.effectValues[effectIndex] = (short)Skills.getValue(skillId, 1);
            this.stats[4] += this.effectValues[effectIndex];
      }
   }

   /**
    * Takes back the stored bonus for effects 0 and 1 only while skillActive is set. Effect 2's
    * addition to stats[4] stays.
    */
   private void deactivateSkill(short effectIndex) {
      if (this.skillActive[effectIndex]) {
         switch (effectIndex) {
            case 0:
               this.stats[8] -= this.effectValues[effectIndex];
               break;
            case 1:
               this.stats[9] -= this.effectValues[effectIndex];
         }
      }

      this.skillActive[effectIndex] = false;
   }

   /**
    * Looks the item up in table 0 by id and adds it to the bag; it returns false if no such item
    * exists.
    */
   public final boolean addItemById(short itemId) {
      boolean success = false;
      Item item = Item.find((short)0, itemId);
      if (item != null) {
         success = this.addToBag(item);
      }

      return success;
   }

   /**
    * Increments the count of the first bag item that Item.same matches. Otherwise it increments
    * the new item's own count and stores it under its id. It always returns true, and bag counts
    * have no cap.
    */
   public final boolean addToBag(Item newItem) {
      Enumeration itemKeys = this.bagItems.keys();

      while (itemKeys.hasMoreElements()) {
         String itemName = (String)itemKeys.nextElement();
         Item existingItem = (Item)this.bagItems.get(itemName);
         if (Item.same(existingItem, newItem)) {
            existingItem.values[2]++;
            return true;
         }
      }

      newItem.values[2]++;
      this.bagItems.put(String.valueOf(newItem.getId()), newItem);
      return true;
   }

   /**
    * Lowers the count by quantity and removes the entry once it reaches zero or less. It returns
    * false for a null item, a negative id or an item not in the bag.
    */
   public final boolean removeFromBag(Item item, int quantity) {
      if (item == null) {
         return false;
      } else {
         short itemId = item.getId();
         if (itemId >= 0) {
            Item bagItem = (Item)this.bagItems.get(String.valueOf(itemId));
            if (bagItem != null) {
               int remaining = bagItem.values[2] - quantity;
               if (remaining > 0) {
                  bagItem.values[2] = (short)remaining;
               } else {
                  this.bagItems.remove(String.valueOf(itemId));
               }

               return true;
            }
         }

         return false;
      }
   }

   /**
    * Equips a bag item if the player's level meets its required level. Item slots 0 to 4 map to
    * stat slots 26, 27, 28, 25 and 29. Any item already in that stat slot is unequipped first, so
    * its stats are removed before the new item's are added.
    */
   public final boolean equipItem(Item item) {
      if (item == null) {
         return false;
      } else {
         short itemId = item.getId();
         Item bagItem = (Item)this.bagItems.get(String.valueOf(itemId));
         if (this.stats[0] < bagItem.getRequiredLevel(2)) {
            return false;
         } else {
            int equipSlot = -1;
            switch (bagItem.getSlot()) {
               case 0:
                  equipSlot = 26;
                  break;
               case 1:
                  equipSlot = 27;
                  break;
               case 2:
                  equipSlot = 28;
                  break;
               case 3:
                  equipSlot = 25;
                  break;
               case 4:
                  equipSlot = 29;
            }

            if (equipSlot == -1) {
               return false;
            } else {
               if (this.stats[equipSlot] != -1) {
                  this.unequipSlot(this.stats[equipSlot]);
               }

               this.stats[equipSlot] = (short)itemId;
               short[] itemStats = bagItem.getStats();

               for (int i = 0; i < itemStats.length; i++) {
                  if (itemStats[i] != 0 && Item.STAT_INDEX[i] != -1) {
                     this.stats[Item.STAT_INDEX[i]] += itemStats[i];
                  }
               }

               this.recalcStats();
               return true;
            }
         }
      }
   }

   /**
    * Checks all six item slots, including stats[30], which holds the toggled item.
    */
   public final boolean isEquipped(Item item) {
      return item.getId() == this.stats[26]
            || item.getId() == this.stats[29]
            || item.getId() == this.stats[25]
            || item.getId() == this.stats[30]
            || item.getId() == this.stats[27]
            || item.getId() == this.stats[28];
   }

   /**
    * Clears the stat slot for the item's slot type and subtracts its stats again. It returns false
    * if the item is not in the bag.
    */
   private boolean unequipSlot(int itemId) {
      Item bagItem = (Item)this.bagItems.get(String.valueOf(itemId));
      if (bagItem == null) {
         return false;
      } else {
         int equipSlot = -1;
         switch (bagItem.getSlot()) {
            case 0:
               equipSlot = 26;
               break;
            case 1:
               equipSlot = 27;
               break;
            case 2:
               equipSlot = 28;
               break;
            case 3:
               equipSlot = 25;
               break;
            case 4:
               equipSlot = 29;
         }

         this.stats[equipSlot] = -1;
         short[] itemStats = bagItem.getStats();

         for (int i = 0; i < itemStats.length; i++) {
            if (itemStats[i] != 0 && Item.STAT_INDEX[i] != -1) {
               this.stats[Item.STAT_INDEX[i]] -= itemStats[i];
            }
         }

         this.recalcStats();
         return true;
      }
   }

   public final boolean unequipItem(Item item) {
      return item == null ? false : this.unequipSlot(item.getId());
   }

   /**
    * Like addToBag, but an existing entry's count is capped at 999.
    */
   public final boolean addToStorage(Item item) {
      Enumeration itemKeys = this.storageItems.keys();

      while (itemKeys.hasMoreElements()) {
         String itemName = (String)itemKeys.nextElement();
         Item storageItem = (Item)this.storageItems.get(itemName);
         if (Item.same(storageItem, item)) {
            storageItem.values[2]++;
            if (storageItem.values[2] > 999) {
               storageItem.values[2] = 999;
            }

            return true;
         }
      }

      item.values[2]++;
      this.storageItems.put(String.valueOf(item.getId()), item);
      return true;
   }

   /**
    * Consumes one unit: its stats are added to the player permanently, stats are recalculated, and
    * the entry is dropped when its count reaches zero. It returns false if none are stored.
    */
   public final boolean takeFromStorage(Item item) {
      short itemId = item.getId();
      Item storageItem = (Item)this.storageItems.get(String.valueOf(itemId));
      if (storageItem != null && storageItem.values[2] > 0) {
         storageItem.values[2]--;
         short[] itemStats = storageItem.getStats();

         for (int i = 0; i < itemStats.length; i++) {
            if (itemStats[i] != 0 && Item.STAT_INDEX[i] != -1) {
               this.stats[Item.STAT_INDEX[i]] += itemStats[i];
            }
         }

         this.recalcStats();
         if (storageItem.values[2] <= 0) {
            this.storageItems.remove(String.valueOf(itemId));
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Lowers the stored count by quantity and drops the entry once the count is zero or less. It
    * returns false only if the item is not stored.
    */
   public final boolean removeFromStorage(Item item, int quantity) {
      short itemId = item.getId();
      Item storageItem = (Item)this.storageItems.get(String.valueOf(itemId));
      if (storageItem == null) {
         return false;
      } else {
         int remaining = storageItem.values[2] - quantity;
         if (remaining > 0) {
            storageItem.values[2] = (short)remaining;
         } else {
            storageItem.values[2] = (short)remaining;
            this.storageItems.remove(String.valueOf(itemId));
         }

         return true;
      }
   }
}
