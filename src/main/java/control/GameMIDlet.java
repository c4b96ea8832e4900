/*
 * Sets up and runs the game. The constructor reads build metadata into GameSettings and then
 * builds the canvas, whose own constructor starts the frame thread. The lifecycle calls show or
 * hide that canvas, so drawing and music pause and resume with the MIDlet.
 */
package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas gameCanvas = null;
    private Display    display = null;

    public GameMIDlet() {
        tools.Assets.startMillis = System.currentTimeMillis();
        loadConfig();
        this.gameCanvas = new GameCanvas(this);
        this.display = Display.getDisplay(this);
    }

    protected void startApp() {
        display.setCurrent(gameCanvas);
        // Called by hand so the loop starts drawing and the music starts (if musicEnabled) on every
        // start or resume.
        gameCanvas.showNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        // Clears visible and stops the music, so the loop stops drawing and updating until
        // startApp runs again.
        gameCanvas.hideNotify();
    }

    // Build metadata is packed into the /scnb.png resource after a 20-byte header.
    private static void loadConfig() {
        InputStream in = new Object().getClass().getResourceAsStream("/scnb.png");
        DataInputStream dis = new DataInputStream(in);

        try {
            dis.skip(20L);
            // This first string is read only to move past it.
            dis.readUTF();
            GameSettings.title = dis.readUTF();
            String versionInfo = dis.readUTF();
            // versionInfo packs fields by position: "120ab" gives versionText "1.2", fullVersion
            // false (third character is not "1") and shortName "ab". A string shorter than three
            // characters throws StringIndexOutOfBoundsException, which the IOException catch does
            // not take.
            GameSettings.versionText = (new StringBuffer()).append(versionInfo.substring(0, 1)).append(".").append(versionInfo.substring(1, 2)).toString();
            GameSettings.fullVersion = versionInfo.substring(2, 3).equals("1");
            GameSettings.shortName = versionInfo.substring(3, versionInfo.length());
            GameSettings.version = dis.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
