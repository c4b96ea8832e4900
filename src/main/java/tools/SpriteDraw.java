package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDraw {
    /**
     * Shows frame number frame of a horizontal strip by clipping to one frame and shifting the strip
     * left; e.g. frame 2 of width 16 draws the image at x - 32.
     */
    public static void drawFrame(Graphics graphics, Image img, int frame, int spriteWidth,
            int spriteHeight, int x, int y) {
        graphics.setClip(x, y, spriteWidth, spriteHeight);
        graphics.drawImage(img, x - frame * spriteWidth, y, 20);
        // Resets the clip to the full 240x320 screen so later drawing is not confined to the
        // frame.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawFrameCentered(Graphics graphics, Image img, int frame, int spriteWidth,
            int spriteHeight, int centerX, int bottomY) {
        graphics.setClip(centerX - (spriteWidth >> 1), bottomY - spriteHeight, spriteWidth,
                spriteHeight);
        graphics.drawImage(img,
                centerX - (spriteWidth >> 1) - frame * spriteWidth,
                bottomY - spriteHeight, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawTile(Graphics graphics, Image img, int tileX, int tileY, int tileWidth,
            int tileHeight, int destX, int destY) {
        graphics.setClip(destX, destY, tileWidth, tileHeight);
        graphics.drawImage(img, destX - tileX * tileWidth, destY - tileY * tileHeight, 20);
        graphics.setClip(0, 0, 240, 320);
    }
}
