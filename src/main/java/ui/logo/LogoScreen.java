/*
 * Shows logo images centred on a white screen for a set number of frames, then switches to screen
 * 3; update counts the frames, paint picks the image, and start releases the images.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameSettings;

import tools.GraphicsUtil;

import ui.Screen;

public final class LogoScreen extends Screen {
   private Image[] images = null;
   private int frameCount = 0;

   public LogoScreen(GameCanvas game) {
      this.game = game;
   }

   /**
    * State 0 builds the images and state 1 only advances, so the third call returns true.
    */
   public final boolean isReady() {
      switch(this.screenState) {
      case 0:
         this.images = new Image[2];
         this.images[0] = GraphicsUtil.buildPackedImage();
         if (GameSettings.fullVersion) {
            this.images[1] = GraphicsUtil.loadImage("/logo/gplogo.png");
         }
         break;
      case 2:
         return true;
      default:
         break;
      }

      ++this.screenState;
      return false;
   }

   public final void keyPressed(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
   }

   public final void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0);
      // Frames 0 to 19 show the first image. Frames 20 to 39 show the second only in the full
      // version; otherwise the switch happens at frame 20.
      if (this.frameCount < 20) {
         g.drawImage(this.images[0], 120, 160, 3);
      } else if (this.frameCount < 40 && GameSettings.fullVersion) {
         g.drawImage(this.images[1], 120, 160, 3);
      } else {
         this.game.switchScreen(3);
      }

   }

   public final void update() {
      ++this.frameCount;
   }

   public final void start() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

      this.images = null;
      System.gc();
   }
}
