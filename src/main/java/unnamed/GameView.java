/*
 * Runs a mission game on an MIDP canvas in two phases. showAndStart sets gameState 1 to show a
 * splash; if loopDelay is positive, a new thread runs run(), which may play a sound, paints once,
 * waits loopDelay ms and calls finishStartup on the midlet. startGame starts a mission, and resume
 * queues run() on the display with callSerially. Each call then does one game tick and queues
 * itself again while not paused and gameState is nonzero. paint draws the splash or the game scene
 * and HUD, and the key handlers set bits in the game's inputPressed, inputHeld and inputReleased
 * masks, which the game reads.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends Canvas implements Runnable {
   private GameMIDletDRV midlet;
   public boolean paused;
   public MissionGame game;
   private volatile Thread gameThread = null;
   /**
    * The view geometry is static, so every instance shares one set of values, and each
    * construction overwrites it.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int clipX;
   public static int clipY;
   public static int centerY;
   public static int centerX;
   public static int canvasWidth;
   public static int canvasHeight;
   private Font smallFont = null;
   private Font largeFont = null;
   /**
    * 0 means stopped: run stops queuing itself and keys are ignored. 1 means splash: paint draws
    * splashImage and keys are ignored. 2 makes paint draw the game scene.
    */
   public int gameState = 0;
   public boolean showHud = true;
   /**
    * drawSprites walks this array in index order, and it can hold up to eight entries.
    */
   public Sprite[] sprites;
   /**
    * currentSprite and spriteIndex form a cursor into sprites; paint resets it each game frame and
    * drawSprites advances it.
    */
   private Sprite currentSprite;
   private int spriteIndex = 0;
   public Sprite sprite = new Sprite();
   public Sprite overlaySprite = new Sprite();
   /**
    * A negative startDelay skips playSound in the splash branch of run.
    */
   private int startDelay;
   /**
    * loopDelay is the wait in milliseconds before finishStartup; showAndStart starts no thread
    * when it is 0 or less.
    */
   private int loopDelay;
   public Image splashImage = null;

   /** Stores the canvas and view sizes and the game. */
   public GameView(MissionGame game, GameMIDletDRV midlet, int width, int height) {
      this.sprites = new Sprite[8];
      // Canvas size is read once here, while the view size comes from the caller; centerX is half
      // the view width, e.g. 176 gives 88.
      canvasWidth = this.getWidth();
      canvasHeight = this.getHeight();
      viewWidth = width;
      viewHeight = height;
      // With clipX and clipY at 0 the view sits at the canvas origin, and the border strips filled
      // in paint have zero width or height.
      clipY = 0;
      clipX = 0;
      centerX = viewWidth >> 1;
      centerY = viewHeight >> 1;
      this.midlet = midlet;
      if(game != null) {
         this.game = game;
      }

   }

   /** Starts new mission and resumes update loop. */
   public void startGame() {
      // Order matters: the game is reset, given this view, and its mission started before the UI
      // state changes and resume queues the first tick.
      this.game.reset(true);
      this.game.setView(this);
      this.game.startMission();
      this.game.setUiState(1);
      this.resume();
   }

   /** Initializes cached UI fonts. */
   private void loadFonts(Graphics graphics) {
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }

   /** Runs the main update loop or splash timing. */
   public void run() {
      if(this.gameState == 1) {
         try {
            if(this.startDelay >= 0) {
               // Splash branch, which runs on the thread from showAndStart. repaint with
               // serviceRepaints forces the splash to be drawn before the wait begins.
               this.midlet.playSound(this.startDelay);
            }

            this.repaint();
            this.serviceRepaints();
            // wait needs this object's monitor, and it serves here as a timed sleep of loopDelay
            // ms.
            synchronized(this){ 
            	wait(this.loopDelay); 
            }	            
            this.midlet.finishStartup();
         } catch (Exception e) {
        	
         }
      } else {
         try {
            // frameTime is the tick's own duration in milliseconds, taken from the timestamps
            // around tick().
            this.game.tickStart = System.currentTimeMillis();
            this.game.frameCount++;
            this.game.tick();
            this.game.tickEnd = System.currentTimeMillis();
            this.game.frameTime =  this.game.tickEnd - this.game.tickStart;
            // Rescheduling through callSerially keeps the loop going; once paused or stopped
            // it stops until resume queues it again.
            if(!this.paused && this.gameState != 0) {
               GameMIDletDRV.display.callSerially(this);
            }
         } catch (Exception e) {
            // A tick that throws still queues the next one, so a single failure does not end the
            // loop.
            if(!this.paused && this.gameState != 0) {
               GameMIDletDRV.display.callSerially(this);
            }
         }
      }

   }

   /** Pauses updates and clears input state. */
   public void pause() {
      // Clearing all three masks keeps keys that were down at pause time from staying active after
      // resume.
      if(this.game != null) {
         this.game.inputPressed = 0;
         this.game.inputHeld = 0;
         this.game.inputReleased = 0;
      }

      this.paused = true;
   }

   /** Resumes if previously paused. */
   public void resumeIfPaused() {
      // A running loop already queues itself, so calling resume on it would start a second chain
      // of run calls; this guard prevents that.
      if(this.paused) {
         this.resume();
      }

   }

   public boolean isPaused() {
      return this.paused;
   }

   /** Resumes updates and reschedules the loop. */
   public void resume() {
      // paused must be false before the call is queued, or run would not queue itself again.
      this.paused = false;
      GameMIDletDRV.display.callSerially(this);
   }

   /** Draws sprites below max Y and resets clip. */
   public void drawSprites(Graphics graphics, int layer, int maxY) {
      // Only layer 0 draws. The walk keeps drawing while each sprite's y is below maxY + 16; for
      // example, maxY 100 draws sprites up to y 115. It stops at the first sprite past that limit
      // or at a null entry. The cursor persists, so a later call with a larger maxY continues from
      // there.
      if(layer == 0) {
         while(this.currentSprite != null && this.currentSprite.getY() < maxY + 16) {
            this.currentSprite.draw(graphics);
            if(++this.spriteIndex >= this.sprites.length) {
               this.currentSprite = null;
               break;
            }

            this.currentSprite = this.sprites[this.spriteIndex];
         }
      }

      // Sprite.draw narrows the clip to its own frame, so the view clip is restored here.
      graphics.setClip(clipX, clipY, viewWidth, viewHeight);
   }

   /** Renders the current frame based on state. */
   public void paint(Graphics g) {
      // Fonts are created on the first paint, and smallFont being null marks that they are not yet
      // loaded.
      if(this.smallFont == null) {
         this.loadFonts(g);
      }

      if(this.gameState == 1) {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.drawImage(this.splashImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.gameState == 2) {
         // Sprites are updated and the drawSprites cursor reset to sprites[0] before the world is
         // painted for this frame.
         this.game.updateSprites();
         this.currentSprite = this.sprites[0];
         this.spriteIndex = 0;
         this.game.physics.paint(g);
         // bounds[0] is subtracted as the world-to-screen origin, and bounds[1][1] is the lower
         // limit used for vertical culling.
         int[][] bounds = this.game.physics.getClipRect();

         int index;
         for(index = 0; index < 8; ++index) {
            // Each of the eight timer slots draws only while its tick count is below its icon
            // kind's frame count. The tick count also selects the frame, so the animation plays
            // through once.
            if(this.game.timerActive[index] && this.game.timerTicks[index] < MissionGame.iconFrames[this.game.timerKinds[index]]) {
               this.sprite.setFrames(this.game.icons[this.game.timerKinds[index]], MissionGame.iconFrames[this.game.timerKinds[index]]);
               int frameW = this.sprite.getFrameWidth();
               int frameH = this.sprite.getFrameHeight();
               // World positions carry 10 fraction bits, so shifting right by 10 gives pixels; for
               // example, 51200 becomes 50 before the origin is subtracted.
               int screenX = (this.game.timerPos[index][0] >> 10) - bounds[0][0];
               int screenY = (this.game.timerPos[index][1] >> 10) - bounds[0][1];
               // Culling is vertical only, with a margin of half a frame; the icon is then centred
               // on the timer position.
               if(screenY >= -(frameH >> 1) && screenY <= bounds[1][1] + (frameH >> 1)) {
                  this.sprite.setPosition(screenX - (frameW >> 1), screenY - (frameH >> 1));
                  this.sprite.setVisible(true);
                  this.sprite.setFrame(this.game.timerTicks[index]);
                  this.sprite.draw(g);
               }
            }
         }

         for(index = 0; index < 2; ++index) {
            // Two traffic slots may carry a marker icon, and slot 1 is skipped when the mission
            // type is 4. unitIdOf maps a slot to an index in cars.
            if(index != 1 || this.game.mission.type != 4) {
               int carIdx = this.game.traffic.unitIdOf(index);
               if(this.game.cars[carIdx].marked) {
                  this.overlaySprite.setFrames(this.game.icons[9], MissionGame.iconFrames[9]);
                  int carX = (this.game.cars[carIdx].position[0] >> 10) - bounds[0][0];
                  int carY = (this.game.cars[carIdx].position[1] >> 10) - bounds[0][1];
                  // Unary minus binds before the shift, so the upper margin is (-extent)>>10,
                  // which rounds toward negative infinity. For example, extent 3000 gives -3 here
                  // but 2 in the lower margin.
                  if(carY >= -this.game.cars[carIdx].extent >> 10 && carY <= bounds[1][1] + (this.game.cars[carIdx].extent >> 10)) {
                     // The marker is centred above the car, one pixel above its top edge, which
                     // lies half the car's height above its centre. Unlike the timer icons, it is
                     // offset by clipX and clipY.
                     int iconX = clipX + carX - (this.overlaySprite.getFrameWidth() >> 1);
                     int iconY = clipY + carY - (this.game.cars[carIdx].height >> 1) - this.overlaySprite.getFrameHeight() - 1;
                     this.overlaySprite.setPosition(iconX, iconY);
                     this.overlaySprite.setVisible(true);
                     this.overlaySprite.draw(g);
                  }
               }
            }
         }

         this.game.speedGauge.draw(g);
         this.game.tachometer.draw(g);
         this.game.healthBar.draw(g);
         // The clip is restored after each HUD element, since drawing may leave it narrowed.
         g.setClip(clipX, clipY, viewWidth, viewHeight);
         this.game.guideArrow.draw(g);
         g.setClip(clipX, clipY, viewWidth, viewHeight);
         g.setColor(0);
         // hudPositions[0] gives the x and y of this black box, and hudPositions[1] gives its
         // width and height.
         g.fillRect(this.game.hudPositions[0][0], this.game.hudPositions[0][1], this.game.hudPositions[1][0], this.game.hudPositions[1][1]);
         g.setClip(clipX, clipY, viewWidth, viewHeight);
         this.drawTimer(g);
         // The clip widens to the whole canvas so the four black strips outside the view can be
         // painted. The right and bottom strips assume the view is centred with margins clipX and
         // clipY.
         g.setClip(0, 0, canvasWidth, canvasHeight);
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, clipY);
         g.fillRect(0, 0, clipX, canvasHeight);
         g.fillRect(canvasWidth - clipX, 0, clipX, canvasHeight);
         g.fillRect(0, canvasHeight - clipY, canvasWidth, clipY);
         g.setColor(0xFF0000);
         if(this.game.messageShowing) {
            // Red message text, centred horizontally, with its top at the physics view's
            // mid-height.
            g.drawString(this.game.messageText, this.game.physics.getViewWidth() >> 1, this.game.physics.getViewHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
         }
      }

   }

   /** Draws the remaining mission time, blinking in the last ten seconds. */
   public void drawTimer(Graphics graphics) {
      String text = "";
      int x = clipX + viewWidth;
      int y = clipY + 1;
      // A negative timeLimit hides the timer. When 0 < timeLeftMs <= 10000, every frame whose
      // frameCount is divisible by 3 is skipped, which makes the timer blink.
      if(this.game.mission.timeLimit >= 0 && (this.game.timeLeftMs <= 0 || this.game.timeLeftMs > 10000 || this.game.frameCount % 3 != 0)) {
         int color = this.game.timeLeftMs <= 10000?0xFF0000:0xFFFFFF;
         // For example, 75000 ms gives 1 minute and 15 seconds, shown as "1:15", while 9000 ms
         // gives "0:09" in red.
         int seconds = this.game.timeLeftMs / 1000 % 60;
         int minutes = this.game.timeLeftMs / 1000 / 60;
         text = text + minutes + ":";
         if(seconds < 10) {
            text = text + "0";
         }

         text = text + seconds;
         graphics.setFont(this.smallFont);
         graphics.setColor(color);
         // aligned to the view's right edge
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /** Stops the update loop and clears state. */
   public void stop() {
      // gameState 0 stops run from queuing itself and makes both key handlers ignore input.
      this.paused = false;
      this.gameThread = null;
      this.gameState = 0;
      System.gc();
   }

   public void hideNotify() {
   }

   /** Maps keys to input flags. */
   public void keyPressed(int keyCode) {
      // Presses are ignored while paused or in states 0 and 1.
      if(!this.paused) {
         if(this.gameState != 1 && this.gameState != 0) {
            int action = this.getGameAction(keyCode);
            // '#' opens the menu and still sets its own input bit below.
            if(keyCode == KEY_POUND) {
               GameMIDletDRV.soundPlayer.stop();
               this.pause();
               this.midlet.transitionTo(25);
            }

            // Game actions set bits in both inputPressed and inputHeld; inputPressed keeps the bit after
            // release, while inputHeld tracks keys still down.
            switch(action) {
            // Action bits: up 1, down 2, left 4, right 8, fire 16. A key that is both a game
            // action and a digit sets both bits.
            case UP:
               this.game.inputPressed |= 1;
               this.game.inputHeld |= 1;
               break;
            case LEFT:
               this.game.inputPressed |= 4;
               this.game.inputHeld |= 4;
               break;
            case RIGHT:
               this.game.inputPressed |= 8;
               this.game.inputHeld |= 8;
               break;
            case DOWN:
               this.game.inputPressed |= 2;
               this.game.inputHeld |= 2;
               break;
            case FIRE:
               this.game.inputPressed |= 16;
               this.game.inputHeld |= 16;
            }

            // The digit keys and '*' each set their own bit.
            switch(keyCode) {
            // Digit n sets bit 1 << (n + 4), so 1 gives 32 and 9 gives 8192. 0 gives 16384, '#'
            // 32768 and '*' 65536.
            case KEY_POUND:
               this.game.inputPressed |= 32768;
               this.game.inputHeld |= 32768;
               break;
            case KEY_STAR:
               this.game.inputPressed |= 65536;
               this.game.inputHeld |= 65536;
               break;
            case KEY_NUM0:
               this.game.inputPressed |= 16384;
               this.game.inputHeld |= 16384;
               break;
            case KEY_NUM1:
               this.game.inputPressed |= 32;
               this.game.inputHeld |= 32;
               break;
            case KEY_NUM2:
               this.game.inputPressed |= 64;
               this.game.inputHeld |= 64;
               break;
            case KEY_NUM3:
               this.game.inputPressed |= 128;
               this.game.inputHeld |= 128;
               break;
            case KEY_NUM4:
               this.game.inputPressed |= 256;
               this.game.inputHeld |= 256;
               break;
            case KEY_NUM5:
               this.game.inputPressed |= 512;
               this.game.inputHeld |= 512;
               break;
            case KEY_NUM6:
               this.game.inputPressed |= 1024;
               this.game.inputHeld |= 1024;
               break;
            case KEY_NUM7:
               this.game.inputPressed |= 2048;
               this.game.inputHeld |= 2048;
               break;
            case KEY_NUM8:
               this.game.inputPressed |= 4096;
               this.game.inputHeld |= 4096;
               break;
            case KEY_NUM9:
               this.game.inputPressed |= 8192;
               this.game.inputHeld |= 8192;
            }
         }

      }
   }

   /** Records released keys and clears their held input flags. */
   public void keyReleased(int keyCode) {
      // Unlike keyPressed, this is not gated on paused, so keys let go during the menu still clear
      // their held bits. The masks are changed while holding game.lock.
      if(this.gameState != 1 && this.gameState != 0) {
         synchronized(this.game.lock) {
            int action = this.getGameAction(keyCode);
            switch(action) {
            case UP:
               this.game.inputReleased |= 1;
               // Each mask clears only the released key's bit.
               this.game.inputHeld &= ~1;
               break;
            case LEFT:
               this.game.inputReleased |= 4;
               this.game.inputHeld &= ~4;
               break;
            case RIGHT:
               this.game.inputReleased |= 8;
               this.game.inputHeld &= ~8;
               break;
            case DOWN:
               this.game.inputReleased |= 2;
               this.game.inputHeld &= ~2;
               break;
            case FIRE:
               this.game.inputReleased |= 16;
               this.game.inputHeld &= ~16;
            }

            switch(keyCode) {
            case KEY_POUND:
               this.game.inputReleased |= 32768;
               this.game.inputHeld &= ~32768;
               break;
            case KEY_STAR:
               this.game.inputReleased |= 65536;
               this.game.inputHeld &= ~65536;
               break;
            case KEY_NUM0:
               this.game.inputReleased |= 16384;
               this.game.inputHeld &= ~16384;
               break;
            case KEY_NUM1:
               this.game.inputReleased |= 32;
               this.game.inputHeld &= ~32;
               break;
            case KEY_NUM2:
               this.game.inputReleased |= 64;
               this.game.inputHeld &= ~64;
               break;
            case KEY_NUM3:
               this.game.inputReleased |= 128;
               this.game.inputHeld &= ~128;
               break;
            case KEY_NUM4:
               this.game.inputReleased |= 256;
               this.game.inputHeld &= ~256;
               break;
            case KEY_NUM5:
               this.game.inputReleased |= 512;
               this.game.inputHeld &= ~512;
               break;
            case KEY_NUM6:
               this.game.inputReleased |= 1024;
               this.game.inputHeld &= ~1024;
               break;
            case KEY_NUM7:
               this.game.inputReleased |= 2048;
               this.game.inputHeld &= ~2048;
               break;
            case KEY_NUM8:
               this.game.inputReleased |= 4096;
               this.game.inputHeld &= ~4096;
               break;
            case KEY_NUM9:
               this.game.inputReleased |= 8192;
               this.game.inputHeld &= ~8192;
            }

         }
      }
   }

   public void showAndStart(int startDelay, int loopDelay) {
      // The canvas is shown before the splash state is set. With loopDelay 0 or less no thread
      // starts, so neither playSound nor finishStartup runs from here.
      Display.getDisplay(this.midlet).setCurrent(this);
      this.startDelay = startDelay;
      this.loopDelay = loopDelay;
      this.gameState = 1;
      if(loopDelay > 0) {
    	  new Thread(this).start();
      }

   }
}
