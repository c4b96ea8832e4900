package ui.game;

import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    private boolean effectActive = false;
    private Hero hero = null;
    private ValueNode stringBuffer = null;
    private ValueNode pathCursor = null;
    private AnimatedSprite[] playerSprites = null;
    private AnimatedSprite[] enemySprites = null;
    int tileOffsetX = 2;
    int tileOffsetY = 16;
    int frameTick = 0;
    int heroFrame = 0;
    boolean pathVisible = false;
    boolean pathEnabled = false;
    boolean playerHidden = false;
    boolean showMoveRange = false;
    int turnIndex;
    int attackFrame;
    int activeEnemy;
    int[][] enemyStats;
    int moveRange;
    int[] enemyTypes;
    int actionCount;
    boolean[] enemyDefeated;
    int[] skillLevels;
    int cursorX;
    int cursorY;
    Game game;
    private static Image[] images = null;
    int state;
    int hudX;
    int cameraScale;
    int markerX;
    int markerY;
    int markerBounce;
    private static Image digitsImage = null;
    private static Image barImage = null;
    private static Image starFrameImage = null;
    private Image effectImage;
    private Image attackImage;
    private int blinkOffset;
    private int effectTimer;
    int enemyFrameOffset;

    public final void paintWorldMap(Graphics g)
    {
        // While the game is paused nothing is drawn at all, so the previous frame stays on screen.
        if(Game.paused)
            return;
        g.setColor(0);
        if(this.pathVisible && this.pathEnabled)
        {
            g.setClip(this.cursorX, this.cursorY, 16, 16);
            g.drawImage(images[0], this.cursorX - 64, this.cursorY - 16, 0);
            // This reuses the pathCursor field as the loop variable, so after painting it is
            // always null. Each node holds a tile column in valueA and a tile row in valueB.
            for(this.pathCursor = this.stringBuffer; this.pathCursor != null; this.pathCursor = (ValueNode)this.pathCursor.next)
            {
                // Tiles are 16 px, so node (3, 2) with the camera at (10, 0) is clipped to the
                // 16x16 square at screen (38, 32).
                g.setClip(this.pathCursor.valueA * 16 - this.game.camera.getX(), this.pathCursor.valueB * 16 - this.game.camera.getY(), 16, 16);
                g.drawImage(images[0], this.pathCursor.valueA * 16 - this.game.camera.getX(), this.pathCursor.valueB * 16 - this.game.camera.getY(), 0);
            }
        }
        switch(this.state)
        {
            case 5:
                g.setClip(0, 0, 240, 320);
                g.setColor(255, 0, 0);
                // Adding the tile offsets before dividing by 16 picks the tile under the marker's
                // reference point. The trail length grows by 2 per skill level, so level 0 gives 2
                // and level 3 gives 8.
                this.drawTrailTile(g, (this.markerX + this.tileOffsetX) / 16, (this.markerY + this.tileOffsetY) / 16, this.skillLevels[0] * 2 + 2, images[9]);
                g.setClip(this.markerX - this.game.camera.getX(), this.markerY - this.game.camera.getY(), 20, 32);
                g.drawImage(images[11], this.markerX - this.game.camera.getX(), this.markerY - this.game.camera.getY() - this.markerBounce, 0);
                break;

            case 12:
                this.drawMap(g, images[0], 0, 0);
                break;
        }
        // Sprite layer 2 is painted before the state overlays and layer 1 after them. The overlays
        // therefore sit between the two layers, so keep this order.
        for(int i = 0; i < this.enemySprites.length; i++)
            this.enemySprites[i].paintAt(g, this.game.camera.getX(), this.game.camera.getY(), 2);

        if(!this.playerHidden)
        {
            for(int i = 0; i < this.playerSprites.length; i++)
                this.playerSprites[i].paintAt(g, this.game.camera.getX(), this.game.camera.getY(), 2);

        }
        switch(this.state)
        {
            case 1:
                g.setClip(this.playerSprites[0].getX() + this.tileOffsetX - this.game.camera.getX() - 12, this.playerSprites[0].getY() + 16 - this.game.camera.getY() - 14 - 16, 41, 46);
                // The attack strip holds frames 41 px wide, so attackFrame n is shifted left by
                // n*41 into the 41x46 clip.
                g.drawImage(this.attackImage, this.playerSprites[0].getX() + this.tileOffsetX - this.game.camera.getX() - 12 - this.attackFrame * 41, this.playerSprites[0].getY() + 16 - this.game.camera.getY() - 14 - 16, 0);
                if(this.showMoveRange)
                    this.drawPlayerTrail(g, (this.playerSprites[0].getX() + this.tileOffsetX) / 16, (this.playerSprites[0].getY() + this.tileOffsetY) / 16, this.moveRange, images[8]);
                break;

            case 2:
                // The range box is drawn only for an enemy that is still alive and whose sprite is
                // not enabled. Its size comes from column 6 of that enemy's stats.
                if(!this.enemyDefeated[this.activeEnemy] && !this.enemySprites[this.activeEnemy].enabled)
                    this.drawBoxTrail(g, (this.enemySprites[this.activeEnemy].getX() + this.tileOffsetX) / 16, (this.enemySprites[this.activeEnemy].getY() + this.tileOffsetY) / 16, this.enemyStats[this.activeEnemy][6], images[13], 16);
                break;

            case 18:
                if(this.effectActive && this.effectTimer >= 5)
                    this.drawMap(g, this.effectImage, 0, 1);
                break;

            case 24:
                // Frames 1 to 3 widen the drawn area step by step (2, 3, 4 with offsets -1, -2,
                // -3). Frame 0 draws a single tile shifted by enemyFrameOffset. Any other frame
                // draws nothing.
                switch(this.enemySprites[this.activeEnemy].lastFrame)
                {
                    case 0:
                        g.setClip(this.enemySprites[this.activeEnemy].getX() + 2 - this.game.camera.getX(), this.enemySprites[this.activeEnemy].getY() + 16 - this.game.camera.getY(), 16, 16);
                        g.drawImage(images[8], this.enemySprites[this.activeEnemy].getX() + 2 - this.game.camera.getX() - this.enemyFrameOffset, this.enemySprites[this.activeEnemy].getY() + 16 - this.game.camera.getY() - 16, 0);
                        break;

                    case 1:
                        this.drawEnemy(g, images[8], 2, -1, this.activeEnemy, 0);
                        break;

                    case 2:
                        this.drawEnemy(g, images[8], 3, -2, this.activeEnemy, 0);
                        break;

                    case 3:
                        this.drawEnemy(g, images[8], 4, -3, this.activeEnemy, 0);
                        break;
                }
                break;
        }
        for(int i = 0; i < this.enemySprites.length; i++)
            this.enemySprites[i].paintAt(g, this.game.camera.getX(), this.game.camera.getY(), 1);

        if(!this.playerHidden)
        {
            for(int i = 0; i < this.playerSprites.length; i++)
                this.playerSprites[i].paintAt(g, this.game.camera.getX(), this.game.camera.getY(), 1);

        }
        // health bars above the living enemies
        g.setColor(255, 0, 0);
        // The clip is reset for every bar because the loop before it leaves a small sprite clip in
        // place.
        for(int i = 0; i < this.enemySprites.length; i++)
            if(!this.enemyDefeated[i])
            {
                g.setClip(0, 0, 240, 320);
                // The division by the max stat happens first, in integers. With max 40 and current
                // 20, 1200/40 = 30, times 20 = 600, then /100 gives a 6 px bar. Full health is
                // always about 12 px. Column 1 must not be zero.
                g.fillRect((this.enemySprites[i].getX() - this.game.camera.getX()) + 4, (this.enemySprites[i].getY() - this.game.camera.getY()) - 2, 1200 / this.enemyStats[i][1] * this.enemyStats[i][0] / 100, 3);
            }

        // floating numbers: hundreds, tens and ones cut from the digit strip
        for(int i = 0; i < this.enemySprites.length; i++)
            if(this.enemySprites[i].playing)
            {
                // The digit strip holds glyphs 5 px wide, so glyph k is shown by shifting the
                // image left by k*5 into a 5x7 clip. Offset 50 selects glyph 10.
                if(this.enemySprites[i].tickCounter >= 100)
                {
                    // For values of 100 or more, glyph 10 moves one slot left, to -5, and the
                    // hundreds digit takes its slot. Below 100, glyph 10 fills the hundreds slot
                    // instead. Either way the tens and ones stay at +5 and +10.
                    g.setClip((this.enemySprites[i].getX() - this.game.camera.getX()) - 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 5, 7);
                    g.drawImage(digitsImage, (this.enemySprites[i].getX() - this.game.camera.getX()) - 50 - 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 0);
                    g.setClip(this.enemySprites[i].getX() - this.game.camera.getX(), (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 5, 7);
                    // The % 1000 keeps only three digits, so a value of 1234 shows as 234.
                    g.drawImage(digitsImage, (this.enemySprites[i].getX() - this.game.camera.getX()) - (this.enemySprites[i].tickCounter % 1000 / 100) * 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 0);
                } else
                {
                    g.setClip(this.enemySprites[i].getX() - this.game.camera.getX(), (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 5, 7);
                    g.drawImage(digitsImage, (this.enemySprites[i].getX() - this.game.camera.getX()) - 50, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 0);
                }
                g.setClip((this.enemySprites[i].getX() - this.game.camera.getX()) + 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 5, 7);
                g.drawImage(digitsImage, ((this.enemySprites[i].getX() - this.game.camera.getX()) + 5) - (this.enemySprites[i].tickCounter % 100 / 10) * 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 0);
                g.setClip((this.enemySprites[i].getX() - this.game.camera.getX()) + 10, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 5, 7);
                g.drawImage(digitsImage, ((this.enemySprites[i].getX() - this.game.camera.getX()) + 10) - this.enemySprites[i].tickCounter % 10 * 5, (this.enemySprites[i].getY() - this.game.camera.getY()) - 3 - this.enemySprites[i].tickLimit, 0);
            }

        // Only the first player sprite gets a floating number. It uses the same three-slot layout
        // as the enemies.
        if(this.playerSprites[0].playing)
        {
            if(this.playerSprites[0].tickCounter >= 100)
            {
                g.setClip((this.playerSprites[0].getX() - this.game.camera.getX()) - 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 5, 7);
                g.drawImage(digitsImage, (this.playerSprites[0].getX() - this.game.camera.getX()) - 50 - 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 0);
                g.setClip(this.playerSprites[0].getX() - this.game.camera.getX(), (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 5, 7);
                g.drawImage(digitsImage, (this.playerSprites[0].getX() - this.game.camera.getX()) - (this.playerSprites[0].tickCounter % 1000 / 100) * 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 0);
            } else
            {
                g.setClip(this.playerSprites[0].getX() - this.game.camera.getX(), (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 5, 7);
                g.drawImage(digitsImage, (this.playerSprites[0].getX() - this.game.camera.getX()) - 50, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 0);
            }
            g.setClip((this.playerSprites[0].getX() - this.game.camera.getX()) + 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 5, 7);
            g.drawImage(digitsImage, ((this.playerSprites[0].getX() - this.game.camera.getX()) + 5) - (this.playerSprites[0].tickCounter % 100 / 10) * 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 0);
            g.setClip((this.playerSprites[0].getX() - this.game.camera.getX()) + 10, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 5, 7);
            g.drawImage(digitsImage, ((this.playerSprites[0].getX() - this.game.camera.getX()) + 10) - this.playerSprites[0].tickCounter % 10 * 5, (this.playerSprites[0].getY() - this.game.camera.getY()) - 3 - this.playerSprites[0].tickLimit, 0);
        }
        if(this.playerSprites[0].finished && this.effectActive)
        {
            g.setClip((this.playerSprites[0].getX() - this.game.camera.getX()) + 2, this.playerSprites[0].getY() - this.game.camera.getY(), 16, 32);
            // The effect strip has 16 px frames, and heroFrame selects one inside the 16x32 clip
            // over the player.
            g.drawImage(this.effectImage, ((this.playerSprites[0].getX() - this.game.camera.getX()) + 2) - this.heroFrame * 16, this.playerSprites[0].getY() - this.game.camera.getY(), 0);
        }
        this.drawDialog(g);
    }

    public final void renderHud(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Every HUD element except the bottom bar adds hudX and cameraScale. Changing these two
        // values slides the whole top panel at once.
        g.drawImage(images[14], 0 + this.hudX, 13 + this.cameraScale, 0);
        g.drawImage(images[3], 0, 305, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(images[10], 0 + this.hudX, 4 + this.cameraScale, 0);
        g.drawImage(images[18], 108 + this.hudX, 0 + this.cameraScale, 0);
        g.drawImage(starFrameImage, 195 + this.hudX, 5 + this.cameraScale, 0);
        // Star slots are filled cumulatively, so starCount 3 lights the first three positions.
        // Counts above 8 look the same as 8.
        if(this.hero.starCount >= 1)
        {
            g.setClip(211 + this.hudX, 2 + this.cameraScale, 5, 7);
            // blinkOffset picks the frame of the star strip, and every star shares the same frame.
            g.drawImage(images[15], (211 + this.hudX + this.blinkOffset) - 0, 2 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 2)
        {
            g.setClip(199 + this.hudX, 6 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (199 + this.hudX + this.blinkOffset) - 0, 6 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 3)
        {
            g.setClip(195 + this.hudX, 18 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (195 + this.hudX + this.blinkOffset) - 0, 18 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 4)
        {
            g.setClip(200 + this.hudX, 30 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (200 + this.hudX + this.blinkOffset) - 0, 30 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 5)
        {
            g.setClip(211 + this.hudX, 35 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (211 + this.hudX + this.blinkOffset) - 0, 35 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 6)
        {
            g.setClip(222 + this.hudX, 30 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (222 + this.hudX + this.blinkOffset) - 0, 30 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 7)
        {
            g.setClip(227 + this.hudX, 19 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (227 + this.hudX + this.blinkOffset) - 0, 19 + this.cameraScale, 0);
        }
        if(this.hero.starCount >= 8)
        {
            g.setClip(223 + this.hudX, 7 + this.cameraScale, 5, 7);
            g.drawImage(images[15], (223 + this.hudX + this.blinkOffset) - 0, 7 + this.cameraScale, 0);
        }
        g.setClip(51 + this.hudX, 23 + this.cameraScale, 25, 16);
        g.drawImage(images[12], 51 + this.hudX, 23 + this.cameraScale, 0);
        g.setClip(142 + this.hudX, 17 + this.cameraScale, 13, 16);
        // The icon sheet in images[12] is stacked in 16 px rows. Shifting up 16 shows the second
        // row and shifting up 32 shows the third, beside the attack and defense values.
        g.drawImage(images[12], 142 + this.hudX, (17 + this.cameraScale) - 16, 0);
        g.setClip(164 + this.hudX, 22 + this.cameraScale, 5, 7);
        // Attack, defense and HP are each shown as three digits. Values of 1000 or more wrap, so
        // 1005 shows as 005.
        g.drawImage(digitsImage, (164 + this.hudX) - this.hero.attack % 1000 / 100 * 5, 22 + this.cameraScale, 0);
        g.setClip(169 + this.hudX, 22 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (169 + this.hudX) - this.hero.attack % 100 / 10 * 5, 22 + this.cameraScale, 0);
        g.setClip(174 + this.hudX, 22 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (174 + this.hudX) - this.hero.attack % 10 * 5, 22 + this.cameraScale, 0);
        g.setClip(142 + this.hudX, 31 + this.cameraScale, 13, 16);
        g.drawImage(images[12], 142 + this.hudX, (31 + this.cameraScale) - 32, 0);
        g.setClip(164 + this.hudX, 36 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (164 + this.hudX) - this.hero.defense % 1000 / 100 * 5, 36 + this.cameraScale, 0);
        g.setClip(169 + this.hudX, 36 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (169 + this.hudX) - this.hero.defense % 100 / 10 * 5, 36 + this.cameraScale, 0);
        g.setClip(174 + this.hudX, 36 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (174 + this.hudX) - this.hero.defense % 10 * 5, 36 + this.cameraScale, 0);
        g.setClip(2, 307, 25, 13);
        g.drawImage(images[2], 2, 307, 0);
        g.setClip(215, 307, 25, 13);
        // The image is drawn 13 px above its 13 px clip, so the lower half of images[2] appears on
        // the right side. The unshifted upper half appears on the left.
        g.drawImage(images[2], 215, 294, 0);
        // blinkOffset steps through 0, -5 and -10, then returns to 0. The stars cycle through
        // three 5 px frames, one per HUD paint, and this happens after they are drawn, so the next
        // frame uses the new value.
        this.blinkOffset -= 5;
        if(this.blinkOffset <= -15)
            this.blinkOffset = 0;
        g.setClip(82 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (82 + this.hudX) - this.hero.hp % 1000 / 100 * 5, 30 + this.cameraScale, 0);
        g.setClip(87 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (87 + this.hudX) - this.hero.hp % 100 / 10 * 5, 30 + this.cameraScale, 0);
        g.setClip(92 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (92 + this.hudX) - this.hero.hp % 10 * 5, 30 + this.cameraScale, 0);
        g.setClip(97 + this.hudX, 30 + this.cameraScale, 5, 7);
        // Glyph 11 (offset 55) sits between the current and max HP digits.
        g.drawImage(digitsImage, (97 + this.hudX) - 55, 30 + this.cameraScale, 0);
        g.setClip(102 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (102 + this.hudX) - this.hero.maxHp % 1000 / 100 * 5, 30 + this.cameraScale, 0);
        g.setClip(107 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (107 + this.hudX) - this.hero.maxHp % 100 / 10 * 5, 30 + this.cameraScale, 0);
        g.setClip(112 + this.hudX, 30 + this.cameraScale, 5, 7);
        g.drawImage(digitsImage, (112 + this.hudX) - this.hero.maxHp % 10 * 5, 30 + this.cameraScale, 0);
        // The 50x5 clip shows only screen rows 38 to 42. Each barImage draw exposes a different 5
        // px band of the same image, depending on its y.
        g.setClip(80 + this.hudX, 38 + this.cameraScale, 50, 5);
        g.drawImage(barImage, 80 + this.hudX, 28 + this.cameraScale, 0);
        g.drawImage(barImage, 80 + this.hudX, 33 + this.cameraScale, 0);
        // The shift is 0 at full HP and grows as HP drops. With maxHp 100 and hp 50, 5000/100 =
        // 50, times 50 = 2500, then /100 pushes the bar 25 px left out of the clip. maxHp must be
        // nonzero, and because of the integer division the shift can fall short of the full 50 px.
        g.drawImage(barImage, (80 + this.hudX) - (5000 / this.hero.maxHp * (this.hero.maxHp - this.hero.hp)) / 100, 39 + this.cameraScale, 0);
    }
}
