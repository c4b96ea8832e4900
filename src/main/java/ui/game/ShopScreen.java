/*
 * Runs the shop and status screens of the game. paint draws the page chosen by
 * GameScreen.screenState, handleKey changes cursors, money and items on each key, and update
 * advances timers once per tick. State 12 upgrades four equipment tracks and sells skill items,
 * states 13 and 15 to 19 buy and sell items in quantity, state 14 fades out, and state 50 shows
 * stats, equipment, the bag and learned skills. Every screen and the static add/remove helpers
 * share one static list of {id, count} rows with money in row 0. A finished action sets a result
 * flag that blocks handleKey until update clears it about ten ticks later, and leaving sets
 * transitioning, which frees images, reloads the level and saves before returning to state 0.
 */
package ui.game;

import control.GameSettings;
import control.rms.SaveData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;
import tools.GraphicsUtil;
import tools.PropertyFile;

public final class ShopScreen {

    /**
     * Tick count kept by update. Its parity makes the list arrows jump one pixel on alternate
     * ticks, and it wraps to 0 after 100000 so it never overflows.
     */
    int frameCounter = 0;
    /**
     * Shared by every instance and by the static helpers; each row is {item id, count}. Ids 7 to
     * 41 index propertyFile.names and records by id - 6, and ids 42 and up index labels and prices
     * by id - 42. addItem and removeItem replace the whole array rather than resizing it, so a
     * reference held across those calls goes stale.
     */
    public static int[][] inventory = null;
    // entry 0 holds the money: {1, amount}
    public int[][] defaultInventory = {{1, 1000}};
    /**
     * Vertical scroll of the text page in state 12. paint adds 2 per frame and restarts it at -10
     * once it passes game.textHeight, so only the first pass starts lower, at -30.
     */
    public int scrollY = -30;
    /**
     * Result flags, together with the seven that follow: handleKey sets one after an action and
     * paint shows its message. While any of these eight is true, handleKey ignores every key.
     * clearFlags resets all eight.
     */
    public boolean upgradeFailed = false;
    public boolean upgradeSucceeded = false;
    public boolean sellSucceeded = false;
    public boolean levelFull = false;
    public boolean limitReached = false;
    public boolean itemUsed = false;
    public boolean notEnoughMoney = false;
    /**
     * Set together with a result in states 12 to 19. While it holds, update counts frameTimer to
     * 10 and then clears it, menuActive and the result flags. paint hides the quantity box while
     * it is set.
     */
    public boolean actionPending = false;
    public boolean alreadyOwned = false;
    /**
     * Sell list built by refreshInventoryList. Its rows are value copies of the sellable inventory
     * rows, so its counts do not follow later trades until the list is rebuilt.
     */
    public int[][] filteredInventory = null;
    /**
     * Property entry indexes whose shopIds entry equals screenState - 10. It is filled by
     * refreshFilteredItems and drives the lists in states 15-19.
     */
    public int[] filteredItemIndexes = null;
    /**
     * Running count used by both refresh methods. It ends equal to the length of the array just
     * built.
     */
    public int filteredCount = 0;
    /**
     * Units chosen for a buy or sell. When buying it is held to 0 to 99 and to what the money
     * covers, and confirm does nothing at 0. Each finished trade resets it to 0.
     */
    public int quantity = 0;
    /**
     * Index of the first visible row in a paged list. The row under the cursor is pageStart +
     * selectedIndex, plus 1 in the bag, where inventory row 0 is the money.
     */
    public int pageStart = 0;
    /**
     * Cursor row within the visible page: 0 to 2 in the shop lists, and 0 or 1 in the bag and
     * skills. In state 12 it is the chosen column 0 to 4 instead, where 0 to 3 are equipment
     * tracks and 4 is the item list.
     */
    public int selectedIndex = 0;
    /**
     * Cursor row 0 to 2 in the state 12 item list. The item bought there is id 45 + pageStart +
     * subSelectedIndex.
     */
    public int subSelectedIndex = 0;
    /**
     * Cursor in the bag's use box: 0 uses the item and 1 cancels.
     */
    public int subCursor = 0;
    /**
     * Cursor in the equip box for tabs 0 to 2: 0 equips and 1 closes.
     */
    public int equipCursor = 0;
    /**
     * Status page tab, 0 to 5 with wrap-around. Tabs 0 to 2 are the weapon tracks, 3 is armour, 4
     * is the bag and 5 is the skill list.
     */
    public int categoryIndex = 0;
    /**
     * Bag sub-step: 0 is the list, 1 the use/cancel box and 2 the result. After a result, update
     * sets it to -1 with menuActive false, and the next confirm reopens the list at step 0.
     */
    public int bagStep = 0;
    /**
     * 0 draws the equip box. 1 draws the equipped message once itemUsed is set.
     */
    public int equipStep = 0;
    /**
     * True while a sub-menu has focus, such as the quantity box, the upgrade prompt or a list
     * cursor. Left and right then change that menu instead of switching tabs or columns.
     */
    public boolean menuActive = false;
    /**
     * Either this flag or fadeDone makes handleKey ignore all keys. Case 14 of paint clears
     * fadingOut and sets fadeDone when the fade ends.
     */
    public boolean fadingOut = false;
    public boolean fadeDone = false;
    /**
     * Life gain of the selected bag item, written by paint during the preview and read by
     * handleKey when a use is confirmed.
     */
    public int pendingGain = 0;
    /**
     * Ticks a result message has been shown. update clears the result when it reaches 10.
     */
    public int frameTimer = 0;
    /**
     * Set when a bag use is confirmed. It hides the gain preview until update clears it along with
     * the result.
     */
    public boolean useAttempted = false;
    /**
     * Taken from GameScreen.player at construction. Upgrades, equips and heals change these stats
     * directly.
     */
    public CharacterStats playerStats = null;
    /**
     * Item tables read in the constructor: names and records for equipment, labels, prices and
     * shopIds for other items, plus keys and paths.
     */
    public PropertyFile propertyFile = null;
    /**
     * Owner screen; it supplies the text lines, the fade counters and refreshLevel.
     */
    private GameScreen game;
    /**
     * Ticks since the exit transition began. update ends it at 15, and paint reveals 6 px of the
     * banner bar per tick.
     */
    private int animTimer = 0;
    /**
     * Static, so it is shared by all instances. While true, paint draws only the exit banner,
     * handleKey ignores keys and update runs the exit steps.
     */
    private static boolean transitioning = false;
    /**
     * Fixed positions of the two exit banner images. The bar's clip starts at barX, barY and grows
     * downward.
     */
    private int daoX = 62;
    private int daoY = 100;
    private int barX = 73;
    private int barY = 104;
    /**
     * Shift applied to the equip and bag boxes and their pointer.
     */
    int offsetX = 0;
    int offsetY = 10;
    /**
     * Current names index of each track. Entry i stays within i*9 to i*9+8, so tierOffsets[i] -
     * i*9 is its tier, 0 to 8. For example, 12 in entry 1 is tier 3, and upgrading it costs 4000.
     */
    public int[] tierOffsets = {0, 9, 18, 27};
    /**
     * Leftward scroll of the description line, which is drawn at x 180 - textOffset. update adds 3
     * per tick and wraps it at 420.
     */
    int textOffset = 0;
    /**
     * One row per weapon type, indexed by skill id 0 to 9 as stored in Assets.skillIds.
     */
    public static final String[][] moveDescriptions = new String[][]{
        {
            "\u6d3b\u7edc\u7b4b\u9aa8 ,\u6062\u590d\u81ea\u5df1\u7684\u751f\u547d\u503c",
            "\u8eab\u8fb9\u5982\u91d1\u949f\u5305\u56f4 ,\u63d0\u5347\u672c\u8eab\u9632\u5fa1\u529b",
            "\u72b9\u5982\u9b54\u9b3c\u9644\u8eab\uff0c\u63d0\u5347\u672c\u8eab\u653b\u51fb\u529b",
            "\u8eab\u884c\u5982\u98ce, \u6765\u53bb\u5982\u5f71, \u63d0\u5347\u672c\u8eab\u79fb\u52a8\u529b",
            "\u56e0\u6b64\u817f\u6cd5\u5feb\u81f3\u65e0\u5f71\uff0c\u6240\u4ee5\u5f97\u540d",
            "\u4ee5\u79cb\u98ce\u626b\u843d\u53f6\u4e4b\u52bf\u6a2a\u626b\u5468\u56f4",
            "\u4ee5\u67d4\u514b\u521a\uff0c\u56db\u4e24\u62e8\u5343\u65a4",
            "\u5de8\u5927\u7684\u5185\u529b\u96c6\u4e2d\u5728\u4e00\u70b9\u53d1\u51fa\uff0c\u88ab\u51fb\u4e2d\u8005\u9aa8\u67b6\u5c3d\u6563",
            "\u4e43\u5c11\u6797\u4e4b\u57fa\u672c, \u4f46\u53d8\u5316\u4e07\u5343\uff0c\u603b\u6709\u51fa\u5176\u4e0d\u610f\u4e4b\u5904",
            "\u6b64\u4e43\u62f3\u6cd5\u4e4b\u6781\u9650, \u4f20\u8bf4\u53ef\u4ee5\u6253\u7a7f\u4e00\u5207"
        },
        {
            "\u6d3b\u7edc\u7b4b\u9aa8, \u6062\u590d\u81ea\u5df1\u7684\u751f\u547d\u503c",
            "\u8eab\u8fb9\u5982\u91d1\u949f\u5305\u56f4, \u63d0\u5347\u672c\u8eab\u9632\u5fa1\u529b",
            "\u6709\u5982\u9b54\u9b3c\u9644\u8eab, \u63d0\u5347\u672c\u8eab\u653b\u51fb\u529b",
            "\u8eab\u884c\u5982\u98ce\uff0c\u6765\u53bb\u5982\u5f71\uff0c\u63d0\u5347\u672c\u8eab\u79fb\u52a8\u529b",
            "\u731b\u4e4b\u6a2a\u6325\uff0c\u65ad\u5176\u5175\u5203, \u6545\u6b64\u5f97\u540d",
            "\u770b\u4f3c\u5e73\u51e1, \u719f\u7ec3\u638c\u63e1\u540e\u4f1a\u6709\u610f\u60f3\u4e0d\u5230\u7684\u6740\u4f24",
            "\u4ee5\u534a\u6708\u578b\u5251\u6c14\u6740\u654c\u4e8e\u65e0\u5f62",
            "\u5982\u67aa\u5982\u5200\uff0c\u5982\u5f71\u968f\u884c",
            "\u4ee5\u5927\u529b\u5288\u780d\u5bf9\u624b, \u5a01\u529b\u72b9\u5982\u795e\u529b\u76f8\u52a9, \u4e0d\u53ef\u62b5\u6321",
            "\u6b64\u4e43\u5200\u6cd5\u4e4b\u6781\u9650, \u4f20\u8bf4\u53ef\u4ee5\u65a9\u65ad\u4e00\u5207"
        },
        {
            "\u6d3b\u7edc\u7b4b\u9aa8, \u6062\u590d\u81ea\u5df1\u7684\u751f\u547d\u503c",
            "\u8eab\u8fb9\u5982\u91d1\u949f\u5305\u56f4\uff0c\u63d0\u5347\u672c\u8eab\u9632\u5fa1\u529b",
            "\u6709\u5982\u9b54\u9b3c\u9644\u8eab, \u63d0\u5347\u672c\u8eab\u653b\u51fb\u529b",
            "\u8eab\u884c\u5982\u98ce, \u6765\u53bb\u5982\u5f71, \u63d0\u5347\u672c\u8eab\u79fb\u52a8\u529b",
            "\u9ad8\u901f\u65cb\u8f6c\u8df3\u8d77, \u4ee5\u6d41\u661f\u4e4b\u5f0f\u523a\u4e0b,\u6cdb\u8d77\u51b2\u51fb,\u6ce2\u53ca\u5468\u56f4",
            "\u9c7c\u8dc3\u800c\u8d77\uff0c\u53ef\u8dc3\u5343\u4eba\u4e4b\u5916,\u51fb\u4e2d\u76ee\u6807",
            "\u88ab\u51fb\u4e2d\u8005\u4eff\u4f5b\u8eab\u5165\u5730\u72f1, \u75db\u82e6\u6b32\u7edd",
            "\u8d77\u4e8e\u9f99\u5bab, \u4f20\u67aa\u51fa\u53bb\u5219\u6ce2\u6d9b\u8d77\u6bc1\u5343\u519b",
            "\u5feb\u4f3c\u95ea\u5149, \u773c\u82b1\u7f2d\u4e71, \u7834\u654c\u4e8e\u65e0\u5f62",
            "\u6b64\u4e43\u67aa\u6cd5\u4e4b\u6781\u9650, \u4f20\u8bf4\u53ef\u4ee5\u7a7f\u900f\u4e00\u5207"
        }
    };
    /**
     * One row per track 0 to 3, each with nine entries, indexed by the tier tierOffsets[i] - i*9.
     */
    public static final String[][] equipmentDescriptions = new String[][]{
        {
            "\u666e\u901a\u7684\u624b\u5957\uff0c\u9664\u4e86\u80fd\u6253\u4eba\u8fd8\u5f88\u4fdd\u6696 \u653b\u51fb\u529b30",
            "\u5370\u6709\u706b\u7130\u82b1\u7eb9\u7684\u62f3\u5957  \u653b\u51fb\u529b60",
            "\u5f62\u72b6\u72b9\u5982\u9ed1\u9f99\u5229\u722a  \u653b\u51fb\u529b105",
            "\u5f62\u72b6\u72b9\u5982\u767d\u9f99\u4e4b\u722a  \u653b\u51fb\u529b120",
            "\u5e26\u4e0a\u6b64\u7269\uff0c\u53ef\u6709\u788e\u5ca9\u4e4b\u529b  \u653b\u51fb\u529b150",
            "\u4ee5\u9ec4\u91d1\u5236\u6210\u7684\u62f3\u5957 \u653b\u51fb\u529b180",
            "\u80fd\u5438\u4eba\u9b42\u9b44\uff0c\u5f88\u662f\u53ef\u6015  \u653b\u51fb\u529b210",
            "\u72b9\u5982\u72d0\u72f8\u7684\u722a\u5b50\u822c\u950b\u5229  \u653b\u51fb\u529b225",
            "\u592a\u6781\u751f\u4e24\u4eea\uff0c\u4e24\u4eea\u751f\u56db\u8c61  \u653b\u51fb\u529b345"
        },
        {
            "\u6d6a\u4eba\u559c\u6b22\u4f7f\u7528\u7684\u5200\uff0c\u6765\u81ea\u4e1c\u6d0b \u653b\u51fb\u529b20",
            "\u5200\u8272\u6697\u7ea2\uff0c\u4e00\u95ea\u8fc7\u540e\uff0c\u8840\u5982\u6f6e\u6d8c  \u653b\u51fb\u529b40 ",
            "\u6781\u5317\u4e4b\u5bd2\u94c1\u6253\u9020\uff0c\u5982\u51b0\u6cb3\u822c\u6b7b\u5bc2  \u653b\u51fb\u529b70",
            "\u5200\u8eab\u4e0a\u7f20\u6709\u4e5d\u6761\u9f99  \u653b\u51fb\u529b80",
            "\u4ece\u4e1c\u6d0b\u5f15\u8fdb\u7684\u5200\uff0c\u5177\u6709\u5f2f\u66f2\u7684\u5203\u8eab \u653b\u51fb\u529b100",
            "\u5200\u5934\u5982\u7709\u5934\uff0c\u950b\u9510\u4e4b\u6781\u7684\u5b9d\u5200 \u653b\u51fb\u529b120",
            "\u5200\u8eab\u72b9\u5982\u534a\u5f2f\u65b0\u6708 \u653b\u51fb\u529b140",
            "\u5203\u8eab\u6781\u8584\u7684\u5feb\u5200 \u653b\u51fb\u529b170",
            "\u592a\u6781\u751f\u4e24\u4eea\uff0c\u4e24\u4eea\u751f\u56db\u8c61 \u653b\u51fb\u529b230"
        },
        {
            "\u519b\u961f\u4e2d\u968f\u5904\u53ef\u89c1\u7684\u67aa \u653b\u51fb\u529b14",
            "\u67aa\u968f\u4eba\u610f\uff0c\u6709\u5012\u6d77\u4e4b\u795e\u529b \u653b\u51fb\u529b28",
            "\u4f20\u8bf4\u4e2d\u767d\u9f99\u9a6c\u4e4b\u7231\u67aa\uff0c\u67aa\u901f\u6781\u5feb \u653b\u51fb\u529b49",
            "\u6b64\u67aa\u5982\u51e4\u821e\u4e5d\u5929\uff0c\u52a8\u6709\u98ce\u96f7\u76f8\u968f \u653b\u51fb\u529b56",
            "\u67aa\u80cc\u6709\u4e00\u6d41\u661f\u9524\uff0c\u6740\u4f24\u529b\u5f88\u5f3a \u653b\u51fb\u529b70",
            "\u5c11\u6797\u7f57\u6c49\u957f\u7528\u7684\u67aa\uff0c\u5f88\u67d4\u8f6f \u653b\u51fb\u529b84",
            "\u7528\u6842\u6797\u5343\u5e74\u7af9\u6240\u5236\uff0c\u5a01\u529b\u60ca\u4eba \u653b\u51fb\u529b98",
            "\u67aa\u5934\u652f\u51fa\u5f88\u591a\u523a\uff0c\u72b9\u5982\u72fc\u7259\u4e00\u822c \u653b\u51fb\u529b119",
            "\u592a\u6781\u751f\u4e24\u4eea\uff0c\u4e24\u4eea\u751f\u56db\u8c61 \u653b\u51fb\u529b161"
        },
        {
            "\u666e\u901a\u7684\u8863\u670d\uff0c\u6ca1\u4ec0\u4e48\u6548\u679c \u9632\u5fa1\u529b10",
            "\u7528\u8695\u5410\u7684\u4e1d\u7cbe\u5236\u800c\u6210\u7684\u888d\u5b50 \u9632\u5fa1\u529b30",
            "\u9ec4\u91d1\u6240\u94f8\uff0c\u4f46\u5374\u975e\u5e38\u7684\u8f7b  \u9632\u5fa1\u529b60",
            "\u5370\u6709\u5492\u6587\u6697\u82b1\u7684\u888d\u5b50 \u9632\u5fa1\u529b70",
            "\u5370\u6709\u9752\u9f99\u56fe\u6837\u7684\u6218\u7532 \u9632\u5fa1\u529b90",
            "\u5370\u6709\u767d\u9f99\u56fe\u6837\u7684\u6218\u7532 \u9632\u5fa1\u529b110",
            "\u5370\u6709\u9ed1\u9f99\u56fe\u6837\u7684\u6218\u7532 \u9632\u5fa1\u529b130",
            "\u5c06\u517d\u76ae\u7528\u91d1\u5c5e\u4e1d\u5de7\u5999\u8fde\u5728\u4e00\u8d77 \u9632\u5fa1\u529b160",
            "\u867d\u7136\u5f88\u8584\u4f46\u6709\u592a\u6781\u7684\u529b\u91cf \u9632\u5fa1\u529b220"
        }
    };
    /**
     * Drawn last, after the translation is undone, so it lies over the whole screen at 0,0. It is
     * skipped when null.
     */
    public Image overlayImage = null;
    /**
     * Horizontal shift of the flame strip. update steps it through 0, -5 and -10 so each 5-px clip
     * shows the next frame.
     */
    public int flameFrameX = 0;
    /**
     * Each image here starts null, is filled by one of the four load methods and is set back to
     * null by releaseImages.
     */
    public Image earnedMoneyImage = null;
    public Image digitImage = null;
    public Image coinImage = null;
    public Image portraitImage = null;
    public Image dialImage = null;
    public Image slotFrameImage = null;
    public Image nameImage = null;
    public Image pointerImage = null;
    public Image iconImage = null;
    public Image flameImage = null;
    public Image characterImage = null;
    public Image bloodBarImage = null;
    public Image backgroundImage = null;
    public Image lineImage = null;
    public Image gradientImage = null;
    public Image statusBackgroundImage = null;
    public Image rowImage = null;
    public Image itemNameImage = null;
    public Image ownedImage = null;
    public Image priceImage = null;
    public Image arrowImage = null;
    public Image arrowLeftImage = null;
    public Image arrowRightImage = null;
    public Image buyCountImage = null;
    public Image sellCountImage = null;
    public Image ownedMoneyImage = null;
    public Image numberImage = null;
    public Image frameImage = null;
    public Image highlightImage = null;
    /**
     * Offset applied to everything paint draws, except the overlay and the exit banner.
     */
    public int translateX = 0;
    public int translateY = 0;
    /**
     * Tile maps for framed boxes. A value v from 1 to 9 picks the 16x16 tile at column (v-1)%3 and
     * row (v-1)/3 of slotFrameImage, so 1, 3, 7 and 9 are corners, 2, 4, 6 and 8 are edges and 5
     * is the centre. For example, 6 is column 2, row 1.
     */
    public byte[][] slotLayoutSmall = {
        {1, 2, 2, 2, 2, 2, 3},
        {4, 5, 5, 5, 5, 5, 6},
        {7, 8, 8, 8, 8, 8, 9}
    };
    /**
     * An 11 by 8 tile panel drawn from y 30. It is the main frame of states 12, 13 and 15 to 19.
     */
    public byte[][] slotLayoutLarge = {
        {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}
    };
    /**
     * A 5 by 5 tile panel drawn behind the quantity box.
     */
    public byte[][] slotLayoutMedium = {
        {1, 2, 2, 2, 3},
        {4, 5, 5, 5, 6},
        {4, 5, 5, 5, 6},
        {4, 5, 5, 5, 6},
        {7, 8, 8, 8, 9}
    };

