/*
 * Runs a pooled particle system for up to 30 emitters, each owning 150 consecutive rows of the
 * particle table and the scene entity with the same index. loadTemplates must run first, because
 * every other method indexes the parsed templates and their extras. resetEmitters builds one
 * animator per animation from sprite sets 8 and 9 and frees all slots. spawnEmitter claims a free
 * slot and points its scene entity back at it. Each frame, updateParticles moves live particles by
 * GameUtil.frameTime, spawns bursts and frees finished emitters. drawEmitter then renders one
 * emitter's live particles through the shared animators.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem implements GameLayout {
   /**
    * The first index is the sprite set (extras[0]) and the second is the animation (extras[1]).
    * Each animator is shared by all particles that use it and is repositioned before each draw.
    */
   private static TileAnimator[][] emitterSprites = null;
   // Each emitter owns 150 consecutive rows: position, velocity, drift, remaining life, animation, frame length.
   private static int[][] particles = new int[4500][10];
   // Per emitter: position, spawn timer, remaining time, active flag, template, curve values, base angle.
   private static int[][] emitters = new int[30][14];
   private static Actor[] emitterOwners = new Actor[30];
   private static int particleCount = 0;
   private static int particleBudget = 0;
   private static short[][] emitterTemplates;
   private static short[][] templateExtras;

   /**
    * Data is a stream of tagged records. Tag 22 starts a template of N little-endian shorts, and
    * tag 23 attaches N extras shorts to the most recent template.
    */
   static void loadTemplates(byte[] data) {
      int pos = 0;
      int templateSize = 0;
      int extrasSize = 0;
      int templateCount = 0;

      // First pass: count the templates and find the record sizes.
      while(pos < data.length) {
         // A tag byte other than 22 or 23 is skipped on its own, with no length byte read.
         switch(data[pos++] & 255) {
         case 22:
            ++templateCount;
            templateSize = data[pos++] & 255;
            pos += templateSize << 1;
            break;
         case 23:
            extrasSize = data[pos++] & 255;
            pos += extrasSize << 1;
         }
      }

      // Every row is sized by the last length seen for its tag, so all templates share one record
      // size.
      emitterTemplates = new short[templateCount][templateSize];
      templateExtras = new short[templateCount][extrasSize];
      pos = 0;
      int nextTemplate = 0;
      int current = 0;

      int count;
      while(pos < data.length) {
         switch(data[pos++] & 255) {
         case 22:
            current = nextTemplate++;
            count = data[pos++] & 255;

            for(int k = 0; k < count; ++k) {
               // The low byte comes first.
               emitterTemplates[current][k] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
               pos += 2;
            }
            break;
         case 23:
            count = data[pos++] & 255;

            for(int k = 0; k < count; ++k) {
               templateExtras[current][k] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
               pos += 2;
            }

            templateExtras[current][3] = (short)(templateExtras[current][3] * templateExtras[current][2] / 100);
            templateExtras[current][5] = (short)(templateExtras[current][5] * templateExtras[current][4] / 100);
         }
      }

   }

   static void resetEmitters() {
      // Animators are built only once, and only after sprite set 8 has been loaded.
      if(GameScreen.sprites[8] != null && emitterSprites == null) {
         emitterSprites = new TileAnimator[2][];

         for(int set = 0; set < emitterSprites.length; ++set) {
            emitterSprites[set] = new TileAnimator[GameScreen.sprites[set + 8].animations.length];

            for(int anim = 0; anim < emitterSprites[set].length; ++anim) {
               emitterSprites[set][anim] = new TileAnimator(GameScreen.sprites[set + 8], 0, 0);
               emitterSprites[set][anim].start(anim, -1);
            }
         }
      }

      for(int index = 0; index < emitters.length; ++index) {
         // Flag 4 marks a slot active, so 0 frees it for spawnEmitter.
         emitters[index][4] = 0;
         int emitter = index;

         if(index >= 0 && emitter < emitters.length) {
            int first = emitter * 150;
            int end = first + 150;

            for(int p = first; p < end; ++p) {
               // A life of -1 keeps the row out of updates, which only process a life of 0 or
               // more. It can still be reused by spawning, which accepts a life of 0 or less.
               particles[p][6] = -1;
            }
         }
      }

   }

   static void updateParticles() {
      particleCount = 0;
      particleBudget = 150;
      int activeEmitters = 0;

      // Count live particles so the per-emitter budget can be capped.
      for(int index = 0; index < emitters.length; ++index) {
         // The first pass only counts live rows within each template's cap of at most 150, to
         // decide the budget.
         if(emitters[index][4] == 1) {
            int emitter = index;
            if(index >= 0 && emitter < emitters.length) {
               short[] template = emitterTemplates[emitters[emitter][5]];
               int first = emitter * 150;
               short limit = 150;
               if(150 > template[8]) {
                  limit = template[8];
               }

               int end = first + limit;

               for(int p = first; p < end; ++p) {
                  if(particles[p][6] > 0) {
                     ++particleCount;
                  }
               }
            }

            ++activeEmitters;
         }
      }

      // When more than 1000 particles are live, each active emitter's scan is cut to an equal
      // share. For example, 1200 live particles across 10 active emitters gives 100 rows each.
      if(particleCount > 1000 && activeEmitters > 0) {
         particleBudget = 1000 / activeEmitters;
      }

      particleCount = 0;

      for(int index = 0; index < emitters.length; ++index) {
         if(emitters[index][4] == 1) {
            int emitter = index;
            int delta = GameUtil.frameTime;
            if(emitter >= 0 && emitter < emitters.length) {
               short[] template = emitterTemplates[emitters[emitter][5]];
               int first = emitter * 150;
               // Remaining emitter time counts down and is clamped at 0. At zero, spawning stops
               // and the slot waits for its particles to die.
               if(emitters[emitter][3] > 0) {
                  emitters[emitter][3] -= delta;
                  if(emitters[emitter][3] < 0) {
                     emitters[emitter][3] = 0;
                  }
               }

               boolean anyAlive = false;
               // The update scans the first particleBudget rows of the block, not the template's
               // cap.
               int end = first + particleBudget;

               for(int p = first; p < end; ++p) {
                  int[] particle;
                  if((particle = particles[p])[6] >= 0) {
                     particle[6] -= delta;
                     // Velocity is applied per millisecond of frame time.
                     particle[0] += particle[2] * delta;
                     particle[1] += particle[3] * delta;
                     // template[2] is added per second and scaled by the frame time. For example,
                     // 500 with a 40 ms frame adds 20.
                     particle[3] += template[2] * delta / 1000;
                     // Horizontal damping moves the x velocity toward zero and clamps it there, so
                     // the particle never reverses.
                     if(particle[2] > 0) {
                        particle[2] -= template[3] * delta / 1000;
                        if(particle[2] < 0) {
                           particle[2] = 0;
                        }
                     } else if(particle[2] < 0) {
                        particle[2] += template[3] * delta / 1000;
                        if(particle[2] > 0) {
                           particle[2] = 0;
                        }
                     }

                     // Drift is added once per frame, whatever the frame time.
                     particle[3] += particle[5];
                     particle[2] += particle[4];
                     ++particleCount;
                     anyAlive = true;
                  }
               }

               if(emitters[emitter][3] != 0) {
                  emitters[emitter][2] += delta;
                  // The spawn timer accumulates frame time. spawnEmitter presets it to the
                  // interval, so the first update spawns a burst at once.
                  if(emitters[emitter][2] >= template[7]) {
                     emitters[emitter][2] = 0;
                     if(emitter >= 0 && emitter < emitters.length) {
                        short[] spawnTemplate = emitterTemplates[emitters[emitter][5]];
                        short[] extras = templateExtras[emitters[emitter][5]];
                        int spawnFirst = emitter * 150;
                        int toSpawn = spawnTemplate[6];
                        short limit = 150;
                        if(150 > spawnTemplate[8]) {
                           limit = spawnTemplate[8];
                        }

                        int spawnEnd = spawnFirst + limit;

                        for(int p = spawnFirst; p < spawnEnd; ++p) {
                           int[] particle;
                           (particle = particles[p])[7] = extras[1];
                           if(particle[6] <= 0) {
                              int x = emitters[emitter][0];
                              int y = emitters[emitter][1];
                              // A positive spread places x at a random offset. Because % keeps the
                              // sign of nextInt, the offset can be negative, anywhere in (-spread,
                              // spread). y follows GameUtil.curveOffset of the emitter's curve
                              // values.
                              if(emitters[emitter][9] > 0) {
                                 int offset = GameUtil.random.nextInt() % emitters[emitter][9];
                                 y += GameUtil.curveOffset(emitters[emitter][6], emitters[emitter][7], emitters[emitter][8], -offset) << 8;
                                 x = (offset << 8) + emitters[emitter][0];
                              }

                              // The angle is the base angle plus a signed random amount below
                              // spawnTemplate[1] in size. That value must be nonzero, or the
                              // remainder throws ArithmeticException.
                              int angle = emitters[emitter][10] + GameUtil.random.nextInt() % spawnTemplate[1];
                              int drift = extras[4];
                              if(extras[5] > 0) {
                                 drift += GameUtil.random.nextInt() % extras[5];
                              }

                              particle[0] = x;
                              particle[1] = y;
                              // Degrees are converted to GameUtil angle units through fullAngle /
                              // 360. The y component takes the cosine of quarterAngle minus that
                              // angle.
                              particle[2] = GameUtil.fromFixed(spawnTemplate[4] * GameUtil.cos(angle * GameUtil.fullAngle / 360));
                              particle[3] = GameUtil.fromFixed(spawnTemplate[4] * GameUtil.cos(GameUtil.quarterAngle - angle * GameUtil.fullAngle / 360));
                              // Drift is a percentage of the starting velocity. For example, a
                              // drift of -5 on a velocity of 1000 gives -50 per frame.
                              particle[4] = drift * particle[2] / 100;
                              particle[5] = drift * particle[3] / 100;
                              // Life is the base life plus or minus the absolute variance computed
                              // at load, so extras[3] must be nonzero.
                              particle[6] = extras[2] + GameUtil.random.nextInt() % extras[3];
                              particle[8] = 0;
                              // The frame length is life divided by the animation's frame count.
                              // drawEmitter seeks life / frameLength, which falls toward zero as
                              // the life drains.
                              particle[9] = particle[6] / emitterSprites[extras[0]][particle[7]].getFrameCount();
                              // At most spawnTemplate[6] dead rows are refilled per burst.
                              if(--toSpawn <= 0) {
                                 break;
                              }
                           }
                        }
                     }
                  }
               } else if(!anyAlive) {
                  // With time spent and no particle alive, the slot is freed. The scene entity's
                  // params[0] is set to -1 so drawEmitter skips it.
                  emitters[emitter][4] = 0;
                  emitterOwners[emitter] = null;
                  GameScreen.sceneEntities[emitter].params[0] = -1;
               }
            }
         }
      }

      // This is cleared again so drawEmitter can count the particles it draws.
      particleCount = 0;
   }

   // The emitter always uses template 2; the type argument is not read.
   static int spawnEmitter(int x, int y, int type, Actor owner) {
      int template = 2;

      for(int slot = 0; slot < emitters.length; ++slot) {
         if(emitters[slot][4] == 0) {
            // Remaining emitter time comes from template[9].
            emitters[slot][3] = emitterTemplates[template][9];
            emitters[slot][0] = x;
            emitters[slot][1] = y;
            emitters[slot][2] = emitterTemplates[template][7];
            emitters[slot][5] = template;
            emitters[slot][4] = 1;
            emitters[slot][10] = emitterTemplates[template][0];
            emitters[slot][6] = 0;
            emitters[slot][7] = 0;
            emitters[slot][8] = 0;
            emitters[slot][9] = 0;
            emitters[slot][11] = 0;
            emitters[slot][12] = 0;
            emitters[slot][13] = 0;
            emitterOwners[slot] = owner;
            // The scene entity with the same index stores the slot, and drawEmitter later reads it
            // from params[0].
            GameScreen.sceneEntities[slot].params[0] = slot;
            // The entity's x is the emitter x plus GameUtil.random(0, 25600).
            GameScreen.sceneEntities[slot].posX = emitters[slot][0] + GameUtil.random(0, 25600);
            GameScreen.sceneEntities[slot].posY = emitters[slot][1];
            return slot;
         }
      }

      // -1 means all 30 slots are active.
      return -1;
   }

   static Actor[] createEffectPool() {
      // The pool holds one actor per emitter slot, matching the 30 rows of emitters.
      Actor[] pool = new Actor[30];

      for(int index = 0; index < 30; ++index) {
         pool[index] = Actor.fromArray(new int[]{-6, -6, 0, 0, 0});
      }

      return pool;
   }

   static void drawEmitter(Graphics graphics, int[] params) {
      // A negative params[0] means the entity has no emitter.
      if(params[0] > -1) {
         int emitter = params[0];
         int drawParam = emitters[emitter][13];
         short[] extras = templateExtras[emitters[emitter][5]];
         short[] template = emitterTemplates[emitters[emitter][5]];
         if(emitter >= 0 && emitter < emitters.length) {
            int first = emitter * 150;
            int limit;
            // Only rows within both the current budget and the template cap are drawn.
            if((limit = particleBudget) > template[8]) {
               limit = template[8];
            }

            int end = first + limit;

            for(int p = first; p < end; ++p) {
               int[] particle;
               if((particle = particles[p])[6] > 0) {
                  TileAnimator animator = emitterSprites[extras[0]][particle[7]];
                  // World positions are converted from fixed point and made screen-relative by
                  // subtracting layer 1's scroll.
                  int screenX = GameUtil.fromFixed(particle[0]) - TileAnimator.layerState[1][12];
                  int screenY = GameUtil.fromFixed(particle[1]) - TileAnimator.getScrollY(1);
                  // The palette comes from emitter field 13, which spawnEmitter sets to 0.
                  animator.animSet.setPalette(drawParam);
                  animator.posX = screenX;
                  animator.posY = screenY;
                  animator.seek(particle[6] / particle[9]);
                  animator.draw();
                  ++particleCount;
               }
            }
         }
      }

   }
}
