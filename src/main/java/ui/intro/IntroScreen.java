/*
 * Plays a two-stage intro in which a story paragraph scrolls up through a text band over an
 * animated scene, then hands off to screen 4. isReady loads the eight images and wraps both
 * paragraphs; update moves the text and steps the animation counters; paint draws from that shared
 * state. The star key skips to screen 4 at any time. start clears the image array, so isReady must
 * have run before it.
 */
package ui.intro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;

import tools.Assets;
import tools.GraphicsUtil;
import tools.KeyMap;
import tools.SpriteDraw;

import ui.Screen;

public final class IntroScreen extends Screen {
   /**
    * Frame counter for the modulo toggles below and for the two-frame sprites in stage 1; reset to
    * 0 once it passes 1000000.
    */
   private int tick = 0;
   private int blinkPhase = 0;
   private int bobPhase = 0;
   private int pulsePhase = 0;
   /**
    * Vertical position of the sun sprite; it starts at 240 and moves up 3 pixels every third
    * update.
    */
   private int sunY = 240;
   /**
    * Offset of the tiled strip in stage 1; it stays in the range -236 to 0.
    */
   private int scrollX = 0;
   private Image[] images = null;
   /**
    * 0 shows the first paragraph and scene, 1 the second; it also indexes lines.
    */
   private int stage = 0;
   private String[] storyText = new String[]{"    乌龙院里有两位高僧和两位低僧。四个人安静的生活在那里。大师父是个稳重的老人，晚上都点着台灯，闭着眼睛研究佛法……", "    大师兄已经向大师父请求了陆仟柒佰肆十贰点伍次要下山，每次都被师父用砍刀委婉地拒绝了。这次，他再度鼓起勇气，冲向师父的房间……"};
   private Vector[] lines = null;
   private int firstLine = 0;
   /**
    * Top of the first text line; it starts below the screen at 320.
    */
   private int textY = 0;

   public IntroScreen(GameCanvas game) {
      this.game = game;
   }

   public final void start() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

      this.images = null;
   }

   public final boolean isReady() {
      switch(this.screenState) {
      case 0:
         this.loadImages();
         this.textY = 320;
         this.lines = new Vector[2];
         this.lines[0] = new Vector();
         this.lines[1] = new Vector();
         // Each paragraph is wrapped with 220 as the width and stored in the vector that paint
         // reads for that stage.
         GraphicsUtil.wrapByChar(this.lines[0], this.storyText[0], 220);
         GraphicsUtil.wrapByChar(this.lines[1], this.storyText[1], 220);
         return true;
      default:
         return false;
      }
   }

   private void loadImages() {
      this.images = new Image[8];

      for(int i = 0; i < 8; ++i) {
         this.images[i] = GraphicsUtil.loadImage("/intro/intro" + (i + 1) + ".png");
      }

   }

   public final void keyPressed(int keyCode) {
      switch(KeyMap.normalizeKey(keyCode)) {
      case '*':
         this.game.switchScreen(4);
      default:
      }
   }

   public final void keyReleased(int keyCode) {
   }

   public final void paint(Graphics g) {
      g.setFont(Assets.font);
      if (this.stage == 0) {
         g.drawImage(this.images[2], 0, 0, 20);
         // Anchor 17 centres the image horizontally on x 120; bobPhase moves it between y 17 and
         // 19.
         g.drawImage(this.images[3], 120, 18 + (this.bobPhase == 0 ? -1 : 1), 17);
         SpriteDraw.drawFrameCentered(g, this.images[1], this.blinkPhase, 40, 75, 30, 92);
         SpriteDraw.drawFrameCentered(g, this.images[4], this.pulsePhase, 14, 11, this.sunY, 42);
      } else {
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         // Two copies 240 apart keep the width covered while scrollX moves left; at -100 they
         // start at -100 and 140.
         g.drawImage(this.images[7], this.scrollX, 5, 20);
         g.drawImage(this.images[7], this.scrollX + 240, 5, 20);
         SpriteDraw.drawFrameCentered(g, this.images[5], this.tick % 2, 63, 88, 40, 100);
         SpriteDraw.drawFrameCentered(g, this.images[6], this.tick % 2, 95, 54, 100, 90);
         // The strip moves in paint, not in update, so its speed depends on how often paint runs.
         this.scrollX -= 4;
         if (this.scrollX <= -240) {
            this.scrollX += 240;
         }
      }

      g.drawImage(this.images[0], 0, 0, 20);
      // The clip limits text to the band from y 110 to 187.
      g.setClip(0, 110, 240, 77);

      for(int i = 0; i < this.lines[this.stage].size() && i < GraphicsUtil.lineCount; ++i) {
         GraphicsUtil.drawShadowText(g, (String)this.lines[this.stage].elementAt(this.firstLine + i), 0, -1, Assets.font, 15, this.textY + i * GraphicsUtil.lineHeight);
      }

      g.setClip(0, 0, 240, 320);
   }

   public final void update() {
      this.textY -= 2;
      // textY drops by 2 from 320, so it reaches exactly 10 after 155 updates; stage 0 then
      // restarts the scroll for the second paragraph, and stage 1 switches to screen 4.
      if (this.stage == 0 && this.textY == 10) {
         this.textY = 320;
         this.stage = 1;
      } else if (this.textY == 10) {
         this.game.switchScreen(4);
      }

      ++this.tick;
      if (this.tick > 1000000) {
         this.tick = 0;
      }

      if (this.tick % 3 == 0) {
         this.sunY -= 3;
         this.blinkPhase = this.blinkPhase == 0 ? 1 : 0;
      }

      if (this.tick % 4 == 0) {
         this.bobPhase = this.bobPhase == 0 ? 1 : 0;
      }

      if (this.tick % 2 == 0) {
         this.pulsePhase = this.pulsePhase == 0 ? 1 : 0;
      }

   }
}