    /**
     * Loads the item tables from property.bin. A failed load is printed and construction still
     * completes. It then points the shared inventory at this instance's default array, so each
     * ShopScreen created resets the bag to 1000 money.
     */
    ShopScreen(GameScreen game) {
        this.playerStats = GameScreen.player;
        this.game = game;
        this.propertyFile = new PropertyFile();
        try {
            this.propertyFile.load("/Jiaoben/property.bin");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        inventory = this.defaultInventory;
    }

    /**
     * Adds quantity to the row holding itemId, or appends a new row at the end when there is none,
     * so bag order follows first arrival. System.arraycopy on an int[][] copies row references, so
     * existing counts carry over. For example, adding id 42 twice, 3 and then 2, leaves one row
     * {42, 5}.
     */
    public static void addItem(int itemId, int quantity) {
        for (int index = 0; index < inventory.length; index++) {
            if (itemId == inventory[index][0]) {
                inventory[index][1] += quantity;
                return;
            }
        }
        // One row longer than the old array. The last row is filled with the new id and count.
        int[][] expanded = new int[inventory.length + 1][2];
        System.arraycopy(inventory, 0, expanded, 0, inventory.length);
        expanded[expanded.length - 1][0] = itemId;
        expanded[expanded.length - 1][1] = quantity;
        inventory = null;
        inventory = expanded;
    }

    /**
     * Subtracts quantity from the matching row and drops the row once its count reaches 0 or
     * below, moving later rows up one place. An id not in the inventory changes nothing. For
     * example, {{1,500},{42,1},{45,2}} minus one id 42 becomes {{1,500},{45,2}}.
     */
    public static void removeItem(int itemId, int quantity) {
        for (int index = 0; index < inventory.length; index++) {
            if (itemId == inventory[index][0]) {
                inventory[index][1] -= quantity;
                if (inventory[index][1] <= 0) {
                    int[][] old = new int[inventory.length][2];
                    System.arraycopy(inventory, 0, old, 0, inventory.length);
                    inventory = null;
                    // The two copies skip the row at index: old[0..index) keeps its place and
                    // old(index..end) moves one slot left.
                    inventory = new int[old.length - 1][2];
                    System.arraycopy(old, 0, inventory, 0, index);
                    System.arraycopy(old, index + 1, inventory, index, old.length - (index + 1));
                }
                return;
            }
        }
    }

    /**
     * Draws one frame for the current screenState. During the exit transition only the banner
     * appears. Otherwise everything is drawn through translateX/translateY, with the
     * notEnoughMoney message and the overlay on top. Case 14 also advances the fade, so that state
     * moves once per paint rather than once per update.
     */
    public final void paint(Graphics graphics) {
        if (transitioning) {
            graphics.setColor(0);
            // Black full screen, then the bar image revealed from its top. The clip height is
            // animTimer * 6, so tick 10 shows 60 rows.
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(Assets.daoImage, daoX, daoY, 0);
            graphics.setClip(barX, barY, 93, animTimer * 6);
            graphics.drawImage(Assets.qiannianImage, barX, barY, 0);
        } else {
            graphics.translate(translateX, translateY);
            // setColor uses the low 24 bits, so -1 is white.
            graphics.setColor(-1);
            graphics.setFont(Assets.font);
            switch (GameScreen.screenState) {
                case 12: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.backgroundImage, 0, 0, 0);
                    // The left part is the background as loaded. From x 87 its mirror image is
                    // drawn, so the panel is symmetric.
                    drawMirroredImage(graphics, this.backgroundImage, 87, 0, 0);
                    for (int row = 0; row < this.slotLayoutLarge.length; row++) {
                        for (int col = 0; col < this.slotLayoutLarge[0].length; col++) {
                            graphics.setClip(col * 16, 30 + row * 16, 16, 16);
                            // Each 16x16 cell is clipped, and the sheet is shifted so that the
                            // chosen tile lands in it. For value 5 at row 1, col 1 the sheet goes
                            // to 16-16, 16-16+30 = 0, 30, which puts its tile (1,1) on the cell at
                            // 16, 46.
                            graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutLarge[row][col] - 1) % 3 * 16, row * 16 - (this.slotLayoutLarge[row][col] - 1) / 3 * 16 + 30, 0);
                        }
                    }
                    // Text mode 1 shows the game's text lines scrolling upward inside a 170x110
                    // clip. Any other mode shows the upgrade and item page.
                    if (this.game.textMode == 1) {
                        graphics.setClip(3, 40, 170, 110);
                        for (int line = 0; line < this.game.textLines.size(); line++) {
                            GraphicsUtil.drawOutlinedText(line == 0 || line == this.game.textLines.size() - 1 ? graphics : graphics, (String) this.game.textLines.elementAt(line), 0, -1, Assets.font, 88, 130 - this.scrollY + line * GraphicsUtil.lineHeight, 17);
                        }
                        this.scrollY += 2;
                        // Once the last line has scrolled past textHeight, the text restarts just
                        // below the clip.
                        if (this.scrollY > this.game.textHeight) {
                            this.scrollY = -10;
                        }
                    } else {
                        for (int row = 0; row < this.slotLayoutSmall.length; row++) {
                            for (int col = 0; col < this.slotLayoutSmall[0].length; col++) {
                                graphics.setClip(col * 16 + 35, row * 16 + 52 - 35, 16, 16);
                                graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutSmall[row][col] - 1) % 3 * 16 + 35, row * 16 - (this.slotLayoutSmall[row][col] - 1) / 3 * 16 + 52 - 35, 0);
                            }
                        }
                        graphics.setClip(50, 30, 64, 16);
                        graphics.drawImage(this.iconImage, 50, 30, 0);
                        graphics.setClip(114, 30, 16, 16);
                        graphics.drawImage(this.iconImage, 34, 30, 0);
                        graphics.setClip(53 + this.selectedIndex * 16 - 3, 30, 16, 16);
                        // Highlights the selected column's icon by drawing a second row of the
                        // icon strip into a 16-px clip that moves 16 px per column.
                        graphics.drawImage(this.iconImage, this.selectedIndex <= 3 ? 50 : 34, 14, 0);
                        graphics.setClip(41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 8, 13);
                        graphics.drawImage(this.arrowImage, 41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 0);
                        graphics.setClip(134 + (this.frameCounter % 2 > 0 ? 1 : 0), 31, 8, 13);
                        graphics.drawImage(this.arrowImage, 126 + (this.frameCounter % 2 > 0 ? 1 : 0), 18, 0);
                        // Columns 0 to 3 show the current equipment name of that track. Column 4
                        // lists three items starting at labels[pageStart + 3], with prices.
                        if (this.selectedIndex < 4) {
                            graphics.setClip(48, 60, 96, 50);
                            drawOutlinedText(graphics, this.propertyFile.names[this.tierOffsets[this.selectedIndex]], 48, 60, 0);
                        } else {
                            graphics.setClip(0, 0, 240, 320);
                            drawShadowText(graphics, "\u79d8\u7c4d\u540d\u79f0", 30, 60, 0);
                            drawShadowText(graphics, "\u4ef7\u683c", 125, 60, 0);
                            int page = this.pageStart;
                            int rowOffset = 0;
                            // Shows property entries pageStart+3 to pageStart+5. pageStart stops
                            // at 19, so the lowest row reaches entry 24.
                            while (rowOffset < 3) {
                                drawOutlinedText(graphics, this.propertyFile.labels[page + 3], 30, 115 + rowOffset * 20 - 35, 0);
                                drawOutlinedText(graphics, String.valueOf(this.propertyFile.prices[page + 3]), 125, 115 + rowOffset * 20 - 35, 0);
                                ++rowOffset;
                                ++page;
                            }
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(this.coinImage, 55, 195, 0);
                        graphics.setClip(75, 196, 8, 11);
                        // Six 8-px digits of the money, most significant first. Each digit d
                        // shifts the digit strip left by d*8 so the clip shows that glyph. For
                        // example, 1000 draws 0, 0, 1, 0, 0, 0, and money of a million or more
                        // gives a first digit above 9.
                        graphics.drawImage(this.digitImage, 75 - ShopScreen.inventory[0][1] / 100000 * 8, 196, 0);
                        graphics.setClip(83, 196, 8, 11);
                        graphics.drawImage(this.digitImage, 83 - ShopScreen.inventory[0][1] % 100000 / 10000 * 8, 196, 0);
                        graphics.setClip(91, 196, 8, 11);
                        graphics.drawImage(this.digitImage, 91 - ShopScreen.inventory[0][1] % 10000 / 1000 * 8, 196, 0);
                        graphics.setClip(99, 196, 8, 11);
                        graphics.drawImage(this.digitImage, 99 - ShopScreen.inventory[0][1] % 1000 / 100 * 8, 196, 0);
                        graphics.setClip(107, 196, 8, 11);
                        graphics.drawImage(this.digitImage, 107 - ShopScreen.inventory[0][1] % 100 / 10 * 8, 196, 0);
                        graphics.setClip(115, 196, 8, 11);
                        graphics.drawImage(this.digitImage, 115 - ShopScreen.inventory[0][1] % 10 * 8, 196, 0);
                        graphics.setClip(2, 194, 25, 13);
                        graphics.drawImage(this.rowImage, 2, 194, 0);
                        graphics.setClip(151, 194, 25, 13);
                        // The right clip draws the image 13 px higher than the left one, so it
                        // shows the strip's second 13-px row.
                        graphics.drawImage(this.rowImage, 151, 181, 0);
                        if (this.selectedIndex < 4) {
                            if (this.menuActive && !this.actionPending) {
                                graphics.setClip(0, 0, 240, 320);
                                // The upgrade cost is 1000 times the next tier number, that is
                                // tier tierOffsets[i] - i*9 plus 1. For example, tierOffsets[2] =
                                // 20 is tier 2 and shows 3000.
                                drawHighlightText(graphics, "\u5347\u7ea7\u9700\u8981" + (1000 * (this.tierOffsets[this.selectedIndex] - this.selectedIndex * 9 + 1)) + "\u4e24", 80, 125, 17);
                            }
                        } else if (this.menuActive && !this.actionPending) {
                            graphics.setClip(0, 0, 240, 320);
                            // The pointer follows subSelectedIndex in 20-px steps, level with the
                            // three list rows.
                            graphics.drawImage(this.pointerImage, 15, 118 + this.subSelectedIndex * 20 - 35, 0);
                        }
                        // Each result message is drawn only while its flag is set; update clears
                        // the flags ten ticks after the action.
                        if (this.upgradeSucceeded) {
                            graphics.setClip(0, 0, 240, 320);
                            drawHighlightText(graphics, "\u5347\u7ea7\u6210\u529f", 80, 125, 17);
                        }
                        if (this.levelFull) {
                            graphics.setClip(0, 0, 240, 320);
                            drawHighlightText(graphics, "\u7ea7\u522b\u5df2\u6ee1", 80, 125, 17);
                        }
                        if (this.upgradeFailed) {
                            graphics.setClip(0, 0, 240, 320);
                            drawHighlightText(graphics, "\u5347\u7ea7\u5931\u8d25", 80, 125, 17);
                        }
                        if (this.alreadyOwned) {
                            graphics.setClip(0, 0, 240, 320);
                            drawHighlightText(graphics, "\u8d2d\u4e70\u6210\u529f", 80, 160, 17);
                        }
                    }
                    // Both corner rows are drawn again after either branch, so they stay visible
                    // over the scrolling text.
                    graphics.setClip(2, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 2, 194, 0);
                    graphics.setClip(151, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 151, 181, 0);
                    break;
                }
                case 13: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.backgroundImage, 0, 0, 0);
                    drawMirroredImage(graphics, this.backgroundImage, 87, 0, 0);
                    for (int row = 0; row < this.slotLayoutLarge.length; row++) {
                        for (int col = 0; col < this.slotLayoutLarge[0].length; col++) {
                            graphics.setClip(col * 16, 30 + row * 16, 16, 16);
                            graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutLarge[row][col] - 1) % 3 * 16, row * 16 - (this.slotLayoutLarge[row][col] - 1) / 3 * 16 + 30, 0);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Buy mode here lists property entries 0 to 2 whatever pageStart is. Sell mode
                    // lists filteredInventory.
                    if (GameScreen.buyMode) {
                        graphics.setColor(-1);
                        graphics.drawImage(this.itemNameImage, 25, 50, 0);
                        graphics.drawImage(this.priceImage, 90, 50, 0);
                        graphics.drawImage(this.ownedImage, 130, 50, 0);
                        graphics.drawImage(this.pointerImage, 5, this.selectedIndex * 18 + 75, 0);
                        graphics.setClip(0, 0, 500, 500);
                        int index = 0;
                        for (int row = 0; row < 3; row++) {
                            drawOutlinedText(graphics, this.propertyFile.labels[index], 25, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + this.propertyFile.prices[index], 90, 70 + row * 20, 0);
                            // getItemCount adds 42, so entry 0 shows how many of id 42 are owned.
                            drawOutlinedText(graphics, "" + ShopScreen.getItemCount(index), 130, 70 + row * 20, 0);
                            ++index;
                        }
                        // With no quantity box open, the frame below shows the life gain of the
                        // highlighted entry.
                        if (!this.menuActive) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.frameImage, 37, 155, 0);
                            graphics.setClip(0, 0, 240, 320);
                            switch (this.selectedIndex) {
                                case 0: {
                                    // Life gain preview is maxHealth*10/100 + 10 for entry 0, with
                                    // the *20 and *30 forms for entries 1 and 2. For example,
                                    // maxHealth 200 gives 30, 60 and 90. The same values are applied
                                    // when the item is used.
                                    drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 10 / 100 + 10), 60, 160, 0);
                                    break;
                                }
                                case 1: {
                                    drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 20 / 100 + 20), 60, 160, 0);
                                    break;
                                }
                                case 2: {
                                    drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 30 / 100 + 30), 60, 160, 0);
                                }
                            }
                        }
                        if (this.menuActive && !this.actionPending) {
                            // Quantity box, shown only while the menu is open and no result is
                            // pending.
                            for (int row = 0; row < this.slotLayoutMedium.length; row++) {
                                for (int col = 0; col < this.slotLayoutMedium[0].length; col++) {
                                    graphics.setClip(col * 16 - 5, row * 16 + 138 - 19, 16, 16);
                                    graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutMedium[row][col] - 1) % 3 * 16 - 5, row * 16 - (this.slotLayoutMedium[row][col] - 1) / 3 * 16 + 138 - 19, 0);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.buyCountImage, 12, 131, 0);
                            graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
                            drawOutlinedText(graphics, "" + this.quantity, 35, 141, 17);
                            graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
                            graphics.drawImage(this.ownedMoneyImage, 12, 161, 0);
                            // The total cost is the unit price times quantity. handleKey only
                            // raises quantity while this total stays within the money.
                            drawOutlinedText(graphics, "" + (this.propertyFile.prices[this.pageStart + this.selectedIndex] * this.quantity), 35, 171, 17);
                        }
                        graphics.setColor(-1);
                    } else if (GameScreen.sellMode) {
                        graphics.setColor(-1);
                        graphics.drawImage(this.itemNameImage, 20, 50, 0);
                        graphics.drawImage(this.priceImage, 100, 50, 0);
                        graphics.drawImage(this.ownedImage, 138, 50, 0);
                        graphics.setClip(0, 0, 176, 208);
                        int index = this.pageStart;
                        // Stops at three rows or at the end of the sell list, whichever comes
                        // first. Sell rows hold bag ids: ids below 42 are equipment, record
                        // id - 6, and the others property index id - 42.
                        for (int row = 0; row < 3 && row + this.pageStart < this.filteredInventory.length; row++) {
                            drawOutlinedText(graphics, this.filteredInventory[index][0] < 42 ? this.propertyFile.names[this.filteredInventory[index][0] - 6] : this.propertyFile.labels[this.filteredInventory[index][0] - 6 - 36], 14, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + ((this.filteredInventory[index][0] < 42 ? this.propertyFile.records[this.filteredInventory[index][0] - 6][0] : this.propertyFile.prices[this.filteredInventory[index][0] - 6 - 36]) / 5), 105, 70 + row * 20, 0);
                            // Passing id - 42 makes getItemCount look up the id itself, so
                            // equipment rows below 42 are counted too.
                            drawOutlinedText(graphics, "" + ShopScreen.getItemCount(this.filteredInventory[index][0] - 6 - 36), 143, 70 + row * 20, 0);
                            ++index;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(this.pointerImage, 2, this.selectedIndex * 18 + 75, 0);
                        if (this.menuActive && !this.actionPending) {
                            for (int row = 0; row < this.slotLayoutMedium.length; row++) {
                                for (int col = 0; col < this.slotLayoutMedium[0].length; col++) {
                                    graphics.setClip(col * 16 - 5, row * 16 + 138 - 19, 16, 16);
                                    graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutMedium[row][col] - 1) % 3 * 16 - 5, row * 16 - (this.slotLayoutMedium[row][col] - 1) / 3 * 16 + 138 - 19, 0);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.sellCountImage, 12, 131, 0);
                            graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
                            drawOutlinedText(graphics, "" + this.quantity, 35, 141, 17);
                            graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
                            graphics.drawImage(this.earnedMoneyImage, 12, 161, 0);
                            // The amount shown is the unit value times quantity, divided by 5.
                            drawOutlinedText(graphics, "" + ((this.filteredInventory[this.pageStart + this.selectedIndex][0] < 42 ? this.propertyFile.records[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6][0] : this.propertyFile.prices[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36]) * this.quantity / 5), 35, 171, 17);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.coinImage, 55, 195, 0);
                    graphics.setClip(75, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 75 - ShopScreen.inventory[0][1] / 100000 * 8, 196, 0);
                    graphics.setClip(83, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 83 - ShopScreen.inventory[0][1] % 100000 / 10000 * 8, 196, 0);
                    graphics.setClip(91, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 91 - ShopScreen.inventory[0][1] % 10000 / 1000 * 8, 196, 0);
                    graphics.setClip(99, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 99 - ShopScreen.inventory[0][1] % 1000 / 100 * 8, 196, 0);
                    graphics.setClip(107, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 107 - ShopScreen.inventory[0][1] % 100 / 10 * 8, 196, 0);
                    graphics.setClip(115, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 115 - ShopScreen.inventory[0][1] % 10 * 8, 196, 0);
                    graphics.setClip(2, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 2, 194, 0);
                    graphics.setClip(151, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 151, 181, 0);
                    if (this.upgradeSucceeded) {
                        graphics.setClip(0, 0, 240, 320);
                        drawHighlightText(graphics, "\u4ea4\u6613\u6210\u529f", 80, 160, 17);
                    }
                    if (this.sellSucceeded) {
                        graphics.setClip(0, 0, 240, 320);
                        drawHighlightText(graphics, "\u51fa\u552e\u6210\u529f", 80, 160, 17);
                    }
                    break;
                }
                case 14: {
                    this.game.fadeX = this.game.fadeX + 5;
                    this.game.fadeY = this.game.fadeY + 5;
                    if (this.game.fadeY >= 160) {
                        this.game.fadeY = 160;
                    }
                    // fadeX and fadeY grow by 5 per paint. The frame where fadeX/5 is 8 frees the
                    // images, and the frame where it is 15 reloads the level. The state returns to
                    // 0 only once fadeX reaches 120 and fadeY sits at its cap of 160.
                    switch (this.game.fadeX / 5) {
                        case 8: {
                            this.releaseImages();
                            break;
                        }
                        case 15: {
                            this.game.refreshLevel();
                        }
                    }
                    if (this.game.fadeX < 120 || this.game.fadeY < 160) break;
                    GameScreen.screenState = 0;
                    this.fadingOut = false;
                    this.fadeDone = true;
                    break;
                }
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.backgroundImage, 0, 0, 0);
                    drawMirroredImage(graphics, this.backgroundImage, 87, 0, 0);
                    for (int row = 0; row < this.slotLayoutLarge.length; row++) {
                        for (int col = 0; col < this.slotLayoutLarge[0].length; col++) {
                            graphics.setClip(col * 16, 30 + row * 16, 16, 16);
                            graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutLarge[row][col] - 1) % 3 * 16, row * 16 - (this.slotLayoutLarge[row][col] - 1) / 3 * 16 + 30, 0);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Buy mode in states 15 to 19 lists only entries of this state's shop, through
                    // filteredItemIndexes. refreshFilteredItems must run before this draws.
                    if (GameScreen.buyMode) {
                        graphics.setColor(-1);
                        graphics.drawImage(this.itemNameImage, 25, 50, 0);
                        graphics.drawImage(this.priceImage, 90, 50, 0);
                        graphics.drawImage(this.ownedImage, 130, 50, 0);
                        graphics.drawImage(this.pointerImage, 8, this.selectedIndex * 18 + 75, 0);
                        graphics.setClip(0, 0, 500, 500);
                        int index = this.pageStart;
                        int row = 0;
                        // Stops after three rows or at the end of the filtered list.
                        while (row < 3 && index < this.filteredItemIndexes.length) {
                            drawOutlinedText(graphics, this.propertyFile.labels[this.filteredItemIndexes[index]], 35, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + this.propertyFile.prices[this.filteredItemIndexes[index]], 90, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + ShopScreen.getItemCount(this.filteredItemIndexes[index]), 130, 70 + row * 20, 0);
                            ++index;
                            ++row;
                        }
                        if (this.menuActive && !this.actionPending) {
                            for (int row2 = 0; row2 < this.slotLayoutMedium.length; row2++) {
                                for (int col = 0; col < this.slotLayoutMedium[0].length; col++) {
                                    graphics.setClip(col * 16 - 5, row2 * 16 + 138 - 19, 16, 16);
                                    graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutMedium[row2][col] - 1) % 3 * 16 - 5, row2 * 16 - (this.slotLayoutMedium[row2][col] - 1) / 3 * 16 + 138 - 19, 0);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.buyCountImage, 12, 131, 0);
                            graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
                            drawOutlinedText(graphics, "" + this.quantity, 35, 141, 17);
                            graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
                            graphics.drawImage(this.ownedMoneyImage, 12, 161, 0);
                            // The cost uses the price of the filtered entry under the cursor,
                            // times quantity.
                            drawOutlinedText(graphics, "" + (this.propertyFile.prices[this.filteredItemIndexes[this.pageStart + this.selectedIndex]] * this.quantity), 35, 171, 17);
                        }
                        graphics.setColor(-1);
                    } else if (GameScreen.sellMode) {
                        graphics.setColor(-1);
                        graphics.drawImage(this.itemNameImage, 20, 50, 0);
                        graphics.drawImage(this.priceImage, 100, 50, 0);
                        graphics.drawImage(this.ownedImage, 138, 50, 0);
                        graphics.setClip(0, 0, 176, 208);
                        int index = this.pageStart;
                        // The sell list is drawn the same way as in state 13, from the same
                        // filteredInventory.
                        for (int row = 0; row < 3 && row + this.pageStart < this.filteredInventory.length; row++) {
                            drawOutlinedText(graphics, this.filteredInventory[index][0] < 42 ? this.propertyFile.names[this.filteredInventory[index][0] - 6] : this.propertyFile.labels[this.filteredInventory[index][0] - 6 - 36], 14, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + ((this.filteredInventory[index][0] < 42 ? this.propertyFile.records[this.filteredInventory[index][0] - 6][0] : this.propertyFile.prices[this.filteredInventory[index][0] - 6 - 36]) / 5), 105, 70 + row * 20, 0);
                            drawOutlinedText(graphics, "" + ShopScreen.getItemCount(this.filteredInventory[index][0] - 6 - 36), 143, 70 + row * 20, 0);
                            ++index;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(this.pointerImage, 2, this.selectedIndex * 18 + 75, 0);
                        if (this.menuActive && !this.actionPending) {
                            for (int row = 0; row < this.slotLayoutMedium.length; row++) {
                                for (int col = 0; col < this.slotLayoutMedium[0].length; col++) {
                                    graphics.setClip(col * 16 - 5, row * 16 + 138 - 19, 16, 16);
                                    graphics.drawImage(this.slotFrameImage, col * 16 - (this.slotLayoutMedium[row][col] - 1) % 3 * 16 - 5, row * 16 - (this.slotLayoutMedium[row][col] - 1) / 3 * 16 + 138 - 19, 0);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.sellCountImage, 12, 131, 0);
                            graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
                            drawOutlinedText(graphics, "" + this.quantity, 35, 141, 17);
                            graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
                            graphics.drawImage(this.earnedMoneyImage, 12, 161, 0);
                            drawOutlinedText(graphics, "" + ((this.filteredInventory[this.pageStart + this.selectedIndex][0] < 42 ? this.propertyFile.records[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6][0] : this.propertyFile.prices[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36]) * this.quantity / 5), 35, 171, 17);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.coinImage, 55, 195, 0);
                    graphics.setClip(75, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 75 - ShopScreen.inventory[0][1] / 100000 * 8, 196, 0);
                    graphics.setClip(83, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 83 - ShopScreen.inventory[0][1] % 100000 / 10000 * 8, 196, 0);
                    graphics.setClip(91, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 91 - ShopScreen.inventory[0][1] % 10000 / 1000 * 8, 196, 0);
                    graphics.setClip(99, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 99 - ShopScreen.inventory[0][1] % 1000 / 100 * 8, 196, 0);
                    graphics.setClip(107, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 107 - ShopScreen.inventory[0][1] % 100 / 10 * 8, 196, 0);
                    graphics.setClip(115, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 115 - ShopScreen.inventory[0][1] % 10 * 8, 196, 0);
                    if (this.upgradeSucceeded) {
                        graphics.setClip(0, 0, 240, 320);
                        drawHighlightText(graphics, "\u4ea4\u6613\u6210\u529f", 80, 160, 17);
                    }
                    if (this.sellSucceeded) {
                        graphics.setClip(0, 0, 240, 320);
                        drawHighlightText(graphics, "\u51fa\u552e\u6210\u529f", 80, 160, 17);
                    }
                    graphics.setClip(2, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 2, 194, 0);
                    graphics.setClip(151, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 151, 181, 0);
                    break;
                }
                // Status page: stats and flames at the top, tab icons on the left, money at the
                // bottom, and the selected tab's content at the right.
                case 50: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.statusBackgroundImage, 0, 0, 0);
                    // Each 1-px strip from y 193 to 208 is drawn 2 px above its clip, so all
                    // sixteen strips show image row 2 and fill the band with that one row.
                    for (int i = 0; i <= 15; ++i) {
                        graphics.setClip(0, 193 + i, 176, 1);
                        graphics.drawImage(this.gradientImage, 0, 191 + i, 0);
                    }
                    graphics.setClip(2, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 2, 194, 0);
                    graphics.setClip(151, 194, 25, 13);
                    graphics.drawImage(this.rowImage, 151, 181, 0);
                    graphics.setClip(0, 2, 32, 32);
                    graphics.drawImage(this.portraitImage, 0, 2, 0);
                    graphics.setClip(27, 5, 12, 16);
                    graphics.drawImage(this.characterImage, 27, 5, 0);
                    graphics.setClip(34, 17, 13, 16);
                    graphics.drawImage(this.characterImage, 22, 17, 0);
                    graphics.setClip(50, 4, 13, 16);
                    graphics.drawImage(this.characterImage, 50, -44, 0);
                    // Levels below 10 draw one 5-px digit at x 74. From 10 on, two digits are
                    // drawn at 70 and 75, from level/10 and level%10.
                    if (this.playerStats.level < 10) {
                        graphics.setClip(74, 9, 5, 7);
                        graphics.drawImage(this.numberImage, 74 - this.playerStats.level % 10 * 5, 9, 0);
                    } else {
                        graphics.setClip(70, 9, 5, 7);
                        graphics.drawImage(this.numberImage, 70 - this.playerStats.level / 10 * 5, 9, 0);
                        graphics.setClip(75, 9, 5, 7);
                        graphics.drawImage(this.numberImage, 75 - this.playerStats.level % 10 * 5, 9, 0);
                    }
                    graphics.setClip(102, 4, 13, 16);
                    graphics.drawImage(this.characterImage, 102, -12, 0);
                    graphics.setClip(119, 10, 5, 7);
                    // baseAttackPower and baseDefensePower draw three digits each (hundreds, tens, units). The
                    // hundreds digit is value/100, so values of 1000 or more put a digit above 9
                    // in that cell.
                    graphics.drawImage(this.numberImage, 119 - this.playerStats.baseAttackPower / 100 * 5, 10, 0);
                    graphics.setClip(124, 10, 5, 7);
                    graphics.drawImage(this.numberImage, 124 - this.playerStats.baseAttackPower % 100 / 10 * 5, 10, 0);
                    graphics.setClip(129, 10, 5, 7);
                    graphics.drawImage(this.numberImage, 129 - this.playerStats.baseAttackPower % 10 * 5, 10, 0);
                    graphics.setClip(102, 19, 13, 16);
                    graphics.drawImage(this.characterImage, 102, -13, 0);
                    graphics.setClip(119, 25, 5, 7);
                    graphics.drawImage(this.numberImage, 119 - this.playerStats.baseDefensePower / 100 * 5, 25, 0);
                    graphics.setClip(124, 25, 5, 7);
                    graphics.drawImage(this.numberImage, 124 - this.playerStats.baseDefensePower % 100 / 10 * 5, 25, 0);
                    graphics.setClip(129, 25, 5, 7);
                    graphics.drawImage(this.numberImage, 129 - this.playerStats.baseDefensePower % 10 * 5, 25, 0);
                    graphics.setClip(13, 40, 25, 16);
                    graphics.drawImage(this.characterImage, 13, -24, 0);
                    graphics.setClip(13, 60, 25, 16);
                    graphics.drawImage(this.characterImage, 13, -20, 0);
                    graphics.setClip(70, 40, 80, 70);
                    // Names of the equipped weapon's current tier and of the armour's current
                    // tier.
                    drawOutlinedText(graphics, this.propertyFile.names[this.tierOffsets[Assets.weaponType]], 74, 39, 0);
                    drawOutlinedText(graphics, this.propertyFile.names[this.tierOffsets[3]], 74, 58, 0);
                    graphics.setClip(50, 18, 5, 7);
                    // Health and maxHealth each show only their last three digits, through % 1000,
                    // at 5 px per glyph.
                    graphics.drawImage(this.numberImage, 50 - this.playerStats.health % 1000 / 100 * 5, 18, 0);
                    graphics.setClip(55, 18, 5, 7);
                    graphics.drawImage(this.numberImage, 55 - this.playerStats.health % 100 / 10 * 5, 18, 0);
                    graphics.setClip(60, 18, 5, 7);
                    graphics.drawImage(this.numberImage, 60 - this.playerStats.health % 10 * 5, 18, 0);
                    graphics.setClip(65, 18, 5, 7);
                    // Fixed cell at x 10 of the number strip, drawn between the health and maxHealth
                    // numbers.
                    graphics.drawImage(this.numberImage, 10, 18, 0);
                    graphics.setClip(70, 18, 5, 7);
                    graphics.drawImage(this.numberImage, 70 - this.playerStats.maxHealth % 1000 / 100 * 5, 18, 0);
                    graphics.setClip(75, 18, 5, 7);
                    graphics.drawImage(this.numberImage, 75 - this.playerStats.maxHealth % 100 / 10 * 5, 18, 0);
                    graphics.setClip(80, 18, 5, 7);
                    graphics.drawImage(this.numberImage, 80 - this.playerStats.maxHealth % 10 * 5, 18, 0);
                    // The three bar layers share one 50x5 clip. Each is drawn with a different
                    // vertical offset so a different 5-px row of the image fills the clip.
                    graphics.setClip(48, 26, 50, 5);
                    graphics.drawImage(this.bloodBarImage, 48, 16, 0);
                    graphics.drawImage(this.bloodBarImage, 48, 21, 0);
                    // Shifts the bar left by its empty share of a 50-px width. For example, maxHealth
                    // 100 and health 60 give 5000/100*40/100 = 20 px. maxHealth must be nonzero, and
                    // with integer division 5000/maxHealth loses precision once maxHealth exceeds 50.
                    graphics.drawImage(this.bloodBarImage, 48 - 5000 / this.playerStats.maxHealth * (this.playerStats.maxHealth - this.playerStats.health) / 100, 26, 0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(this.dialImage, 138, 3, 0);
                    graphics.setClip(154, 0, 5, 7);
                    // Eight flame sprites share flameFrameX, which update() steps through 0, -5 and -10
                    // to animate them.
                    graphics.drawImage(this.flameImage, 154 + this.flameFrameX, 0, 0);
                    graphics.setClip(142, 5, 5, 7);
                    graphics.drawImage(this.flameImage, 142 + this.flameFrameX, 5, 0);
                    graphics.setClip(138, 17, 5, 7);
                    graphics.drawImage(this.flameImage, 138 + this.flameFrameX, 17, 0);
                    graphics.setClip(143, 28, 5, 7);
                    graphics.drawImage(this.flameImage, 143 + this.flameFrameX, 28, 0);
                    graphics.setClip(154, 33, 5, 7);
                    graphics.drawImage(this.flameImage, 154 + this.flameFrameX, 33, 0);
                    graphics.setClip(165, 28, 5, 7);
                    graphics.drawImage(this.flameImage, 165 + this.flameFrameX, 28, 0);
                    graphics.setClip(170, 17, 5, 7);
                    graphics.drawImage(this.flameImage, 170 + this.flameFrameX, 17, 0);
                    graphics.setClip(166, 5, 5, 7);
                    graphics.drawImage(this.flameImage, 166 + this.flameFrameX, 5, 0);
                    graphics.setClip(13, 88, 32, 16);
                    graphics.drawImage(this.iconImage, 13, 88, 0);
                    graphics.setClip(13, 105, 32, 16);
                    graphics.drawImage(this.iconImage, -19, 105, 0);
                    graphics.setClip(13, 122, 32, 16);
                    graphics.drawImage(this.iconImage, -51, 122, 0);
                    // Tabs sit two per row on three rows, at y 88, 105 and 122. The highlight clip
                    // moves 16 px per tab within its row. For example, tab 3 is on the second row
                    // at x 13 + 48 - 32 = 29.
                    if (this.categoryIndex < 2) {
                        graphics.setClip(13 + this.categoryIndex * 16, 88, 16, 16);
                        graphics.drawImage(this.iconImage, 13, 72, 0);
                    } else if (this.categoryIndex < 4) {
                        graphics.setClip(13 + this.categoryIndex * 16 - 32, 105, 16, 16);
                        graphics.drawImage(this.iconImage, -19, 89, 0);
                    } else {
                        graphics.setClip(13 + this.categoryIndex * 16 - 64, 122, 16, 16);
                        graphics.drawImage(this.iconImage, -51, 106, 0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setClip(3 + (this.frameCounter % 2 > 0 ? 0 : 1), 106, 8, 13);
                    graphics.drawImage(this.arrowImage, 3 + (this.frameCounter % 2 > 0 ? 0 : 1), 106, 0);
                    graphics.setClip(48 + (this.frameCounter % 2 > 0 ? 1 : 0), 106, 8, 13);
                    graphics.drawImage(this.arrowImage, 40 + (this.frameCounter % 2 > 0 ? 1 : 0), 93, 0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(this.coinImage, 50, 195, 0);
                    graphics.setClip(70, 196, 8, 11);
                    // Same six-digit money display as the shop pages, moved 5 px left.
                    graphics.drawImage(this.digitImage, 70 - ShopScreen.inventory[0][1] / 100000 * 8, 196, 0);
                    graphics.setClip(78, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 78 - ShopScreen.inventory[0][1] % 100000 / 10000 * 8, 196, 0);
                    graphics.setClip(86, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 86 - ShopScreen.inventory[0][1] % 10000 / 1000 * 8, 196, 0);
                    graphics.setClip(94, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 94 - ShopScreen.inventory[0][1] % 1000 / 100 * 8, 196, 0);
                    graphics.setClip(102, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 102 - ShopScreen.inventory[0][1] % 100 / 10 * 8, 196, 0);
                    graphics.setClip(110, 196, 8, 11);
                    graphics.drawImage(this.digitImage, 110 - ShopScreen.inventory[0][1] % 10 * 8, 196, 0);
                    // Tabs 0 to 3 show the track's current name and its description scrolling in
                    // from x 180.
                    if (this.categoryIndex < 4) {
                        graphics.setClip(74, 0, 80, 320);
                        drawOutlinedText(graphics, this.propertyFile.names[this.tierOffsets[this.categoryIndex]], 74, 92, 0);
                        graphics.setClip(0, 0, 240, 320);
                        drawOutlinedText(graphics, equipmentDescriptions[this.categoryIndex][this.tierOffsets[this.categoryIndex] - this.categoryIndex * 9], 180 - this.textOffset, 155, 0);
                    }
                    // Equip box for the three weapon tabs, shown while the menu is open.
                    if ((this.categoryIndex == 0 || this.categoryIndex == 1 || this.categoryIndex == 2) && this.menuActive) {
                        switch (this.equipStep) {
                            case 0: {
                                graphics.setClip(52 + this.offsetX, 144 + this.offsetY, 35, 3);
                                graphics.drawImage(this.lineImage, 52 + this.offsetX, 144 + this.offsetY, 0);
                                graphics.setClip(52 + this.offsetX, 147 + this.offsetY, 35, 39);
                                graphics.drawImage(this.highlightImage, 52 + this.offsetX, 147 + this.offsetY, 0);
                                graphics.setClip(52 + this.offsetX, 186 + this.offsetY, 35, 3);
                                graphics.drawImage(this.lineImage, 52 + this.offsetX, 183 + this.offsetY, 0);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(this.pointerImage, 38 + this.offsetX, 152 + this.equipCursor * 16 + this.offsetY, 0);
                                graphics.setClip(58 + this.offsetX, 150 + this.offsetY, 28, 16);
                                // The two name labels show image rows 80 and 64 of the strip,
                                // through clips at 150 and 165.
                                graphics.drawImage(this.nameImage, 58 + this.offsetX, 70 + this.offsetY, 0);
                                graphics.setClip(58 + this.offsetX, 165 + this.offsetY, 28, 16);
                                graphics.drawImage(this.nameImage, 58 + this.offsetX, 101 + this.offsetY, 0);
                                break;
                            }
                            case 1: {
                                if (!this.itemUsed) break;
                                graphics.setClip(0, 0, 240, 320);
                                drawHighlightText(graphics, "\u88c5\u5907\u6210\u529f", 74, 120, 0);
                                break;
                            }
                        }
                    }
                    // Lists up to two rows starting at inventory[pageStart + 1], skipping money,
                    // and never more than inventory.length - 1 rows. Ids below 6 take their name
                    // from keys and the rest from labels[id - 42]. Counts show two digits, so 123
                    // reads as 23.
                    if (this.categoryIndex == 4) {
                        int invIndex = this.pageStart + 1;
                        for (int i = 0; i < 2 && i < ShopScreen.inventory.length - 1; ++i) {
                            graphics.setClip(0, 0, 240, 320);
                            if (ShopScreen.inventory[invIndex][0] < 6) {
                                drawOutlinedText(graphics, this.propertyFile.keys[ShopScreen.inventory[invIndex][0]], 70, 92 + i * 20, 0);
                            } else {
                                drawOutlinedText(graphics, this.propertyFile.labels[ShopScreen.inventory[invIndex][0] - 6 - 36], 70, 92 + i * 20, 0);
                            }
                            graphics.setClip(160, 97 + i * 20, 5, 7);
                            graphics.drawImage(this.numberImage, 160 - ShopScreen.inventory[invIndex][1] % 100 / 10 * 5, 97 + i * 20, 0);
                            graphics.setClip(165, 97 + i * 20, 5, 7);
                            graphics.drawImage(this.numberImage, 165 - ShopScreen.inventory[invIndex][1] % 10 * 5, 97 + i * 20, 0);
                            ++invIndex;
                        }
                        if (this.menuActive) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(this.pointerImage, 55, 97 + this.selectedIndex * 20, 0);
                            if (!this.useAttempted) {
                                // Ids 42 to 66 enter the switch, but only 42, 43 and 44 have a
                                // gain, so ids 45 to 66 show nothing here. Ids outside 42 to 66
                                // show the two fixed lines below.
                                if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] >= 42 && ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] < 67) {
                                    switch (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 6 - 36) {
                                        case 0: {
                                            drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 10 / 100 + 10), 58, 155, 0);
                                            // paint stores the gain it shows. Confirming a use
                                            // adds this stored value, so the heal equals the last
                                            // preview drawn.
                                            this.pendingGain = this.playerStats.maxHealth * 10 / 100 + 10;
                                            break;
                                        }
                                        case 1: {
                                            drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 20 / 100 + 20), 58, 155, 0);
                                            this.pendingGain = this.playerStats.maxHealth * 20 / 100 + 20;
                                            break;
                                        }
                                        case 2: {
                                            drawOutlinedText(graphics, "\u589e\u52a0\u751f\u547d" + (this.playerStats.maxHealth * 30 / 100 + 30), 58, 155, 0);
                                            this.pendingGain = this.playerStats.maxHealth * 30 / 100 + 30;
                                            break;
                                        }
                                    }
                                } else {
                                    drawOutlinedText(graphics, "\u4efb\u52a1\u9053\u5177", 58, 148, 0);
                                    drawOutlinedText(graphics, "\u65e0\u6cd5\u4f7f\u7528", 58, 168, 0);
                                }
                            }
                        }
                        // bagStep 1 shows the use/cancel box with subCursor on one of its two
                        // rows. bagStep 2 shows the result message until update() resets it.
                        switch (this.bagStep) {
                            case 1: {
                                graphics.setClip(52 + this.offsetX, 144 + this.offsetY, 35, 3);
                                graphics.drawImage(this.lineImage, 52 + this.offsetX, 144 + this.offsetY, 0);
                                graphics.setClip(52 + this.offsetX, 147 + this.offsetY, 35, 39);
                                graphics.drawImage(this.highlightImage, 52 + this.offsetX, 147 + this.offsetY, 0);
                                graphics.setClip(52 + this.offsetX, 186 + this.offsetY, 35, 3);
                                graphics.drawImage(this.lineImage, 52 + this.offsetX, 183 + this.offsetY, 0);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(this.pointerImage, 38 + this.offsetX, 152 + this.subCursor * 16 + this.offsetY, 0);
                                graphics.setClip(58 + this.offsetX, 150 + this.offsetY, 28, 16);
                                // Only the top label differs from the equip box: image row 96 here
                                // against 80 there. The lower label is row 64 in both.
                                graphics.drawImage(this.nameImage, 58 + this.offsetX, 54 + this.offsetY, 0);
                                graphics.setClip(58 + this.offsetX, 165 + this.offsetY, 28, 16);
                                graphics.drawImage(this.nameImage, 58 + this.offsetX, 101 + this.offsetY, 0);
                                break;
                            }
                            case 2: {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(-1);
                                // Only the first set flag among limitReached, itemUsed and
                                // alreadyOwned is shown.
                                if (this.limitReached) {
                                    drawHighlightText(graphics, "\u5df2\u5230\u4e0a\u9650", 58, 152, 0);
                                    break;
                                }
                                if (this.itemUsed) {
                                    drawHighlightText(graphics, "\u4f7f\u7528\u6210\u529f", 58, 152, 0);
                                    break;
                                }
                                if (!this.alreadyOwned) break;
                                drawHighlightText(graphics, "\u5df2\u6709\u6280\u80fd", 58, 152, 0);
                                break;
                            }
                        }
                    }
                    // Lists up to two learned skills of the equipped weapon type, starting at
                    // pageStart. Each skill id picks its name in skillNames, and for the cursor
                    // row its scrolling description in moveDescriptions.
                    if (this.categoryIndex == 5 && Assets.skillCounts[Assets.weaponType] > 0) {
                        int pageStart = this.pageStart;
                        int count = 0;
                        while (count < 2 && count < Assets.skillCounts[Assets.weaponType] && pageStart < Assets.skillCounts[Assets.weaponType]) {
                            graphics.setClip(0, 0, 240, 320);
                            drawOutlinedText(graphics, Assets.skillNames[Assets.weaponType][Assets.skillIds[Assets.weaponType][pageStart]], 80, 92 + count * 20, 0);
                            ++count;
                            ++pageStart;
                        }
                        if (this.menuActive) {
                            graphics.setClip(0, 0, 170, 320);
                            graphics.drawImage(this.pointerImage, 55, 95 + this.selectedIndex * 20, 0);
                            graphics.setClip(0, 0, 240, 320);
                            drawOutlinedText(graphics, moveDescriptions[Assets.weaponType][Assets.skillIds[Assets.weaponType][this.selectedIndex + this.pageStart]], 180 - this.textOffset, 155, 0);
                        }
                    }
                }
            }
            // Drawn in any state, inside the translation, so a failed purchase shows over
            // whichever page is up.
            if (this.notEnoughMoney) {
                graphics.setClip(0, 0, 176, 208);
                drawHighlightText(graphics, "\u91d1\u94b1\u4e0d\u591f", 80, 160, 17);
            }
            // Undoes the translation before the overlay, so the overlay always sits at the screen
            // origin.
            graphics.translate(-this.translateX, -this.translateY);
            if (this.overlayImage != null) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.overlayImage, 0, 0, 0);
            }
        }
    }

    /**
     * Handles one key press. Keys are ignored during the exit transition, during the fade, and
     * while any result flag is up. Key -6 confirms and -7 backs out. The pairs -4/54, -3/52, -2/56
     * and -1/50 act as right, left, down and up, where the positive codes are the MIDP codes of
     * number keys 6, 4, 8 and 2.
     */
    public final void handleKey(int keyCode) {
        if (transitioning) {
            return;
        }
        if (this.fadingOut || this.fadeDone) {
            return;
        }
        if (this.upgradeFailed || this.upgradeSucceeded || this.sellSucceeded || this.levelFull || this.limitReached || this.itemUsed || this.notEnoughMoney || this.alreadyOwned) {
            return;
        }
        switch (keyCode) {
            case -6: {
                switch (GameScreen.screenState) {
                    case 12: {
                        // In state 12, the first confirm only opens the menu. The next confirm
                        // acts on the column.
                        if (!this.menuActive) {
                            this.menuActive = true;
                            break;
                        }
                        if (this.menuActive && this.selectedIndex < 4) {
                            this.actionPending = true;
                            // The upgrade costs 1000 times the next tier and is allowed only below
                            // tier 8. The money is taken before the roll, so it is spent whether
                            // the upgrade succeeds or fails.
                            if (ShopScreen.inventory[0][1] >= (this.tierOffsets[this.selectedIndex] - this.selectedIndex * 9 + 1) * 1000) {
                                if (this.tierOffsets[this.selectedIndex] < 8 + this.selectedIndex * 9) {
                                    ShopScreen.inventory[0][1] = ShopScreen.inventory[0][1] - 1000 * (this.tierOffsets[this.selectedIndex] - this.selectedIndex * 9 + 1);
                                    // The success chance falls with the tier: 80 in 100 below tier
                                    // 5, 50 at tier 5, 25 at tier 6 and 10 at tier 7, each test
                                    // being randomInt(0, 99) below the chance. For example,
                                    // tierOffsets[1] = 15 is tier 6 and succeeds when the roll is
                                    // below 25.
                                    if (this.tierOffsets[this.selectedIndex] < 5 + this.selectedIndex * 9) {
                                        if (GraphicsUtil.randomInt(0, 99) < 80) {
                                            this.upgradeStat();
                                        } else {
                                            this.upgradeFailed = true;
                                        }
                                    } else if (this.tierOffsets[this.selectedIndex] == 5 + this.selectedIndex * 9) {
                                        if (GraphicsUtil.randomInt(0, 99) < 50) {
                                            this.upgradeStat();
                                        } else {
                                            this.upgradeFailed = true;
                                        }
                                    } else if (this.tierOffsets[this.selectedIndex] == 6 + this.selectedIndex * 9) {
                                        if (GraphicsUtil.randomInt(0, 99) < 25) {
                                            this.upgradeStat();
                                        } else {
                                            this.upgradeFailed = true;
                                        }
                                    } else if (this.tierOffsets[this.selectedIndex] == 7 + this.selectedIndex * 9) {
                                        if (GraphicsUtil.randomInt(0, 99) < 10) {
                                            this.upgradeStat();
                                        } else {
                                            // a failed top-tier upgrade drops the item back to tier 5
                                            this.upgradeFailed = true;
                                            // For the equipped track, the attack bonus is removed
                                            // before the reset and re-added after it. The name
                                            // index picks the tier field to reset: track 0 lands
                                            // at 5, track 1 at 14 and track 2 at 23, and the field
                                            // gets a fixed value with 5 ups.
                                            if (Assets.weaponType == this.selectedIndex) {
                                                this.playerStats.removeAttackBonus(this.tierOffsets[Assets.weaponType]);
                                                this.tierOffsets[this.selectedIndex] = 5 + this.selectedIndex * 9;
                                                if (this.tierOffsets[this.selectedIndex] < 9) {
                                                    this.playerStats.tier1Value = 227;
                                                    this.playerStats.tier1Ups = 5;
                                                } else if (this.tierOffsets[this.selectedIndex] < 18) {
                                                    this.playerStats.tier2Value = 176;
                                                    this.playerStats.tier2Ups = 5;
                                                } else if (this.tierOffsets[this.selectedIndex] < 27) {
                                                    this.playerStats.tier3Value = 138;
                                                    this.playerStats.tier3Ups = 5;
                                                }
                                                this.playerStats.addAttackBonus(this.tierOffsets[Assets.weaponType]);
                                            } else if (this.selectedIndex == 3) {
                                                // Armour goes back to 5 ups with defense 15, and its
                                                // bonus is reapplied from those values.
                                                this.playerStats.removeDefenseBonus();
                                                this.tierOffsets[this.selectedIndex] = 5 + this.selectedIndex * 9;
                                                this.playerStats.armorUps = 5;
                                                this.playerStats.defense = 15;
                                                this.playerStats.applyArmorUp();
                                            } else {
                                                this.tierOffsets[this.selectedIndex] = 5 + this.selectedIndex * 9;
                                                if (this.tierOffsets[this.selectedIndex] < 9) {
                                                    this.playerStats.tier1Value = 227;
                                                    this.playerStats.tier1Ups = 5;
                                                } else if (this.tierOffsets[this.selectedIndex] < 18) {
                                                    this.playerStats.tier2Value = 176;
                                                    this.playerStats.tier2Ups = 5;
                                                } else if (this.tierOffsets[this.selectedIndex] < 27) {
                                                    this.playerStats.tier3Value = 138;
                                                    this.playerStats.tier3Ups = 5;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    this.levelFull = true;
                                }
                            } else {
                                this.notEnoughMoney = true;
                            }
                        }
                        // Column 4 buys one listed item. The price is prices[pageStart +
                        // subSelectedIndex + 3] and the id added is 45 + pageStart +
                        // subSelectedIndex, so table entry 3 becomes id 45. Both outcomes send the
                        // list back to its top.
                        if (this.selectedIndex != 4) break;
                        this.actionPending = true;
                        if (ShopScreen.inventory[0][1] < this.propertyFile.prices[this.pageStart + this.subSelectedIndex + 3]) {
                            this.pageStart = 0;
                            this.subSelectedIndex = 0;
                            this.notEnoughMoney = true;
                            break;
                        }
                        ShopScreen.addItem(45 + this.pageStart + this.subSelectedIndex, 1);
                        ShopScreen.inventory[0][1] -= this.propertyFile.prices[this.pageStart + this.subSelectedIndex + 3];
                        this.pageStart = 0;
                        this.subSelectedIndex = 0;
                        // In state 12 this flag's message is drawn at 80,160 as the purchase
                        // result.
                        this.alreadyOwned = true;
                        break;
                    }
                    // Every confirm here opens the quantity box. With a nonzero quantity it also
                    // completes the trade.
                    case 13: {
                        this.menuActive = true;
                        if (GameScreen.buyMode) {
                            if (this.quantity == 0) break;
                            // Buying entry k (0 to 2) costs prices[k] * quantity and adds id 42 +
                            // k. For example, price 150 and quantity 4 take 600.
                            if (ShopScreen.inventory[0][1] >= this.propertyFile.prices[this.pageStart + this.selectedIndex] * this.quantity) {
                                ShopScreen.inventory[0][1] -= this.propertyFile.prices[this.pageStart + this.selectedIndex] * this.quantity;
                                ShopScreen.addItem(42 + this.pageStart + this.selectedIndex, this.quantity);
                                this.actionPending = true;
                                this.quantity = 0;
                                this.upgradeSucceeded = true;
                                break;
                            }
                            this.actionPending = true;
                            this.quantity = 0;
                            this.notEnoughMoney = true;
                            break;
                        }
                        if (!GameScreen.sellMode || this.quantity == 0) break;
                        // Ids 7 to 41 sell for records[id - 6][0] / 5 each, and other ids for
                        // prices[id - 42] / 5. For example, price 500 and quantity 2 add 200. The
                        // sell list is then rebuilt, and sell mode closes once nothing is left to
                        // sell.
                        if (this.filteredInventory[this.pageStart + this.selectedIndex][0] > 6 && this.filteredInventory[this.pageStart + this.selectedIndex][0] < 42) {
                            ShopScreen.inventory[0][1] += this.propertyFile.records[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6][0] / 5 * this.quantity;
                        } else {
                            ShopScreen.inventory[0][1] += this.propertyFile.prices[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36] / 5 * this.quantity;
                        }
                        ShopScreen.removeItem(this.filteredInventory[this.pageStart + this.selectedIndex][0], this.quantity);
                        this.actionPending = true;
                        this.quantity = 0;
                        this.sellSucceeded = true;
                        this.refreshInventoryList();
                        this.selectedIndex = 0;
                        this.pageStart = 0;
                        if (this.filteredInventory.length == 0) {
                            GameScreen.sellMode = false;
                        }
                        break;
                    }
                    case 14: {
                        break;
                    }
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 19: {
                        this.menuActive = true;
                        if (GameScreen.buyMode) {
                            if (this.quantity == 0) break;
                            // The id added is the filtered property index + 42, which matches how
                            // getItemCount and the bag look items up.
                            if (ShopScreen.inventory[0][1] >= this.propertyFile.prices[this.filteredItemIndexes[this.pageStart + this.selectedIndex]] * this.quantity) {
                                ShopScreen.inventory[0][1] -= this.propertyFile.prices[this.filteredItemIndexes[this.pageStart + this.selectedIndex]] * this.quantity;
                                ShopScreen.addItem(this.filteredItemIndexes[this.pageStart + this.selectedIndex] + 6 + 36, this.quantity);
                                this.actionPending = true;
                                this.quantity = 0;
                                this.upgradeSucceeded = true;
                                // The first purchase here during levelIndex 4, playCount 0 advances the
                                // quest by one step.
                                if (GameSettings.levelIndex == 4 && GameSettings.playCount == 0) {
                                    GameSettings.playCount++;
                                    GameScreen.questUpdated = true;
                                }
                                break;
                            }
                            this.actionPending = true;
                            this.quantity = 0;
                            this.notEnoughMoney = true;
                            break;
                        }
                        if (!GameScreen.sellMode || this.quantity == 0) break;
                        if (this.filteredInventory[this.pageStart + this.selectedIndex][0] > 6 && this.filteredInventory[this.pageStart + this.selectedIndex][0] < 42) {
                            ShopScreen.inventory[0][1] += this.propertyFile.records[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6][0] / 5 * this.quantity;
                        } else {
                            ShopScreen.inventory[0][1] += this.propertyFile.prices[this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36] / 5 * this.quantity;
                        }
                        ShopScreen.removeItem(this.filteredInventory[this.pageStart + this.selectedIndex][0], this.quantity);
                        this.actionPending = true;
                        this.quantity = 0;
                        this.sellSucceeded = true;
                        this.refreshInventoryList();
                        this.selectedIndex = 0;
                        this.pageStart = 0;
                        if (this.filteredInventory.length == 0) {
                            GameScreen.sellMode = false;
                        }
                        break;
                    }
                    case 50: {
                        switch (this.categoryIndex) {
                            case 0: 
                            case 1: 
                            case 2: {
                                // The first confirm opens the equip box, and the next either
                                // equips (cursor 0) or closes the box (cursor 1). Equipping moves
                                // the attack bonus from the current weapon's tier to this track's
                                // tier before weaponType changes, so the bonus is never counted
                                // twice.
                                if (!this.menuActive) {
                                    this.menuActive = true;
                                    this.equipStep = 0;
                                    break;
                                }
                                switch (this.equipCursor) {
                                    case 0: {
                                        this.equipStep = 1;
                                        this.playerStats.removeAttackBonus(this.tierOffsets[Assets.weaponType]);
                                        this.playerStats.addAttackBonus(this.tierOffsets[this.categoryIndex]);
                                        Assets.weaponType = this.categoryIndex;
                                        this.itemUsed = true;
                                        break;
                                    }
                                    case 1: {
                                        this.menuActive = false;
                                        this.equipCursor = 0;
                                        this.equipStep = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                if (!this.menuActive) {
                                    // The bag opens only if some row besides money exists.
                                    if (ShopScreen.inventory.length <= 1) break;
                                    this.bagStep = 0;
                                    this.selectedIndex = 0;
                                    this.pageStart = 0;
                                    this.menuActive = true;
                                    break;
                                }
                                // Ids 67 and up ignore confirm.
                                if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 6 - 36 >= 25) break;
                                switch (this.bagStep) {
                                    case 0: {
                                        if (ShopScreen.inventory.length == 1) break;
                                        this.bagStep = 1;
                                        this.subCursor = 0;
                                        break;
                                    }
                                    case 1: {
                                        switch (this.subCursor) {
                                            case 0: {
                                                // Ids 7 to 44 heal by pendingGain, capped at maxHealth.
                                                // If health is already full, limitReached is set and no
                                                // item is used.
                                                if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] > 6 && ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] < 45) {
                                                    this.bagStep = 2;
                                                    this.subCursor = 0;
                                                    this.useAttempted = true;
                                                    if (this.playerStats.health < this.playerStats.maxHealth) {
                                                        this.playerStats.health += this.pendingGain;
                                                        if (this.playerStats.health > this.playerStats.maxHealth) {
                                                            this.playerStats.health = this.playerStats.maxHealth;
                                                        }
                                                        this.itemUsed = true;
                                                    } else {
                                                        this.limitReached = true;
                                                    }
                                                    // Only a successful heal uses up the item. The last
                                                    // unit also removes its row and returns the cursor
                                                    // to the top, closing the bag if only money remains.
                                                    if (!this.itemUsed) break;
                                                    if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][1] != 1) {
                                                        ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
                                                        break;
                                                    }
                                                    this.subCursor = 0;
                                                    ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
                                                    this.selectedIndex = 0;
                                                    this.pageStart = 0;
                                                    if (ShopScreen.inventory.length != 1) break;
                                                    this.menuActive = false;
                                                    break;
                                                }
                                                // Only ids 45 to 66 get past this test. Ids 45 to 48
                                                // teach a skill to every weapon type, 49 to 54 to
                                                // type 0, 55 to 60 to type 1 and 61 to 66 to type 2,
                                                // each as skill id 0 to 9. For example, id 57 gives
                                                // type 1 skill 6.
                                                if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] <= 6 || ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] < 3 || ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] >= 67) break;
                                                this.bagStep = 2;
                                                this.subCursor = 0;
                                                this.useAttempted = true;
                                                if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] <= 48) {
                                                    int idx;
                                                    for (idx = 0; idx < Assets.skillCounts[0]; ++idx) {
                                                        // An already learned skill sets alreadyOwned and
                                                        // returns before consumeItem, so the item stays in
                                                        // the bag. This test reads row 0 only.
                                                        if (Assets.skillIds[0][idx] != ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 45) continue;
                                                        this.alreadyOwned = true;
                                                        return;
                                                    }
                                                    // shared skills are learned for every weapon type
                                                    for (idx = 0; idx < Assets.skillCounts.length; ++idx) {
                                                        // Appends at slot skillCounts[idx] of each row, so
                                                        // every skillIds row needs room past its current
                                                        // count.
                                                        Assets.skillIds[idx][Assets.skillCounts[idx]] = ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 45;
                                                        Assets.skillCounts[idx]++;
                                                    }
                                                    this.itemUsed = true;
                                                } else if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] > 48 && ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] <= 54) {
                                                    for (int idx = 0; idx < Assets.skillCounts[0]; ++idx) {
                                                        if (Assets.skillIds[0][idx] != ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 45) continue;
                                                        this.alreadyOwned = true;
                                                        return;
                                                    }
                                                    this.itemUsed = true;
                                                    // The owned test and the append both use the same
                                                    // weapon row, so a skill is never stored twice in
                                                    // it.
                                                    Assets.skillIds[0][Assets.skillCounts[0]] = ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 45;
                                                    Assets.skillCounts[0]++;
                                                } else if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] > 54 && ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] <= 60) {
                                                    for (int idx = 0; idx < Assets.skillCounts[1]; ++idx) {
                                                        if (Assets.skillIds[1][idx] != ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 51) continue;
                                                        this.alreadyOwned = true;
                                                        return;
                                                    }
                                                    this.itemUsed = true;
                                                    Assets.skillIds[1][Assets.skillCounts[1]] = ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 51;
                                                    Assets.skillCounts[1]++;
                                                } else if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] > 60 && ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] <= 66) {
                                                    for (int idx = 0; idx < Assets.skillCounts[2]; ++idx) {
                                                        if (Assets.skillIds[2][idx] != ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 57) continue;
                                                        this.alreadyOwned = true;
                                                        return;
                                                    }
                                                    this.itemUsed = true;
                                                    Assets.skillIds[2][Assets.skillCounts[2]] = ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0] - 57;
                                                    Assets.skillCounts[2]++;
                                                }
                                                // Reached only after a skill was learned, because
                                                // the owned case returned earlier. One unit is used
                                                // up.
                                                this.consumeItem();
                                                break;
                                            }
                                            case 1: {
                                                // Cancel closes the box and returns to the top of
                                                // the list. The bag also closes when only money is
                                                // left.
                                                if (ShopScreen.inventory.length == 1) {
                                                    this.menuActive = false;
                                                }
                                                this.bagStep = 0;
                                                this.subCursor = 0;
                                                this.pageStart = 0;
                                                this.selectedIndex = 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // In the result step, cursor 1 goes back to the use box.
                                        if (this.subCursor == 1) {
                                            this.bagStep = 1;
                                            this.subCursor = 0;
                                            break;
                                        }
                                        if (!this.itemUsed) break;
                                        if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][1] == 1) {
                                            this.bagStep = 0;
                                            this.subCursor = 0;
                                            ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
                                            this.selectedIndex = 0;
                                            this.pageStart = 0;
                                            if (ShopScreen.inventory.length != 1) break;
                                            this.menuActive = false;
                                            break;
                                        }
                                        ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
                                    }
                                }
                                break;
                            }
                            case 5: {
                                // The skill list opens only when the equipped weapon type has
                                // skills, with the description scroll restarted.
                                if (Assets.skillCounts[Assets.weaponType] <= 0 || this.menuActive) break;
                                this.textOffset = 0;
                                this.menuActive = true;
                                this.selectedIndex = 0;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case -7: {
                switch (GameScreen.screenState) {
                    case 12: {
                        switch (this.selectedIndex) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: {
                                // Back first closes the open menu and resets its row. With no menu
                                // open, it starts the exit transition.
                                if (this.menuActive) {
                                    this.menuActive = false;
                                    this.subSelectedIndex = 0;
                                    break;
                                }
                                if (!this.menuActive) {
                                    transitioning = true;
                                    this.animTimer = 0;
                                    break;
                                }
                                this.pageStart = 0;
                                this.subSelectedIndex = 0;
                                this.menuActive = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 13: 
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 19: {
                        // Back closes the quantity box and drops the chosen quantity. A second
                        // back clears both modes and starts the exit.
                        if (this.menuActive) {
                            this.menuActive = false;
                            this.quantity = 0;
                            break;
                        }
                        GameScreen.buyMode = false;
                        GameScreen.sellMode = false;
                        transitioning = true;
                        this.animTimer = 0;
                        this.selectedIndex = 0;
                        break;
                    }
                    case 50: {
                        switch (this.categoryIndex) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: {
                                // Tabs 0 to 3 close the equip box first, then exit.
                                if (!this.menuActive) {
                                    transitioning = true;
                                    this.animTimer = 0;
                                    break;
                                }
                                this.menuActive = false;
                                break;
                            }
                            case 4: {
                                if (this.menuActive) {
                                    // In the bag, back steps back one sub-step: result to box, box
                                    // to list, list to closed.
                                    switch (this.bagStep) {
                                        case 0: {
                                            this.menuActive = false;
                                            this.selectedIndex = 0;
                                            this.pageStart = 0;
                                            break;
                                        }
                                        case 1: 
                                        case 2: {
                                            --this.bagStep;
                                            this.subCursor = 0;
                                        }
                                    }
                                    break;
                                }
                                transitioning = true;
                                break;
                            }
                            case 5: {
                                if (this.menuActive) {
                                    this.menuActive = false;
                                    this.selectedIndex = 0;
                                    this.pageStart = 0;
                                    break;
                                }
                                transitioning = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 54: 
            case -4: {
                if (GameScreen.screenState == 13) {
                    // Raises quantity only while one more unit is still affordable and quantity is
                    // below 99. For example, with 1000 money and price 150 it stops at 6, since 7
                    // would cost 1050.
                    if (GameScreen.buyMode) {
                        if (!this.menuActive) break;
                        if (ShopScreen.inventory[0][1] < this.propertyFile.prices[this.pageStart + this.selectedIndex] * (this.quantity + 1) || this.quantity >= 99) break;
                        ++this.quantity;
                        break;
                    }
                    if (!GameScreen.sellMode) break;
                    // When selling, quantity stops at the number owned of the item under the
                    // cursor.
                    if (this.menuActive) {
                        ++this.quantity;
                        if (this.quantity > ShopScreen.getItemCount(this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36)) {
                            --this.quantity;
                        }
                    }
                    break;
                }
                if (GameScreen.screenState == 50) {
                    // With no menu open, right moves to the next tab, wrapping from 5 to 0, and
                    // restarts the description scroll.
                    if (!this.menuActive) {
                        ++this.categoryIndex;
                        if (this.categoryIndex > 5) {
                            this.categoryIndex = 0;
                        }
                        this.textOffset = 0;
                        break;
                    }
                    break;
                }
                // Right moves through the five columns, wrapping from 4 to 0, and only while no
                // menu is open.
                if (GameScreen.screenState == 12) {
                    if (this.menuActive) break;
                    ++this.selectedIndex;
                    if (this.selectedIndex <= 4) break;
                    this.selectedIndex = 0;
                    break;
                }
                if (GameScreen.screenState < 15 || GameScreen.screenState > 19) break;
                if (GameScreen.buyMode) {
                    if (!this.menuActive) break;
                    // The same affordability and 99 limits as state 13, priced through
                    // filteredItemIndexes.
                    if (ShopScreen.inventory[0][1] < this.propertyFile.prices[this.filteredItemIndexes[this.pageStart + this.selectedIndex]] * (this.quantity + 1) || this.quantity >= 99) break;
                    ++this.quantity;
                    break;
                }
                if (!GameScreen.sellMode) break;
                if (this.menuActive) {
                    ++this.quantity;
                    if (this.quantity > ShopScreen.getItemCount(this.filteredInventory[this.pageStart + this.selectedIndex][0] - 6 - 36)) {
                        --this.quantity;
                    }
                }
                break;
            }
            case 56: 
            case -2: {
                switch (GameScreen.screenState) {
                    case 12: {
                        if (this.menuActive) {
                            // In columns 0 to 3 the row toggles between 0 and 1. In column 4 the
                            // cursor moves down to row 2 and then pushes pageStart on, up to 19.
                            if (this.selectedIndex < 4) {
                                ++this.subSelectedIndex;
                                if (this.subSelectedIndex <= 1) break;
                                this.subSelectedIndex = 0;
                                break;
                            }
                            ++this.subSelectedIndex;
                            if (this.subSelectedIndex <= 2) break;
                            --this.subSelectedIndex;
                            if (this.pageStart >= 19) break;
                            ++this.pageStart;
                        }
                        break;
                    }
                    case 50: {
                        // In the equip box, down toggles between equip and close.
                        if ((this.categoryIndex == 1 || this.categoryIndex == 2 || this.categoryIndex == 0) && this.menuActive) {
                            ++this.equipCursor;
                            if (this.equipCursor > 1) {
                                this.equipCursor = 0;
                            }
                        }
                        if (!this.menuActive) break;
                        if (this.categoryIndex == 4) {
                            switch (this.bagStep) {
                                case 0: {
                                    // With one item the cursor stays at 0. Otherwise it moves to
                                    // row 1 and then scrolls pageStart up to inventory.length - 3.
                                    // For example, five rows (money plus four items) let pageStart
                                    // reach 2, showing rows 3 and 4.
                                    if (ShopScreen.inventory.length <= 2) {
                                        this.selectedIndex = 0;
                                        break;
                                    }
                                    ++this.selectedIndex;
                                    if (this.selectedIndex > 1 || this.selectedIndex > ShopScreen.inventory.length - 1) {
                                        --this.selectedIndex;
                                        ++this.pageStart;
                                        if (this.pageStart <= ShopScreen.inventory.length - 3) break;
                                        --this.pageStart;
                                    }
                                    break;
                                }
                                case 1: {
                                    ++this.subCursor;
                                    if (this.subCursor > 1) {
                                        this.subCursor = 0;
                                    }
                                    break;
                                }
                                case 2: {
                                    ++this.subCursor;
                                    if (this.subCursor <= 1) break;
                                    this.subCursor = 0;
                                }
                            }
                            break;
                        }
                        // The skill list scrolls pageStart up to skillCounts - 2. For example,
                        // five skills let it reach 3, showing skills 3 and 4. With one skill both
                        // values stay 0.
                        if (this.categoryIndex != 5 || Assets.skillCounts[Assets.weaponType] <= 0) break;
                        this.textOffset = 0;
                        ++this.selectedIndex;
                        if (this.selectedIndex <= Assets.skillCounts[Assets.weaponType] - 1 && this.selectedIndex <= 1) break;
                        --this.selectedIndex;
                        ++this.pageStart;
                        if (this.pageStart <= Assets.skillCounts[Assets.weaponType] - 2) break;
                        --this.pageStart;
                        break;
                    }
                    case 13: {
                        // The state 13 buy list has three fixed rows, so the cursor simply stops
                        // at 2.
                        if (GameScreen.buyMode && !this.menuActive) {
                            ++this.selectedIndex;
                            if (this.selectedIndex <= 2) break;
                            this.selectedIndex = 2;
                            break;
                        }
                        if (!GameScreen.sellMode || this.menuActive) break;
                        ++this.selectedIndex;
                        // The sell cursor moves to row 2 or the last row, then scrolls pageStart
                        // up to length - 3.
                        if (this.selectedIndex > 2 || this.selectedIndex >= this.filteredInventory.length) {
                            --this.selectedIndex;
                            if (this.pageStart >= this.filteredInventory.length - 3) break;
                            ++this.pageStart;
                        }
                        break;
                    }
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 19: {
                        if (GameScreen.buyMode) {
                            if (this.menuActive) break;
                            ++this.selectedIndex;
                            // The same paging as the sell list, over the filtered shop entries.
                            if (this.selectedIndex > 2 || this.selectedIndex >= this.filteredItemIndexes.length) {
                                --this.selectedIndex;
                                if (this.pageStart >= this.filteredItemIndexes.length - 3) break;
                                ++this.pageStart;
                            }
                            break;
                        }
                        if (!GameScreen.sellMode || this.menuActive) break;
                        ++this.selectedIndex;
                        if (this.selectedIndex > 2 || this.selectedIndex >= this.filteredInventory.length) {
                            --this.selectedIndex;
                            if (this.pageStart >= this.filteredInventory.length - 3) break;
                            ++this.pageStart;
                            break;
                        }
                        break;
                    }
                    case 14: {
                        break;
                    }
                }
                break;
            }
            case 52: 
            case -3: {
                if (GameScreen.screenState == 13) {
                    // Left lowers the quantity, never below 0.
                    if ((GameScreen.buyMode || GameScreen.sellMode) && this.menuActive) {
                        --this.quantity;
                        if (this.quantity >= 0) break;
                        this.quantity = 0;
                    }
                    break;
                }
                if (GameScreen.screenState == 50) {
                    // With no menu open, left moves to the previous tab, wrapping from 0 to 5.
                    if (!this.menuActive) {
                        --this.categoryIndex;
                        if (this.categoryIndex < 0) {
                            this.categoryIndex = 5;
                        }
                        this.textOffset = 0;
                    }
                    break;
                }
                if (GameScreen.screenState == 12) {
                    // Left moves through the five columns, wrapping from 0 to 4.
                    if (this.menuActive) break;
                    --this.selectedIndex;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 4;
                    break;
                }
                if (GameScreen.screenState < 15 || GameScreen.screenState > 19) break;
                if (!GameScreen.buyMode && !GameScreen.sellMode || !this.menuActive) break;
                --this.quantity;
                if (this.quantity >= 0) break;
                this.quantity = 0;
                break;
            }
            case -1: 
            case 50: {
                switch (GameScreen.screenState) {
                    case 12: {
                        if (!this.menuActive) break;
                        // In columns 0 to 3 the row toggles. In column 4 moving up past row 0
                        // scrolls pageStart back, never below 0.
                        if (this.selectedIndex < 4) {
                            --this.subSelectedIndex;
                            if (this.subSelectedIndex >= 0) break;
                            this.subSelectedIndex = 1;
                            break;
                        }
                        --this.subSelectedIndex;
                        if (this.subSelectedIndex >= 0) break;
                        this.subSelectedIndex = 0;
                        --this.pageStart;
                        if (this.pageStart >= 0) break;
                        this.pageStart = 0;
                        break;
                    }
                    case 50: {
                        // In the equip box, up toggles between equip and close.
                        if ((this.categoryIndex == 0 || this.categoryIndex == 1 || this.categoryIndex == 2) && this.menuActive) {
                            --this.equipCursor;
                            if (this.equipCursor < 0) {
                                this.equipCursor = 1;
                            }
                        }
                        if (!this.menuActive) break;
                        if (this.categoryIndex == 4) {
                            switch (this.bagStep) {
                                case 0: {
                                    // The bag cursor moves up to row 0, then scrolls pageStart
                                    // back to 0.
                                    if (ShopScreen.inventory.length <= 2) {
                                        this.selectedIndex = 0;
                                        break;
                                    }
                                    --this.selectedIndex;
                                    if (this.selectedIndex >= 0) break;
                                    this.selectedIndex = 0;
                                    --this.pageStart;
                                    if (this.pageStart >= 0) break;
                                    this.pageStart = 0;
                                    break;
                                }
                                case 1: {
                                    --this.subCursor;
                                    if (this.subCursor >= 0) break;
                                    this.subCursor = 1;
                                    break;
                                }
                                case 2: {
                                    --this.subCursor;
                                    if (this.subCursor >= 0) break;
                                    this.subCursor = 1;
                                }
                            }
                            break;
                        }
                        if (this.categoryIndex != 5) break;
                        this.textOffset = 0;
                        --this.selectedIndex;
                        if (this.selectedIndex >= 0) break;
                        this.selectedIndex = 0;
                        --this.pageStart;
                        if (this.pageStart >= 0) break;
                        this.pageStart = 0;
                        break;
                    }
                    case 13: {
                        // Up moves the cursor to row 0, then scrolls pageStart back, never below
                        // 0.
                        if (!GameScreen.buyMode && !GameScreen.sellMode || this.menuActive) break;
                        --this.selectedIndex;
                        if (this.selectedIndex >= 0) break;
                        this.selectedIndex = 0;
                        if (this.pageStart <= 0) break;
                        --this.pageStart;
                        break;
                    }
                    case 14: {
                        break;
                    }
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 19: {
                        if (GameScreen.buyMode) {
                            if (this.menuActive) break;
                            --this.selectedIndex;
                            if (this.selectedIndex >= 0) break;
                            this.selectedIndex = 0;
                            if (this.pageStart <= 0) break;
                            --this.pageStart;
                            break;
                        }
                        if (!GameScreen.sellMode || this.menuActive) break;
                        --this.selectedIndex;
                        if (this.selectedIndex >= 0) break;
                        this.selectedIndex = 0;
                        if (this.pageStart <= 0) break;
                        --this.pageStart;
                    }
                }
                break;
            }
        }
    }

    /**
     * Uses up one unit of the bag row under the cursor. Removing the last unit also deletes the
     * row, so the cursor and page return to the top, and the bag closes when only the money row
     * remains.
     */
    private void consumeItem() {
        if (ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][1] == 1) {
            this.subCursor = 0;
            ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
            this.selectedIndex = 0;
            this.pageStart = 0;
            if (ShopScreen.inventory.length == 1) {
                this.menuActive = false;
            }
        } else {
            ShopScreen.removeItem(ShopScreen.inventory[this.pageStart + this.selectedIndex + 1][0], 1);
        }
    }

    /**
     * Raises the selected category by one tier. A weapon's tier field grows by 10% with integer
     * arithmetic (227 becomes 249). The equipped weapon has its attack bonus removed and re-added
     * around the change, and armour refreshes its defensePower/defense bonus.
     */
    private void upgradeStat() {
        if (Assets.weaponType == this.selectedIndex) {
            this.playerStats.removeAttackBonus(this.tierOffsets[Assets.weaponType]);
            ++this.tierOffsets[this.selectedIndex];
            // The tier field follows the name index after the increment: below 9 is track 0's
            // field, below 18 track 1's and below 27 track 2's. For example, 13 on track 1 updates
            // tier2Value and tier2Ups.
            if (this.tierOffsets[this.selectedIndex] < 9) {
                this.playerStats.tier1Value = this.playerStats.tier1Value * 11 / 10;
                ++this.playerStats.tier1Ups;
            } else if (this.tierOffsets[this.selectedIndex] < 18) {
                this.playerStats.tier2Value = this.playerStats.tier2Value * 11 / 10;
                ++this.playerStats.tier2Ups;
            } else if (this.tierOffsets[this.selectedIndex] < 27) {
                this.playerStats.tier3Value = this.playerStats.tier3Value * 11 / 10;
                ++this.playerStats.tier3Ups;
            }
            this.playerStats.addAttackBonus(this.tierOffsets[Assets.weaponType]);
        } else if (this.selectedIndex == 3) {
            // Armour removes its defense bonus first, counts one more up and then reapplies the
            // bonus from the new count.
            this.playerStats.removeDefenseBonus();
            ++this.tierOffsets[this.selectedIndex];
            ++this.playerStats.armorUps;
            this.playerStats.applyArmorUp();
        } else {
            ++this.tierOffsets[this.selectedIndex];
            if (this.tierOffsets[this.selectedIndex] < 9) {
                this.playerStats.tier1Value = this.playerStats.tier1Value * 11 / 10;
                ++this.playerStats.tier1Ups;
            } else if (this.tierOffsets[this.selectedIndex] < 18) {
                this.playerStats.tier2Value = this.playerStats.tier2Value * 11 / 10;
                ++this.playerStats.tier2Ups;
            } else if (this.tierOffsets[this.selectedIndex] < 27) {
                this.playerStats.tier3Value = this.playerStats.tier3Value * 11 / 10;
                ++this.playerStats.tier3Ups;
            }
        }
        this.upgradeSucceeded = true;
    }

    /**
     * Runs once per tick. During the exit transition it steps animTimer: tick 1 frees the images,
     * tick 5 reloads the level, and tick 15 returns to state 0 and saves. Otherwise it times
     * result messages and the status page animations.
     */
    public final void update() {
        if (++this.frameCounter > 100000) {
            this.frameCounter = 0;
        }
        if (transitioning) {
            switch (this.animTimer) {
                case 1: {
                    this.releaseImages();
                    break;
                }
                case 5: {
                    // Collects the freed images before the level reload allocates its own.
                    System.gc();
                    this.game.refreshLevel();
                    break;
                }
                case 15: {
                    GameScreen.screenState = 0;
                    // Calls SaveData.save when the record store exists, and otherwise opens or
                    // creates it.
                    if (SaveData.exists(SaveData.recordStoreName)) {
                        SaveData.save();
                    } else {
                        SaveData.openOrCreate(SaveData.recordStoreName);
                    }
                    transitioning = false;
                    this.animTimer = 0;
                    return;
                }
                default: 
            }
            ++this.animTimer;
        } else {
            switch (GameScreen.screenState) {
                case 12: 
                case 13: 
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: {
                    // Ten ticks after an action in the shop states, the result message and the
                    // menu close together.
                    if (!this.actionPending) break;
                    ++this.frameTimer;
                    if (this.frameTimer < 10) break;
                    this.frameTimer = 0;
                    this.actionPending = false;
                    this.menuActive = false;
                    this.clearFlags();
                    break;
                }
                case 50: {
                    // Cycles the flame strip through three 5-px frames.
                    this.flameFrameX -= 5;
                    if (this.flameFrameX <= -15) {
                        this.flameFrameX = 0;
                    }
                    // On tabs 0 to 3, an equip result closes the menu ten ticks after the equip.
                    if (this.categoryIndex < 4) {
                        if (this.itemUsed) {
                            ++this.frameTimer;
                            if (this.frameTimer >= 10) {
                                // bagStep -1 matches no draw case, so no box shows until the
                                // next confirm.
                                this.bagStep = -1;
                                this.menuActive = false;
                                this.frameTimer = 0;
                                this.clearFlags();
                            }
                        }
                        // The description starts at x 180 and moves 3 px left per tick, restarting
                        // when textOffset reaches 420.
                        this.textOffset = this.textOffset + 3;
                        if (this.textOffset < 420) break;
                        this.textOffset = 0;
                        break;
                    }
                    if (this.categoryIndex == 4) {
                        // In the bag, the result step ends ten ticks after it begins, clearing
                        // useAttempted as well as the flags.
                        if (this.bagStep != 2) break;
                        ++this.frameTimer;
                        if (this.frameTimer >= 10) {
                            this.frameTimer = 0;
                            this.clearFlags();
                            this.useAttempted = false;
                            this.menuActive = false;
                            this.bagStep = -1;
                        }
                        break;
                    }
                    // The skill description scrolls only while the skill list is open.
                    if (this.categoryIndex != 5 || !this.menuActive) break;
                    this.textOffset = this.textOffset + 3;
                    if (this.textOffset < 420) break;
                    this.textOffset = 0;
                    break;
                }
            }
        }
    }

    /**
     * Returns the count of the first row whose id is propertyIndex + 42, or 0 when there is none.
     * Callers pass id - 42 to look up any id.
     */
    private static int getItemCount(int propertyIndex) {
        for (int index = 0; index < ShopScreen.inventory.length; index++) {
            if (ShopScreen.inventory[index][0] != propertyIndex + 6 + 36) continue;
            return ShopScreen.inventory[index][1];
        }
        return 0;
    }

    /**
     * Loads the list screen images. The background depends on the state at call time: state 50
     * gets the status background and every other state gets the shop background.
     */
    public final void loadShopImages() {
        if (GameScreen.screenState != 50) {
            this.backgroundImage = GraphicsUtil.loadImage("/shangdian1/beijing1.png");
        } else {
            this.statusBackgroundImage = GraphicsUtil.loadImage("/u/20.png");
        }
        this.itemNameImage = GraphicsUtil.loadImage("/shangdian/daoju_name.png");
        this.ownedImage = GraphicsUtil.loadImage("/shangdian/have.png");
        this.priceImage = GraphicsUtil.loadImage("/shangdian/danjia.png");
        this.arrowImage = GraphicsUtil.loadImage("/shangdian1/jiantou.png");
        this.arrowLeftImage = GraphicsUtil.loadImage("/shangdian/jiantou_left.png");
        this.arrowRightImage = GraphicsUtil.loadImage("/shangdian/jiantou_right.png");
    }

    /**
     * Loads the quantity box labels, the number strip, the preview frame and the box highlight.
     */
    public final void loadGoodsImages() {
        this.earnedMoneyImage = GraphicsUtil.loadImage("/shangdian/huodejinqian.png");
        this.ownedMoneyImage = GraphicsUtil.loadImage("/shangdian/havemoney.png");
        this.sellCountImage = GraphicsUtil.loadImage("/shangdian/chushoushuliang.png");
        this.buyCountImage = GraphicsUtil.loadImage("/shangdian/goumaishuliang.png");
        this.numberImage = GraphicsUtil.loadImage("/zhandou1/shuzi.png");
        this.frameImage = GraphicsUtil.loadImage("/zhandou1/kuang123.png");
        this.highlightImage = GraphicsUtil.loadImage("/u/18.png");
    }

    /**
     * Loads the overlay, flames, stat glyphs, health bar, box lines and bottom bar images.
     */
    public final void loadCommonImages() {
        this.overlayImage = GraphicsUtil.loadImage("/waikuang.png");
        this.flameImage = GraphicsUtil.loadImage("/shangdian1/huo.png");
        this.characterImage = GraphicsUtil.loadImage("/zhandou1/zi.png");
        this.bloodBarImage = GraphicsUtil.loadImage("/zhandou1/xuekuang.png");
        this.lineImage = GraphicsUtil.loadImage("/u/12.png");
        this.gradientImage = GraphicsUtil.loadImage("/u/3.png");
        this.rowImage = GraphicsUtil.loadImage("/u/2.png");
    }

    /**
     * Loads the money digits, coin, portrait, dial, slot tiles, box labels, pointer and tab icons.
     */
    public final void loadUiImages() {
        this.digitImage = GraphicsUtil.loadImage("/shangdian1/qian_shuzi.png");
        this.coinImage = GraphicsUtil.loadImage("/shangdian1/tongqian.png");
        this.portraitImage = GraphicsUtil.loadImage("/u/touxiang.png");
        this.dialImage = GraphicsUtil.loadImage("/shangdian1/yuanpan.png");
        this.slotFrameImage = GraphicsUtil.loadImage("/zhandou1/kuang1.png");
        this.nameImage = GraphicsUtil.loadImage("/shangdian1/mingzi.png");
        this.pointerImage = GraphicsUtil.loadImage("/zhandou1/zhizhen.png");
        this.iconImage = GraphicsUtil.loadImage("/shangdian1/tubiao.png");
    }

    /**
     * Returns any list to its first row with no quantity and no open menu.
     */
    public final void resetSelection() {
        this.selectedIndex = 0;
        this.pageStart = 0;
        this.quantity = 0;
        this.menuActive = false;
    }

    /**
     * Two passes: first count, then fill, so the array is exactly sized. For example, state 15
     * picks entries whose shopIds entry is 5.
     */
    public final void refreshFilteredItems() {
        this.filteredCount = 0;
        for (int index = 0; index < this.propertyFile.shopIds.length; index++) {
            if (GameScreen.screenState - 10 != this.propertyFile.shopIds[index]) continue;
            this.filteredCount = this.filteredCount + 1;
        }
        // The array is re-created on each call, so a list position taken before a refresh may
        // point at a different entry after it.
        this.filteredItemIndexes = new int[this.filteredCount];
        this.filteredCount = 0;
        for (int index = 0; index < this.propertyFile.shopIds.length; index++) {
            if (GameScreen.screenState - 10 != this.propertyFile.shopIds[index]) continue;
            this.filteredItemIndexes[this.filteredCount] = index;
            this.filteredCount = this.filteredCount + 1;
        }
    }

    /**
     * Resets all eight result flags, which lets handleKey take keys again. actionPending,
     * frameTimer and the cursors are left to the callers.
     */
    private void clearFlags() {
        this.upgradeFailed = false;
        this.upgradeSucceeded = false;
        this.sellSucceeded = false;
        this.levelFull = false;
        this.limitReached = false;
        this.itemUsed = false;
        this.notEnoughMoney = false;
        this.alreadyOwned = false;
    }

    /**
     * Keeps ids 7 to 41, plus ids 42 and up whose shopIds entry is nonzero. Money and ids up to 6
     * are never listed. shopIds is only read for ids above 41.
     */
    public final void refreshInventoryList() {
        this.filteredCount = 0;
        for (int index = 0; index < ShopScreen.inventory.length; index++) {
            // For example, {{1,900},{10,1},{42,3}} with shopIds[0] = 5 gives {{10,1},{42,3}},
            // leaving out the money row.
            if (((ShopScreen.inventory[index][0] <= 6 || ShopScreen.inventory[index][0] >= 42) && !(ShopScreen.inventory[index][0] > 6 && this.propertyFile.shopIds[ShopScreen.inventory[index][0] - 42] != 0))) continue;
            this.filteredCount = this.filteredCount + 1;
        }
        this.filteredInventory = new int[this.filteredCount][2];
        this.filteredCount = 0;
        for (int index = 0; index < ShopScreen.inventory.length; index++) {
            if (((ShopScreen.inventory[index][0] <= 6 || ShopScreen.inventory[index][0] >= 42) && !(ShopScreen.inventory[index][0] > 6 && this.propertyFile.shopIds[ShopScreen.inventory[index][0] - 42] != 0))) continue;
            this.filteredInventory[this.filteredCount][0] = ShopScreen.inventory[index][0];
            this.filteredInventory[this.filteredCount][1] = ShopScreen.inventory[index][1];
            this.filteredCount = this.filteredCount + 1;
        }
    }

    /**
     * Flips an image left to right, one pixel column at a time. For each column c the clip is x +
     * c and the image is drawn at x - width + 1 + 2c, so that column shows image column width - 1
     * - c. For example, with width 87 the first screen column shows image column 86.
     */
    private static void drawMirroredImage(Graphics graphics, Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        for (int column = 0; column < width; column++) {
            graphics.setClip(x + column, y, 1, height);
            graphics.drawImage(image, x + -width + 1 + 2 * column, y, anchor);
        }
    }

    public final void measureText() {
        String sample = "\u597d";
        this.propertyFile.paths[this.tierOffsets[Assets.weaponType]].length();
        Assets.font.stringWidth(sample);
        this.propertyFile.paths[this.tierOffsets[3]].length();
        Assets.font.stringWidth(sample);
    }

    /**
     * Draws the text four times at diagonal 1-px offsets in dark blue (0x000099), then once in
     * white on top, which gives an outline.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(153);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.setColor(-1);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Same outline and fill as drawOutlinedText, used here for result messages.
     */
    private static void drawHighlightText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(153);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.setColor(-1);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * A black 1-px outline with yellow (0xFFFF00) text, used for the state 12 column headings.
     */
    private static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.setColor(16776960);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Drops every image reference and asks for collection. Any page that draws images needs the
     * load methods to run again first, since MIDP's drawImage throws on a null image.
     */
    private void releaseImages() {
        this.overlayImage = null;
        this.earnedMoneyImage = null;
        this.digitImage = null;
        this.coinImage = null;
        this.portraitImage = null;
        this.dialImage = null;
        this.slotFrameImage = null;
        this.nameImage = null;
        this.pointerImage = null;
        this.iconImage = null;
        this.flameImage = null;
        this.characterImage = null;
        this.bloodBarImage = null;
        this.backgroundImage = null;
        this.lineImage = null;
        this.gradientImage = null;
        this.statusBackgroundImage = null;
        this.rowImage = null;
        this.itemNameImage = null;
        this.ownedImage = null;
        this.priceImage = null;
        this.arrowImage = null;
        this.arrowLeftImage = null;
        this.arrowRightImage = null;
        this.buyCountImage = null;
        this.sellCountImage = null;
        this.ownedMoneyImage = null;
        this.numberImage = null;
        this.frameImage = null;
        this.highlightImage = null;
        System.gc();
    }
}
