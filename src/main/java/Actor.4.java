/**
 * Represents one level entity whose kind comes from its type field, decoded from an int record by
 * setup. Positions and bounds are fixed-point values with eight fraction bits. setup fills
 * per-kind fields and the params array, and records in the static usage tables which sprite sets
 * the level needs and in which mode. updateTile then turns the fixed-point position into screen
 * coordinates (angle, baseY). spawnSprite builds each drawable kind's Animation at that screen
 * position, links actors found by id, and copies template values, so it should run after
 * updateTile. The geometry helpers compare positions, rectangles and distances for these actors.
 */
final class Actor
  implements GameConstants, Drawable, Renderable
{
  int facing = 0;
  int health;
  int maxHealth;
  int subState;
  Actor next;
  static Actor shared = new Actor();
  int typeId;
  boolean dead = false;
  boolean hidden = false;
  boolean marked = false;
  boolean dead2 = false;
  int height = 0;
  boolean finished = false;
  static boolean frozen = false;
  static int spawnCount = 0;
  int type;
  /**
   * posX and posY hold pixels shifted left by 8, so 0x6400 is pixel 100.
   */
  int posX;
  int posY;
  private int state;
  /**
   * Screen x, recomputed by updateTile from posX and the layer scroll; spawnSprite places new
   * animations here.
   */
  int angle;
  int baseY;
  int flags;
  /**
   * Per-kind data whose length and slot meanings depend on type; some kinds get an empty array,
   * others keep null.
   */
  int[] params;
  /**
   * Rectangle as left, top, right, bottom in fixed point; rectsOverlap and pointInRect read it in
   * that order.
   */
  int[] bounds;
  /**
   * Flat list of x,y pairs, so its length is twice the point count.
   */
  private int[] footprint;
  /**
   * Pixel rectangle snapped outward to a 16-pixel grid, filled only for type 4 records whose
   * params[0] is 10 or 11.
   */
  private int[] cachedBox;
  public Animation sprite;
  int animId = -1;
  private int animIndex = 0;
  private int anchorX = 0;
  int variant = 0;
  private boolean busy = false;
  static SpriteSet[] spriteTable = null;
  /**
   * Indexed by the low 28 bits of animId; setup marks an entry and stores the chosen mode beside
   * it in objectSpriteMode.
   */
  private static boolean[] objectSpriteUsed = null;
  private static int[] objectSpriteMode = null;
  static SpriteSet[] characterSprites = null;
  /**
   * Same role as the object tables, but filled for types 5 and 6 only.
   */
  static boolean[] characterSpriteUsed = null;
  private static int[] characterSpriteMode = null;
  static int cooldown = 0;
  static Actor[] actorSlots = new Actor[7];
  static boolean sceneFlag;
  private boolean airborne;
  static boolean stageFlag;
  Actor owner2;
  int actionTimer;
  private Actor partner = null;
  private Actor attacker2;
  int ageMillis;

  /**
   * Decodes one record: data[0] is the type, data[1] the id, data[2] and data[3] the pixel
   * position; the meaning of the later entries depends on the type. The static usage tables must
   * already be allocated for any kind that ends with animId above -1.
   */
  final void setup(int[] data)
  {
    // Sprite mode stored in the usage tables at the end; 1 unless a stage rule below picks 2 or 4.
    int i = 1;
    this.type = data[0];
    this.posX = (data[2] << 8);
    this.posY = (data[3] << 8);
    this.animId = -1;
    this.typeId = data[1];

    switch (this.type)
    {
    case 4:
      int k;
      // data[4] gives how many values follow, at most 15; a count of zero leaves params as it
      // already was, and params[0..3] are read right after.
      if ((k = data[4]) > 0) {
        this.params = new int[15];
        for (int m = 0; m < k; m++) {
          this.params[m] = data[(5 + m)];
        }
      }
      if (this.params[0] == 16)
        this.state = 100;
      else {
        this.state = 0;
      }
      // params[3] goes into the flag bits from bit 12 upward, and the bits already set are kept.
      this.flags |= this.params[3] << 12;
      if (this.bounds == null) {
        this.bounds = new int[4];
      }
      if ((this.params[0] != 10) && (this.params[0] != 11))
      {
        this.bounds[0] = (data[2] << 8);
        this.bounds[1] = (data[3] << 8);
        // Addition binds tighter than the shift, so the width in pixels is added first and the sum
        // is then scaled to fixed point.
        this.bounds[2] = ((data[2] + this.params[1] << 8));
        this.bounds[3] = ((data[3] + this.params[2] << 8));
      } else {
        this.cachedBox = new int[4];
        this.cachedBox[0] = data[2];
        this.cachedBox[1] = data[3];
        this.cachedBox[2] = (data[2] + this.params[1]);
        this.cachedBox[3] = (data[3] + this.params[2]);
        // Left and top round down to a multiple of 16, right and bottom round up past the next
        // one: x 37 with width 10 gives 32..48, and a right edge already at 48 becomes 64.
        this.cachedBox[0] = (this.cachedBox[0] >> 4 << 4);
        this.cachedBox[1] = (this.cachedBox[1] >> 4 << 4);
        this.cachedBox[2] = ((this.cachedBox[2] >> 4) + 1 << 4);
        this.cachedBox[3] = ((this.cachedBox[3] >> 4) + 1 << 4);
      }

      this.params[13] = -20;
      break;
    case 2:
      // The values 7 and 20 become the negative markers -1000 and -1001, which spawnSprite turns
      // into character sprite sets 1 and 2; a negative id also skips the usage tables at the end.
      if (data[5] == 7)
      {
        this.animId = -1000;
      } else if (data[5] == 20)
      {
        this.animId = -1001;
      } else {
        this.animId = data[5];
        // Encounter stages, and the level at levelIndexMap[2], use mode 4 for these ids; final
        // stages use mode 2.
        if (((Game.isEncounterStage()) && ((this.animId == 12) || (this.animId == 3))) || ((Game.currentLevel == Game.levelIndexMap[2]) && (this.animId == 37)))
        {
          i = 4;
        } else if ((Game.isFinalStage()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
          i = 2;
        }
      }

      // States for placed objects start at 10, so data[8] is an offset from that base.
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.params = new int[1];
      this.params[0] = data[9];
      break;
    case 12:
      this.animId = data[5];
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      if (((Game.isEncounterStage()) && ((this.animId == 12) || (this.animId == 3))) || ((Game.currentLevel == Game.levelIndexMap[2]) && (this.animId == 37)))
      {
        i = 4;
      } else if ((Game.isFinalStage()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
        i = 2;
      }
      this.anchorX = data[6];
      this.params = new int[1];
      this.health = data[10];
      this.params[0] = this.anchorX;

      if (data[9] == 0) this.hidden = true;
      break;
    case 13:
      this.animId = data[5];
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      if (((Game.isEncounterStage()) && ((this.animId == 12) || (this.animId == 3))) || ((Game.currentLevel == Game.levelIndexMap[2]) && (this.animId == 37)))
      {
        i = 4;
      } else if ((Game.isFinalStage()) && ((this.animId == 12) || (this.animId == 3) || (this.animId == 1) || (this.animId == 37))) {
        i = 2;
      }
      this.height = data[10];
      this.anchorX = data[6];
      this.params = new int[2];
      this.params[0] = this.anchorX;
      this.params[1] = data[11];

      if (data[9] == 0) this.hidden = true;
      // A positive height starts the actor in state 5 instead of state 0.
      if (this.height > 0) {
        setState(5);
        break;
      }
      setState(0);
      break;
    case 34:
      if (Game.currentLevel == Game.levelIndexMap[2]) {
        i = 4;
      }
      else if (Game.isFinalStage())
        i = 2;
      else {
        i = 1;
      }
      this.animId = 37;
      this.animIndex = data[5];
      break;
    case 20:
      // data[5] is the number of points; only the first point (the actor itself) is known here,
      // and spawnSprite fills the rest by following the id chain that starts at params[0].
      this.footprint = new int[data[5] << 1];
      this.params = new int[1];
      this.params[0] = data[6];

      this.footprint[0] = this.posX;
      this.footprint[1] = this.posY;
      break;
    case -6:
      this.state = 11;
      this.params = new int[1];
      this.params[0] = -1;
      break;
    case 21:
      this.params = new int[1];
      this.params[0] = data[5];
      break;
    case 29:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));
      break;
    case -11:
      this.state = 20;
      this.posY = 38144;
      Game.currentText = Game.getString(122);
      // Fills the message with the MIDlet-Version application property and string 28, then lays it
      // out with font sprite 3 to measure its width plus 4 pixels of padding.
      Game.currentText = Game.formatMessage(Game.currentText, new String[] { GameMidlet.instance.getAppProperty("MIDlet-Version"), Game.getString(28) });
      Game.sprites[3].layoutText(Game.currentText, null);

      Game.introTextWidth = (Game.sprites[3].getTextWidth() + 4);
      Game.currentName = Game.currentText;
      Game.bufferSize = 9999;

      Game.cinematicActive2 = true;
      break;
    case 14:
      this.params = new int[16];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];
      this.params[11] = data[16];
      this.params[12] = data[17];
      this.params[13] = data[18];
      this.params[14] = data[19];
      this.params[15] = data[20];
      break;
    case 7:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));

      this.params = new int[4];
      this.params[0] = data[7];
      this.params[1] = data[8];
      this.params[2] = (data[9] << 8);
      this.params[3] = (data[10] << 8);
      break;
    case 15:
      this.params = new int[14];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];
      this.params[11] = data[16];
      this.params[12] = data[17];
      this.params[13] = data[18];
      break;
    case 26:
      this.footprint = new int[8];

      for (int m = 0; m < 4; m++) {
        this.footprint[(m << 1)] = (this.posX + (data[(5 + (m << 1))] << 8));
        this.footprint[((m << 1) + 1)] = (this.posY + (data[(5 + (m << 1) + 1)] << 8));
      }

      break;
    case 19:
      this.bounds = new int[4];
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (data[5] << 8));
      this.bounds[3] = (this.posY + (data[6] << 8));
      this.dead = (data[7] == 1);
      this.hidden = (data[8] == 1);
      // data[8] of 1 or 2 sets airborne and 1 also hides it; params[0] becomes 1 for values 1, 2
      // or 3 and 0 otherwise.
      this.airborne = ((data[8] == 1) || (data[8] == 2));

      this.params = new int[3];
      this.params[0] = (((!this.airborne) && (data[8] != 3)) ? 0 : 1);

      this.dead2 = (data[9] == 0);
      // The two optional values are read only when the record has at least 12 entries; otherwise
      // params[1] and params[2] stay 0.
      if ((data.length > 10) && (data.length > 11)) {
        this.params[1] = (data[10] << 8);
        this.params[2] = (data[11] << 8);
      }

      break;
    case 24:
      this.animId = data[5];
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      // Clamps only from above: 9 becomes 5, but a negative value passes through and maps
      // params[1] to 6 below.
      this.anchorX = Math.min(5, data[6]);
      this.params = new int[6];
      this.params[0] = this.anchorX;

      if (data[9] == 0) this.hidden = true;
      switch (this.anchorX)
      {
      case 0:
        this.params[1] = 0;
        break;
      case 1:
        this.params[1] = 1;
        break;
      case 2:
        this.params[1] = 2;
        break;
      case 3:
        this.params[1] = 3;
        break;
      case 4:
        this.params[1] = 4;
        break;
      case 5:
        this.params[1] = 5;
        break;
      default:
        this.params[1] = 6;
      }

      this.params[2] = data[10];
      this.params[3] = data[11];
      this.params[4] = data[12];
      this.params[5] = data[13];
      // A value of 99 means no height; any other value is taken as pixels and stored in fixed
      // point.
      if (this.params[2] == 99)
        this.height = 0;
      else this.height = (this.params[2] << 8);
      // Every actor of this kind with anchor 3 adds one to Game.count.
      if (this.params[1] == 3) {
        Game.count += 1;
      }
      break;
    // An unknown type is marked -1; the case order does not matter, since later cases are still
    // matched by value.
    default:
      this.type = -1;
      break;
    case 33:
      this.animId = 30;
      this.state = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];

      this.params = new int[9];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[2] = data[11];
      this.params[3] = data[12];
      this.params[4] = data[13];
      this.params[5] = data[14];
      this.params[6] = data[15];
      this.params[7] = data[16];
      this.params[8] = 0;

      // Types 33 and 27 get fixed health (100 and 85), while type 31 takes its health from the
      // record.
      this.maxHealth = 100;
      this.health = this.maxHealth;
      this.facing = 0;
      break;
    case 31:
      this.animId = 27;
      this.state = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];

      this.params = new int[4];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[3] = data[12];
      this.health = data[11];
      this.maxHealth = this.health;
      break;
    case 27:
      this.animId = 16;
      this.state = (10 + data[7]);
      if (data[6] == 0) {
        this.dead = true;
      }
      if (data[8] == 0) {
        this.hidden = true;
      }
      this.anchorX = data[5];
      this.params = new int[9];
      this.params[0] = data[9];
      this.params[1] = data[10];
      this.params[2] = data[11];
      this.params[3] = data[12];
      this.params[4] = data[13];
      this.params[5] = data[14];
      this.params[6] = data[15];
      this.params[7] = data[16];
      this.params[8] = 0;

      this.maxHealth = 85;
      this.health = this.maxHealth;
      this.facing = 0;
      break;
    case 8:
      this.hidden = true;
      this.params = new int[16];

      this.params[0] = data[5];
      this.params[1] = data[6];
      this.params[2] = data[7];
      this.params[3] = data[8];
      this.params[4] = data[9];
      this.params[5] = data[10];
      this.params[6] = data[11];
      this.params[7] = data[12];
      this.params[8] = data[13];
      this.params[9] = data[14];
      this.params[10] = data[15];

      this.params[12] = data[17];
      this.params[11] = data[16];
      this.params[13] = this.params[2];
      this.params[15] = data[18];
      // Swaps if needed so that params[11] always holds the larger of the two values and
      // params[12] the smaller.
      if (this.params[12] > this.params[11]) {
        int n = this.params[11];
        this.params[11] = this.params[12];
        this.params[12] = n;
      }

      // Rolled once at setup from params[8]; params[13] keeps a copy of params[2].
      this.params[14] = GameMidlet.randomRange(1, 1 + this.params[8]);
      setState(1);
      break;
    case 3:
      this.state = -1;
      break;
    case 5:
      this.animId = 0;
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.variant = data[5];
      // With Game.allowRetry set, every variant other than 1 is forced to 3.
      if ((this.variant != 1) && (Game.allowRetry)) {
        this.variant = 3;
      }
      if (data[9] == 0) {
        // A record with data[9] of 0 stays hidden and busy, gets no health and does not become
        // Game.player.
        this.busy = true;
        this.hidden = true;
      } else {
        // Integer division steps the health every 30 levels: levelB 65 gives 65/30 = 2, so 120 +
        // 120 = 240.
        this.maxHealth = (120 + 60 * (Game.levelB / 30));
        this.health = this.maxHealth;

        Game.player = this;
      }
      this.params = new int[0];

      break;
    case 6:
      // Character sprite ids for this type start at 1.
      this.animId = (1 + data[13]);
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.anchorX = data[6];
      this.variant = data[5];

      // Variant is limited to 0 or 1, and sprite set 3 allows only 0.
      if (this.variant >= 2) {
        this.variant = 1;
      }
      if ((this.animId == 3) && (this.variant >= 1)) {
        this.variant = 0;
      }
      this.params = new int[31];

      if (data[9] == 0)
        this.hidden = true;
      else {
        this.hidden = false;
      }
      this.params[21] = data[11];
      this.params[22] = data[12];

      this.params[14] = -1;
      this.params[2] = data[10];
      this.params[27] = data[14];

      // Stores the looked-up pair in params[23] and params[24]; spawnSprite later uses params[24]
      // to find its template actor.
      lookupFrame(this.params[2]);

      this.params[16] = 100;
      this.params[28] = data[15];
      this.params[29] = data[16];

      setState(0);
      break;
    case 1:
      this.animId = data[5];
      this.animIndex = data[6];
      this.state = (10 + data[8]);
      if (data[7] == 0) {
        this.dead = true;
      }
      this.params = new int[0];
      spawnSprite();
      break;
    }

    // The upper four bits of the id select the sprite source, the rest index it.
    if (this.animId > -1) {
      if ((this.type == 5) || (this.type == 6)) {
        // Character ids are masked to the low 28 bits; the method returns here so these kinds
        // never touch the object tables.
        characterSpriteUsed[this.animId & 0xFFFFFFF] = true;
        characterSpriteMode[this.animId & 0xFFFFFFF] = i;
        return;
      }
      // Only object indexes below 44 are recorded; larger ones leave the tables unchanged.
      if ((this.animId & 0xFFFFFFF) < 44) {
        objectSpriteUsed[this.animId & 0xFFFFFFF] = true;
        objectSpriteMode[this.animId & 0xFFFFFFF] = i;
      }
    }
  }

  // Approximates the distance between two points without a square root.
  private static int approxDistance(int x1, int y1, int x2, int y2)
  {
    int i = x1 - x2;
    int m = y1 - y2;
    if (i < 0) {
      i = -i;
    }
    if (m < 0) {
      m = -m;
    }

    // Adds about 0.43 of min squared over max to the larger axis: dx 30, dy 40 gives 40 +
    // (900*110/40 >> 8) = 40 + 9 = 49, where the exact distance is 50.
    if (m >= i) {
      if (m != 0) {
        return m + (i * i * 110 / m >> 8);
      }
      return 0;
    }
    if (i != 0) {
      return i + (m * m * 110 / i >> 8);
    }
    return 0;
  }

  final void moveTowards(int targetX, int targetY, int speed)
  {
    int i = targetX - this.posX;
    int j = targetY - this.posY;

    // frameTime is halved while cooldown is positive, and speed is scaled by 1/1024: frameTime 50
    // and speed 1024 give a step of 50, or 25 during a cooldown.
    int k = GameMidlet.frameTime >> (cooldown > 0 ? 1 : 0);
    k = speed * k >> 10;

    // Each axis is clamped on its own, so a diagonal move can cover up to the step on both axes in
    // one frame; a target closer than the step is reached exactly.
    if (Math.abs(i) > k) {
      i = (i < 0 ? -1 : 1) * k;
    }

    if (Math.abs(j) > k) {
      j = (j < 0 ? -1 : 1) * k;
    }
    this.posX += i;
    this.posY += j;
  }

  private static boolean rectsOverlap(int[] first, int[] second)
  {
    // Touching edges count as overlap because every comparison is strict.
    if (first[0] > second[2])
      return false;
    if (first[2] < second[0])
      return false;
    if (first[1] > second[3])
      return false;
    if (first[3] < second[1])
      return false;
    return true;
  }

  static boolean pointInRect(int x, int y, int[] rect)
  {
    if (x < rect[0])
      return false;
    if (x > rect[2])
      return false;
    if (y < rect[1])
      return false;
    if (y > rect[3])
      return false;
    return true;
  }

  private boolean isNear(int x, int y, int range)
  {
    int i;
    // Tests a square of half-width range, not a circle; the edges themselves count as near.
    if (Math.abs(i = this.posX - x) > range)
      return false;
    int j;
    if (Math.abs(j = this.posY - y) > range)
      return false;
    return true;
  }

  final void updateTile()
  {
    // Converts fixed point to pixels and subtracts the scroll of layer 1, giving coordinates
    // relative to the screen.
    this.angle = ((this.posX >> 8) - Animation.layerData[1][12]);
    this.baseY = ((this.posY >> 8) - Animation.layerOffsetY(1));
  }

  private int getSortKey() {
    // The state dominates, then the pixel y, then typeId modulo 50: state 10, y 100, id 73 gives
    // 10485760 + 102400 + 23. The state still dominates only while the pixel y stays below 1024.
    return (this.state << 20) + (this.posY >> 8 << 10) + this.typeId % 50;
  }

  private boolean isOnScreen() {
    // An id of exactly 1 << 28 always counts as visible.
    if (this.animId == 268435456) return true;
    if ((this.type == 1) || (this.type == 2)) {
      // Types 1 and 2 may sit up to 240 pixels below the bottom edge instead of 120; height raises
      // the drawn position, so it is subtracted from baseY.
      if ((this.baseY + 120 - (this.height >> 8) < 0) || (this.baseY - 240 - (this.height >> 8) > Game.screenHeight) || (this.angle + 120 < 0) || (this.angle - 120 > Game.screenWidth))
      {
        return false;
      }
    }
    else if ((this.baseY + 120 - (this.height >> 8) < 0) || (this.baseY - 120 - (this.height >> 8) > Game.screenHeight) || (this.angle + 120 < 0) || (this.angle - 120 > Game.screenWidth))
    {
      return false;
    }
    return true;
  }

  private int lookupFrame(int index) {
    int i = 22;
    int j = 8;

    // An index outside 0..11 keeps the pair 22 and 8.
    switch (index) {
    case 0:
      i = 22;
      j = 8;
      break;
    case 1:
      i = 23;
      j = 9;
      break;
    case 2:
      i = 29;
      j = 13;
      break;
    case 3:
      i = 28;
      j = 11;
      break;
    case 4:
      i = 26;
      j = 12;
      break;
    case 5:
      i = 27;
      j = 3;
      break;
    case 6:
      i = 14;
      j = 19;
      break;
    case 7:
      i = 17;
      j = 18;
      break;
    case 8:
      i = 16;
      j = 4;
      break;
    case 9:
      i = 15;
      j = 7;
      break;
    case 10:
      i = 20;
      j = 5;
      break;
    case 11:
      i = 21;
      j = 6;
    }

    // Only type 6 stores the pair; every type gets the second value returned.
    if (this.type == 6) {
      this.params[23] = i;
      this.params[24] = j;
    }
    return j;
  }

  private void spawnSprite()
  {
    switch (this.type)
    {
    case 1:
      return;
    case 24:
      if (this.sprite == null)
      {
        // The top four bits choose spriteTable (0) or Game.sprites (1); any other source leaves
        // sprite null before setAnimation.
        int j = (this.animId & 0xF0000000) >>> 28;
        int k = this.animId & 0xFFFFFFF;

        if (j == 0) {
          this.sprite = new Animation(spriteTable[k], this.angle, this.baseY);
        } else {
          if (j == 1) {
            this.sprite = new Animation(Game.sprites[k], this.angle, this.baseY);
          }
        }
        this.sprite.setAnimation(this.anchorX, -1);

        setState(0);
        updateBounds();
      }
      break;
    case 4:
      return;
    case 3:
      Game.battleZone = null;
      Game.battleZoneId = -1;
      return;
    case 20:
    {
      // Point count is half the array: with data[5] = 3 the array holds 6 entries, point 0 is this
      // actor and points 1 and 2 come from the first and second linked actors. Each link must
      // exist and have params.
      int i = this.footprint.length >> 1;

      Actor link = findById(this.params[0]);

      for (int m = 1; m < i; m++) {
        this.footprint[(m << 1)] = link.posX;
        this.footprint[((m << 1) + 1)] = link.posY;
        link = findById(link.params[0]);
      }

      break;
    }
    case 6:
    {
      if (this.sprite == null) {
        this.sprite = new Animation(characterSprites[this.animId], this.angle, this.baseY);
      }

      Actor template = findActor(this.params[24], 4);

      // params[3] keeps facing only when posX is less than Game.player.angle; otherwise it is 0.
      this.params[3] = ((this.posX < Game.player.angle) ? this.facing : 0);

      this.params[4] = template.params[0];
      this.params[6] = template.params[1];
      this.params[7] = template.params[2];
      this.params[8] = template.params[3];
      this.params[9] = template.params[4];
      // The sum is taken before the shift, so template value 4 gives (4 + 6) << 8 = 2560.
      this.params[10] = (template.params[5] + 6 << 8);
      this.params[11] = (template.params[6] << 8);
      this.params[12] = 0;
      this.params[26] = (template.params[8] << 8);

      playAnimationWithFlag(this.anchorX, -1);
      this.health = (this.maxHealth = this.params[6]);
      updateBounds();
      this.subState = 0;
      this.actionTimer = 500;

      // A non-zero params[28] names an actor of type 13 to attach to; the method returns here
      // whether or not it is found.
      if (this.params[28] != 0) {
        this.owner2 = findById(this.params[28]);
        if ((this.owner2 == null) || (this.owner2.type != 13))
        {
          new StringBuffer().append("Enemy: ").append(this.typeId).append(" has an invalid object ID: ").append(this.params[28]);
        }
        else
        {
          // On a match, the owner's animation advances to its anchor plus one, it records this
          // actor as attacker2, and it moves to state 2.
          setState3(75);

          this.owner2.sprite.setAnimation(this.owner2.params[0] + 1, 1);

          this.owner2.attacker2 = this;
          this.owner2.setState(2);
        }
        return;
      }
      break;
    }
    case 8:
      return;
    case 13:
      // Type 13 sets ageMillis and then falls through to the shared sprite creation used by types
      // 12 and 2.
      this.ageMillis = 999999;
    case 12:
    case 2:
      if (this.sprite == null) {
        // Replaces the negative markers set in setup with real character set indexes, so the
        // markers never reach the rest of the game.
        if (this.animId == -1001) {
          this.sprite = new Animation(characterSprites[2], this.angle, this.baseY);
          this.animId = 2;
        }
        else if (this.animId == -1000) {
          this.sprite = new Animation(characterSprites[1], this.angle, this.baseY);
          this.animId = 1;
        }
        else {
          int j = (this.animId & 0xF0000000) >>> 28;
          int k = this.animId & 0xFFFFFFF;

          if (j == 0) {
            new StringBuffer().append(k).append(" Object: ").append(this.typeId);
            // Object index 35 draws from Game.sprites[10] instead of spriteTable.
            if (k == 35) {
              this.sprite = new Animation(Game.sprites[10], this.angle, this.baseY);
            }
            else
            {
              this.sprite = new Animation(spriteTable[k], this.angle, this.baseY);
            }

          }
          else if (j == 1) {
            this.sprite = new Animation(Game.sprites[k], this.angle, this.baseY);
          }
        }

        this.sprite.setAnimation(this.anchorX, -1);

        updateBounds();
        return;
      }
      break;
    case 27:
    {
      // Unlike the other kinds, this case has no null check, so every call builds a fresh
      // animation and resets the AI state to 0.
      int j = (this.animId & 0xF0000000) >>> 28;
      int k = this.animId & 0xFFFFFFF;

      if (j == 0) {
        this.sprite = new Animation(spriteTable[k], this.angle, this.baseY);
      } else {
        if (j == 1) {
          this.sprite = new Animation(Game.sprites[k], this.angle, this.baseY);
        }
      }
      this.sprite.setAnimation(this.anchorX, -1);
      updateBounds();
      setAiState(0);
      return;
    }
    case 5:
      this.facing = 1;
      if (this.sprite == null)
      {
        // The player kind also replaces Game.infoPanel with a second animation of the same sprite
        // set, fixed at screen position 90,66 and playing animation 0; this only happens while the
        // actor has no sprite yet.
        Game.infoPanel = null;

        Game.infoPanel = new Animation(characterSprites[this.animId], 90, 66);

        this.sprite = new Animation(characterSprites[this.animId], this.angle, this.baseY);

        this.sprite.setAnimation(this.anchorX, -1);

        Game.infoPanel.setAnimation(0, -1);
      }

      updateBounds();
      return;
    default:
      break;
    }
  }
}
