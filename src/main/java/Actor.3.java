/*
 * Draws each actor kind in layers 1 and 2 and keeps the seven per-layer actor lists, each a doubly
 * linked list chained through next and owner. insert places an actor in a list (sorted by
 * getSortKey in layer 1), unlink removes it, and relinkMoved re-sorts layer 1 after actors move.
 * findById and findInLayer share one static cache of the last lookup. renderLayer walks a list and
 * picks drawing code by type, positioning sprites from angle, baseY and the fixed-point height.
 */
import javax.microedition.lcdui.Graphics;

// Handles the per-layer rendering of actors and their sprites, and the
// linked lists that hold the actors in each layer.
final class Actor implements GameConstants, ActorConstants, DrawConstants {
	/** 1 = right, 0 = left */
	int facing = 0;

	int health;

	int state;

	Actor next;

	/**
	 * Previous node in the same list; null means this actor is the list head, so unlink must
	 * update actorLists instead.
	 */
	private Actor owner;

	static Actor dummy = new Actor();

	int typeId;

	boolean dead = false;

	boolean paused = false;

	boolean dead2 = false;

	/** z-height */
	int height = 0;

	boolean active = false;

	static boolean debugMode = false;

	static int cinematicIndex = 0;

	/** Actor kind. */
	int type;

	int posX;

	int posY;

	int angle;

	int baseY;

	/**
	 * Holds the posX seen at the last relinkMoved pass; -1 before the first pass, so almost any
	 * actor is re-sorted on its first pass.
	 */
	private int lastLayer = -1;

	/**
	 * Holds the posY seen at the last relinkMoved pass, paired with lastLayer to detect movement.
	 */
	private int lastRawY = -1;

	int flags;

	int[] params;

	public Sprite sprite;

	int animId = -1;

	private int drawFrame = 0;

	private int anchorX = 0;

	int animIndex = 0;

	int attackIndex = -1;

	static SpriteSheet[] spriteTable = null;

	private static boolean[] blockedTiles = null;

	static SpriteSheet[] altFrameTables = null;

	/**
	 * Heads of the seven actor lists, indexed by layer number.
	 */
	static Actor[] actorLists = new Actor[7];

	/**
	 * List index this actor is linked into, set by insert; -1 once unlinked, and unlink relies on
	 * it to find the right head.
	 */
	private int layer = -1;

	// Result of the last id lookup.
	private static Actor cachedSprite = null;

	/**
	 * Id of the last lookup; Integer.MIN_VALUE marks an empty cache, while a failed findById
	 * stores the id with a null actor.
	 */
	static int cachedId = Integer.MIN_VALUE;

	static boolean initialized;

	static boolean bossActive;

	static int savedY;

	private static boolean dashing;

	private static int fastTimer;

	static int keyCount;

	static int gameMode;

	private static int angle2;

	private boolean isStunned;

	int ageMillis;

	static void drawLayers() {
		renderLayer(1);
		renderLayer(2);
	}

