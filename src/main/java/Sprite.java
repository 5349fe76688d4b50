/*
 * Models every game object in one mutable class, where the type code decides which per-type arrays
 * the constructor allocates and which branch of update, interact, inView and draw runs. Static
 * factories build players, platforms and goals read from a DataInputStream, outline shapes, roads,
 * paths, lines, effects, pickups, bumpers and a two-part pusher pair, each setting flags, per-type
 * slots and a fixed-point position. setX and setY keep world positions and mirror them into pixel
 * screenX and screenY. The static game scene and the five count tables must be in place before any
 * sprite is constructed, because the constructors read game.elapsedMs and size their arrays from
 * those tables. update, interact and draw carry the per-frame behaviour, and remove clears a
 * sprite's slot and pool entries before passing it to game.queueRemoval.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class serves every game object; type decides which per-type arrays exist and how update,
 * interact and draw treat the object. Every method first compares one of guardA to guardD with an
 * entry of Guard.codes. On a mismatch it does nothing and returns null, false or 0.
 */
public final class Sprite {
   /**
    * Kind code that indexes the count tables and picks the switch branches. The factories use 1
    * for the player, 2 for platforms, 3 for pickups, 4 and 5 for the two halves of createPair, 6
    * for bumpers, 7 for goals, 8 for shapes, 9 for effects, 10 for paths, 11 for roads and 12 for
    * lines. The no-argument constructor leaves it 0 and allocates no per-type arrays.
    */
   public int type;
   /**
    * World position in the same fixed-point units as width, height and offset. Write it only
    * through setX, setY or setPosition so that screenX, screenY, left and top follow it. It stays
    * null for sprites made by createSprite.
    */
   public Vec2 position;
   public Vec2 extent;
   /**
    * Motion value in world units. interact sets it to 0 and -2048 when the player lands on a goal,
    * update compares offset.y with 1536 to choose the falling directions, and shots get plus or
    * minus 1280 in x.
    */
   public Vec2 offset;
   /**
    * Velocity in world units. A pusher adds its values[0] to the player's speed.x on every
    * contact, and bouncing effects flip the sign of speed.x in update.
    */
   public Vec2 speed;
   public boolean active;
   public int sizeClass;
   /**
    * left and top are recomputed only inside setX and setY from the current width and height.
    * Changing width or height after positioning leaves them stale until the sprite moves again.
    */
   public int left;
   public int top;
   public int width;
   public int height;
   public int scale;
   public Sprite parent;
   public Sprite nextSprite;
   /**
    * Scene shared by all sprites. It must be assigned before the first constructor call, because
    * the no-argument constructor reads game.elapsedMs into spawnTick.
    */
   public static GameScene game;
   /**
    * Bit set built with addFlag and tested with hasFlag. Bit 2 marks a collectible for canCollect,
    * and bit 4 makes interact treat contact as standing on something solid.
    */
   public int flags;
   /**
    * When false, update skips frame advancing. Outline-based objects, goals, pushers and
    * sprite-less effects start false, and kind 0 effects become true 500 ms after they spawn.
    */
   public boolean alive;
   /**
    * Set only by createEffect. Together with a hold-at-end animation it makes update remove the
    * sprite once that animation finishes.
    */
   public boolean explodes;
   /**
    * Counts update calls that reach the end of update. A type 9 sprite removed for leaving the
    * view returns early and does not count that call.
    */
   public int age;
   /**
    * Scene time in ms at construction, used by kind 0 effects to wait 500 ms before becoming
    * alive.
    */
   public int spawnTick;
   /**
    * -1 means the sprite never expires. Any positive value makes update remove the sprite once
    * game.elapsedMs reaches it.
    */
   public int expireAt;
   /**
    * Refreshed from inView each update for goals with a child, kind 1 platforms and types 8, 10,
    * 11 and 12. Effects and the player's ball start with it set, and a type 4 body fires shots
    * only while it is set.
    */
   public boolean triggered;
   public boolean pending;
   /**
    * Optional back-reference into an owner's array. remove writes null into slots[slot] when slots
    * is not null.
    */
   public int slot;
   public Sprite[] slots;
   /**
    * -1 means the sprite is in no pool. Otherwise remove writes null into pool[poolIndex].
    */
   public int poolIndex;
   public Sprite[] pool;
   /**
    * These five tables are indexed by type and give the lengths of values, arrays, states,
    * children and images. A count of 0 leaves that array null, so code that reads it for such a
    * type finds null. All five must be loaded before Sprite(int) runs.
    */
   public static byte[] intCounts;
   public static byte[] arrayCounts;
   public static byte[] flagCounts;
   public static byte[] childCounts;
   public static byte[] imageCounts;
   /**
    * Per-type integer slots whose meaning depends on type. For outline-based objects, updateBounds
    * writes the world bounds into 0 to 3 and the padded screen box into 4 to 7. The other
    * factories and update use the remaining slots as the code below shows.
    */
   public int[] values;
   /**
    * Per-type int arrays. arrays[0] usually holds outline points as x,y pairs relative to
    * position. Platforms also keep their two step lists in 1 and 2, their sorted dot list in 3 and
    * the dot count per segment in 4.
    */
   public int[][] arrays;
   /**
    * Per-type booleans. For example, states[0] marks a collected pickup, states[1] marks a player
    * contact still to be consumed by update, and states[6] and states[7] mark a platform outline
    * and dot list that partners may reuse.
    */
   public boolean[] states;
   /**
    * For the player, children[0] is the ball sprite, which is updated and drawn through the
    * player.
    */
   public Sprite[] children;
   /**
    * For goals, images[0] holds the pre-rendered middle of the glyph strip built in readGoal.
    */
   public Image[] images;
   /**
    * Other platforms that share geometry with this one. updateShape and buildOutline reuse a
    * partner's arrays[0] or arrays[3] by reference instead of rebuilding them.
    */
   public Sprite[] partners;
   /**
    * These three tables are indexed by the platform size index 0 to 3 from readPlatform.
    */
   public static final byte[] spacingTable = new byte[]{5, 3, 2, 1};
   public static final byte[] paddingTable = new byte[]{7, 6, 5, 4};
   public static final int[] scaleTable = new int[]{256, 192, 128, 64};
   /**
    * Passed to MonkeyBallCanvas.lookupByteTable by linkType to choose the glyph placed before the
    * first tile of a goal.
    */
   public static byte[] startCapTable = new byte[]{0, 20, 1, 22, 2, 24, 3, 26};
   /**
    * Used the same way by linkType to choose the glyph placed after the last tile.
    */
   public static byte[] endCapTable = new byte[]{0, 21, 1, 23, 2, 25, 3, 27};
   // Pixel offsets for the shaded outline; the last pair is drawn in the main color.
   public static final byte[] outlineDeltas = new byte[]{0, 1, 0, -1, -1, 0, 1, 0, 0, 0};
   public static int guardA = 54112;
   public static int guardB = 52393;
   public static int guardC = 27800;
   public static int guardD = 64111;
   /**
    * Pixel position derived from position by scaleDown and toInt in setX and setY. Drawing adds
    * anchorX and anchorY and the caller's offset to it.
    */
   public int screenX;
   public int screenY;
   /**
    * -1 means no frame image. update and draw then skip animation and frame drawing, and the
    * type-specific drawing still runs.
    */
   public int spriteId;
   /**
    * Animation row chosen by setDirection. For the player, 0 and 1 are the two facings, 2 and 3
    * their counterparts while offset.y exceeds 1536, and 6 triggers the effect spawning in update.
    */
   public int direction;
   /**
    * Packed animation reference from SpriteBank.makeRef, advanceAnim or withFrame. Only SpriteBank
    * methods read or change its parts.
    */
   public int frame;
   /**
    * Step handed to SpriteBank.advanceAnim on each update. At 0 the animation does not move, which
    * is how the player's ball stays still until update gives it a step.
    */
   public int moveStep;
   /**
    * Pixel size of the current frame from setSprite. Goals overwrite drawWidth with the total
    * width of their glyph strip.
    */
   public int drawWidth;
   public int drawHeight;
   /**
    * Negated tile offsets for the current spriteId, added to the screen position in draw and
    * inView.
    */
   public int anchorX;
   public int anchorY;

   /**
    * Leaves position, offset, speed and the per-type arrays null. Only the frame fields and
    * spawnTick are set, so game must already be assigned.
    */
   public Sprite() {
      this.alive = true;
      this.expireAt = -1;
      this.poolIndex = -1;
      this.moveStep = 1;
      this.spriteId = -1;
      this.direction = -1;
      this.frame = -1;
      this.scale = 256;
      this.spawnTick = game.elapsedMs;
   }

