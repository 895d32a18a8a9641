/*
 * Draws one frame of a horizontal strip image that is split into equal-width frames. setFrames and
 * setImage set the strip and frame sizes, and only setImage also sets the bottom-centre anchor
 * that draw subtracts from the position. draw clips to the frame's area and shifts the image left
 * so the chosen frame lands under the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public int x = 0;
   public int y = 0;
   public int anchorX; 
   public int anchorY; 
   public boolean mirrored = false;
   public Car car = null;
   public boolean active = false;
   private int frame = 0;
   private int frameCount; 
   private int frameWidth; 
   private int frameHeight; 
   private Image image = null;
   private boolean visible;

   /** Returns the current animation frame index. */
   public int getFrame() {
      return this.frame;
   }

   /** Sets the current animation frame index. */
   public void setFrame(int frame) {
      this.frame = frame;
   }

   /** Sets frame count and image; computes frame width/height. */
   public void setFrames(Image image, int frames) {
      this.image = image;
      // With no frames or a null image, the image is still stored but the previous frame sizes
      // stay; for example, 4 frames on a 128-wide image gives width 32.
      if(frames > 0 && image != null) {
         this.frameWidth = image.getWidth() / frames;
         this.frameHeight = image.getHeight();
         this.frameCount = frames;
      }
   }

   public void setImage(Image image, int frameWidth, int reserved) {
      this.image = image;
      if(image == null) {
         this.visible = false;
         this.frameCount = 0;
         this.frameHeight = 0;
         this.frameWidth = 0;
      } else {
         this.frameHeight = image.getHeight();
         // A frame width of 0 or less treats the whole image as one frame, and a frame index now
         // out of range resets to 0.
         if(frameWidth > 0) {
            this.frameWidth = frameWidth;
            this.frameCount = image.getWidth() / frameWidth;
         } else {
            this.frameWidth = image.getWidth();
            this.frameCount = 1;
         }

         if(this.frame >= this.frameCount) {
            this.frame = 0;
         }

         // The anchor is the bottom centre of a frame, so the sprite's position marks its base.
         this.anchorX = this.frameWidth / 2;
         this.anchorY = image.getHeight();
      }
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void setPosition(int xPos, int yPos) {
      this.x = xPos;
      this.y = yPos;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   /** Returns the frame width (pixels) for current image. */
   public int getFrameWidth() {
      return this.frameWidth;
   }

   /** Returns the frame height (pixels) for current image. */
   public int getFrameHeight() {
      return this.frameHeight;
   }

   public void draw(Graphics g) {
      if(this.visible && this.image != null) {
         // For example, frame 2 of width 32 drawn at dx 10 clips x to 10 through 41 and draws the
         // image at -54, which shows source pixels 64 to 95. The clip is left narrowed, so callers
         // must restore it.
         int dx = this.x - this.anchorX;
         int dy = this.y - this.anchorY;
         int srcOffset = this.frameCount > 1?1:0;
         g.setClip(dx, dy, this.frameWidth, this.frameHeight);
         int srcX = this.frame * this.frameWidth;
         g.drawImage(this.image, dx - srcX, dy, Graphics.TOP | Graphics.LEFT);
      }

   }
}
