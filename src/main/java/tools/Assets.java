package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static data shared by every screen: the font, the loading images, and the weapon and skill
 * tables. GameScreen.reset() gives the tables their new-game values and a loaded save replaces
 * them.
 */
public final class Assets {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image daoImage = null;
    public static Image qiannianImage = null;
    public static long startMillis = 0L;
    public static long timeValue = 0L;
    public static long timeoutCode = 0L;
    /**
     * Equipped weapon type: 0 fist, 1 blade, 2 spear. It indexes the skill tables and
     * ShopScreen.tierOffsets.
     */
    public static int weaponType = 0;
    /**
     * Hero base values: [1] energy, [2] attack rate, [3] defence rate, [4] critical rate, [5] move
     * range. Slot 0 is unused.
     */
    public static int[] baseStats = {0, 3, 20, 10, 5, 4};
    /**
     * Learned skills per weapon type, in the order learned; skillCounts[t] entries of skillIds[t]
     * are in use. Ids 0-3 are shared by every type, 4-9 belong to the type.
     */
    public static int[] skillCounts = null;
    /**
     * reset() sizes this 3 by 10 and puts skill id 4 first in every row, so each weapon type
     * starts with one learned skill.
     */
    public static int[][] skillIds = null;
    /**
     * Use count and level (0-2) of each skill, indexed [weaponType][skillId].
     */
    public static int[][] counts = null;
    /**
     * reset() leaves every entry of counts and levels at zero, so each skill starts unused and at
     * level 0.
     */
    public static int[][] levels = null;
    /**
     * Rows follow weaponType and columns the skill id; the first four names are the same in every
     * row, matching the shared ids 0-3.
     */
    public static final String[][] skillNames = new String[][]{
        {"\u7597\u4f24", "\u91d1\u949f\u7f69", "\u9b54\u5316", "\u75be\u98ce", "\u65e0\u5f71\u817f",
            "\u6a2a\u626b", "\u56db\u4e24\u62e8\u5343\u65a4", "\u4e00\u70b9\u7834", "\u5c11\u6797\u62f3", "\u7834\u5929\u62f3"},
        {"\u7597\u4f24", "\u91d1\u949f\u7f69", "\u9b54\u5316", "\u75be\u98ce", "\u65ad\u5203\u65a9",
            "\u5e73\u65a9", "\u534a\u6708\u65a9", "\u968f\u5f71\u65a9", "\u795e\u529b\u5288", "\u65ad\u5929\u65a9"},
        {"\u7597\u4f24", "\u91d1\u949f\u7f69", "\u9b54\u5316", "\u75be\u98ce", "\u6d41\u661f\u523a",
            "\u9c7c\u8dc3\u523a", "\u5730\u72f1\u67aa", "\u9f99\u6d9b\u67aa", "\u95ea\u5149\u67aa", "\u7a7f\u5929\u67aa"}
    };
}
