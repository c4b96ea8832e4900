/*
 * Holds game-wide settings as static fields, with no methods. GameMIDlet.loadConfig fills the
 * title and version fields, GameCanvas restores keyBytes and starts or stops music by
 * musicEnabled, and SaveData writes levelIndex, difficulty, startTime, playCount and musicEnabled
 * into its records.
 */
package control;

import tools.SoundPlayer;

public final class GameSettings {
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static int version = 0;
    public static boolean fullVersion;
    public static boolean trialMode = false;
    public static String shortName;
    public static byte[] keyBytes = new byte[]{0, 0, 0};
    public static String title;
    public static String versionText;
    public static int levelIndex = 1;
    public static int difficulty = 1;
    public static int startTime = 0;
    public static int playCount = 0;
    public static boolean musicEnabled = false;
    public static SoundPlayer music = null;
    public static boolean keepHealth = false;
    public static int[] keyMapA = new int[]{'{', 'b', 'D', '(', 16, 'V', 'a'};
    public static int[] keyMapB = new int[]{'?', 'N', 'Y', '\u0080', '\u0090', '\u008a', '\\'};
}
