/*
 * Runs the game's single update-and-draw thread on a full-screen canvas and switches its behavior
 * on the shared static state value. Key callbacks change that state, the volume, the stage number
 * and the hero's fire charge. Every loop pass, about every 30 ms, reads held keys and moves and
 * scrolls the hero, or hands them to the menu. It then drives enemy movement and firing, walks the
 * shot list, runs the bomb drop and draws everything. Drawing goes through static helpers that add
 * offsetX/offsetY, so a fixed-size logical view sits centred in the real canvas. The best stage
 * reached is stored as an int in a record store.
 */
package tank;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameView extends GameCanvas implements Runnable {
   private static Font font = Config.font;
   /**
    * Logical view size from Config; every clip and layout calculation below uses these, not the
    * canvas size.
    */
   private static int viewWidth = Config.screenWidth;
   private static int viewHeight = Config.screenHeight;
   /**
    * Values used here: 0 menu, 1 play, 2 shares play key handling but is not moved or drawn as
    * play, 8 exit prompt, 9 ending sequence, 10 volume screen.
    */
   static int state = 0;
   static Image heroImage;
   static Image enemyImage1;
   static Image enemyImage2;
   static Image shotImage;
   private static Image frameImage;
   private static Image confirmImage;
   private static Image confirmImage2;
   private static Image exitWord;
   private static Image stageWord;
   static Image bossImage;
   private static Image gameFrame;
   static Image mapImage;
   static Image flagImage;
   private static Image finWord;
   static Image[] explosionImages = new Image[3];
   static PlayerTank hero;
   /**
    * Fifteen slots; drawEnemies skips null slots, but the stage 18/19/20/22 checks read the first
    * two to eight slots directly, so those must be filled.
    */
   static EnemyTank[] enemies = new EnemyTank[15];
   static Explosion turretA;
   static Explosion turretB;
   static BombDrop bombDrop;
   static int highScore = 0;
   /**
    * Offsets of the logical view inside the canvas, set by the constructor and added by every
    * static draw helper.
    */
   static int offsetX = 0;
   static int offsetY = 0;
   static TileMap stage;
   private Menu menu;
   /**
    * False until the first fire-key release in play. That release only sets it, so the fire key
    * does nothing until it has been released once.
    */
   static boolean repeatArmed = false;
   private boolean landscapeMode = false;
   /**
    * Ranges 0 to 6; the player gets volumeLevel * 100 / 6 percent.
    */
   static int volumeLevel = 3;
   static MusicPlayer music;
   private Image volumeImage = Util.loadImage("/volume.png");
   private Image arrowImage = Util.loadImage("/arr.png");
   static boolean phaseOneDone = false;
   static boolean phaseTwoDone = false;
   static boolean phaseThreeDone = false;
   /**
    * Time of the second turret's destruction; the ending borders start growing 5000 ms after it.
    */
   private long flashTime = 0L;
   /**
    * Thickness of the closing borders in the ending; grows by one pixel per frame up to viewHeight
    * - Config.playHeight.
    */
   private int borderSize = 0;
   /**
    * Vertical position of the final message image; starts at the play-area height and moves up one
    * pixel per frame once the borders are complete.
    */
   private int messageY = Config.playHeight;
   /**
    * -999 means the result panel has not started sliding; the first frame showing it replaces this
    * with the negative frame width.
    */
   private int confirmX = -999;
   /**
    * Runs from 1 to 25; the win key only advances it while it is below 25.
    */
   static int stageNumber = 1;
   static boolean won = false;
   static boolean lost = false;
   static int fadeSpeed = 5;
   private static SaveStore saveStore;

   /**
    * Fills a rectangle given in view coordinates by shifting it by the view offset.
    */
   static void fillRect(Graphics g, int x, int y, int width, int height) {
      g.fillRect(offsetX + x, offsetY + y, width, height);
   }

   /**
    * Clamps a view-space rectangle to the view bounds before offsetting it. For example, x = -10
    * and width = 50 become x = 0 and width = 40. With viewWidth 240, x = 250 becomes x = 240 and
    * width 0, so nothing outside the view is drawn.
    */
   static void setClip(Graphics g, int x, int y, int width, int height) {
      if (x < 0) {
         width += x;
         x = 0;
      }

      if (x > viewWidth) {
         x = viewWidth;
      }

      if (x + width > viewWidth) {
         width = viewWidth - x;
      }

      if (y < 0) {
         height += y;
         y = 0;
      }

      if (y > viewHeight) {
         y = viewHeight;
      }

      if (y + height > viewHeight) {
         height = viewHeight - y;
      }

      g.setClip(offsetX + x, offsetY + y, width, height);
   }

   /**
    * Draws with the image's top-left corner at the view point shifted by the offset, so sprite
    * sheets are shown by moving the image under a clip.
    */
   static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, offsetX + x, offsetY + y, 0);
   }

   static void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, offsetX + x, offsetY + y, anchor);
   }

   /**
    * Creates the menu before starting the render thread because run uses the menu from its first
    * frame. The thread loops forever.
    */
   protected GameView() {
      super(false);
      this.setFullScreenMode(true);
      // Centres the logical view. A 240-pixel-wide canvas with a 176-pixel view gives offsetX =
      // 32.
      offsetX = (this.getWidth() - viewWidth) / 2;
      offsetY = (this.getHeight() - viewHeight) / 2;
      this.menu = new Menu(this);
      new Thread(this).start();
   }

   /**
    * Routes each key by state. Movement and fire keys are not handled here: run reads held keys
    * with getKeyStates, and fire goes through keyRepeated and keyReleased.
    */
   protected final void keyPressed(int keyCode) {
      switch (state) {
      case 0:
         this.menu.keyPressed(keyCode);
         return;
      case 1:
      case 2:
         switch (keyCode) {
         case -7:
            // After a win, -7 moves to the next stage. After a loss, it returns to the menu.
            // Otherwise it opens the exit prompt (state 8).
            if (won && !lost) {
               if (stageNumber < 25) {
                  // highScore holds the highest stage number cleared, and it is saved only when it
                  // rises.
                  if (highScore < stageNumber) {
                     highScore = stageNumber;
                     saveHighScore();
                  }
                  stageNumber++;
                  new Popup().show(stageNumber);
                  // Resets the slide sentinel so the next stage's result panel slides in again.
                  this.confirmX = -999;
                  return;
               }
               break;
            }
            if (lost) {
               this.menu.nextState = 0;
               music.setVolume(0);
               this.menu.reset();
               state = 0;
               return;
            }
            state = 8;
            return;
         case -6:
            // The break leaves only the inner switch; the following return ends the method with
            // the volume screen selected.
            state = 10;
            break;
         case -5:
         case -4:
         case -3:
         case -2:
         case -1:
         // These keys are consumed without action here; run polls the held directions itself.
         case KEY_NUM2:
         case KEY_NUM4:
         case KEY_NUM5:
         case KEY_NUM6:
         case KEY_NUM8:
            return;
         default:
            break;
         }
         return;
      case 8:
         // In the exit prompt, -7 resumes play and -6 stops the music and returns to the menu.
         if (keyCode == -7) {
            state = 1;
            return;
         }
         if (keyCode == -6) {
            this.menu.nextState = 0;
            music.setVolume(0);
            this.menu.reset();
            state = 0;
            return;
         }
         break;
      case 9:
         if (keyCode == -7) {
            this.menu.nextState = 0;
            music.setVolume(0);
            this.menu.reset();
            state = 0;
            // Resets the final message position so a later ending scrolls from the bottom again.
            this.messageY = Config.playHeight;
            return;
         }
         break;
      case 10:
         switch (keyCode) {
         case -6:
            state = 1;
            break;
         case -4:
         case KEY_NUM6:
            // Both arrow and number keys step the level, clamped to 0..6.
            if (volumeLevel < 6) {
               volumeLevel++;
            }
            break;
         case -3:
         case KEY_NUM4:
            if (volumeLevel > 0) {
               volumeLevel--;
            }
            break;
         default:
            break;
         }

         // Apply the volume after any change; the player is created on first use
         if (volumeLevel > 0) {
            if (music == null) {
               (music = new MusicPlayer("/music.mid")).play();
            }
            // Level 3 gives 3 * 100 / 6 = 50; level 6 gives 100.
            music.setVolume(volumeLevel * 100 / 6);
            return;
         }
         // At level 0 the existing player is muted rather than stopped.
         music.setVolume(0);
         break;
      default:
         break;
      }
   }

   /**
    * Builds the charge while fire is held, but only after a first release has set repeatArmed.
    */
   protected final void keyRepeated(int keyCode) {
      switch (keyCode) {
      case -5:
      case KEY_NUM5:
         if (state == 1 && repeatArmed) {
            // Count fire repeats at most every 100 ms; more than four sets the charged flag
            if (System.currentTimeMillis() - 100L >= hero.lastRepeatTime) {
               hero.lastRepeatTime = System.currentTimeMillis();
               hero.repeatCount++;
               if (!hero.charged && hero.repeatCount > 4) {
                  hero.charged = true;
               }
            }
         }
         break;
      default:
         break;
      }
   }

   protected final void keyReleased(int keyCode) {
      switch (keyCode) {
      case -5:
      case KEY_NUM5:
         // Fire happens on release, not on press, so a held key can charge first.
         if (state == 1) {
            if (repeatArmed) {
               hero.fire();
               return;
            }
            repeatArmed = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Main loop: clear, handle orientation, update, draw, flush, sleep. It never returns.
    */
   public final void run() {
      Graphics g = this.getGraphics();

      while (true) {
         // Clears the full canvas, including the margins outside the logical view.
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         // Enters the rotation notice only when the canvas turns wider than tall on a
         // portrait-configured layout. Play in state 1 is moved to the exit prompt so it stays
         // paused after rotating back.
         if (this.getWidth() > this.getHeight() && Config.screenWidth < Config.screenHeight && !this.landscapeMode) {
            if (state == 1) {
               state = 8;
            }

            this.landscapeMode = true;
         } else if (this.getWidth() < this.getHeight() && this.landscapeMode) {
            this.landscapeMode = false;
         }

         if (!this.landscapeMode) {
            try {
               if (state == 1) {
                  // The hero moves only while its screen position (map position plus map offset)
                  // is strictly inside the play area.
                  if (hero.posX + stage.offsetX > 0 && hero.posX + stage.offsetX < viewWidth && hero.posY + stage.offsetY > 0 && hero.posY + stage.offsetY < Config.playHeight) {
                     int keyStates;
                     if (((keyStates = this.getKeyStates()) & LEFT_PRESSED) != 0 && !lost) {
                        // Directions are 0 up, 1 left, 2 down and 3 right for both hero and
                        // enemies.
                        hero.move(1);
                        if (hero.posX < 0) {
                           hero.posX = 0;
                        }

                        // Scrolls the map while the hero's screen x is left of a third of the
                        // view. With viewWidth 240 this happens below x = 80, and at the same time
                        // the right test keeps the hero's right edge from passing 160.
                        if (hero.posX - viewWidth / 3 + stage.offsetX < 0) {
                           stage.scroll(hero.step, 0);
                        }
                     }

                     if ((keyStates & RIGHT_PRESSED) != 0 && !lost) {
                        hero.move(3);
                        // Keeps the hero inside the map's pixel width; the vertical cases below
                        // clamp to 0 and the map's pixel height the same way.
                        if (hero.posX > stage.getPixelWidth() - hero.width) {
                           hero.posX = stage.getPixelWidth() - hero.width;
                        }

                        if (hero.posX - (viewWidth << 1) / 3 + hero.width + stage.offsetX > 0) {
                           stage.scroll(-hero.step, 0);
                        }
                     }

                     if ((keyStates & UP_PRESSED) != 0 && !lost) {
                        hero.move(0);
                        if (hero.posY < 0) {
                           hero.posY = 0;
                        }

                        if (hero.posY - (Config.playHeight << 1) / 3 + stage.offsetY < 0) {
                           stage.scroll(0, hero.step);
                        }
                     }

                     if ((keyStates & DOWN_PRESSED) != 0 && !lost) {
                        hero.move(2);
                        if (hero.posY > stage.getPixelHeight() - hero.height) {
                           hero.posY = stage.getPixelHeight() - hero.height;
                        }

                        if (hero.posY - Config.playHeight / 3 + hero.height + stage.offsetY > 0) {
                           stage.scroll(0, -hero.step);
                        }
                     }
                  }
               } else {
                  // Outside play the menu gets the held-key bits each frame.
                  this.menu.tick(this.getKeyStates());
               }

               setClip(g, 0, 0, viewWidth, viewHeight);
               g.setColor(0);
               fillRect(g, 0, 0, viewWidth, viewHeight);
               // States 1, 8 and 9 draw the map scene; others draw the volume screen or the menu.
               if (state != 1 && state != 9 && state != 8) {
                  if (state == 10) {
                     // Volume screen: title, two arrows and six volume bars
                     setClip(g, 0, 0, viewWidth, viewHeight);
                     drawImage(g, this.menu.modeBackImage, 0, 0, 0);
                     int titleWidth = this.menu.menuTitleImage.getWidth();
                     // The title image is a vertical strip of ten equal frames; drawing it two
                     // frames up shows the third frame through the clip.
                     int titleHeight = this.menu.menuTitleImage.getHeight() / 10;
                     int titleX = (viewWidth - titleWidth) / 2;
                     int titleY = viewHeight / 2 - titleHeight * 3;
                     setClip(g, titleX, titleY, titleWidth, titleHeight);
                     drawImage(g, this.menu.menuTitleImage, titleX, titleY - titleHeight * 2, 0);
                     // The arrow image holds two frames side by side. The left arrow shows the
                     // left half, and the right arrow is drawn one frame left so its right half
                     // shows.
                     int arrowWidth = this.arrowImage.getWidth() / 2;
                     int arrowHeight = this.arrowImage.getHeight();
                     // The row is four arrow widths plus three volume-image widths, centred. The
                     // bars start two arrow widths after leftArrowX and end one arrow width before
                     // rightArrowX, leaving a one-arrow gap on each side.
                     int leftArrowX = (viewWidth - (this.volumeImage.getWidth() * 3 + arrowWidth * 4)) / 2;
                     int arrowY = (viewHeight - arrowHeight) / 2 + this.volumeImage.getHeight() / 2;
                     setClip(g, leftArrowX, arrowY, arrowWidth, arrowHeight);
                     drawImage(g, this.arrowImage, leftArrowX, arrowY, 0);
                     int rightArrowX = leftArrowX + (arrowWidth * 3 + this.volumeImage.getWidth() * 3);
                     setClip(g, rightArrowX, arrowY, arrowWidth, arrowHeight);
                     drawImage(g, this.arrowImage, rightArrowX - arrowWidth, arrowY, 0);
                     int barX = rightArrowX - (arrowWidth + this.volumeImage.getWidth() * 3);
                     int barY = arrowY + (arrowHeight - this.volumeImage.getHeight()) / 2;
                     // Each bar is half the volume image: bars below volumeLevel show the left
                     // half, and the rest show the right half by shifting the image left.
                     int barWidth = this.volumeImage.getWidth() / 2;
                     int barHeight = this.volumeImage.getHeight();

                     for (int level = 0; level < volumeLevel; ++level) {
                        setClip(g, barX, barY, barWidth, barHeight);
                        drawImage(g, this.volumeImage, barX, barY, 0);
                        barX += barWidth;
                     }

                     for (int level = volumeLevel; level < 6; ++level) {
                        setClip(g, barX, barY, barWidth, barHeight);
                        drawImage(g, this.volumeImage, barX - barWidth, barY, 0);
                        barX += barWidth;
                     }

                     this.drawHud(g);
                  } else {
                     this.menu.paint(g);
                     this.menu.paintScreen(g);
                     this.menu.paintSoftKeys(g);
                  }
               } else {
                  // Draws the visible map area first so enemies, shots and the hero appear over
                  // it.
                  stage.drawView(g, viewWidth, Config.playHeight);
                  if (hero.posX + stage.offsetX > 0 && hero.posX + stage.offsetX < viewWidth && hero.posY + stage.offsetY > 0 && hero.posY + stage.offsetY < Config.playHeight) {
                     // Stages 18, 19 and 22 share one clear rule, stage 20 has three phases, stage
                     // 25 uses two turrets, and all other stages just draw enemies.
                     if (stageNumber != 18 && stageNumber != 19 && stageNumber != 22) {
                        if (stageNumber == 20) {
                           this.drawEnemies(g);
                           // Phase checks count from slot 0 and stop at the first living enemy.
                           // Reaching the count 2, 4 or 7 means all of those slots are dead. Each
                           // phase runs once, because its flag is then set.
                           if (!phaseOneDone) {
                              int index;
                              for (index = 0; index < 2; ++index) {
                                 if (!enemies[index].dead) {
                                    break;
                                 }
                              }

                              if (index == 2) {
                                 phaseOneDone = true;

                                 // Replaces tile values 26, 28 and 27 with 31, 32 and 38 along one
                                 // map row; later phases do the same on rows 25 and 15.
                                 for (index = 0; index < stage.getCols(); ++index) {
                                    if (stage.getTile(index, 34) == 26) {
                                       stage.setTile(index, 34, 31);
                                    } else if (stage.getTile(index, 34) == 28) {
                                       stage.setTile(index, 34, 32);
                                    } else if (stage.getTile(index, 34) == 27) {
                                       stage.setTile(index, 34, 38);
                                    }
                                 }
                              }
                           } else if (!phaseTwoDone) {
                              int index;
                              for (index = 0; index < 4; ++index) {
                                 if (!enemies[index].dead) {
                                    break;
                                 }
                              }

                              if (index == 4) {
                                 phaseTwoDone = true;

                                 for (index = 0; index < stage.getCols(); ++index) {
                                    if (stage.getTile(index, 25) == 26) {
                                       stage.setTile(index, 25, 31);
                                    } else if (stage.getTile(index, 25) == 28) {
                                       stage.setTile(index, 25, 32);
                                    } else if (stage.getTile(index, 25) == 27) {
                                       stage.setTile(index, 25, 38);
                                    }
                                 }
                              }
                           } else if (!phaseThreeDone) {
                              int index;
                              for (index = 0; index < 7; ++index) {
                                 if (!enemies[index].dead) {
                                    break;
                                 }
                              }

                              if (index == 7) {
                                 phaseThreeDone = true;

                                 for (index = 0; index < stage.getCols(); ++index) {
                                    if (stage.getTile(index, 15) == 26) {
                                       stage.setTile(index, 15, 31);
                                    } else if (stage.getTile(index, 15) == 28) {
                                       stage.setTile(index, 15, 32);
                                    } else if (stage.getTile(index, 15) == 27) {
                                       stage.setTile(index, 15, 38);
                                    }
                                 }
                              }
                           }
                        } else if (stageNumber == 25) {
                           setClip(g, 0, 0, viewWidth, viewHeight);
                           boolean bothDestroyed = true;
                           if (!turretA.dead) {
                              this.drawMonster(turretA, g);
                              bothDestroyed = false;
                           } else if (System.currentTimeMillis() - turretA.lastTime < 5000L) {
                              turretA.draw(g);
                           }

                           if (!turretB.dead) {
                              this.drawMonster(turretB, g);
                              bothDestroyed = false;
                           } else if (System.currentTimeMillis() - turretB.lastTime < 5000L) {
                              turretB.draw(g);
                           }

                           // Once both turrets are dead, the ending starts with the map centred on
                           // the hero, and the hero is marked finished.
                           if (bothDestroyed) {
                              state = 9;
                              stage.setOffset(viewWidth / 2 - hero.posX, Config.playHeight / 2 - hero.posY);
                              hero.finished = true;
                           }
                        } else {
                           this.drawEnemies(g);
                        }
                     } else {
                        this.drawEnemies(g);
                        // Here the first eight enemies must all be dead, and then the tile swap
                        // runs over every row and column of the map.
                        if (!phaseOneDone) {
                           int index;
                           for (index = 0; index < 8; ++index) {
                              if (!enemies[index].dead) {
                                 break;
                              }
                           }

                           if (index == 8) {
                              phaseOneDone = true;

                              for (index = 0; index < stage.getCols(); ++index) {
                                 for (int row = 0; row < stage.getRows(); ++row) {
                                    if (stage.getTile(index, row) == 26) {
                                       stage.setTile(index, row, 31);
                                    } else if (stage.getTile(index, row) == 28) {
                                       stage.setTile(index, row, 32);
                                    } else if (stage.getTile(index, row) == 27) {
                                       stage.setTile(index, row, 38);
                                    }
                                 }
                              }
                           }
                        }
                     }

                     setClip(g, 0, 0, viewWidth, viewHeight);
                     // Walks the shared linked list of shots starting at Blast.head.
                     if (Blast.count > 0) {
                        Blast blast = Blast.head;

                        while (blast != null) {
                           if (!blast.isFinished()) {
                              blast.render(g);
                              blast.advance();
                              // Hero shots cancel overlapping enemy shots; the stronger one survives
                              if (!blast.collidesWithMap() && blast.owner == hero) {
                                 for (Blast other = Blast.head; other != null; other = other.next) {
                                    // Overlap is checked on centre distance against half the
                                    // summed sizes. For widths 8 and 6, a horizontal gap of 6
                                    // overlaps because 6 < 7.
                                    if (!other.done && other.owner != hero && Math.abs(blast.posX - other.posX) < (blast.width + other.width) / 2 && Math.abs(blast.posY - other.posY) < (blast.height + other.height) / 2) {
                                       // The weaker shot is unlinked, and equal powers remove
                                       // both.
                                       if (blast.power > other.power) {
                                          other.unlink();
                                       } else if (blast.power < other.power) {
                                          blast.unlink();
                                       } else if (blast.power == other.power) {
                                          other.unlink();
                                          blast.unlink();
                                       }
                                    }
                                 }
                              }
                           }

                           // A shot that just finished gets one more render. Phase 99 then keeps
                           // this branch from repeating on later frames while phase stays 99.
                           if (blast.done && blast.phase < 3) {
                              blast.render(g);
                              blast.phase = 99;
                           }

                           if (blast.isFinished()) {
                              blast.draw(g);
                           }

                           // After its second frame the shot is removed, and unlink's result is
                           // taken as the next node to visit, so the loop does not read next from
                           // a removed node.
                           if (blast.frameIndex >= 2) {
                              blast = blast.unlink();
                              continue;
                           }

                           blast = blast.next;
                        }
                     }

                     setClip(g, 0, 0, viewWidth, viewHeight);
                  }

                  // The hero is drawn after shots, and stage.draw runs after the hero.
                  if (!hero.dead) {
                     hero.draw(g);
                  }

                  stage.draw(g);
                  if (bombDrop != null) {
                     BombDrop drop = bombDrop;
                     // An idle dropper starts again once dropDelay has passed since its last run.
                     // It appears one fallHeight above the map top and locks onto the hero's
                     // current x.
                     if (!drop.active && System.currentTimeMillis() - drop.lastDropTime > drop.dropDelay) {
                        drop.posY = -drop.fallHeight;
                        drop.targetX = hero.posX;
                        drop.active = true;
                     }

                     if (drop.active) {
                        drop.posY += drop.fallSpeed;
                        // step counts frames of the current bomb, and -1 means no bomb is falling.
                        // The bomb moves at twice the dropper's speed.
                        if (drop.step >= 0) {
                           ++drop.step;
                           drop.dropY += 2 * drop.fallSpeed;
                           // After steps frames the bomb lands: a blast is created at its position
                           // and the landing time is recorded.
                           if (drop.step == drop.steps) {
                              drop.step = -1;
                              drop.blast = new Blast(drop.dropX, drop.dropY);
                              drop.landTime = System.currentTimeMillis();
                           }
                        } else if (System.currentTimeMillis() - drop.landTime > 500L) {
                           drop.blast = null;
                        }

                        // Every stepDelay a new bomb is released, centred under the dropper. For
                        // example, frameWidth 32 and bombWidth 8 put it at targetX + 12.
                        if (System.currentTimeMillis() - drop.lastStepTime > drop.stepDelay) {
                           drop.dropX = drop.targetX + (drop.frameWidth - drop.bombWidth) / 2;
                           drop.dropY = drop.posY + drop.dropOffset;
                           drop.step = 0;
                           drop.lastStepTime = System.currentTimeMillis();
                        }

                        // Once the dropper passes below the map, it goes idle and its run ends.
                        if (drop.posY > stage.getPixelHeight()) {
                           drop.active = false;
                           drop.lastDropTime = System.currentTimeMillis();
                        }
                     }

                     if (drop.step >= 0) {
                        setClip(g, drop.dropX + stage.offsetX, drop.dropY + stage.offsetY, drop.bombWidth, drop.fallHeight);
                        // The integer division selects the bomb frame. With steps = 10, steps 0 to
                        // 4 show the top frame and 5 to 9 the next one. steps must be at least 2
                        // or the division by zero throws.
                        drawImage(g, drop.bombImage, drop.dropX + stage.offsetX, drop.dropY + stage.offsetY - drop.step / (drop.steps / 2) * drop.fallHeight, 0);
                     }

                     if (drop.blast != null) {
                        drop.blast.drawFire(g);
                     }

                     if (drop.active) {
                        setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
                        drawImage(g, drop.image, drop.targetX + stage.offsetX, drop.posY + stage.offsetY, 0);
                     }
                  }

                  if (state == 9) {
                     // Ending: borders close in, then the final message scrolls up while the hero drives on its own
                     setClip(g, 0, 0, viewWidth, viewHeight);
                     g.setColor(0);
                     // Black borders on top, left and right, and a double-thickness band ending at
                     // the play-area bottom.
                     fillRect(g, 0, 0, viewWidth, this.borderSize);
                     fillRect(g, 0, 0, this.borderSize, viewHeight);
                     fillRect(g, viewWidth - this.borderSize, 0, this.borderSize, viewHeight);
                     fillRect(g, 0, Config.playHeight - (this.borderSize << 1), viewWidth, this.borderSize << 1);
                     // Growth waits 5000 ms after the second turret's destruction and stops at
                     // viewHeight - Config.playHeight.
                     if (System.currentTimeMillis() - this.flashTime > 5000L && this.borderSize < viewHeight - Config.playHeight) {
                        ++this.borderSize;
                     }

                     if (this.borderSize >= viewHeight - Config.playHeight) {
                        --this.messageY;
                     }

                     // Once the message reaches the inner bottom edge, the hero drives by itself.
                     if (this.messageY <= Config.playHeight - (this.borderSize << 1) && this.borderSize >= viewHeight - Config.playHeight) {
                        int direction;
                        // The direction alternates every 2000 ms: even periods go left and odd
                        // periods go right, with the same clamping and scrolling as manual play.
                        if (System.currentTimeMillis() / 2000L % 2L == 0L) {
                           direction = 1;
                        } else {
                           direction = 3;
                        }

                        if (direction == 1) {
                           hero.move(1);
                           if (hero.posX < 0) {
                              hero.posX = 0;
                           }

                           if (hero.posX - viewWidth / 3 + stage.offsetX < 0) {
                              stage.scroll(hero.step, 0);
                           }
                        }

                        if (direction == 3) {
                           hero.move(3);
                           if (hero.posX > stage.getPixelWidth() - hero.width) {
                              hero.posX = stage.getPixelWidth() - hero.width;
                           }

                           if (hero.posX - (viewWidth << 1) / 3 + hero.width + stage.offsetX > 0) {
                              stage.scroll(-hero.step, 0);
                           }
                        }

                        // Fires on roughly one in several frames, decided by Util.randomInt.
                        if (Util.randomInt(0, 5) == 0) {
                           hero.fire();
                        }
                     }

                     // The final message is centred horizontally at messageY and keeps rising
                     // after the hero starts driving.
                     int finWidth = finWord.getWidth();
                     int finHeight = finWord.getHeight();
                     int finX = (viewWidth - finWidth) / 2;
                     int finY = this.messageY;
                     setClip(g, finX, finY, finWidth, finHeight);
                     drawImage(g, finWord, finX, finY, 0);
                  }

                  if (state == 8) {
                     // The exit prompt is a frame image with the exit word centred inside it, both
                     // centred in the play area.
                     int frameWidth = frameImage.getWidth();
                     int frameHeight = frameImage.getHeight();
                     int frameX = (viewWidth - frameWidth) / 2;
                     int frameY = (Config.playHeight - frameHeight) / 2;
                     setClip(g, frameX, frameY, frameWidth, frameHeight);
                     drawImage(g, frameImage, frameX, frameY, 0);
                     int wordWidth = exitWord.getWidth();
                     int wordHeight = exitWord.getHeight();
                     int wordX = frameX + (frameImage.getWidth() - wordWidth) / 2;
                     int wordY = frameY + (frameImage.getHeight() - wordHeight) / 2;
                     setClip(g, wordX, wordY, wordWidth, wordHeight);
                     drawImage(g, exitWord, wordX, wordY, 0);
                  }

                  setClip(g, 0, 0, viewWidth, viewHeight);
                  drawImage(g, gameFrame, 0, 0, 0);
                  hero.drawHud(g);
                  this.drawHud(g);
                  g.setColor(255, 255, 255);
                  if (won || lost) {
                     // Result panel slides in from the left
                     int frameWidth = frameImage.getWidth();
                     int frameHeight = frameImage.getHeight();
                     // The first frame of a result starts the confirm image one frame width off
                     // the left edge.
                     if (this.confirmX == -999) {
                        this.confirmX = -frameWidth;
                     }

                     // The frame moves opposite to confirmX: it starts off to the right and lands
                     // centred once confirmX reaches (viewWidth - confirmImage width) / 2.
                     int frameX = (viewWidth - frameWidth) / 2 + (viewWidth - confirmImage.getWidth()) / 2 - this.confirmX;
                     int frameY;
                     if ((frameY = (Config.playHeight - frameHeight) / 2) < 0) {
                        frameY = 0;
                     }

                     setClip(g, frameX, frameY, frameWidth, frameHeight);
                     drawImage(g, frameImage, frameX, frameY, 0);
                     int wordWidth = stageWord.getWidth();
                     // stageWord holds two frames stacked: the top one for a win and the bottom
                     // one, shown by drawing one frame higher, for a loss.
                     int wordHeight = stageWord.getHeight() / 2;
                     int wordY = frameY + (confirmImage.getHeight() / 2 - wordHeight);
                     int wordX = (viewWidth - wordWidth) / 2 + (viewWidth - confirmImage.getWidth()) / 2 - this.confirmX;
                     setClip(g, wordX, wordY, wordWidth, wordHeight);
                     if (lost) {
                        drawImage(g, stageWord, wordX, wordY - wordHeight, 0);
                     } else if (won) {
                        drawImage(g, stageWord, wordX, wordY, 0);
                     }

                     int imageY = wordY + wordHeight;
                     int imageWidth = confirmImage.getWidth();
                     int imageHeight = confirmImage.getHeight();
                     // Slides a fifth of the image width per frame, clamped at the target. With
                     // viewWidth 240 and width 100 the target is 70 and the step is 20, so 50 then
                     // 70.
                     if (this.confirmX < (viewWidth - imageWidth) / 2) {
                        this.confirmX += imageWidth / 5;
                        if (this.confirmX > (viewWidth - imageWidth) / 2) {
                           this.confirmX = (viewWidth - imageWidth) / 2;
                        }
                     }

                     int imageX = this.confirmX;
                     setClip(g, imageX, imageY, imageWidth, imageHeight);
                     if (lost) {
                        drawImage(g, confirmImage2, imageX, imageY, 0);
                     } else if (won) {
                        drawImage(g, confirmImage, imageX, imageY, 0);
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            // Rotation notice: two centred white lines, with one blank line height between them.
            g.setColor(0);
            setClip(g, 0, 0, this.getWidth(), this.getHeight());
            fillRect(g, 0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            g.setFont(font);
            String line1 = "This game doesn’t support horizontal screen";
            String line2 = "mode, please change to vertical screen mode.";
            int x = (viewWidth - font.stringWidth(line1)) / 2;
            int y = (this.getHeight() - font.getHeight() * 3) / 2;
            drawText(g, line1, x, y, 0);
            drawText(g, line2, (viewWidth - font.stringWidth(line2)) / 2, y + 2 * font.getHeight(), 0);
         }

         // Shows the frame, then sleeps 30 ms, so frame time is 30 ms plus the work done.
         this.flushGraphics();
         Util.sleep(30L);
      }
   }

   /**
    * Draws the soft-key labels from sprite strips, swapping sides when Menu.rightAligned is set.
    */
   private void drawHud(Graphics g) {
      int width = this.menu.softRightImage.getWidth();
      // Both labels share one baseline, one third of the right image height above the view bottom.
      int y = viewHeight - this.menu.softRightImage.getHeight() / 3;
      int leftX;
      if (Menu.rightAligned) {
         leftX = viewWidth - width;
      } else {
         leftX = 0;
      }

      int leftHeight = this.menu.softLeftImage.getHeight() / 2;
      setClip(g, leftX, y, width, leftHeight);
      switch (state) {
      case 1:
         if (!won && !lost) {
            // The left image has two frames. Play shows the second frame, and only before a win or
            // loss; the volume screen shows the first.
            drawImage(g, this.menu.softLeftImage, leftX, y - leftHeight, 0);
         }
         break;
      case 10:
         drawImage(g, this.menu.softLeftImage, leftX, y, 0);
         break;
      default:
         break;
      }

      int rightHeight = this.menu.softRightImage.getHeight() / 3;
      int rightX;
      if (Menu.rightAligned) {
         rightX = 0;
      } else {
         rightX = viewWidth - width;
      }

      setClip(g, rightX, y, width, rightHeight);
      switch (state) {
      case 1:
         // The right image has three frames. A win shows the first, and play without a win or the
         // ending shows the third.
         if (won) {
            drawImage(g, this.menu.softRightImage, rightX, y, 0);
            return;
         }
         drawImage(g, this.menu.softRightImage, rightX, y - rightHeight * 2, 0);
         return;
      case 9:
         drawImage(g, this.menu.softRightImage, rightX, y - rightHeight * 2, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Draws every living enemy and sets won when no slot holds a living enemy, including when every
    * slot is null.
    */
   private void drawEnemies(Graphics g) {
      setClip(g, 0, 0, viewWidth, viewHeight);
      boolean allDead = true;

      for (int index = 0; index < enemies.length; ++index) {
         if (enemies[index] != null && !enemies[index].dead) {
            this.drawMonster(enemies[index], g);
            allDead = false;
         }
      }

      if (allDead) {
         won = true;
      }
   }

   /**
    * In play, moves and fires one enemy or turret, then draws it and records turret destruction.
    * Outside play it only draws.
    */
   private void drawMonster(Animated monster, Graphics g) {
      if (monster == null) {
         return;
      }

      if (state == 1) {
         // Pick a new random direction and distance once the current run is used up
         if (monster.moveBudget <= 0) {
            int direction = Util.randomInt(0, 3);
            int distance = Util.randomInt(3, 7);
            if (direction == monster.direction) {
               direction++;
               direction %= 4;
            }

            int moveBudget = distance * monster.width;
            monster.direction = direction;
            monster.moveBudget = moveBudget;
         }

         int oldX = monster.posX;
         int oldY = monster.posY;
         RepeatTimer target = hero;
         boolean busy;
         decide: {
            // Decisions happen at most once per interval; between them the monster counts as busy.
            if (System.currentTimeMillis() - monster.lastTick > monster.interval) {
               // Turn towards the hero when it is in line and within range
               switch (monster.direction) {
               case 0:
               case 2:
                  if (Math.abs(monster.posY - target.posY) < monster.height / 4 && Math.abs(monster.posX - target.posX) < Config.tileWidth * monster.sightRange) {
                     if (target.posX < monster.posX) {
                        monster.direction = 1;
                     } else {
                        monster.direction = 3;
                     }

                     monster.lastTick = System.currentTimeMillis();
                     busy = true;
                     break decide;
                  }
                  break;
               case 1:
               case 3:
                  if (Math.abs(monster.posX - target.posX) < monster.width / 4 && Math.abs(monster.posY - target.posY) < Config.tileHeight * monster.sightRange) {
                     if (target.posY < monster.posY) {
                        monster.direction = 0;
                     } else {
                        monster.direction = 2;
                     }

                     monster.lastTick = System.currentTimeMillis();
                     busy = true;
                     break decide;
                  }
                  break;
               default:
                  break;
               }

               // Fire when already facing the hero
               switch (monster.direction) {
               case 0:
               case 2:
                  // It fires only when aligned with the hero, within range and facing it. For
                  // example, direction 0 needs the monster below the hero.
                  if (Math.abs(monster.posX - target.posX) < monster.width / 4 && Math.abs(monster.posY - target.posY) < Config.tileHeight * monster.sightRange && (monster.posY > target.posY && monster.direction == 0 || monster.posY < target.posY && monster.direction == 2)) {
                     monster.fire();
                     monster.lastTick = System.currentTimeMillis();
                     busy = true;
                     break decide;
                  }
                  break;
               case 1:
               case 3:
                  if (Math.abs(monster.posY - target.posY) < monster.height / 4 && Math.abs(monster.posX - target.posX) < Config.tileWidth * monster.sightRange && (monster.posX > target.posX && monster.direction == 1 || monster.posX < target.posX && monster.direction == 3)) {
                     monster.fire();
                     monster.lastTick = System.currentTimeMillis();
                     busy = true;
                     break decide;
                  }
                  break;
               default:
                  break;
               }

               // Fire at blocking tiles ahead
               int range = 1;
               int col = monster.posX / Config.tileWidth;
               int row = monster.posY / Config.tileHeight;
               switch (monster.direction) {
               case 0:
                  for (; range < monster.sightRange; ++range) {
                     if (Util.contains(stage.getTile(col, row - range), Popup.blockingTiles)) {
                        monster.fire();
                        monster.lastTick = System.currentTimeMillis();
                        busy = true;
                        break decide;
                     }
                  }
                  busy = false;
                  break;
               case 1:
                  for (; range < monster.sightRange; ++range) {
                     if (Util.contains(stage.getTile(col - range, row), Popup.blockingTiles)) {
                        monster.fire();
                        monster.lastTick = System.currentTimeMillis();
                        busy = true;
                        break decide;
                     }
                  }
                  busy = false;
                  break;
               case 2:
                  for (; range < monster.sightRange; ++range) {
                     if (Util.contains(stage.getTile(col, row + range), Popup.blockingTiles)) {
                        monster.fire();
                        monster.lastTick = System.currentTimeMillis();
                        busy = true;
                        break decide;
                     }
                  }
                  busy = false;
                  break;
               case 3:
                  for (; range < monster.sightRange; ++range) {
                     if (Util.contains(stage.getTile(col + range, row), Popup.blockingTiles)) {
                        monster.fire();
                        monster.lastTick = System.currentTimeMillis();
                        busy = true;
                        break decide;
                     }
                  }
                  busy = false;
                  break;
               default:
                  busy = false;
                  break;
               }
            } else {
               busy = true;
            }
         }

         // A free monster uses its run. If it did not move and the interval has passed, the run is
         // zeroed so a new direction is picked next frame.
         if (!busy) {
            monster.move(monster.direction);
            monster.moveBudget -= monster.step;
            if (oldX == monster.posX && oldY == monster.posY && System.currentTimeMillis() - monster.lastTick > monster.interval) {
               monster.moveBudget = 0;
            }
         } else {
            // After turning or firing, the budget is set to 100 so no new random direction
            // interrupts the current course.
            monster.move(monster.direction);
            monster.moveBudget = 100;
         }

         // Adds occasional firing from the clock and the budget, so idle monsters still shoot now
         // and then.
         if (System.currentTimeMillis() % 5L == 0L && (System.currentTimeMillis() / 1700L + monster.moveBudget) % 3L == 0L) {
            monster.fire();
         }

         monster.setBlocked(false);
      }

      // The inner checks run only while a destroyed turret is exploding.
      monster.draw(g);
      if (!monster.isDestroyed() || monster.exploding) {
         // Only the first turret to die is marked finished. When the second dies, the ending timer
         // starts and the bomb drop stops.
         if (monster.isDestroyed() && monster == turretA) {
            turretA.lastTime = System.currentTimeMillis();
            if (!turretB.dead) {
               turretA.finished = true;
               return;
            }

            this.flashTime = System.currentTimeMillis();
            bombDrop = null;
            return;
         }

         if (monster.isDestroyed() && monster == turretB) {
            turretB.lastTime = System.currentTimeMillis();
            if (!turretA.dead) {
               turretB.finished = true;
               return;
            }

            this.flashTime = System.currentTimeMillis();
            bombDrop = null;
         }
      }
   }

   /**
    * Opens the store on first use and writes only when no record exists or the stored value is
    * lower.
    */
   private static void saveHighScore() {
      if (saveStore == null) {
         saveStore = new SaveStore("myRms");
      }

      if (saveStore.hasScore()) {
         if (saveStore.readScore(1) < highScore) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            try {
               // Record 1 holds a 4-byte big-endian int from DataOutputStream, overwritten in
               // place.
               out.writeInt(highScore);
               byte[] data = bytes.toByteArray();
               saveStore.recordStore.setRecord(1, data, 0, data.length);
               out.close();
               bytes.close();
            } catch (IOException e) {
               e.printStackTrace();
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (InvalidRecordIDException e) {
               e.printStackTrace();
            } catch (RecordStoreFullException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }
      } else {
         saveStore.writeScore(highScore);
      }
   }

   /**
    * Adopts a larger stored value. Otherwise it calls saveHighScore, which writes only when the
    * current value is higher. With no record, nothing is written.
    */
   static void loadHighScore() {
      if (saveStore == null) {
         saveStore = new SaveStore("myRms");
      }

      if (saveStore.hasScore()) {
         if (highScore < saveStore.readScore(1)) {
            highScore = saveStore.readScore(1);
         } else {
            saveHighScore();
         }
      }
   }

   /**
    * Must run before play drawing, because run reads these images each frame without null checks.
    */
   static void loadImages() {
      heroImage = Util.loadImage("/hero.png");
      enemyImage1 = Util.loadImage("/enemy1.png");
      enemyImage2 = Util.loadImage("/enemy2.png");
      shotImage = Util.loadImage("/b1.png");
      frameImage = Util.loadImage("/conFrm.png");
      confirmImage = Util.loadImage("/conImg.png");
      confirmImage2 = Util.loadImage("/conImg2.png");
      exitWord = Util.loadImage("/exitWord.png");
      stageWord = Util.loadImage("/stageWord.png");
      bossImage = Util.loadImage("/boss.png");
      flagImage = Util.loadImage("/flag.png");
      finWord = Util.loadImage("/finWord.png");
      gameFrame = Util.loadImage("/gameframe.png");
      explosionImages[0] = Util.loadImage("/expld1.png");
      explosionImages[1] = Util.loadImage("/expld2.png");
      explosionImages[2] = Util.loadImage("/expld3.png");
      mapImage = Util.loadImage("/map1.png");
   }

   /**
    * Drops the same references that loadImages sets, so loadImages must run again before play
    * resumes.
    */
   static void releaseImages() {
      heroImage = null;
      enemyImage1 = null;
      enemyImage2 = null;
      shotImage = null;
      frameImage = null;
      confirmImage = null;
      confirmImage2 = null;
      exitWord = null;
      stageWord = null;
      bossImage = null;
      flagImage = null;
      finWord = null;
      gameFrame = null;
      explosionImages[0] = null;
      explosionImages[1] = null;
      explosionImages[2] = null;
      mapImage = null;
   }

   /**
    * Forwards canvas visibility to the MIDlet's start handler and prints a state-change failure.
    */
   public final void showNotify() {
      try {
         GameMidlet.instance.startApp();
      } catch (MIDletStateChangeException e) {
         e.printStackTrace();
      }
   }

   /**
    * Pauses the MIDlet whenever the canvas is hidden.
    */
   public final void hideNotify() {
      GameMidlet.instance.pauseApp();
   }
}