	private static void renderLayer(final int layerIndex) {
		for(Actor actor = Actor.actorLists[layerIndex]; actor != null; actor = actor.next) {
			final Actor current = actor;
			// Dead or off-screen actors are skipped, except types 3, 4 and -11, which always draw.
			final boolean bool = !actor.dead && actor.isOnScreen() || actor.type == 3 || actor.type == 4 || actor.type == -11;
			if(!bool) {
				continue;
			}
			switch(actor.type) {
				case -11:
					if(Game.state == 14) {
						// Wrapping the text to width 124 is done once while cinematicActive2 is
						// set and cached in Game.decodedData, so later frames reuse it.
						if(Game.cinematicActive2) {
							Game.decodedData = Game.sprites[3].wrapText(Game.currentName, 124);
							Game.cinematicActive2 = false;
						}
						final SpriteSheet decodedLevel = Game.sprites[3];
						final Graphics graphics = Screen.graphics;
						final String levelName = Game.currentName;
						final short[] decodedLevelData = Game.decodedData;
						final int y = current.posY >> 8;
						final int visibleWindowCount = Game.bufferSize;
						decodedLevel.drawText(graphics, levelName, decodedLevelData, 64, y, 0, visibleWindowCount, 17, -1);
					}
					break;
				case -8:
				case 2:
					if(actor.sprite != null) {
						// With params[0] > 0, this kind draws only when the player is inside a
						// square of that half-width; e.g. params[0] = 20, actor x 100, player x
						// 115 gives 15 <= 20, so the y test decides.
						if(actor.type == 2 && actor.params[0] > 0) {
							final int playerX = Game.player.angle;
							final int playerBaseY = Game.player.baseY;
							final int playerHeight = Game.player.height;
							// height is fixed point with 8 fractional bits; e.g. 0x500 >> 8 = 5
							// pixels.
							final int playerY = playerBaseY + (playerHeight >> 8);
							final int playerBoxR = actor.params[0];
							if(Math.abs(actor.angle - playerX) <= playerBoxR) {
								if(Math.abs(actor.baseY - playerY) <= playerBoxR) {
								} else {
									break;
								}
							} else {
								break;
							}
						}
						final Sprite sprite = actor.sprite;
						final int x = actor.angle;
						sprite.x = x;
						final Sprite positioned = sprite;
						final int baseY = actor.baseY;
						positioned.y = baseY;
						actor.sprite.draw();
					} else {
						break;
					}
					break;
				case -4: {
					final Sprite sprite = actor.sprite;
					final int x = actor.angle;
					sprite.x = x;
					final Sprite positioned = sprite;
					final int baseY = actor.baseY;
					positioned.y = baseY;
					actor.sprite.draw();
					break;
				}
				case 1:
					if(actor.animId != 42) {
						if(Actor.spriteTable[actor.animId] != null) {
							Actor.spriteTable[actor.animId].drawFrame(Screen.graphics, actor.drawFrame, actor.angle, actor.baseY, 0, 0, 0);
						}
					}
					break;
				case 3:
					Sprite.drawOverlay(Screen.graphics, 0, 0, -1);
					break;
				case 4:
					// Only params[0] == 16 draws a filled rectangle, colored from params[7..9] and
					// sized params[1] by params[2].
					if(actor.params[0] == 16) {
						Screen.setColor(actor.params[7], actor.params[8], actor.params[9]);
						Screen.graphics.fillRect(actor.angle, actor.baseY, actor.params[1], actor.params[2]);
					}
					break;
				case 5: {
					if(Actor.debugMode) {
						actor.sprite.setAnimation(Actor.cinematicIndex, -1);
					}
					// The sprite is made on first draw from altFrameTables[animId] and started on
					// animation anchorX.
					if(actor.sprite == null) {
						actor.sprite = new Sprite(Actor.altFrameTables[actor.animId], actor.angle, actor.baseY);
						actor.sprite.setAnimation(actor.anchorX, -1);
					}
					if(actor.state == 84 || Game.flagJ) {
						final Actor lineActor = actor;
						if(Game.flagJ && Game.lockedActor != null) {
							Game.lockedActor.refresh();
							Screen.graphics.setColor(12968179);
							Screen.drawLine(Actor.dummy.angle, -5, Game.player.angle, Game.player.baseY - 43 - (lineActor.height >> 8) + 15);
						} else if((Actor.dummy != null) && (Actor.gameMode == 2)) {
							Screen.graphics.setColor(12968179);
							Screen.drawLine(Actor.dummy.angle, -5, Game.player.angle, Game.player.baseY - 43 - (lineActor.height >> 8) + 15);
						}
					}
					actor.sprite.flags = actor.flags;
					final Sprite sprite = actor.sprite;
					final int actorX = actor.angle;
					sprite.x = actorX;
					final Sprite positioned = sprite;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					// Subtracting the z-height lifts the sprite above its ground line baseY.
					final int drawY = actorBaseY - (actorHeight >> 8);
					positioned.y = drawY;
					if(Actor.fastTimer <= 0 && actor.ageMillis <= 0 || (System.currentTimeMillis() & 0x40) != 0L || (System.currentTimeMillis() & 0x40) == 0L || Game.phase != 0 || Game.state != 14) {
						if(Game.isEncounterStage() && actor.state == 84 && Actor.gameMode == 2) {
							final Actor facingActor = actor;
							int aimAngle;
							// Adding 360 until the angle is non-negative, so -90 becomes 270.
							for(aimAngle = Actor.angle2; aimAngle < 0; aimAngle += 360) {}
							int faceFrame;
							// Five aim frames come from angle bands that mirror with facing; 270
							// gives frame 3 either way (270 < 277 facing right, 270 > 262 facing
							// left).
							if(facingActor.facing == 1) {
								if(aimAngle < 260)
									faceFrame = 1;
								else if(aimAngle < 268)
									faceFrame = 2;
								else if(aimAngle < 277)
									faceFrame = 3;
								else if(aimAngle < 286)
									faceFrame = 4;
								else
									faceFrame = 5;
							} else if(aimAngle > 280)
								faceFrame = 1;
							else if(aimAngle > 271)
								faceFrame = 2;
							else if(aimAngle > 262)
								faceFrame = 3;
							else if(aimAngle > 253)
								faceFrame = 4;
							else
								faceFrame = 5;
							new StringBuffer().append("LevelFaceRight = ").append(facingActor.facing).append("  rightArm = ")
									.append(Actor.dashing ? 2 : 0).append("   = ")
									.append(92 + facingActor.facing + (Actor.dashing ? 2 : 0));
							// Animation 92 to 95: facing adds 1 and dashing adds 2.
							facingActor.sprite.setAnimation(92 + facingActor.facing + (Actor.dashing ? 2 : 0), 1);
							facingActor.sprite.setFrame(faceFrame);
						}
						actor.sprite.draw();
					}
					if(Actor.keyCount > 0) {
						final Sprite bodySprite = actor.sprite;
						final int frameIdx = bodySprite.animation;
						int yOffset = 0;
						if(Game.player.state == 84) {
							yOffset -= 66;
						}
						Sprite panel = Game.panelC;
						final int panelBaseX = actor.angle;
						// The panel sits 5 pixels right of the actor when facing left and 5 pixels
						// left when facing right, and 66 pixels higher while the player is in
						// state 84.
						int tmp = 5;
						if(actor.facing != 0)
							tmp = -5;
						final int xPos = panelBaseX + tmp;
						final int panelBaseY = actor.baseY;
						final int yPos = panelBaseY + yOffset;
						final int panelHeight = actor.height;
						final int y = yPos - (panelHeight >> 8);
						panel.x = xPos;
						panel.y = y;
						// Flag bit 0 is set to mirror the panel when the actor does not face
						// right.
						if(actor.facing == 1)
							Game.panelC.flags &= ~0x1;
						else
							Game.panelC.flags |= 0x1;
						// The panel is hidden during animations 110, 111, 119 and 120 and once the
						// player's health reaches 0.
						if(frameIdx != 110 && frameIdx != 111 && frameIdx != 119 && frameIdx != 120 && Game.player.health > 0)
							Game.panelC.draw();
					}
					break;
				}
				case 6:
				case 27:
				case 30: {
					if(actor.sprite == null) {
						actor.sprite = new Sprite(Actor.altFrameTables[actor.animId], actor.angle, actor.baseY);
						actor.sprite.setAnimation(actor.anchorX, -1);
					}
					actor.sprite.flags = actor.flags;
					if(actor.type == 6) {
						final Sprite animated = actor.sprite;
						// Only type 6 selects animIndex on the shared sheet before drawing.
						animated.sheet.select(actor.animIndex);
					}
					final Sprite sprite = actor.sprite;
					final int x = actor.angle;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.x = x;
					sprite.y = y;
					// A stunned actor blinks: while bit 0x40 of the clock is clear in phase 0 of
					// state 14 it is not drawn, so it toggles about every 64 ms.
					if(!actor.isStunned || (System.currentTimeMillis() & 0x40) != 0 || Game.phase != 0 || Game.state != 14)
						actor.sprite.draw();
					break;
				}
				case 12: {
					final Sprite sprite = actor.sprite;
					final int x = actor.angle;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.x = x;
					sprite.y = y;
					// In state 3 the actor blinks for its first 4000 ms of age, then draws
					// steadily.
					if(actor.state == 3)
						if(actor.ageMillis < 4000) {
							if(!((System.currentTimeMillis() & 0x40) == 0L && Game.phase == 0 && Game.state == 14))
								actor.sprite.draw();
						} else {
							actor.sprite.draw();
						}
					else
						actor.sprite.draw();
					break;
				}
				case 13: {
					final Sprite sprite = actor.sprite;
					final int x = actor.angle;
					final int actorBaseY = actor.baseY;
					final int actorHeight = actor.height;
					final int y = actorBaseY - (actorHeight >> 8);
					sprite.x = x;
					// This kind is drawn 10 pixels below its computed position.
					sprite.y = y + 10;
					if(actor.state == 0 || actor.state == 9) {
						if(actor.ageMillis < 2000) {
							if((System.currentTimeMillis() & 0x40) != 0 || Game.state != 14 || Game.state != 14)
								actor.sprite.draw();
						} else {
							actor.sprite.draw();
						}
					} else {
						actor.sprite.draw();
					}
					int[] bounds = new int[4];
					actor.sprite.sheet.getBounds(bounds, actor.sprite.animation, actor.sprite.frame, actor.angle, actor.baseY - (actor.height >> 8), actor.flags);
					break;
				}
				case 24: {
					int[] bounds = new int[4];
					actor.sprite.sheet.getBounds(bounds, actor.sprite.animation, actor.sprite.frame, actor.angle, actor.baseY - (actor.height >> 8), actor.flags);
					// Hidden when params[1] is 4 and the Game.comicFlags bit numbered params[3] is
					// set; otherwise it blinks while its age is between 1 and 1500 ms.
					if(actor.params[1] != 4 || (Game.comicFlags & 1 << actor.params[3]) == 0)
						if(!(actor.ageMillis != 0 && actor.ageMillis <= 1500 && (System.currentTimeMillis() & 0x40) == 0L && Game.phase == 0 && Game.state == 14)) {
							final Sprite sprite = actor.sprite;
							final int x = actor.angle;
							final int actorBaseY = actor.baseY;
							final int actorHeight = actor.height;
							final int y = actorBaseY - (actorHeight >> 8);
							sprite.x = x;
							sprite.y = y;
							actor.sprite.draw();
						}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Empties every list except layer 4 by unlinking the head until none is left; each unlink
	 * moves actorLists to the next node.
	 */
	static void updateLayers() {
		for(int layer = 0; layer < 7; ++layer) {
			if(layer != 4) {
				int current = layer;
				while(Actor.actorLists[current] != null) {
					Actor.actorLists[current].unlink();
				}
			}
		}
	}

	static void insert(final Actor actor, final int targetLayer) {
		actor.layer = targetLayer;
		Actor previous = null;
		Actor following = Actor.actorLists[targetLayer];
		// Only layer 1 is kept sorted ascending by sort key; an equal key goes before the existing
		// actor, and other layers push at the head.
		if(targetLayer == 1) {
			final int sortKey = actor.getSortKey();
			while(following != null) {
				if(sortKey > following.getSortKey()) {
					previous = following;
					following = following.next;
				} else {
					break;
				}
			}
		}
		actor.owner = previous;
		actor.next = following;
		if(previous == null) {
			Actor.actorLists[targetLayer] = actor;
		} else {
			previous.next = actor;
		}
		// Back-link the follower so later unlinks can reach this actor as its owner.
		if(following != null) {
			following.owner = actor;
		}
	}

	static Actor findById(final int wantedId) {
		// A repeated id, including one that was not found, is answered from the cache without
		// walking the lists.
		if(Actor.cachedId == wantedId) {
			return Actor.cachedSprite;
		}
		int index = 0;
		// Layers are searched from 0 to 6, so the lowest layer holding the id wins.
		while(index < 7) {
			Actor actor = findInLayer(wantedId, index);
			if(actor != null) {
				Actor.cachedSprite = actor;
				Actor.cachedId = wantedId;
				return actor;
			}
			index++;
		}
		Actor.cachedId = wantedId;
		Actor.cachedSprite = null;
		return null;
	}

	static Actor findInLayer(int wantedId, int layer) {
		if(Actor.cachedId == wantedId) {
			return Actor.cachedSprite;
		}
		Actor actor = Actor.actorLists[layer];
		while(actor != null) {
			if(actor.typeId == wantedId) {
				Actor.cachedId = wantedId;
				Actor.cachedSprite = actor;
				return actor;
			}
			actor = actor.next;
		}
		// A miss clears the cache so a later lookup in another layer is not answered with null.
		Actor.cachedId = Integer.MIN_VALUE;
		return null;
	}

	static void relinkMoved(int ignored) {
		Actor moving = Actor.actorLists[1];
		Actor tmp = null;
		while(moving != null) {
			// next is saved before unlink, which clears it.
			Actor nextActor = moving.next;
			if((moving.lastLayer != moving.posX || moving.lastRawY != moving.posY)) {
				// Type 3 actors are never re-sorted.
				if(moving.type != 3) {
					moving.lastLayer = moving.posX;
					moving.lastRawY = moving.posY;
					moving.unlink();
					if(tmp == null) {
						tmp = moving;
					} else {
						// Moved actors are pushed onto a temporary stack through next, which
						// reverses their order; insert restores the sort.
						moving.next = tmp;
						tmp = moving;
					}
				}
			}
			moving = nextActor;
		}
		moving = tmp;
		while(moving != null) {
			Actor nextActor = moving.next;
			// Each moved actor goes back into layer 1 by its new sort key.
			insert(moving, 1);
			moving = nextActor;
		}
	}

	final void unlink() {
		if(owner != null) {
			owner.next = next;
		} else {
			actorLists[layer] = next;
		}
		if(next != null)
			next.owner = owner;
		// Resetting layer, next and owner leaves the actor detached, ready for a fresh insert.
		layer = -1;
		next = null;
		owner = null;
	}
}