   /**
    * The type must be assigned before initArrays, which sizes the arrays from the count tables by
    * this type.
    */
   public Sprite(int type) {
      this();
      this.type = type;
      this.initArrays();
   }

   /**
    * The vectors are created before setPosition because setX and setY write into position and
    * offset. width and height are still 0, so left and top start equal to the position.
    */
   public Sprite(int type, int x, int y) {
      this(type);
      this.position = new Vec2();
      this.offset = new Vec2();
      this.speed = new Vec2();
      this.setPosition(x, y);
      this.extent = new Vec2();
   }

   /**
    * Stores the world x, derives the pixel column by scaleDown then toInt, and recomputes left
    * from half the current width.
    */
   public final void setX(int x) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      this.position.x = x;
      this.screenX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.position.x));
      this.left = this.position.x - (this.width >> 1);
   }

   /**
    * Vertical counterpart of setX. It updates screenY and derives top from half the current
    * height.
    */
   public final void setY(int y) {
      if (guardD != Guard.codes[17]) {
         return;
      }
      this.position.y = y;
      this.screenY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.position.y));
      this.top = this.position.y - (this.height >> 1);
   }

   public final void setPosition(int x, int y) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      this.setX(x);
      this.setY(y);
   }

   /**
    * Relative move routed through setX, so screenX and left follow the new position.
    */
   public final void moveX(int dx) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      this.setX(this.position.x + dx);
   }

   public final void moveY(int dy) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      this.setY(this.position.y + dy);
   }

   /**
    * Each array is allocated only when its count for this type is above 0 and is left null
    * otherwise. Arrays start zero-filled, so every values slot reads 0 until a factory sets it.
    */
   public final void initArrays() {
      if (guardB != Guard.codes[15]) {
         return;
      }
      if (intCounts[this.type] > 0) {
         this.values = new int[intCounts[this.type]];
      }

      if (arrayCounts[this.type] > 0) {
         this.arrays = new int[arrayCounts[this.type]][];
      }

      if (flagCounts[this.type] > 0) {
         this.states = new boolean[flagCounts[this.type]];
      }

      if (childCounts[this.type] > 0) {
         this.children = new Sprite[childCounts[this.type]];
      }

      if (imageCounts[this.type] > 0) {
         this.images = new Image[imageCounts[this.type]];
      }
   }

   /**
    * x and y are shifted left by 8 before being used as the position. The ball child starts with
    * moveStep 0, so it stays still until update sets its step.
    */
   public static final Sprite createPlayer(int character, int x, int y) {
      if (guardB != Guard.codes[15]) {
         return null;
      }
      Sprite player = new Sprite(1, x << 8, y << 8);
      // values[7] keeps the character index that chose the default skin.
      player.values[7] = character;
      player.setSprite(GameScene.defaultSkins[character]);
      player.addFlag(8);
      player.addFlag(16);
      player.addFlag(1);
      player.sizeClass = 1;
      // Overrides the size from setSprite with a fixed 34-pixel square in fixed point. setPosition
      // already ran in the constructor, so left and top still reflect width 0.
      player.width = player.height = MonkeyBallCanvas.toFixed(34);
      // The ball comes from createSprite, so it has type 0, no position and no per-type arrays.
      // draw passes it the player's screen position as an offset.
      Sprite ball = createSprite(game.playerSkins[MonkeyBallCanvas.playerIndex]);
      ball.moveStep = 0;
      player.children[0] = ball;
      ball.triggered = true;
      return player;
   }

   public static final Sprite readPlatform(int kind, int x, int y, DataInputStream in) {
      if (guardB != Guard.codes[15]) {
         return null;
      }
      Sprite platform = new Sprite(2, MonkeyBallCanvas.toFixed(x), MonkeyBallCanvas.toFixed(y));

      try {
         // Stream layout: one count byte for each step list, then that many pairs of shorts per
         // list, angle first and length second. Each length goes through toFixed and each angle is
         // stored as read.
         byte firstCount = in.readByte();
         byte secondCount = in.readByte();
         int[] firstSteps = new int[firstCount << 1];
         int[] secondSteps = new int[secondCount << 1];

         int step;
         for (step = 0; step < firstSteps.length; step += 2) {
            firstSteps[step] = in.readShort();
            firstSteps[step + 1] = MonkeyBallCanvas.toFixed(in.readShort());
         }

         platform.arrays[1] = firstSteps;

         for (step = 0; step < secondSteps.length; step += 2) {
            secondSteps[step] = in.readShort();
            secondSteps[step + 1] = MonkeyBallCanvas.toFixed(in.readShort());
         }

         platform.arrays[2] = secondSteps;
         // states[2] is true when the second list starts in the direction opposite to the first
         // list's first angle, after normalizeAngle.
         platform.states[2] = firstSteps[0] == MonkeyBallCanvas.normalizeAngle(secondSteps[0] + 180);
         platform.values[16] = kind;
         platform.addFlag(1);
         platform.addFlag(4);
         platform.sizeClass = 2;
         platform.alive = false;
         // The order of these three calls matters. updateShape builds arrays[0] and the bounds,
         // computeSegments reads arrays[0] to fill arrays[4], and buildOutline needs both to place
         // its dots.
         platform.updateShape(true);
         platform.computeSegments();
         platform.buildOutline();
         // span is the larger of the bounds' width (values[1] - values[0]) and height (values[2] -
         // values[3]), converted to whole units.
         int span = MonkeyBallCanvas.toInt(Math.max(platform.values[1] - platform.values[0], platform.values[2] - platform.values[3]));
         int sizeIndex;
         // Thresholds map span to a size index. For example, span 70 gives 0, 99 gives 1, 120
         // gives 2 with spacing 2, padding 5 and scale 128, and 140 or more gives 3.
         if (span <= 70) {
            sizeIndex = 0;
         } else if (span < 100) {
            sizeIndex = 1;
         } else if (span < 140) {
            sizeIndex = 2;
         } else {
            sizeIndex = 3;
         }

         int spacing = MonkeyBallCanvas.toFixed(spacingTable[sizeIndex]);
         int padding = MonkeyBallCanvas.toFixed(paddingTable[sizeIndex]);
         int sizeScale = MonkeyBallCanvas.toFixed(scaleTable[sizeIndex]);
         // states[4] marks platforms whose span is under 170, so size indexes 0 to 2 and the
         // smaller spans of index 3 all set it.
         if (span < 170) {
            platform.states[4] = true;
         }

         platform.scale = 90;
         platform.values[22] = spacing;
         platform.values[23] = padding;
         platform.values[24] = sizeScale;
         if (kind == 1) {
            platform.values[28] = 1;
         }

         return platform;
      } catch (Exception e) {
         return null;
      }
   }

   public static final Sprite createShape(int[] points, int[] gaps, int kind) {
      if (guardC != Guard.codes[16]) {
         return null;
      }
      Sprite shape = new Sprite(8, 0, 0);

      // The caller's array is converted to fixed point in place and then kept as arrays[0], so the
      // caller must not reuse the raw values.
      for (int n = 0; n < points.length; ++n) {
         points[n] = MonkeyBallCanvas.toFixed(points[n]);
      }

      shape.arrays[0] = points;
      // One entry per point. draw pins each point whose entry is 0, and a nonzero entry at point
      // i+1 makes the line jump from point i to point i+2.
      shape.arrays[1] = gaps;
      shape.values[16] = kind;
      shape.alive = false;
      shape.updateShape(true);
      return shape;
   }

   public static final Sprite createRoad(int[] points) {
      if (guardD != Guard.codes[17]) {
         return null;
      }
      Sprite road = new Sprite(11, 0, 0);

      int n;
      // The points are converted to fixed point in place, as in createShape.
      for (n = 0; n < points.length; ++n) {
         points[n] = MonkeyBallCanvas.toFixed(points[n]);
      }

      road.arrays[0] = points;
      // Per segment: offsets of the two road edges, perpendicular to the segment.
      int[] edges = new int[points.length << 1];
      n = 0;
      int read = 0;
      int prevX = points[read++];
      int prevY = points[read++];

      // Each pass handles the segment from the previous point to the next. The edges array holds
      // four values per segment, so its last four entries are not used.
      for (int point = 2; point < points.length; point += 2) {
         int nextX = points[read++];
         int nextY = points[read++];
         int angle = MonkeyBallCanvas.angleDelta(prevX, prevY, nextX, nextY);
         int leftAngle = MonkeyBallCanvas.normalizeAngle(angle + 90);
         // The edge offsets are 3 units from the centre line on each side. sin is negated in both
         // offsets because screen y grows downward.
         int halfWidth = MonkeyBallCanvas.toFixed(3);
         int leftX = MonkeyBallCanvas.mulNibbles(halfWidth, MonkeyBallCanvas.cos(leftAngle));
         int leftY = MonkeyBallCanvas.mulNibbles(halfWidth, -MonkeyBallCanvas.sin(leftAngle));
         int rightAngle = MonkeyBallCanvas.normalizeAngle(angle - 90);
         int rightX = MonkeyBallCanvas.mulNibbles(halfWidth, MonkeyBallCanvas.cos(rightAngle));
         int rightY = MonkeyBallCanvas.mulNibbles(halfWidth, -MonkeyBallCanvas.sin(rightAngle));
         edges[n++] = leftX;
         edges[n++] = leftY;
         edges[n++] = rightX;
         edges[n++] = rightY;
         prevX = nextX;
         prevY = nextY;
      }

      road.arrays[1] = edges;
      road.alive = false;
      road.updateShape(true);
      return road;
   }

   /**
    * Unlike createShape and createRoad, the points are stored as given without toFixed. draw still
    * scales them down the same way.
    */
   public static final Sprite createPath(int[] points) {
      if (guardC != Guard.codes[16]) {
         return null;
      }
      Sprite path = new Sprite(10, 0, 0);
      path.arrays[0] = points;
      path.addFlag(1);
      path.addFlag(4);
      path.sizeClass = 2;
      path.alive = false;
      path.scale = 128;
      path.updateShape(true);
      return path;
   }

   public static final Sprite createLine(int[] points) {
      if (guardB != Guard.codes[15]) {
         return null;
      }
      // A player touching a type 12 object calls game.onPlayerCrash in interact.
      Sprite line = new Sprite(12, 0, 0);
      line.arrays[0] = points;
      line.addFlag(1);
      line.sizeClass = 2;
      line.alive = false;
      line.updateShape(true);
      return line;
   }

   public static final Sprite createEffect(int kind, int spriteId, int x, int y) {
      if (guardB != Guard.codes[15]) {
         return null;
      }
      // x and y are used as already-scaled world coordinates, with no shift or toFixed.
      Sprite effect = new Sprite(9, x, y);
      // A negative spriteId gives an invisible effect that is not alive. Kind 3 effects are still
      // drawn in draw as filled squares.
      if (spriteId >= 0) {
         effect.setSprite(spriteId);
      } else {
         effect.alive = false;
      }

      effect.explodes = true;
      // values[0] selects the behaviour in update and draw. Kind 0 becomes alive after 500 ms,
      // kind 2 comes from pair shots, kind 3 is a coloured square, and kinds 1, 3 and 4 are
      // dropped off-screen. Kind 4 also spawns kind 1 sparks.
      effect.values[0] = kind;
      effect.triggered = true;
      return effect;
   }

   public final void updateShape(boolean refreshBounds) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      // The first partner that already has states[6] set lends its outline array by reference, so
      // this platform skips the walk below and stores the same array.
      boolean shared = false;
      if (this.partners != null) {
         for (int n = 0; n < this.partners.length; ++n) {
            if (this.partners[n].states[6]) {
               this.arrays[0] = this.partners[n].arrays[0];
               shared = true;
               break;
            }
         }
      }

      if (!shared && this.type == 2) {
         // Walk both step lists from the position; the first is stored reversed in front of the second.
         int rotation = MonkeyBallCanvas.toInt(this.values[19]);
         int[] firstSteps = this.arrays[1];
         int[] secondSteps = this.arrays[2];
         // Outline layout: the first walk in reverse order, then a 0,0 origin pair left by
         // zero-filling, then the second walk. For example, one step to (-10,0) in each list's
         // frame plus one step to (10,0) gives {-10,0, 0,0, 10,0}, each point relative to
         // position.
         int[] outline = new int[firstSteps.length + 2 + secondSteps.length];
         // out starts at the last slot of the first block. The y value is written before the x
         // value so that each pair keeps x,y order while the block fills backwards.
         int out = firstSteps.length - 1;
         int walkX = this.position.x;
         int walkY = this.position.y;

         for (int step = 0; step < firstSteps.length; step += 2) {
            // Every angle is turned by the rotation in values[19], so changing values[19] and
            // calling updateShape again rotates the whole outline about the position.
            int angle = MonkeyBallCanvas.normalizeAngle(firstSteps[step] + rotation);
            int length = firstSteps[step + 1];
            int nextX = walkX + MonkeyBallCanvas.multiplyFixed(length, MonkeyBallCanvas.cos(angle));
            int nextY = walkY + MonkeyBallCanvas.multiplyFixed(length, -MonkeyBallCanvas.sin(angle));
            outline[out--] = nextY - this.position.y;
            outline[out--] = nextX - this.position.x;
            walkX = nextX;
            walkY = nextY;
         }

         int next = firstSteps.length + 2;
         int pathX = this.position.x;
         int pathY = this.position.y;

         for (int step = 0; step < secondSteps.length; step += 2) {
            int angle = MonkeyBallCanvas.normalizeAngle(secondSteps[step] + rotation);
            int length = secondSteps[step + 1];
            int nextX = pathX + MonkeyBallCanvas.multiplyFixed(length, MonkeyBallCanvas.cos(angle));
            int nextY = pathY + MonkeyBallCanvas.multiplyFixed(length, -MonkeyBallCanvas.sin(angle));
            outline[next++] = nextX - this.position.x;
            outline[next++] = nextY - this.position.y;
            pathX = nextX;
            pathY = nextY;
         }

         this.arrays[0] = outline;
      }

      // Platforms built from the stream pass true, so values[0] to 7 are current before
      // readPlatform reads the span.
      if (refreshBounds) {
         this.updateBounds();
      }

      // This is set for every platform on each call, whether the outline was built here or borrowed
      // from a partner.
      if (this.type == 2) {
         this.states[3] = true;
      }

      // Any sprite with partners marks its outline as available for them, whether it built the
      // outline or borrowed it.
      if (this.partners != null) {
         this.states[6] = true;
      }
   }

   public final void buildOutline() {
      if (guardC != Guard.codes[16]) {
         return;
      }
      boolean shared = false;
      // The dot list is shared by reference with the first partner that already has states[7] set,
      // so partners never hold separate copies.
      if (this.partners != null) {
         for (int n = 0; n < this.partners.length; ++n) {
            if (this.partners[n].states[7]) {
               this.arrays[3] = this.partners[n].arrays[3];
               shared = true;
               break;
            }
         }
      }

      if (!shared) {
         int[] points = this.arrays[0];
         // There is room for 199 dot pairs plus the origin pair. More dots throw
         // ArrayIndexOutOfBoundsException, which readPlatform catches before returning null.
         int[] dots = new int[400];
         int count = 0;
         boolean twoPoints = false;
         int point;
         // A two-point outline A,B is padded to A, origin, B, origin. The origin-to-B segment is
         // skipped below, so dots run from each end toward the origin. computeSegments skips the
         // same segment, so the counts in arrays[4] stay aligned.
         if (points.length == 4) {
            twoPoints = true;
            int[] padded = new int[8];
            padded[0] = points[0];
            padded[1] = points[1];
            padded[4] = points[2];
            padded[5] = points[3];
            points = padded;
         }

         int segment = 0;
         int prevX = points[0];
         int prevY = points[1];

         for (point = 2; point < points.length; point += 2) {
            int nextX = points[point];
            int nextY = points[point + 1];
            if (!twoPoints || point != 4) {
               int deltaX = nextX - prevX;
               int deltaY = nextY - prevY;
               // arrays[4] from computeSegments gives the number of evenly spaced dots for this
               // segment. With 0 parts no intermediate dots are placed.
               int parts = this.arrays[4][segment++];
               if (parts > 0) {
                  int stepX = deltaX / parts;
                  int stepY = deltaY / parts;
                  int dotX = prevX;
                  int dotY = prevY;

                  for (int part = 0; part < parts; ++part) {
                     dotX += stepX;
                     dotY += stepY;
                     // The last dot of a segment that ends at the origin is left out because the
                     // origin pair is added separately after the loop.
                     if (part != parts - 1 || nextX != 0 || nextY != 0) {
                        dots[count++] = MonkeyBallCanvas.scaleDown(dotX);
                        dots[count++] = MonkeyBallCanvas.scaleDown(dotY);
                     }
                  }
               }
            }

            // Each segment's start corner is added unless it is the origin. The final point of the
            // outline appears only as the last dot of its segment.
            if (prevX != 0 || prevY != 0) {
               dots[count++] = MonkeyBallCanvas.scaleDown(prevX);
               dots[count++] = MonkeyBallCanvas.scaleDown(prevY);
            }

            prevX = nextX;
            prevY = nextY;
         }

         // Reserve the origin pair, then sort all pairs by descending y.
         count += 2;

         // Bubble sort that moves larger y to the front and swaps only on a strict greater-than,
         // so equal y values keep their order. For example, (5,2),(7,9) becomes (7,9),(5,2).
         for (point = 0; point < count - 2; point += 2) {
            for (int pair = 0; pair < count - 2 - point; pair += 2) {
               if (dots[pair + 3] > dots[pair + 1]) {
                  int swapX = dots[pair];
                  int swapY = dots[pair + 1];
                  dots[pair] = dots[pair + 2];
                  dots[pair + 1] = dots[pair + 3];
                  dots[pair + 2] = swapX;
                  dots[pair + 3] = swapY;
               }
            }
         }

         // Only the used pairs, including the reserved origin pair, are copied into arrays[3].
         // draw walks this array in order.
         int[] sorted = new int[count];
         System.arraycopy(dots, 0, sorted, 0, sorted.length);
         this.arrays[3] = sorted;
      }

      if (this.partners != null) {
         this.states[7] = true;
      }
   }

   public final void computeSegments() {
      if (guardC != Guard.codes[16]) {
         return;
      }
      int[] points = this.arrays[0];
      boolean twoPoints = false;
      int point;
      if (points.length == 4) {
         twoPoints = true;
         int[] padded = new int[8];
         padded[0] = points[0];
         padded[1] = points[1];
         padded[4] = points[2];
         padded[5] = points[3];
         points = padded;
      }

      // One count per segment. With the padded two-point outline, three slots exist but only two
      // are filled, which matches the two segments buildOutline walks.
      int[] parts = new int[(points.length >> 1) - 1];
      int segment = 0;
      int prevX = points[0];
      int prevY = points[1];

      for (point = 2; point < points.length; point += 2) {
         int nextX = points[point];
         int nextY = points[point + 1];
         if (!twoPoints || point != 4) {
            int length = MonkeyBallCanvas.distance(prevX, prevY, nextX, nextY);
            // About one dot per 7 units of segment length. A segment shorter than 7 units gets 0
            // and shows only its corner dots.
            parts[segment++] = MonkeyBallCanvas.toInt(length / 7);
         }

         prevX = nextX;
         prevY = nextY;
      }

      this.arrays[4] = parts;
   }

   /**
    * Scans arrays[0] relative to position for the extremes and stores them as values[0] min x,
    * values[1] max x, values[2] max y and values[3] min y.
    */
   public final void updateBounds() {
      if (guardD != Guard.codes[17]) {
         return;
      }
      int[] points = this.arrays[0];
      int maxY = -1;
      int maxX = -1;
      int minY = -1;
      int minX = -1;

      for (int n = 0; n < points.length; n += 2) {
         int pointX = this.position.x + points[n];
         int pointY = this.position.y + points[n + 1];
         // -1 marks an extreme that has not been set yet, so the first point sets all four.
         if (minX == -1 || pointX < minX) {
            minX = pointX;
         }

         if (maxX == -1 || pointX > maxX) {
            maxX = pointX;
         }

         if (minY == -1 || pointY < minY) {
            minY = pointY;
         }

         if (maxY == -1 || pointY > maxY) {
            maxY = pointY;
         }
      }

      this.values[0] = minX;
      this.values[1] = maxX;
      this.values[2] = maxY;
      this.values[3] = minY;
      // The screen box is padded by half the height of the first status image on every side. For
      // example, a margin of 8 moves the left edge 8 pixels out and widens the box by 16. inView
      // uses this box for outline-based types.
      int margin = GameScene.statusImages[0].height >> 1;
      this.values[4] = (MonkeyBallCanvas.scaleDown(minX) >> 8) - margin;
      this.values[5] = (MonkeyBallCanvas.scaleDown(maxX - minX) >> 8) + (margin << 1);
      this.values[6] = (MonkeyBallCanvas.scaleDown(minY) >> 8) - margin;
      this.values[7] = (MonkeyBallCanvas.scaleDown(maxY - minY) >> 8) + (margin << 1);
   }

   public static final Sprite createPickup(int kind, int x, int y) {
      if (guardD != Guard.codes[17]) {
         return null;
      }
      Sprite pickup = new Sprite(3, x << 8, y << 8);
      pickup.values[0] = kind;
      // Kind 0 uses frame image 2 and kind 1 uses image 3. interact adds 1 coin and 100 points for
      // kind 0, and 10 coins and 1000 points for kind 1. Other kinds get no image.
      switch (kind) {
         case 0:
            pickup.setSprite(2);
            break;
         case 1:
            pickup.setSprite(3);
      }

      pickup.addFlag(1);
      // Flag 2 makes canCollect true until states[0] is set.
      pickup.addFlag(2);
      pickup.sizeClass = 1;
      return pickup;
   }

   public static final Sprite createBumper(int x, int y) {
      if (guardC != Guard.codes[16]) {
         return null;
      }
      Sprite bumper = new Sprite(6, x << 8, y << 8);
      bumper.setSprite(5);
      bumper.addFlag(1);
      bumper.addFlag(4);
      bumper.sizeClass = 1;
      // values[4] is the time of the last hit. Starting at -300 means elapsedMs < values[4] + 300
      // is false for any non-negative time, so no jitter runs before the first hit.
      bumper.values[4] = -300;
      return bumper;
   }

   public static final Sprite readGoal(int x, int y, DataInputStream in) throws Exception {
      if (guardD != Guard.codes[17]) {
         return null;
      }
      Sprite goal = new Sprite(7, x << 8, y << 8);
      goal.addFlag(1);
      goal.addFlag(4);
      goal.sizeClass = 1;
      goal.alive = false;
      goal.scale = 64;
      // Stream layout: one count byte, then that many tile code bytes mapped through
      // lookupByteTable on GameScene.tileData. A count of 0 leaves tiles empty, and tiles[0] below
      // then throws.
      byte count = in.readByte();
      int[] tiles = new int[count];

      int n;
      for (n = 0; n < count; ++n) {
         byte code = in.readByte();
         tiles[n] = MonkeyBallCanvas.lookupByteTable(GameScene.tileData, code);
      }

      // Glyph sequence with link pieces between tiles of different kinds.
      Vector glyphs = new Vector();
      // The start and end caps are added even when linkType returns -1. Between tiles, -1 means no
      // link glyph. For example, tiles 0,0,1 give start cap, 0, 0, link 14, 1, end cap, six glyphs
      // in all.
      glyphs.addElement(new Integer(linkType(-1, tiles[0])));
      glyphs.addElement(new Integer(tiles[0]));

      for (n = 0; n < tiles.length - 1; ++n) {
         int link = linkType(tiles[n], tiles[n + 1]);
         if (link != -1) {
            glyphs.addElement(new Integer(link));
         }

         glyphs.addElement(new Integer(tiles[n + 1]));
      }

      glyphs.addElement(new Integer(linkType(tiles[tiles.length - 1], -1)));
      int size = glyphs.size();
      goal.arrays[1] = new int[size];
      int totalWidth = 0;

      for (n = 0; n < size; ++n) {
         goal.arrays[1][n] = (Integer)glyphs.elementAt(n);
         Frame glyph = GameScene.getGlyphImage(goal.arrays[1][n]);
         totalWidth += glyph.width;
      }

      goal.drawWidth = totalWidth;
      goal.width = MonkeyBallCanvas.scaleUp(MonkeyBallCanvas.toFixed(goal.drawWidth));
      goal.sizeClass = 2;
      short endWidth = GameScene.symbolImages[0].width;
      // The body image leaves out both caps, each taken as the width of the first symbol image.
      // Only glyphs 1 to size-2 are pre-rendered into it, and draw adds the caps at the ends.
      Image body = Image.createImage(goal.drawWidth - (endWidth << 1), GameScene.digitImages[0].height);
      Graphics bodyGraphics = body.getGraphics();
      int drawX = 0;

      for (int glyphIndex = 1; glyphIndex < size - 1; ++glyphIndex) {
         Frame glyph = GameScene.getGlyphImage(goal.arrays[1][glyphIndex]);
         glyph.draw(bodyGraphics, drawX, 0);
         drawX += glyph.width;
      }

      goal.images[0] = body;
      // A flat outline from -width/2 to +width/2 at y 0, so updateBounds gives a box as wide as
      // the goal and only the margin tall.
      int[] outline = new int[4];
      outline[0] = -(goal.width >> 1);
      outline[2] = goal.width >> 1;
      goal.arrays[0] = outline;
      goal.updateBounds();
      // game.goalGlyphCount keeps the largest glyph count seen so far. The goal with the most glyphs
      // becomes game.goalSprite, and a tie keeps the earlier goal.
      if (size > game.goalGlyphCount) {
         game.goalGlyphCount = size;
         game.goalSprite = goal;
      }

      return goal;
   }

   /**
    * Maps the tile kind pair to a glyph code. Equal kinds return -1, -1 on one side selects a cap
    * table, and a kind outside 0 to 3 returns -1. For example, linkType(2,3) returns 12 and
    * linkType(1,3) returns -1, so readGoal adds no link between those tiles.
    */
   public static final int linkType(int from, int to) {
      if (guardD != Guard.codes[17]) {
         return 0;
      }
      if (from == to) {
         return -1;
      } else if (from == -1) {
         return MonkeyBallCanvas.lookupByteTable(startCapTable, to);
      } else if (to == -1) {
         return MonkeyBallCanvas.lookupByteTable(endCapTable, from);
      } else if (from == 0) {
         if (to == 1) {
            return 14;
         } else if (to == 2) {
            return 16;
         } else {
            return to == 3 ? 18 : -1;
         }
      } else if (from == 1) {
         if (to == 2) {
            return 10;
         } else {
            return to == 0 ? 15 : -1;
         }
      } else if (from == 2) {
         if (to == 0) {
            return 17;
         } else {
            return to == 1 ? 11 : 12;
         }
      } else if (from == 3) {
         return to == 0 ? 19 : 13;
      } else {
         return -1;
      }
   }

   public static final Sprite[] createPair(int x, int y, int side) {
      if (guardC != Guard.codes[16]) {
         return null;
      }
      // side 8 and side 4 face opposite ways, and any other side takes the else branch with
      // direction 1. The body draws an extra frame of sprite 8 at the pixel offset in values[9]
      // and values[10], using the reference in values[8].
      Sprite body = new Sprite(4, MonkeyBallCanvas.toFixed(x), MonkeyBallCanvas.toFixed(y));
      body.setSprite(7);
      body.values[11] = side;
      if (side == 8) {
         body.setDirection(0);
         body.values[8] = SpriteBank.makeRef(0);
         body.values[9] = GameScene.tileOffsets[16] - SpriteBank.getFrameWidth(8);
      } else {
         body.setDirection(1);
         body.values[8] = SpriteBank.makeRef(1);
         body.values[9] = body.drawWidth - GameScene.tileOffsets[16];
      }

      body.values[10] = -GameScene.tileOffsets[17];
      body.addFlag(1);
      body.addFlag(4);
      body.sizeClass = 1;
      // This screen box for inView is filled in by hand because type 4 never calls updateBounds.
      // It is the body width plus twice getFrameWidth(8), centred on the sprite.
      body.values[5] = body.drawWidth + (SpriteBank.getFrameWidth(8) << 1);
      body.values[7] = body.drawHeight;
      body.values[4] = body.screenX - (body.values[5] >> 1);
      body.values[6] = body.screenY - (body.values[7] >> 1);
      // The pusher is a 60-unit square in fixed point (15360 is 60 shifted left by 8). It is
      // shifted half its width toward the side and adds values[0] of plus or minus 256 to the
      // player's speed.x on each contact. For a side other than 4 or 8 it stays centred with
      // values[0] at 0.
      Sprite pusher = new Sprite(5, MonkeyBallCanvas.toFixed(x), MonkeyBallCanvas.toFixed(y));
      pusher.addFlag(1);
      pusher.sizeClass = 1;
      pusher.width = 15360;
      pusher.height = 15360;
      if (side == 4) {
         pusher.moveX(-pusher.width >> 1);
         pusher.values[0] = -256;
      } else if (side == 8) {
         pusher.moveX(pusher.width >> 1);
         pusher.values[0] = 256;
      }

      pusher.alive = false;
      return new Sprite[]{body, pusher};
   }

   public final void addFlag(int flag) {
      if (guardB != Guard.codes[15]) {
         return;
      }
      this.flags |= flag;
   }

   /**
    * True when any bit of flag is set, so a combined mask matches if any one of its bits is
    * present.
    */
   public final boolean hasFlag(int flag) {
      if (guardB != Guard.codes[15]) {
         return false;
      }
      return (this.flags & flag) != 0;
   }

   public final void setSprite(int spriteId) {
      if (guardB != Guard.codes[15]) {
         return;
      }
      // The frame size is read first because width and height are derived from it. setDirection(0)
      // resets the animation to the first row.
      this.spriteId = spriteId;
      this.drawWidth = SpriteBank.getFrameWidth(this.spriteId);
      this.drawHeight = SpriteBank.getFrameHeight(this.spriteId);
      this.computeAnchor();
      this.setDirection(0);
      this.width = MonkeyBallCanvas.scaleUp(MonkeyBallCanvas.toFixed(this.drawWidth));
      this.height = MonkeyBallCanvas.scaleUp(MonkeyBallCanvas.toFixed(this.drawHeight));
   }

   public final void computeAnchor() {
      if (guardC != Guard.codes[16]) {
         return;
      }
      // tileOffsets holds two entries per spriteId, x then y. Both are negated so that draw and
      // inView can add them to the screen position.
      this.anchorX = -GameScene.tileOffsets[this.spriteId << 1];
      this.anchorY = -GameScene.tileOffsets[(this.spriteId << 1) + 1];
   }

   public final void interact(Sprite other) {
      if (guardA != Guard.codes[14]) {
         return;
      }
      // Only the player reacts to contacts. other is the touched object, and every other type
      // returns without doing anything.
      switch (this.type) {
         case 1:
            // values[0] records the time of the last contact.
            this.values[0] = game.elapsedMs;
            // A solid contact sets states[1] for update to consume and resets the 2-update grace
            // count in values[6], before airTime starts counting again.
            if (other.hasFlag(4)) {
               this.states[1] = true;
               if (other.type == 2 && other.values[16] == 1) {
                  // On a kind 1 platform the player's x offset relative to the platform becomes
                  // the lean input in values[5] that update turns into steering and speed.
                  this.values[5] = this.offset.x - other.offset.x;
                  game.sampleVelocity = false;
               }

               this.values[6] = 2;
            }

            // The branches form one chain, so an object that is collected is not also handled as a
            // platform, bumper, goal, pusher or line.
            if (!game.isState(6) && other.canCollect()) {
               if (other.values[0] == 0) {
                  ++game.coins[MonkeyBallCanvas.playerIndex];
                  ++game.coinsCollected;
                  game.addScore(100);
               } else if (other.values[0] == 1) {
                  game.coins[MonkeyBallCanvas.playerIndex] += 10;
                  game.coinsCollected += 10;
                  game.addScore(1000);
               }

               // states[0] is set before remove so that canCollect turns false at once, and a
               // second contact before the queued removal does not count the pickup again.
               other.states[0] = true;
               other.remove();
               game.spawnBurst(4, 3, other.position.x, other.position.y, 90, 120, 1280);
               // Coins wrap at 100 and give one extra life. For example, 95 coins plus a kind 1
               // pickup give 105, which becomes 5 with one more life. The 1-up message starts
               // below the view centre and moves upward.
               if (game.coins[MonkeyBallCanvas.playerIndex] >= 100) {
                  game.coins[MonkeyBallCanvas.playerIndex] -= 100;
                  ++game.playerLives[MonkeyBallCanvas.playerIndex];
                  game.showOneUp = true;
                  game.messageY = (game.viewHeight >> 1) + MonkeyBallCanvas.scaleDown(10);
                  game.messageVelY = -MonkeyBallCanvas.scaleDown(9);
                  game.messageAccelY = 1;
               }

               // In a bonus stage, collecting the last counted coin stops the player and ends the
               // stage with result 0.
               if (game.isBonus && game.coinsCollected == game.coinCount) {
                  this.resetMotion();
                  GameScene.isDiving = false;
                  game.finishStage(0);
                  return;
               }
               break;
            } else if (other.type == 2) {
               // Kind 3 platforms get values[17] of plus or minus 640 depending on which side of
               // the platform the player is on.
               if (other.values[16] == 3) {
                  if (this.screenX < other.screenX) {
                     other.values[17] = 640;
                  } else {
                     other.values[17] = -640;
                  }
               }

               // A platform is counted in platformsTouched only on its first contact.
               if (!other.states[1]) {
                  other.states[1] = true;
                  ++game.platformsTouched;
                  return;
               }
               break;
            } else {
               if (other.type == 6) {
                  // Bumpers react only in scene state 0. The step values become target offsets
                  // that update eases toward, so the image shifts away from the player on each
                  // axis. A player within the anchor span on an axis gives a step of 0 there.
                  if (game.isState(0)) {
                     other.setDirection(1);
                     other.values[4] = game.elapsedMs;
                     int stepX;
                     if (this.screenX < other.screenX + other.anchorX) {
                        stepX = 1;
                     } else if (this.screenX > other.screenX - other.anchorX) {
                        stepX = -1;
                     } else {
                        stepX = 0;
                     }

                     int stepY;
                     if (this.screenY < other.screenY + other.anchorY) {
                        stepY = 1;
                     } else if (this.screenY > other.screenY - other.anchorY) {
                        stepY = -1;
                     } else {
                        stepY = 0;
                     }

                     other.values[2] = stepX;
                     other.values[3] = stepY;
                     return;
                  }
                  break;
               }

               if (other.type == 7) {
                  // This fires only while in state 0 with offset.y not positive. The fixed offset
                  // and landedOnGoal then take over the motion.
                  if (game.state == 0 && this.offset.y <= 0) {
                     game.landedOnGoal = true;
                     this.offset.x = 0;
                     this.offset.y = -2048;
                     // Find the glyph under the sprite's horizontal position.
                     int hitGlyph = -1;
                     // This is the pixel distance from the goal's left edge. hitGlyph stays -1
                     // when the point lies past the last glyph.
                     int hitOffset = this.screenX - (other.screenX - (other.drawWidth >> 1));
                     int glyphEnd = 0;

                     for (int n = 0; n < other.arrays[1].length; ++n) {
                        Frame glyph = GameScene.getGlyphImage(other.arrays[1][n]);
                        glyphEnd += glyph.width;
                        if (hitOffset < glyphEnd) {
                           hitGlyph = other.arrays[1][n];
                           break;
                        }
                     }

                     game.finishStage(hitGlyph);
                     return;
                  }
                  return;
               }

               // Each contact with a pusher adds its push again, so a player that stays in contact
               // keeps accelerating.
               if (other.type == 5) {
                  this.speed.x += other.values[0];
                  return;
               }

               if (other.type == 12) {
                  game.onPlayerCrash();
               }
               break;
            }
         default:
            return;
      }

   }

   public final boolean canCollect() {
      if (guardB != Guard.codes[15]) {
         return false;
      }
      // A sprite without flag 2, or whose states[0] is already set, cannot be collected.
      return this.hasFlag(2) && !this.states[0];
   }

   public final void update() {
      if (guardB != Guard.codes[15]) {
         return;
      }
      // The animation advances before any type logic runs, so type branches see this update's
      // frame.
      if (this.spriteId >= 0 && this.alive) {
         this.advanceFrame();
         // A sprite marked explodes, whose current animation holds at its end (getLoopMode
         // returns the loop mode byte, 2), removes itself once SpriteBank reports that end.
         if (this.explodes && SpriteBank.getLoopMode(this.spriteId, this.direction) == 2 && SpriteBank.isFinished(this.frame)) {
            this.remove();
         }
      }

      // Expiry is checked on every update regardless of type. The type logic below still runs in
      // the same call after remove.
      if (this.expireAt > 0 && game.elapsedMs >= this.expireAt) {
         this.remove();
      }

      switch (this.type) {
         case 1:
            // values[6] counts down the grace updates after a solid contact. Only once it reaches
            // 0 does each update add to game.airTime.
            if (this.values[6] > 0) {
               --this.values[6];
            } else {
               ++game.airTime;
            }

            // In state 3, each time age passes values[3] the step slows by one (not below 1) and
            // the interval in values[2] shrinks by one. For example, at age 10 with values[2] of
            // 5, values[2] becomes 4 and values[3] becomes 14.
            if (game.isState(3) && this.age > this.values[3]) {
               if (this.moveStep > 1) {
                  --this.moveStep;
               }

               --this.values[2];
               this.values[3] = this.age + this.values[2];
            }

            if (this.offset.y > 1536) {
               if (this.direction == 0) {
                  this.setDirection(2);
               } else if (this.direction == 1) {
                  this.setDirection(3);
               }
            } else if (this.direction == 2) {
               this.setDirection(0);
            } else if (this.direction == 3) {
               this.setDirection(1);
            }

            // Turning is allowed only 500 ms after the last turn stored in values[1]. The d-pad
            // decides when states[0] is set and a direction is held; otherwise a lean in values[5]
            // beyond 64 either way steers.
            boolean turnReady = game.elapsedMs >= this.values[1] + 500;
            boolean steerLeft = this.states[0] && game.dpadFlags == 2;
            boolean steerRight = this.states[0] && game.dpadFlags == 4;
            if (!steerLeft && !steerRight) {
               steerLeft = this.values[5] < -64;
               steerRight = this.values[5] > 64;
            }

            if (turnReady && steerLeft) {
               if (this.direction == 0) {
                  this.setDirection(1);
                  this.values[1] = game.elapsedMs;
               } else if (this.direction == 2) {
                  this.setDirection(3);
                  this.values[1] = game.elapsedMs;
               }
            } else if (turnReady && steerRight) {
               if (this.direction == 1) {
                  this.setDirection(0);
                  this.values[1] = game.elapsedMs;
               } else if (this.direction == 3) {
                  this.setDirection(2);
                  this.values[1] = game.elapsedMs;
               }
            }

            if (this.direction > 1) {
               if (!game.isState(3)) {
                  this.moveStep = 1;
               }
            } else {
               // In the two upright directions the animation speed follows the lean. For example,
               // toInt(values[5]) of 3 gives 18 and 10 gives 40 (capped). Any nonzero lean below
               // step 6 is raised to 6, and no lean parks the animation on frame 1.
               this.moveStep = Math.min(40, Math.abs(MonkeyBallCanvas.toInt(this.values[5])) * 6);
               if (this.moveStep < 6 && Math.abs(this.values[5]) > 0) {
                  this.moveStep = 6;
               } else if (Math.abs(this.values[5]) == 0 && SpriteBank.getFrameNumber(this.frame) != 1) {
                  this.setFrameNumber(1);
               }
            }

            Sprite ball = this.children[0];
            // states[1] is set by contact in interact and consumed here. The ball's bank follows
            // the sign of values[5]. The ball animates at twice the player's step in directions 0
            // and 1, and not at all otherwise.
            if (this.states[1]) {
               if (this.values[5] < 0 && SpriteBank.getReverse(ball.frame) == 0) {
                  ball.frame = SpriteBank.setReverse(ball.frame, 1);
               } else if (this.values[5] > 0 && SpriteBank.getReverse(ball.frame) == 1) {
                  ball.frame = SpriteBank.setReverse(ball.frame, 0);
               }

               if (this.direction == 1 || this.direction == 0) {
                  ball.moveStep = this.moveStep << 1;
               } else {
                  ball.moveStep = 0;
               }

               this.states[1] = false;
            }

            // The ball is not animated in state 7.
            if (!game.isState(7)) {
               ball.update();
            }

            // While the player is in direction 6 during the later part of state 7 or in state 8,
            // every update spawns a kind 0 effect using sprite 11 or 4 at a random spot around the
            // player.
            if (this.direction == 6 && (game.isStateAtLeast(7, 3) || game.isState(8))) {
               int effectSprite = MonkeyBallCanvas.randomAbs(2) != 0 ? 11 : 4;
               game.addSprite(
                  createEffect(
                     0,
                     effectSprite,
                     this.position.x + MonkeyBallCanvas.toFixed(MonkeyBallCanvas.randomInt(this.drawWidth >> 1)),
                     this.position.y - MonkeyBallCanvas.toFixed(this.anchorY) + MonkeyBallCanvas.scaleDown(3840 + MonkeyBallCanvas.randomAbs(12800))
                  )
               );
            }
            break;
         case 2:
            // values[32] indexes the status and title images drawn at the origin dot. Without
            // cycling, a value of 2 settles to 1 or 0 depending on states[0].
            if (this.values[29] != 1 && this.values[32] == 2) {
               if (this.states[0]) {
                  this.values[32] = 1;
               } else {
                  this.values[32] = 0;
               }
            }

            // With values[29] at 1, values[32] alternates between 1 and 2. The interval depends on
            // values[26]: 512 or more flips it every update, 256 every 2, 128 every 3 and less
            // every 4. For example, values[26] of 300 gives an interval of 2.
            if (this.values[29] == 1 && this.age >= this.values[33]) {
               ++this.values[32];
               if (this.values[32] > 2) {
                  this.values[32] = 1;
               }

               int interval;
               if (this.values[26] >= 512) {
                  interval = 1;
               } else if (this.values[26] >= 256) {
                  interval = 2;
               } else if (this.values[26] >= 128) {
                  interval = 3;
               } else {
                  interval = 4;
               }

               this.values[33] = this.age + interval;
            }

            if (this.values[16] == 1) {
               this.triggered = this.inView();
            }
            break;
         case 4:
            // values[12] holds the frame count at which the next shot may fire, 3 to 5 frames
            // later. Each shot is a kind 2 effect with sprite 9, placed on the side given by
            // values[11] and moving away from the body.
            if (this.triggered && game.frameCount >= this.values[12]) {
               int shotY = this.position.y + MonkeyBallCanvas.randomInt(7680);
               int shotX;
               if (this.values[11] == 4) {
                  shotX = this.position.x - MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleDown(15));
               } else {
                  shotX = this.position.x + MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleDown(15));
               }

               Sprite shot = createEffect(2, 9, shotX, shotY);
               if (this.values[11] == 4) {
                  shot.setDirection(1);
                  shot.offset.x = -1280;
               } else {
                  shot.setDirection(0);
                  shot.offset.x = 1280;
               }

               game.addSprite(shot);
               this.values[12] = game.frameCount + 3 + MonkeyBallCanvas.randomAbs(3);
            }
            break;
         case 6:
            // values[0] and values[1] are the drawn offset, moved toward the targets in values[2]
            // and values[3] by at most 3 per update. For 300 ms after a hit a target that has been
            // reached is re-rolled randomly; after that it returns to 0.
            if (this.values[0] < this.values[2]) {
               this.values[0] = this.values[0] + Math.min(this.values[2] - this.values[0], 3);
            } else if (this.values[0] > this.values[2]) {
               this.values[0] = this.values[0] - Math.min(this.values[0] - this.values[2], 3);
            } else if (game.elapsedMs < this.values[4] + 300) {
               this.values[2] = MonkeyBallCanvas.randomInt(3);
            } else if (this.values[2] != 0) {
               this.values[2] = 0;
            }

            if (this.values[1] < this.values[3]) {
               this.values[1] = this.values[1] + Math.min(this.values[3] - this.values[1], 3);
            } else if (this.values[1] > this.values[3]) {
               this.values[1] = this.values[1] - Math.min(this.values[1] - this.values[3], 3);
            } else if (game.elapsedMs < this.values[4] + 300) {
               this.values[3] = MonkeyBallCanvas.randomInt(3);
            } else if (this.values[3] != 0) {
               this.values[3] = 0;
            }
            break;
         case 7:
            // A goal without a child skips the view check. Otherwise the switch falls through to
            // the shared inView refresh below.
            if (this.children[0] == null) {
               break;
            }
         case 8:
         case 10:
         case 11:
         case 12:
            this.triggered = this.inView();
            break;
         case 9:
            // Effects of other kinds skip the region test, and kinds 1, 3 and 4 must also lie
            // below the view top and within 1.5 view widths to either side. Any that fail are
            // removed and return before age is counted.
            int kind = this.values[0];
            // Kinds 1, 3 and 4 are removed once they leave the area around the view.
            if (kind != 1 && kind != 4 && kind != 3
               || this.position.y >= game.viewPosition.y - MonkeyBallCanvas.toFixed(MonkeyBallCanvas.scaleUp((game.viewHeight >> 1) - game.cameraDrop))
                  && this.position.x >= game.viewPosition.x - MonkeyBallCanvas.toFixed(3 * game.viewWidth / 2)
                  && this.position.x <= game.viewPosition.x + MonkeyBallCanvas.toFixed(3 * game.viewWidth / 2)) {
               // With states[0] set, the effect reverses speed.x once it passes the turning x in
               // values[1] while moving toward it, and each turn flips states[1].
               if (this.states[0]) {
                  if (this.speed.x < 0) {
                     if (this.position.x < this.values[1]) {
                        this.speed.x = -this.speed.x;
                        this.states[1] = !this.states[1];
                     }
                  } else if (this.speed.x > 0 && this.position.x > this.values[1]) {
                     this.speed.x = -this.speed.x;
                     this.states[1] = !this.states[1];
                  }

                  if (kind == 0 && !this.alive && game.elapsedMs - this.spawnTick > 500) {
                     this.alive = true;
                  }
               }

               if (kind == 4 && MonkeyBallCanvas.randomAbs(100) < 4) {
                  Sprite spark = createEffect(1, 19, this.position.x, this.position.y);
                  spark.offset.y = -(256 + MonkeyBallCanvas.randomAbs(256));
                  game.addSprite(spark);
               }

               // Kind 3 squares change their fill colour each update by adding values[4] and
               // values[5] to values[3].
               if (kind == 3) {
                  this.values[3] += this.values[4];
                  this.values[3] += this.values[5];
               }
               break;
            }

            this.remove();
            return;
         case 3:
         case 5:
      }

      ++this.age;
   }

   public final void resetMotion() {
      if (guardC != Guard.codes[16]) {
         return;
      }
      this.offset.set(0, 0);
      this.speed.set(0, 0);
   }

   public final boolean inView() {
      if (guardC != Guard.codes[16]) {
         return false;
      }
      // The player counts as always in view. Outline-based types and the type 4 body use the
      // padded box in values[4] to 7. Every other type uses its frame rectangle placed by the
      // anchor.
      if (this.type == 1) {
         return true;
      } else if (this.type != 8 && this.type != 2 && this.type != 7 && this.type != 10 && this.type != 11 && this.type != 12 && this.type != 4) {
         return game.isInView(this.screenX + this.anchorX, this.screenY + this.anchorY, this.drawWidth, this.drawHeight);
      } else {
         return game.isInView(this.values[4], this.values[6], this.values[5], this.values[7]);
      }
   }

   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      if (guardC != Guard.codes[16]) {
         return;
      }
      // The anchor is added once here, and the type adjustments below shift it further before the
      // frame is drawn.
      int drawX = offsetX + this.anchorX;
      int drawY = offsetY + this.anchorY;
      switch (this.type) {
         case 1:
            drawX += GameConfig.offsets[0];
            drawY += GameConfig.offsets[1];
            break;
         case 3:
            // Pickups take their frame from scene-wide ticks, so all coins of one kind animate in
            // step whatever their own frame was.
            if (this.spriteId == 2) {
               this.frame = GameScene.animTickA;
            } else if (this.spriteId == 3) {
               this.frame = GameScene.animTickB;
            }
            break;
         case 4:
            // The pair body draws its extra frame of sprite 8 before its own frame, so the body
            // frame is drawn over it.
            drawSpriteFrame(graphics, 8, this.values[8], this.screenX + this.values[9] + drawX, this.screenY + this.values[10] + drawY);
            break;
         case 6:
            drawX += this.values[0];
            drawY += this.values[1];
            break;
      }

      if (this.spriteId >= 0) {
         this.drawFrame(graphics, drawX, drawY);
      }

      switch (this.type) {
         case 1:
            // The ball is never positioned, so its own screenX and screenY stay 0. The player's
            // screen position is therefore passed in as the offset.
            this.children[0].draw(graphics, this.screenX + offsetX + GameConfig.offsets[2], this.screenY + offsetY + GameConfig.offsets[3]);
            return;
         case 2:
            // Collected platforms (states[0]) use icon index kind + 4 and a kind-specific base
            // image, while others use the icon for their kind and base 0.
            int topIndex = this.values[16];
            int baseIndex = 0;
            if (this.states[0]) {
               topIndex += 4;
               if (this.values[16] == 0) {
                  baseIndex = 1;
               } else if (this.values[16] == 1) {
                  baseIndex = 2;
               } else if (this.values[16] == 2) {
                  baseIndex = 3;
               }
            }

            // Lower layer, then upper layer; the origin dot shows the status image.
            for (int n = 0; n < this.arrays[3].length; n += 2) {
               int dotX = MonkeyBallCanvas.toInt(this.arrays[3][n]);
               int dotY = MonkeyBallCanvas.toInt(this.arrays[3][n + 1]);
               int pixelX = this.screenX + dotX + offsetX;
               int pixelY = this.screenY + dotY + offsetY;
               if (dotX == 0 && dotY == 0) {
                  GameScene.statusImages[this.values[32]].draw(graphics, this.screenX + offsetX, this.screenY + GameScene.tileLayout[0] + offsetY, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  GameScene.numberImages[baseIndex].draw(graphics, pixelX, pixelY + GameScene.tileLayout[0], Graphics.HCENTER | Graphics.VCENTER);
               }
            }

            for (int n = 0; n < this.arrays[3].length; n += 2) {
               int dotX = MonkeyBallCanvas.toInt(this.arrays[3][n]);
               int dotY = MonkeyBallCanvas.toInt(this.arrays[3][n + 1]);
               int pixelX = this.screenX + dotX + offsetX;
               int pixelY = this.screenY + dotY + offsetY;
               if (dotX == 0 && dotY == 0) {
                  GameScene.titleImages[this.values[32]].draw(graphics, this.screenX + offsetX, this.screenY + GameScene.tileLayout[0] + offsetY, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  GameScene.iconImages[topIndex].draw(graphics, pixelX, pixelY + GameScene.tileLayout[0], Graphics.HCENTER | Graphics.VCENTER);
               }
            }

            return;
         case 7:
            int[] glyphs = this.arrays[1];
            int textTop = -(GameScene.digitImages[0].height >> 1) + GameScene.tileLayout[0];
            int leftX = this.screenX - (this.drawWidth >> 1);
            // The left cap is drawn at its natural anchor, the body at the cap's width from the
            // left edge, and the right cap right-aligned at the goal's right edge.
            GameScene.getGlyphImage(glyphs[0]).draw(graphics, leftX + offsetX, this.screenY + textTop + offsetY);
            int middleX = leftX + GameScene.symbolImages[0].width;
            // The body image starts right after the left cap.
            graphics.drawImage(this.images[0], middleX + offsetX, this.screenY + textTop + offsetY, Graphics.TOP | Graphics.LEFT);
            int rightX = this.screenX + (this.drawWidth >> 1);
            GameScene.getGlyphImage(glyphs[glyphs.length - 1]).draw(graphics, rightX + offsetX, this.screenY + textTop + offsetY, Graphics.TOP | Graphics.RIGHT);
            return;
         case 8:
            // Points are drawn relative to the caller's offset only, without screenX, because
            // shapes are positioned at the origin. states[0] asks for a closing segment from the
            // last point to the first.
            boolean closed = this.states[0];

            for (int point = 0; point < this.arrays[0].length - 2; point += 2) {
               int fromX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point]));
               int fromY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 1]));
               int toX;
               int toY;
               if (this.arrays[1][(point >> 1) + 1] == 0) {
                  toX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 2]));
                  toY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 3]));
               } else {
                  // A nonzero gap entry skips the next point, and the segment goes from this point
                  // to the one after. If that jump reaches the end, the segment runs back to the
                  // first point and the separate closing segment is dropped.
                  point += 2;
                  if (point >= this.arrays[0].length - 2) {
                     toX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][0]));
                     toY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][1]));
                     closed = false;
                  } else {
                     toX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 2]));
                     toY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 3]));
                  }
               }

               drawSegment(graphics, fromX + offsetX, fromY + offsetY, toX + offsetX, toY + offsetY, 9474213, 4671332);
            }

            if (closed) {
               drawSegment(
                  graphics,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][0])) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][1])) + offsetY,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][this.arrays[0].length - 2])) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][this.arrays[0].length - 1])) + offsetY,
                  9474213,
                  4671332
               );
            }

            for (int point = 0; point < this.arrays[0].length - 1; point += 2) {
               int pinX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point]));
               int pinY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 1]));
               if (this.arrays[1][point >> 1] == 0) {
                  GameScene.extraImage.draw(graphics, pinX + offsetX, pinY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
               }

               // When the last point differs from the first in both x and y, an extra pin is drawn
               // at the last point during the second-to-last pass.
               if (point == this.arrays[0].length - 4 && this.arrays[0][0] != this.arrays[0][point + 2] && this.arrays[0][1] != this.arrays[0][point + 3]) {
                  int lastX = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 2]));
                  int lastY = MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(this.arrays[0][point + 3]));
                  GameScene.extraImage.draw(graphics, lastX + offsetX, lastY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
               }
            }

            return;
         case 9:
            // Only kind 3 effects draw here, as a square of side values[2] in the colour
            // values[3], centred on the screen position.
            if (this.values[0] == 3) {
               int size = this.values[2];
               graphics.setColor(this.values[3]);
               graphics.fillRect(this.screenX - (size >> 1) + offsetX, this.screenY - (size >> 1) + offsetY, size, size);
            }
            break;
         case 10:
            int[] path = this.arrays[0];
            int startX = path[0];
            int startY = path[1];

            for (int point = 2; point < path.length; point += 2) {
               int endX = path[point];
               int endY = path[point + 1];
               drawSegment(
                  graphics,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(startX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(startY)) + offsetY,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(endX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(endY)) + offsetY,
                  7243912,
                  5268580
               );
               startX = endX;
               startY = endY;
            }

            return;
         case 11:
            // Each road segment is drawn as two thin black lines, offset from the centre line by
            // the edge vectors built in createRoad.
            graphics.setColor(0);
            int[] roadPoints = this.arrays[0];
            int[] roadEdges = this.arrays[1];
            int edge = 0;
            int prevX = roadPoints[0];
            int prevY = roadPoints[1];

            for (int point = 2; point < roadPoints.length; point += 2) {
               int nextX = roadPoints[point];
               int nextY = roadPoints[point + 1];
               int edgeLeftX = roadEdges[edge++];
               int leftY = roadEdges[edge++];
               int edgeRightX = roadEdges[edge++];
               int rightY = roadEdges[edge++];
               graphics.drawLine(
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(prevX + edgeLeftX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(prevY + leftY)) + offsetY,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(nextX + edgeLeftX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(nextY + leftY)) + offsetY
               );
               graphics.drawLine(
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(prevX + edgeRightX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(prevY + rightY)) + offsetY,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(nextX + edgeRightX)) + offsetX,
                  MonkeyBallCanvas.toInt(MonkeyBallCanvas.scaleDown(nextY + rightY)) + offsetY
               );
               prevX = nextX;
               prevY = nextY;
            }

            return;
      }
   }

   /**
    * The four shaded passes are drawn in edgeColor first, and the last pass in color is drawn on
    * top at the exact position.
    */
   public static final void drawSegment(Graphics graphics, int x1, int y1, int x2, int y2, int color, int edgeColor) {
      if (guardC != Guard.codes[16]) {
         return;
      }
      for (int n = 0; n < outlineDeltas.length; n += 2) {
         if (n == outlineDeltas.length - 2) {
            graphics.setColor(color);
         } else {
            graphics.setColor(edgeColor);
         }

         graphics.drawLine(
            x1 + outlineDeltas[n], y1 + outlineDeltas[n + 1], x2 + outlineDeltas[n], y2 + outlineDeltas[n + 1]
         );
      }
   }

   public final void remove() {
      if (guardD != Guard.codes[17]) {
         return;
      }
      // remove does not check whether the sprite was already removed. Each call clears the
      // back-references and queues the sprite again.
      if (this.slots != null) {
         this.slots[this.slot] = null;
      }

      if (this.poolIndex != -1) {
         this.pool[this.poolIndex] = null;
      }

      game.queueRemoval(this);
   }

   /**
    * Produces a type 0 sprite with no position and no per-type arrays. It can be animated and
    * drawn through an offset but not placed with setX or setY.
    */
   public static final Sprite createSprite(int spriteId) {
      if (guardB != Guard.codes[15]) {
         return null;
      }
      Sprite sprite = new Sprite();
      sprite.setSprite(spriteId);
      return sprite;
   }

   public final void setDirection(int direction) {
      if (guardB != Guard.codes[15]) {
         return;
      }
      this.direction = direction;
      // Changing direction restarts the animation at the reference SpriteBank.makeRef returns for
      // that row.
      this.frame = SpriteBank.makeRef(direction);
   }

   public final void setFrameNumber(int frameNumber) {
      if (guardB != Guard.codes[15]) {
         return;
      }
      // Replaces only the frame number inside the packed reference and keeps the rest of it
      // through SpriteBank.withFrame.
      this.frame = SpriteBank.withFrame(this.spriteId, this.frame, frameNumber);
   }

   public final void advanceFrame() {
      if (guardD != Guard.codes[17]) {
         return;
      }
      if (this.spriteId >= 0) {
         // Advances by moveStep, so a step of 0 holds the current frame.
         this.frame = SpriteBank.advanceAnim(this.spriteId, this.frame, this.moveStep);
      }
   }

   public final void drawFrame(Graphics graphics, int offsetX, int offsetY) {
      if (guardB != Guard.codes[15]) {
         return;
      }
      if (this.spriteId >= 0) {
         // Draws at the screen position plus the offset. Callers add the anchor to the offset
         // first, as draw does.
         SpriteBank.drawFrame(graphics, this.spriteId, this.frame, this.screenX + offsetX, this.screenY + offsetY);
      }
   }

   public static final void drawSpriteFrame(Graphics graphics, int spriteId, int frame, int x, int y) {
      if (guardC != Guard.codes[16]) {
         return;
      }
      // Uses a top-left anchor, so x and y are the frame's top-left corner.
      drawSpriteFrameAt(graphics, spriteId, frame, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static final void drawSpriteFrameAt(Graphics graphics, int spriteId, int frame, int x, int y, int anchor) {
      if (guardD != Guard.codes[17]) {
         return;
      }
      SpriteBank.drawFrameAt(graphics, spriteId, frame, x, y, anchor);
   }
}
