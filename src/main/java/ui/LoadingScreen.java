/*
 * Shows the loading animation while one screen is swapped for another through GameCanvas's static
 * slots. update calls start() on the screen being left, once per visit, then polls the pending
 * screen's isReady() each frame until it reports ready and takes over as the current screen. paint
 * draws the logo art, reveals the second image as frame grows, and draws a progress line.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.Assets;
import tools.GraphicsUtil;

public final class LoadingScreen extends Screen {
    private boolean previousStarted = false;
    private int frame = 0;
    private int daoX = 62;
    private int daoY = 100;
    private int barX = 73;
    private int barY = 104;

    public LoadingScreen(GameCanvas canvas) {
        this.game = canvas;
        Assets.daoImage = null;
        Assets.daoImage = GraphicsUtil.loadImage("/ui/logo/dao.png");
        Assets.qiannianImage = null;
        Assets.qiannianImage = GraphicsUtil.loadImage(
                "/ui/logo/qiannian1.png");
    }

    @Override
    public final void start() {
    }

    /**
     * Called when this screen is entered, so each visit counts frames from zero and releases the
     * screen being left again.
     */
    @Override
    public final boolean isReady() {
        this.frame = 0;
        this.previousStarted = false;
        return true;
    }

    @Override
    public final void keyPressed(int keyCode) {
    }

    @Override
    public final void keyReleased(int keyCode) {
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        g.drawImage(Assets.daoImage, this.daoX, this.daoY, 0);
        // The clip grows 6 px per frame, so the second image is fully revealed only at frame 16 or
        // later, for images up to 96 px tall.
        g.setClip(this.barX, this.barY, 93, this.frame * 6);
        g.drawImage(Assets.qiannianImage, this.barX, this.barY, 0);
        // From frame 16 the line blinks red on even frames; otherwise it is blue.
        if (this.frame >= 16 && this.frame % 2 == 0) {
            g.setColor(16711680);
        } else {
            g.setColor(255);
        }

        g.setClip(0, 0, 240, 320);
        // The line's length grows with frame and reaches 239 px at frame 18, so it spans the
        // screen once a switch becomes possible.
        g.drawLine(0, 290, 1333 * this.frame / 100, 290);
    }

    @Override
    public final void update() {
        // frame counts 0 to 34 and wraps to 0.
        this.frame = ++this.frame % 35;
        // Frame 3 releases the screen being left, once; previousStarted keeps later cycles from
        // releasing it again.
        if (this.frame == 3 && !this.previousStarted) {
            this.previousStarted = true;
            if (GameCanvas.previousScreen != null) {
                GameCanvas.previousScreen.start();
                GameCanvas.previousScreen = null;
            }
        } else if (this.frame > 17 && this.previousStarted && GameCanvas.pendingScreen != null
                && GameCanvas.pendingScreen.isReady()) {
            GameCanvas.currentScreen = GameCanvas.pendingScreen;
            GameCanvas.pendingScreen = null;
        }
    }
}
