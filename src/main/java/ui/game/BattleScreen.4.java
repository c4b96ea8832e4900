package ui.game;

import control.GameSettings;
import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;

public final class BattleScreen {
    private boolean busy = false;
    private Hero player = null;
    private AnimatedSprite[] enemies = null;
    int scrollIndex = 0;
    int offsetX = 2;
    int offsetY = 16;
    int elapsed = 0;
    int tick = 0;
    int cursorY = 0;
    boolean checkPlacement = false;
    boolean allPlaced = false;
    boolean bossWaveSpawned = false;
    boolean inBattle = false;
    boolean attacking2 = false;
    boolean dying = false;
    int activateState = 0;
    int activationsLeft;
    int cameraY2;
    int enemyIndex;
    int activeCrate;
    int[][] enemyStats;
    int bonusTotal;
    int ammo;
    int[] spawnDelays;
    boolean[] defeated;
    public int selectedIndex;
    private String[] menuLabels;
    Game game;
    private static Image[] images = null;
    int mode;
    int animTimer;
    int jumpTimer;
    int markerX;
    int decayRate;
    int attackOffset;
    boolean isExtended;
    int menuOffsetX;
    int gravityPull;
    int popupX;
    int popupY;
    private Image backBuffer;
    private boolean busyA;
    private boolean busyB;
    private int frameCounter;
    int animX;

    private void drawOverlay(Graphics graphics) {
        int i;
        if (this.allPlaced) {
            // The panel image is clipped to its 120x36 box at (60,90); the clip is then reset to
            // the full 240x320 screen before the text, so the strings are not cut to the panel.
            graphics.setClip(60, 90, 120, 36);
            graphics.drawImage(images[14], 60, 90, 0);
            graphics.setFont(Assets.font);
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 0, 240, 320);
            if (this.cameraY2 <= 10) {
                // Overlay text is chosen by cameraY2: up to 10 shows the experience gained (ammo),
                // 11 to 20 shows the money gained (bonusTotal), and above 20 shows the level-up
                // line only when bossWaveSpawned is set, otherwise nothing.
                graphics.drawString(new StringBuffer().append("获得经验 ").append(this.ammo).toString(), 120, 98, 17);
            } else if (this.cameraY2 > 10 && this.cameraY2 <= 20) {
                graphics.drawString(new StringBuffer().append("获得金钱 ").append(this.bonusTotal).toString(), 120, 98, 17);
            } else if (this.bossWaveSpawned) {
                graphics.drawString(new StringBuffer().append("提升等级").append(this.player.level).toString(), 120, 98, 17);
            }

        } else {
            // The retry panel shows only while busyA is set and busyB is not, and the early return
            // skips the menu and marker layers entirely.
            if (this.busyA && !this.busyB) {
                graphics.setColor(5338267);
                graphics.setClip(55, 80, 130, 55);
                graphics.fillRect(55, 80, 130, 55);
                // The frame image is clipped to 4-pixel strips at the top (y 80) and bottom (y
                // 135) of the 130x55 filled box, so one image supplies both borders.
                graphics.setClip(55, 80, 130, 4);
                graphics.drawImage(images[14], 55, 80, 0);
                graphics.setClip(55, 135, 130, 4);
                graphics.drawImage(images[14], 55, 135, 0);
                graphics.setFont(Assets.font);
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("胜败乃兵家常事，", 120, 85, 17);
                graphics.drawString("大侠请从新来过！", 120, 105, 17);
                return;
            } else if (this.dying) {
                graphics.setColor(5338267);
                graphics.setClip(55, 80, 130, 55);
                graphics.fillRect(55, 80, 130, 55);
                graphics.setClip(55, 80, 130, 4);
                graphics.drawImage(images[14], 55, 80, 0);
                graphics.setClip(55, 135, 130, 4);
                graphics.drawImage(images[14], 55, 135, 0);
                graphics.setFont(Assets.font);
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, 240, 320);
                // activateState picks the prompt: 0 asks about revival, 1 shows the version text
                // and the count from GameSettings.version, 2 is waiting, 3 success, 4 failure with
                // retry, 5 the remaining activationsLeft. Other values draw the box with no text.
                switch(this.activateState) {
                    case 0:
                        graphics.drawString("是否需要复活，", 120, 85, 17);
                        graphics.drawString("继续闯荡江湖？", 120, 105, 17);
                        break;
                    case 1:
                        graphics.drawString(new StringBuffer().append("　").append(GameSettings.versionText).append("　").toString(), 120, 85, 17);
                        graphics.drawString(new StringBuffer().append("需要免费激活").append(GameSettings.version).append("次").toString(), 120, 105, 17);
                        break;
                    case 2:
                        graphics.drawString("激活中", 120, 85, 17);
                        graphics.drawString("请等待......", 120, 105, 17);
                        break;
                    case 3:
                        graphics.drawString("激活成功", 120, 85, 17);
                        graphics.drawString("[由mk激活分享]", 120, 105, 17);
                        break;
                    case 4:
                        graphics.drawString("激活失败", 120, 85, 17);
                        graphics.drawString("是否重新激活？", 120, 105, 17);
                        break;
                    case 5:
                        graphics.drawString(new StringBuffer().append("还需要激活").append(this.activationsLeft).append("次").toString(), 120, 95, 17);
                }
            }

