/*
 * Runs the player-controlled craft of a vertically scrolling level. Key presses set direction
 * flags, and each update turns those flags into accelerating speeds, moves and clamps the
 * position, and draws the craft relative to the camera, with its HazardEffect drawn before or
 * after it. Each update also runs checkCollisions against every entry of GameCanvas.eventQueues to
 * take damage and collect items, and runs applyCollisions while the hero is busy so the hero's
 * shots can hit seekers, tile groups and stages. The state field forms a life cycle: 0 is alive,
 * running out of energy moves it to 1 for a death animation, and that animation ends in 2. Static
 * flags on LevelScene2 and Stage carry shake, tutorial progress and ghost-hit locking between this
 * class and the rest of the game.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends Sprite implements Renderable {
   public Sprite sprite;
   public HazardEffect hero;
   /**
    * Life cycle value: 0 is alive and steerable, 1 plays the death animation on sprite, and 2
    * follows once that animation ends. The key handlers ignore input only in state 1.
    */
   public int state;
   /**
    * Hit points, starting at 650. Kind 3 items add 130 up to 650, contacts subtract 10, 50 or 75,
    * and the invincible flag forces the value to 800 after every collision pass.
    */
   public int energy;
   public Position camera;
   /**
    * Upward scroll speed applied each update. A value of 0 also enables the top and bottom clamps
    * in update, and applyCollisions sets it to 512 once a stage is defeated.
    */
   public int pathMode;
   public boolean paused;
   public boolean ascending;
   /**
    * Counts seekers knocked out by the hero in applyCollisions.
    */
   public int hitCount;
   /**
    * While true, sprite plays frames 0 to 2 as a damage flash, which ends 18 ticks after
    * startFrame.
    */
   public boolean flashing;
   public int startFrame;
   public Image hitImage;
   public int rows;
   public int columns;
   /**
    * Short-lived hit sprites placed at ghost contact points. render draws and advances each one
    * and removes it after its last frame.
    */
   public Stack hitEffects;
   public int[] effects;
   public boolean onScreen;
   public boolean leftPressed;
   public boolean rightPressed;
   public boolean upPressed;
   public boolean downPressed;
   /**
    * Velocities added to position after scaling by GameCanvas.frameScale >> 8. Horizontal speed is
    * capped at ±1024 and upward speed at -512.
    */
   public int speedX;
   public int speedY;
   /**
    * Update counter, incremented at the end of update. The flash timer, the death animation and
    * the energy drain in beginDescent are all paced by it.
    */
   public int tick;
   public int targetSequence;
   public int topLimit;

   /**
    * Loads the three-frame craft strip, shows the middle frame, and places the craft at x =
    * rows*8/2 and y = cols*8 minus its height. For rows 30, cols 40 and height 20 that gives (120,
    * 300). The HazardEffect receives this position object and the camera point.
    */
   public LevelScene(int rows, int cols, int path, int option, Position point) {
      this.position = new Position();
      // Death and damage-flash animation, drawn 5 pixels below the craft.
      this.sprite = new Sprite((short)39, 6, 0);
      this.state = 0;
      this.hitImage = LevelScene2.flagImage;
      this.speedX = 0;
      this.speedY = 0;
      this.paused = false;
      this.camera = point;
      this.energy = 650;
      this.image = GameCanvas.loadImage((short)11);
      this.frameCount = 3;
      // Frames lie side by side, so one frame is a third of the image width. The collision radius
      // below is half of that.
      this.width = this.image.getWidth() / this.frameCount;
      this.height = this.image.getHeight();
      this.setFrameRange(0, this.frameCount - 1);
      this.speed = 0;
      this.targetSequence = 0;
      this.radius = this.width >> 1;
      this.flashing = false;
      this.playMode = 1;
      this.frame = 1;
      this.rows = rows;
      this.columns = cols;
      this.position.moveTo(this.rows * 8 >> 1, this.columns * 8 - this.height, 0);
      this.hero = new HazardEffect(5, this.position, point, this.height);
      this.pathMode = path;
      this.ascending = false;
      this.hitCount = 0;
      this.hitEffects = new Stack();
      this.effects = new int[6];

      for (int index = 0; index < this.effects.length; index++) {
         this.effects[index] = 0;
      }
   }

   /**
    * Draws the hero behind the craft unless the hero's kind is 6, in which case it is drawn on top
    * after the craft. Positions become screen pixels by subtracting the camera and shifting right
    * by 8.
    */
   @Override
    public final void render(Graphics graphics) {
      if (this.hero.kind != 6) {
         this.hero.render(graphics);
      }

      // onScreen is true while the craft's vertical position relative to the camera, in pixels, is
      // less than screenHeight.
      this.onScreen = this.position.y - this.camera.y >> 8 < GameScreen.screenHeight;
      if (this.state == 0) {
         this.draw(graphics, this.position.x - this.camera.x >> 8, this.position.y - this.camera.y >> 8, 3);
         if (this.flashing) {
            this.sprite.draw(graphics, this.position.x - this.camera.x >> 8, (this.position.y - this.camera.y >> 8) + 5, 3);
         }
      } else if (this.state == 1) {
         // During the death animation the craft itself disappears once the explosion reaches frame
         // 2.
         if (this.sprite.frame < 2) {
            this.draw(graphics, this.position.x - this.camera.x >> 8, this.position.y - this.camera.y >> 8, 3);
         }

         this.sprite.draw(graphics, this.position.x - this.camera.x >> 8, (this.position.y - this.camera.y >> 8) + 5, 3);
         // Reaching frame 5 ends the death state here, as well as in update, whichever sees it
         // first.
         if (this.sprite.frame == 5) {
            this.state = 2;
         }
      }

      if (this.hero.kind == 6) {
         this.hero.render(graphics);
      }

      if (!this.hitEffects.empty()) {
         // removeElementAt(index--) keeps the loop on the element that slides into the freed slot.
         // Each removal sets Stage.ghostsNeedReset, and checkCollisions requires that flag to be
         // false before it registers a new ghost hit.
         for (int index = 0; index < this.hitEffects.size(); index++) {
            Sprite effect = (Sprite)this.hitEffects.elementAt(index);
            // Each effect is shifted up by half its own height relative to its stored contact
            // point.
            effect.draw(graphics, effect.position.getX() - this.camera.getX(), effect.position.getY() - this.camera.getY() - (effect.height >> 1), 3);
            if (effect.frame >= effect.frameLimit) {
               this.hitEffects.removeElementAt(index--);
               Stage.ghostsNeedReset = true;
            } else {
               effect.advance();
            }
         }
      }
   }

   /**
    * Restarts the hero only while the craft is alive; in states 1 and 2 this does nothing.
    */
   public final void updatePlayer() {
      if (this.state == 0) {
         this.hero.restart();
      }
   }

   /**
    * Runs one frame of player logic, and the order matters. The death check runs first so the key
    * flags are cleared before movement reads them. Both axes move before the scroll and the bottom
    * clamp. The hero is updated with the final position before collisions use it.
    */
   @Override
    public final void update(long time, Stack pickups, Stack extras) {
      // When energy has reached zero by a route other than beginDescent, the death animation
      // starts here.
      if (this.energy <= 0 && this.state == 0) {
         this.state = 1;
         this.downPressed = false;
         this.upPressed = false;
         this.leftPressed = false;
         this.rightPressed = false;
         this.sprite.frame = 0;
         this.sprite.setFrameRange(0, this.sprite.frameCount - 1);
         ((Sprite)this.sprite).playMode = 1;
         this.sprite.speed = 0;
      }

      if (this.state == 1) {
         // The death animation advances one frame every 10 ticks and ends in state 2 after its
         // last frame.
         if (this.tick % 10 == 0) {
            if (this.sprite.frame == this.sprite.frameLimit) {
               this.state = 2;
            }

            this.sprite.advance();
         }
      } else if (this.flashing) {
         // Flash length example: with startFrame 100, tick 117 gives 17/3 = 5 and keeps flashing,
         // while tick 118 gives 6 and stops. The flash therefore lasts 18 ticks and advances on
         // every third tick.
         if ((this.tick - this.startFrame) / 3 > 5) {
            this.flashing = false;
         } else if (this.tick % 3 == 0) {
            this.sprite.advance();
         }
      }

      // Frame 1 is the level pose; left and right input below pick frames 0 and 2.
      this.frame = 1;
      this.ascending = false;
      if (this.upPressed) {
         // The camera terms cancel, so this compares position y with topLimit. The top stop
         // applies only when pathMode is 0.
         if (this.pathMode == 0 && this.position.getY() - this.camera.getY() <= this.topLimit - this.camera.getY()) {
            this.position.setY(this.topLimit);
            this.speedY = 0;
         } else {
            // Upward speed grows by 256 per update until it reaches -512: 0, then -256, then -512,
            // where it holds.
            this.speedY -= this.speedY <= -512 ? 0 : 256;
            this.ascending = true;
         }
      } else if (this.downPressed) {
         // Down input has no speed cap; instead the craft is stopped at menuHeight pixels below
         // the camera.
         if (this.position.y - this.camera.y >> 8 >= GameScreen.menuHeight) {
            this.position.setY(GameScreen.menuHeight + this.camera.getY());
            this.speedY = 0;
         } else {
            this.speedY += 256;
         }
      } else if (this.pathMode == 0 && this.position.getY() - this.camera.getY() <= this.topLimit - this.camera.getY()) {
         this.position.setY(this.topLimit);
         this.speedY = 0;
      } else if (this.pathMode == 0 && this.position.getY() - this.camera.getY() > GameScreen.menuHeight) {
         this.position.setY(GameScreen.menuHeight + this.camera.getY());
         this.speedY = 0;
      } else if (this.speedY > 0) {
         // With no vertical key, speed decays toward 0 by 256 each update, after the pathMode 0
         // bounds checks. Starting from 512 it takes two updates.
         this.speedY -= 256;
      } else if (this.speedY < 0) {
         this.speedY += 256;
      }

      Position current = this.position;
      // Speed is scaled by frameScale >> 8, so a frameScale of 256 applies the speed unchanged.
      current.y += this.speedY * GameCanvas.frameScale >> 8;
      if (this.leftPressed) {
         this.frame = 0;
         // Horizontal speed changes by 128 per update up to ±1024, which takes eight updates from
         // rest. At the left margin the speed is zeroed so the craft rests against the edge.
         this.speedX -= this.speedX <= -1024 ? 0 : 128;
         if (this.position.getX() <= GameScreen.margin) {
            this.speedX = 0;
         }
      } else if (this.rightPressed) {
         this.frame = 2;
         this.speedX += this.speedX >= 1024 ? 0 : 128;
         if (this.position.getX() >= GameScreen.contentWidth) {
            this.speedX = 0;
         }
      } else {
         // Without horizontal input, speed decays toward 0 by 128 inside the play area and is
         // zeroed at either edge.
         if (this.position.getX() > GameScreen.margin && this.position.getX() < GameScreen.contentWidth) {
            if (this.speedX > 0) {
               this.speedX -= 128;
            } else if (this.speedX < 0) {
               this.speedX += 128;
            }
         } else {
            this.speedX = 0;
         }

         if (this.position.getX() <= GameScreen.margin || this.position.getX() >= GameScreen.contentWidth) {
            this.speedX = 0;
         }
      }

      current = this.position;
      current.x += this.speedX * GameCanvas.frameScale >> 8;
      // The position is clamped to the range margin..contentWidth after the move, because one step
      // can overshoot either edge.
      if (this.position.getX() >= GameScreen.contentWidth) {
         this.position.setX(GameScreen.contentWidth);
      }

      if (this.position.getX() <= GameScreen.margin) {
         this.position.setX(GameScreen.margin);
      }

      // the scene scrolls upwards at the path speed
      this.position.y = this.position.y - (this.pathMode * GameCanvas.frameScale >> 8);
      // The scroll can push the craft below menuHeight relative to the camera; this pulls it back
      // in every pathMode.
      if (this.position.y - this.camera.y >> 8 > GameScreen.menuHeight) {
         this.position.setY(GameScreen.menuHeight + this.camera.getY());
      }

      this.hero.update(time, this.position);
      this.update();
      // Hero attacks are tested only while isBusy reports true, whereas damage checks run on every
      // update.
      if (this.hero.isBusy()) {
         this.applyCollisions(pickups, extras);
      }

      this.checkCollisions(pickups, extras);
      // tick advances last, so the flash timer and beginDescent see the pre-increment value during
      // this update.
      this.tick++;
   }

   /**
    * Scans every queue for things that touch the craft. Seekers cause damage through beginDescent,
    * items are collected, and ghosts and stage parts cost energy and shake the screen. Does
    * nothing while paused.
    */
   public final void checkCollisions(Stack pickups, Stack extras) {
      if (this.paused) {
         return;
      }

      for (int queue = 0; queue < GameCanvas.eventQueues.length; queue++) {
         int step;
         // step stays 0 when the current entry was removed from the queue
         for (int index = 0; index < GameCanvas.eventQueues[queue].size(); index += step) {
            step = 1;
            Object entry = GameCanvas.eventQueues[queue].elementAt(index);
            switch (((Sprite)entry).kind) {
               case 1: {
                  Seeker seeker = (Seeker)entry;
                  // Seekers in states 4, 6 and 7 are ignored. Contact with any other seeker is
                  // tested using this craft's position and radius.
                  if (seeker.state != 6 && seeker.state != 7 && seeker.state != 4 && seeker.detectTarget(this.position.getX(), this.position.getY(), this.radius)
                     && seeker.state != 7) {
                     this.beginDescent();
                  }
                  break;
               }
               case 3:
               case 4:
               case 5:
               case 6:
               case 8:
               case 51:
               case 52:
                  // Items are collected only while the craft is alive; overlaps tests the item's
                  // position against this craft.
                  if (this.state == 0) {
                     AnimatedSprite item = (AnimatedSprite)entry;
                     if (this.overlaps(((Sprite)item).position.getX(), ((Sprite)item).position.getY())) {
                        if (((Sprite)entry).kind == 3) {
                           // Kind 3 restores 130 energy, capped at 650: from 600 the value becomes
                           // 650, not 730.
                           this.energy = Math.min(650, this.energy + 130);
                        } else if (((Sprite)entry).kind == 8) {
                           // Kind 8 items go to extras, which holds at most 5. A sixth is not
                           // added, but it can still be taken off its queue below.
                           if (extras.size() < 5) {
                              extras.addElement(item);
                           }
                        } else {
                           if (Robinsons.tutorialMode && LevelScene2.finishStep == 1) {
                              LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                           }

                           // pickups keeps the two most recent items. With [A, B], collecting C
                           // drops A and leaves [B, C].
                           if (pickups.size() == 2) {
                              pickups.removeElementAt(0);
                           }

                           pickups.addElement(item);
                           item.done = true;
                           item.active = false;
                        }

                        // Only items flagged removeOnPickup leave their queue; the others stay in
                        // place.
                        if (item.removeOnPickup) {
                           GameCanvas.eventQueues[queue].removeElementAt(index);
                           step = 0;
                        }
                     }
                  }
                  break;
               case 11:
               case 14: {
                  Stage stage = (Stage)entry;
                  if (((Sprite)stage).kind == 14) {
                     for (int bolt = 0; bolt < stage.ghosts.length; bolt++) {
                        // The first ghost hit sets Stage.ghostsPaused, so the remaining ghosts in
                        // this pass and later passes cost nothing until that flag is cleared. Each
                        // registered hit costs 75 energy and pushes a hit effect at the ghost.
                        if (!Stage.ghostsPaused && !Stage.ghostsNeedReset && this.overlaps(stage.ghosts[bolt].position.getX(), stage.ghosts[bolt].position.getY())) {
                           Stage.ghostsPaused = true;
                           this.energy -= 75;
                           Sprite effect = new Sprite(this.hitImage, 3, 0);
                           effect.position.setX(stage.ghosts[bolt].position.getX());
                           effect.position.setY(stage.ghosts[bolt].position.getY());
                           this.hitEffects.push(effect);
                        }
                     }
                  }

                  // Kinds 11 and 14 cost 10 energy per update while phase is nonzero, frameIndex
                  // has reached 2, and the stage is aligned with the craft's x.
                  if (stage.phase != 0 && stage.frameIndex >= 2 && this.isAligned(stage.position.getX())) {
                     this.triggerShake();
                     this.energy -= 10;
                  }
                  break;
               }
               case 12: {
                  Stage stage = (Stage)entry;
                  Sprite stageSprite = stage;
                  // Kind 12 hurts only on frames 3 and 4, and only at its own position.
                  if (stage.phase != 0
                     && (stageSprite.frame == 3 || stageSprite.frame == 4)
                     && this.overlaps(stageSprite.position.getX(), stageSprite.position.getY())) {
                     this.triggerShake();
                     this.energy -= 10;
                  }
                  break;
               }
               case 13: {
                  Stage stage = (Stage)entry;
                  if (stage.phase != 0 && stage.frameIndex >= 2) {
                     int targetX;
                     int targetY;
                     // The danger point depends on which image dogSprite shows. With lightImage it
                     // is dogSprite's x; otherwise it is x plus its width. In both cases the point
                     // is raised by half the sprite's height.
                     if (((Sprite)stage.dogSprite).image.equals(stage.lightImage)) {
                        targetX = ((Sprite)stage.dogSprite).position.getX();
                        targetY = ((Sprite)stage.dogSprite).position.getY() - (stage.dogSprite.height >> 1);
                     } else {
                        targetX = ((Sprite)stage.dogSprite).position.getX() + stage.dogSprite.width;
                        targetY = ((Sprite)stage.dogSprite).position.getY() - (stage.dogSprite.height >> 1);
                     }

                     if (this.overlaps(targetX, targetY)) {
                        this.triggerShake();
                        this.energy -= 10;
                     }
                  }
                  break;
               }
               default:
                  break;
            }
         }
      }

      // Invincibility tops energy up to 800 after every pass, above the 650 cap used elsewhere.
      if (LevelScene2.invincible) {
         this.energy = 800;
      }
   }

   /**
    * Lets the hero's attacks act on queue entries. Seekers are knocked out, tile groups set
    * hero.rows and land shot squads, and stages lose spawnInterval until defeated. Does nothing
    * while paused. Some tile cases return from the whole method, skipping every later entry and
    * queue for this update.
    */
   public final void applyCollisions(Stack pickups, Stack extras) {
      if (this.paused) {
         return;
      }

      for (int queue = 0; queue < GameCanvas.eventQueues.length; queue++) {
         for (int index = 0; index < GameCanvas.eventQueues[queue].size(); index++) {
            Object entry = GameCanvas.eventQueues[queue].elementAt(index);
            switch (((Sprite)entry).kind) {
               case 1: {
                  Seeker seeker = (Seeker)entry;
                  // Seekers in states 4, 5 and 6 are skipped. The hero's kind chooses the hit
                  // test, and in modes 0 and 1 the hit flag stops further shots once one succeeds.
                  if (seeker.state != 6 && seeker.state != 5 && seeker.state != 4) {
                     int hit = 0;
                     // hitMode is overwritten with the current hero kind on every pass, whether or
                     // not a hit follows.
                     seeker.hitMode = this.hero.kind;
                     switch (seeker.hitMode) {
                        case 0:
                           if (this.hero.effects.size() > 0) {
                              for (int squadIndex = 0; squadIndex < this.hero.effects.size(); squadIndex++) {
                                 SpriteSquad squad = (SpriteSquad)this.hero.effects.elementAt(squadIndex);
                                 if (squad.mode == 0) {
                                    for (int shot = 0; shot < squad.sprites.length; shot++) {
                                       // Shot x is shifted left by half the seeker width before
                                       // overlaps is called. The first overlapping active shot of
                                       // a mode 0 squad is launched.
                                       if (hit == 0 && squad.active[shot] && seeker.overlaps(((Sprite)squad.sprites[shot]).position.getX()
                                          - (seeker.width >> 1), ((Sprite)squad.sprites[shot]).position.getY())) {
                                          squad.launchSprite(shot);
                                          hit = 1;
                                       }
                                    }
                                 }
                              }
                           }
                           break;
                        case 1:
                           if (this.hero.effects.size() > 0) {
                              for (int squadIndex = 0; squadIndex < this.hero.effects.size(); squadIndex++) {
                                 SpriteSquad squad = (SpriteSquad)this.hero.effects.elementAt(squadIndex);
                                 if (squad.mode == 1) {
                                    for (int shot = 0; shot < squad.sprites.length; shot++) {
                                       if (squad.active[shot] && hit == 0) {
                                          // Exploding shots hit through launchIfClear, with a
                                          // reach of half the seeker width plus half the explosion
                                          // width, and only on the explosion's first frame. Other
                                          // shots hit by overlap and are launched.
                                          if (squad.exploding[shot]) {
                                             if (seeker.launchIfClear(((Sprite)squad.sprites[shot]).position.getX() - (seeker.width >> 1),
                                                   ((Sprite)squad.sprites[shot]).position.getY(),
                                                   (seeker.width >> 1) + (squad.explosions[shot].width >> 1))
                                                && squad.explosions[shot].frame == 0) {
                                                hit = 1;
                                             }
                                          } else if (seeker.overlaps(((Sprite)squad.sprites[shot]).position.getX() - (seeker.width >> 1),
                                                ((Sprite)squad.sprites[shot]).position.getY())) {
                                             hit = 1;
                                             squad.launchSprite(shot);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                           break;
                        case 2:
                           // Kind 2 hits only seekers above the craft; footerY is passed as the
                           // third argument of launchIfClear.
                           if (this.hero.active && this.hero.kind == 2 && seeker.position.getY() < this.position.getY()
                              && seeker.launchIfClear(this.position.getX(), this.position.getY() - seeker.height, GameScreen.footerY)) {
                              hit = 1;
                           }
                           break;
                        case 3:
                           if (this.hero.effects.size() > 0) {
                              for (int squadIndex = 0; squadIndex < this.hero.effects.size(); squadIndex++) {
                                 SpriteSquad squad = (SpriteSquad)this.hero.effects.elementAt(squadIndex);
                                 if (squad.mode == 3) {
                                    for (int shot = 0; shot < squad.sprites.length; shot++) {
                                       // Mode 3 does not stop after a hit. Each overlapping shot
                                       // is deactivated, unassigned and clears the seeker's slot.
                                       // Each other shot is given this seeker as its target with a
                                       // new, increasing sequence number.
                                       if (squad.active[shot]
                                          && seeker.overlaps(((Sprite)squad.sprites[shot]).position.getX(), ((Sprite)squad.sprites[shot]).position.getY())) {
                                          hit = 1;
                                          squad.active[shot] = false;
                                          squad.assigned[shot] = false;
                                          seeker.slot = -1;
                                       } else {
                                          squad.assignTarget((Sprite)entry, shot, ++this.targetSequence);
                                       }
                                    }
                                 }
                              }
                           }
                           break;
                        case 5:
                           // Kind 5 needs containsPoint to accept the seeker's y against the
                           // craft's y, and the seeker to be aligned with the craft's x shifted by
                           // half the seeker's width.
                           if (this.hero.active && this.hero.kind == 5 && this.hero.containsPoint(seeker.position.getY(), this.position.getY())
                              && seeker.isAligned(this.position.getX() - (seeker.width >> 1))) {
                              hit = 1;
                           }
                           break;
                        default:
                           break;
                     }

                     // Any hit moves the seeker to state 4, which later passes skip, and counts it
                     // once in hitCount.
                     if (hit != 0) {
                        seeker.state = 4;
                        this.hitCount++;
                     }
                  }
                  break;
               }
               case 9: {
                  Tiles tileGroup = (Tiles)entry;
                  // Each of the three entries of Tiles.tiles is tested against the craft and then
                  // against every shot.
                  for (int column = 0; column < 3; column++) {
                     if (this.hero.active && this.hero.kind == 5) {
                        if (this.position.getX() >= ((Sprite)Tiles.tiles[column]).position.getX()
                           && this.position.getX() <= ((Sprite)Tiles.tiles[column]).position.getX() + Tiles.tiles[column].width) {
                           // A type 4 tile under the craft sets hero.rows to 13, the value the
                           // stage case below requires before kind 5 or kind 2 damage applies.
                           if (Tiles.tiles[column].type == 4) {
                              this.hero.rows = 13;
                           } else {
                              int target;
                              if ((target = tileGroup.findColumn(this.position.getX() + (Tiles.tiles[column].width >> 1), this.hero.kind)) >= 0) {
                                 int gap = this.position.getY() - this.height - ((Sprite)tileGroup).position.getY();
                                 this.hero.pulseLength = 3;
                                 // rows is the gap above the craft measured in tile layers, less
                                 // one: a gap of 100 with a layer height of 20 gives 100/20 - 1 =
                                 // 4.
                                 this.hero.rows = gap / this.hero.tileLayer.height - 1;
                                 if (Robinsons.tutorialMode && LevelScene2.finishStep == 2 && Tiles.tiles[target].laneKind == this.hero.kind) {
                                    LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                                 }
                              }
                           }
                        } else if (this.position.getX() < ((Sprite)Tiles.tiles[0]).position.getX()
                           || this.position.getX() > ((Sprite)Tiles.tiles[2]).position.getX() + Tiles.tiles[2].width) {
                           // When the craft is left of the first tile or right of the third, rows
                           // is computed from the gap the same way, without a findColumn check.
                           int gap = this.position.getY() - this.height - ((Sprite)tileGroup).position.getY();
                           this.hero.pulseLength = 3;
                           this.hero.rows = gap / this.hero.tileLayer.height - 1;
                        }
                     }

                     if (this.hero.effects.size() > 0) {
                        for (int squadIndex = 0; squadIndex < this.hero.effects.size(); squadIndex++) {
                           SpriteSquad squad = (SpriteSquad)this.hero.effects.elementAt(squadIndex);

                           for (int shot = 0; shot < squad.sprites.length; shot++) {
                              // A shot over a tile that is not type 4 is tested for a landing
                              // tile. Mode 0 searches from the shot's bottom edge, and mode 1 from
                              // twice its height below its top.
                              if (((Sprite)squad.sprites[shot]).position.getX() >= ((Sprite)Tiles.tiles[column]).position.getX()
                                 && ((Sprite)squad.sprites[shot]).position.getX() <= ((Sprite)Tiles.tiles[column]).position.getX() + Tiles.tiles[column].width
                                 && Tiles.tiles[column].type != 4) {
                                 if (squad.mode == 0) {
                                    int bottom = ((Sprite)squad.sprites[shot]).position.getY() + squad.sprites[shot].height;
                                    int landing;
                                    // On a landing, all three sprites of the squad are snapped to
                                    // that tile's y and launched. The return then ends
                                    // applyCollisions for this update, leaving later entries and
                                    // queues unchecked.
                                    if ((landing = tileGroup.findLanding(((Sprite)squad.sprites[shot]).position.getX() + (squad.sprites[shot].width >> 1), bottom, 0)) >= 0) {
                                       if (Robinsons.tutorialMode && LevelScene2.finishStep == 2 && Tiles.tiles[landing].laneKind == squad.mode) {
                                          LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                                       }

                                       ((Sprite)squad.sprites[0]).position.y = ((Sprite)Tiles.tiles[landing]).position.y;
                                       ((Sprite)squad.sprites[1]).position.y = ((Sprite)Tiles.tiles[landing]).position.y;
                                       ((Sprite)squad.sprites[2]).position.y = ((Sprite)Tiles.tiles[landing]).position.y;
                                       squad.launchSprite(0);
                                       squad.launchSprite(1);
                                       squad.launchSprite(2);
                                       return;
                                    }
                                 } else if (squad.mode == 1) {
                                    int bottom = ((Sprite)squad.sprites[shot]).position.getY() + 2 * squad.sprites[shot].height;
                                    int landing;
                                    // Mode 1 squads have two sprites, which are moved and launched
                                    // the same way.
                                    if ((landing = tileGroup.findLanding(((Sprite)squad.sprites[shot]).position.getX() + (squad.sprites[shot].width >> 1), bottom, 1)) >= 0) {
                                       if (Robinsons.tutorialMode && LevelScene2.finishStep == 2 && Tiles.tiles[landing].laneKind == squad.mode) {
                                          LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                                       }

                                       ((Sprite)squad.sprites[0]).position.y = ((Sprite)Tiles.tiles[landing]).position.y;
                                       ((Sprite)squad.sprites[1]).position.y = ((Sprite)Tiles.tiles[landing]).position.y;
                                       squad.launchSprite(0);
                                       squad.launchSprite(1);
                                       return;
                                    }
                                 }
                              }

                              // A shot outside the x span from lowTiles[0] to lowTiles[3], and
                              // above the bottom of lowTiles[0], launches its whole squad and
                              // returns. Squads of other modes fall through.
                              if ((((Sprite)squad.sprites[shot]).position.getX() < ((Sprite)Tiles.lowTiles[0]).position.getX()
                                    || ((Sprite)squad.sprites[shot]).position.getX() > ((Sprite)Tiles.lowTiles[3]).position.getX())
                                 && ((Sprite)squad.sprites[shot]).position.getY() < ((Sprite)Tiles.lowTiles[0]).position.getY() + Tiles.lowTiles[0].height) {
                                 if (squad.mode == 0) {
                                    squad.launchSprite(0);
                                    squad.launchSprite(1);
                                    squad.launchSprite(2);
                                    return;
                                 }

                                 if (squad.mode == 1) {
                                    squad.launchSprite(0);
                                    squad.launchSprite(1);
                                    return;
                                 }
                              }
                           }
                        }
                     }
                  }
                  break;
               }
               case 11:
               case 12:
               case 13:
               case 14: {
                  // In the tutorial, stages take no damage until finishStep is 3.
                  if (Robinsons.tutorialMode && LevelScene2.finishStep != 3) {
                     break;
                  }

                  Stage stage = (Stage)entry;
                  if (!Stage.vulnerable) {
                     break;
                  }

                  // Direct hero damage needs rows 13, set by the type 4 tile case above. Kind 5
                  // removes 1 per update while aligned, and kind 2 removes 7 when hitAt succeeds.
                  if (this.hero.active && this.hero.rows == 13) {
                     if (this.hero.kind == 5) {
                        if (stage.isAligned(this.position.getX())) {
                           stage.spawnInterval--;
                        }

                        // Tutorial step 3 is complete once spawnInterval drops below 186.
                        if (Robinsons.tutorialMode && LevelScene2.finishStep == 3 && stage.spawnInterval < 186) {
                           LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                        }
                     } else if (this.hero.kind == 2) {
                        if (stage.hitAt(this.position.getX(), this.position.getY(), GameScreen.footerY)) {
                           stage.spawnInterval -= 7;
                        }

                        if (Robinsons.tutorialMode && LevelScene2.finishStep == 3 && stage.spawnInterval < 186) {
                           LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                        }
                     }
                  }

                  if (this.hero.effects.size() > 0) {
                     for (int squadIndex = 0; squadIndex < this.hero.effects.size(); squadIndex++) {
                        SpriteSquad squad = (SpriteSquad)this.hero.effects.elementAt(squadIndex);

                        for (int shot = 0; shot < squad.sprites.length; shot++) {
                           // Only shots that are not exploding count. Modes 0 and 3 take 7 per
                           // overlapping shot per update, and mode 1 takes 7 and also launches the
                           // shot.
                           if (!squad.exploding[shot]) {
                              switch (squad.mode) {
                                 case 0:
                                 case 3:
                                    if (stage.overlaps(((Sprite)squad.sprites[shot]).position.getX(), ((Sprite)squad.sprites[shot]).position.getY())) {
                                       stage.spawnInterval -= 7;
                                       if (Robinsons.tutorialMode && LevelScene2.finishStep == 3 && stage.spawnInterval < 186) {
                                          LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                                       }
                                    }
                                    break;
                                 case 1:
                                    if (stage.overlaps(((Sprite)squad.sprites[shot]).position.getX(), squad.sprites[shot].getY())) {
                                       stage.spawnInterval -= 7;
                                       if (Robinsons.tutorialMode && LevelScene2.finishStep == 3 && stage.spawnInterval < 186) {
                                          LevelScene2.finishedFlags[LevelScene2.finishStep] = true;
                                       }

                                       squad.launchSprite(shot);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }
                     }
                  }

                  // The stage is defeated once spawnInterval reaches 0 while started, and clearing
                  // started makes this run only once. Kinds 11 and 13 are moved off with
                  // moveX(-100, 100). pathMode 512 starts the scroll in update and turns off its
                  // pathMode 0 clamps.
                  if (stage.spawnInterval <= 0 && stage.started) {
                     stage.started = false;
                     if (((Sprite)stage).kind != 12 && ((Sprite)stage).kind != 14) {
                        ((Sprite)stage).position.moveX(-100, 100);
                     }

                     this.pathMode = 512;
                  }
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Starts a screen shake at its first step and fills shakeX and shakeY with random offsets below
    * one thirty-second of the screen size. For a width of 240 the bound is 7, so magnitudes run
    * from 0 to 6.
    */
   public final void triggerShake() {
      LevelScene2.shakeActive = true;
      LevelScene2.shakeIndex = 0;

      // alternate the sign so the shake offsets swing both ways
      for (int index = 0; index < LevelScene2.shakeX.length; index++) {
         // With a negative nextInt, % returns a negative value, so Math.abs makes the magnitude
         // non-negative before a sign is chosen.
         LevelScene2.shakeX[index] = Math.abs(GameCanvas.rng.nextInt() % (GameScreen.screenWidth >> 5));
         LevelScene2.shakeY[index] = Math.abs(GameCanvas.rng.nextInt() % (GameScreen.screenHeight >> 5));
         if (index % 2 == 0) {
            LevelScene2.shakeX[index] = -LevelScene2.shakeX[index];
         } else {
            LevelScene2.shakeY[index] = -LevelScene2.shakeY[index];
         }
      }
   }

   /**
    * Sets direction flags from the MIDP game-action codes LEFT, RIGHT, UP and DOWN (2, 5, 1, 6) or
    * from the numeric keys 4, 6, 2 and 8 (52, 54, 50, 56). Pressing one direction clears its
    * opposite, so the latest press wins. Input is ignored while paused and during the death
    * animation.
    */
   @Override
    public final void onKeyPressed(int keyCode) {
      if (!this.paused && this.state != 1) {
         if (keyCode == 2 || keyCode == 52) {
            this.rightPressed = false;
            this.leftPressed = true;
         }

         if (keyCode == 5 || keyCode == 54) {
            this.leftPressed = false;
            this.rightPressed = true;
         }

         if (keyCode == 1 || keyCode == 50) {
            this.downPressed = false;
            this.upPressed = true;
         }

         if (keyCode == 6 || keyCode == 56) {
            this.upPressed = false;
            this.downPressed = true;
         }
      }
   }

   @Override
    public final void onKeyReleased(int keyCode) {
      // A release clears only its own direction's flag, so releasing left after pressing right
      // leaves right held.
      if (!this.paused && this.state != 1) {
         if (keyCode == 2 || keyCode == 52) {
            this.leftPressed = false;
         }

         if (keyCode == 5 || keyCode == 54) {
            this.rightPressed = false;
         }

         if (keyCode == 6 || keyCode == 56) {
            this.downPressed = false;
         }

         if (keyCode == 1 || keyCode == 50) {
            this.upPressed = false;
         }
      }
   }

    /**
     * Applies a contact hit from a seeker, and is skipped while dying, dead or invincible. Energy
     * falls by 50 only on ticks divisible by 6, so touching for 12 straight updates from tick 0
     * costs 100. When energy runs out, the death animation starts at once instead of waiting for
     * the energy check in update.
     */
    public final void beginDescent() {
      if (this.state != 1 && this.state != 2 && !LevelScene2.invincible) {
         if (this.energy > 0 && this.tick % 6 == 0) {
            this.energy -= 50;
         }

         if (this.energy <= 0) {
            int direction = -1;
            int offset = 0;
            int queueCount = GameCanvas.eventQueues[3].size();

            for (int index = 0; index < queueCount; index++) {
               Object spriteValue;
               if (((Sprite)(spriteValue = GameCanvas.eventQueues[3].elementAt(index))).kind == 1) {
                  Seeker seeker = (Seeker)spriteValue;
                  // Seekers in states 1 to 3 are fanned around the screen centre and moved 100
                  // units up. Their x offsets run 0, +15, -15, +30, -30 and so on, and the third
                  // moveTo argument is 40 + offset/2. If offset passes the screen width, it is
                  // reset to half the width minus 7. Every kind 1 entry in queue 3 ends in state
                  // 6, whatever its state was.
                  if (seeker.state == 2 || seeker.state == 1 || seeker.state == 3) {
                     ((Sprite)seeker).position
                        .moveTo((GameScreen.screenWidth >> 1) + direction * offset, ((Sprite)seeker).position.getY() - 100, 40 + offset / 2);
                     direction *= -1;
                     if (direction > 0) {
                        offset += 15;
                        if (offset < 0 || offset > GameScreen.screenWidth) {
                           offset = (GameScreen.screenWidth >> 1) - 7;
                        }
                     }
                  }

                  seeker.state = 6;
               }
            }

            this.downPressed = false;
            this.upPressed = false;
            this.leftPressed = false;
            this.rightPressed = false;
            this.state = 1;
            this.sprite.frame = 0;
            this.sprite.setFrameRange(0, this.sprite.frameCount - 1);
            ((Sprite)this.sprite).playMode = 1;
            this.sprite.speed = 0;
            this.flashing = false;
         } else {
            // Otherwise a damage flash starts if none is running; a flash already in progress
            // keeps its original startFrame.
            if (!this.flashing) {
               this.flashing = true;
               this.startFrame = this.tick;
               this.sprite.frame = 0;
               this.sprite.setFrameRange(0, 2);
               ((Sprite)this.sprite).playMode = 1;
               this.sprite.speed = 2;
            }
         }
      }
   }
}