            // Unlike the retry panel, the dying panel does not return, so the mode layers below
            // still draw over it when allPlaced and attacking2 are both false.
            if (!this.allPlaced && !this.attacking2) {
                switch(this.mode) {
                    case 2:
                        if (!this.defeated[this.activeCrate] && !this.enemies[this.activeCrate].hidden) {
                            // World coordinates are shifted by offsetX/offsetY and divided by 16
                            // to get tile cells; with the defaults 2 and 16, a sprite at (30, 48)
                            // maps to cell (2, 4).
                            this.drawBoxTrail(graphics, (this.enemies[this.activeCrate].getX() + this.offsetX) / 16, (this.enemies[this.activeCrate].getY() + this.offsetY) / 16, this.enemyStats[this.activeCrate][6], images[13], 0);
                        }
                        break;
                    case 3:
                        graphics.setClip(70 + this.menuOffsetX, 97 + this.gravityPull, 35, 3);
                        graphics.drawImage(images[17], 70 + this.menuOffsetX, 97 + this.gravityPull, 0);
                        graphics.setClip(0, 0, 240, 320);

                        // The 35-pixel-wide middle of the menu is built by drawing images[7] once
                        // per pixel column.
                        for(i = 0; i < 35; ++i) {
                            graphics.drawImage(images[7], 70 + this.menuOffsetX + i, 100 + this.gravityPull, 0);
                        }

                        graphics.setColor(6062249);
                        graphics.fillRect(70 + this.menuOffsetX, 129 + this.gravityPull, 35, 22);
                        graphics.setClip(70 + this.menuOffsetX, 151 + this.gravityPull, 35, 3);
                        graphics.drawImage(images[17], 70 + this.menuOffsetX, 148 + this.gravityPull, 0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(images[4], 73 + this.menuOffsetX, 100 + this.gravityPull, 0);
                        if (!this.isExtended) {
                            // frameCounter parity shifts the cursor by 2 pixels on alternate
                            // frames so it wiggles; each menu row is 16 pixels tall.
                            graphics.drawImage(images[6], 58 + (this.frameCounter % 2 > 0 ? 0 : 2) + this.menuOffsetX, 102 + this.selectedIndex * 16 + this.gravityPull, 0);
                        } else {
                            // Extended popup: two visible rows of labels starting at scrollIndex
                            graphics.setClip(71 + this.popupX + 20, 82 + this.popupY, 85, 3);
                            graphics.drawImage(images[17], 71 + this.popupX + 20, 82 + this.popupY, 0);
                            graphics.drawImage(images[17], 71 + this.popupX + 35 + 20, 82 + this.popupY, 0);
                            graphics.drawImage(images[17], 71 + this.popupX + 70 + 20, 82 + this.popupY, 0);
                            graphics.setClip(0, 0, 240, 320);

                            for(i = 0; i < 85; ++i) {
                                graphics.drawImage(images[7], 70 + this.popupX + i + 20, 85 + this.popupY, 0);
                            }

                            graphics.setColor(6062249);
                            graphics.fillRect(71 + this.popupX + 20, 114 + this.popupY, 85, 18);
                            graphics.setClip(71 + this.popupX + 20, 132 + this.popupY, 85, 3);
                            graphics.drawImage(images[17], 71 + this.popupX + 20, 129 + this.popupY, 0);
                            graphics.drawImage(images[17], 71 + this.popupX + 35 + 20, 129 + this.popupY, 0);
                            graphics.drawImage(images[17], 71 + this.popupX + 70 + 20, 129 + this.popupY, 0);
                            graphics.setFont(Assets.font);
                            graphics.setClip(82 + this.popupX, 95 + this.popupY - 13, 90, 50);
                            int labelIndex = this.scrollIndex;

                            for(int row = 0; row < 2; ++row) {
                                // At most two labels are shown; the loop stops early when
                                // scrollIndex is near the end of menuLabels, so one or zero rows
                                // can be drawn.
                                if (row + this.scrollIndex >= this.menuLabels.length) {
                                    break;
                                }

                                // Black outline drawn around the white label
                                graphics.setColor(0, 0, 0);
                                // The four offsets of one pixel diagonally form the outline; the
                                // white copy at the center offset is drawn last so it sits on top.
                                graphics.drawString(this.menuLabels[labelIndex], 133 + this.popupX, 100 + row * 23 - 1 + this.popupY - 13, 17);
                                graphics.drawString(this.menuLabels[labelIndex], 135 + this.popupX, 100 + row * 23 + 1 + this.popupY - 13, 17);
                                graphics.drawString(this.menuLabels[labelIndex], 133 + this.popupX, 100 + row * 23 + 1 + this.popupY - 13, 17);
                                graphics.drawString(this.menuLabels[labelIndex], 135 + this.popupX, 100 + row * 23 - 1 + this.popupY - 13, 17);
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(this.menuLabels[labelIndex], 134 + this.popupX, 100 + row * 23 + this.popupY - 13, 17);
                                ++labelIndex;
                            }

                            // cursorY is the visible row (0 or 1), not the label index; rows are
                            // 23 pixels apart.
                            graphics.drawImage(images[6], 81 + this.popupX + (this.frameCounter % 2 > 0 ? 0 : 2), 104 + this.cursorY * 23 + this.popupY - 13, 0);
                            graphics.setClip(125 + this.popupX, 80 + this.popupY, 13, 8);
                            // The two arrow sprites are clipped to 13x8 windows above and below
                            // the list, and animTimer and jumpTimer shift the image inside each
                            // window.
                            graphics.drawImage(images[1], 111 + this.popupX, 80 - this.animTimer + this.popupY, 0);
                            graphics.setClip(125 + this.popupX, 128 + this.popupY, 13, 8);
                            graphics.drawImage(images[1], 125 + this.popupX, 103 - this.jumpTimer + 25 + this.popupY, 0);
                            // These timers are reset after every draw, so the arrows are always
                            // drawn with animTimer 0 and jumpTimer 8 on the next frame unless
                            // something else changes them in between.
                            this.animTimer = 0;
                            this.jumpTimer = 8;
                        }
                        break;
                    case 6:
                        // markerX and decayRate are world coordinates and are made screen-relative
                        // by subtracting the camera position; attackOffset lifts the image inside
                        // the fixed 20x32 clip.
                        graphics.setClip(this.markerX - this.game.camera.getX(), this.decayRate - this.game.camera.getY(), 20, 32);
                        graphics.drawImage(images[11], this.markerX - this.game.camera.getX(), this.decayRate - this.game.camera.getY() - this.attackOffset, 0);
                        graphics.setClip(0, 0, 240, 320);
                        break;
                    case 18:
                        // The map layer is drawn in mode 18 only after frameCounter reaches 5
                        // while busy is set.
                        if (this.busy && this.frameCounter >= 5) {
                            this.drawMap(graphics, this.backBuffer, 1, 1);
                        }
                        break;
                    case 24:
                        // lastFrame picks the frame offset for the active enemy; frame 0 is drawn
                        // inline with the animX shift, and frames 1 to 3 go through drawEnemy with
                        // offsets growing by one per frame. Any other value draws nothing.
                        switch(this.enemies[this.activeCrate].lastFrame) {
                            case 0:
                                graphics.setClip(this.enemies[this.activeCrate].getX() + 2 - this.game.camera.getX(), this.enemies[this.activeCrate].getY() + 16 - this.game.camera.getY() - 16, 16, 16);
                                graphics.drawImage(images[8], this.enemies[this.activeCrate].getX() + 2 - this.game.camera.getX() - this.animX, this.enemies[this.activeCrate].getY() + 16 - this.game.camera.getY() - 16, 0);
                                break;
                            case 1:
                                this.drawEnemy(graphics, images[8], 2, -1, this.activeCrate, 16);
                                break;
                            case 2:
                                this.drawEnemy(graphics, images[8], 3, -2, this.activeCrate, 16);
                                break;
                            case 3:
                                this.drawEnemy(graphics, images[8], 4, -3, this.activeCrate, 16);
                        }
                }

            }
        }
    }

}
