package ui.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameSettings;
import control.rms.SaveData;
import dialog.DialogManager;
import elements.AnimatedSprite;
import elements.EventData;
import elements.MissionData;
import elements.SceneData;
import elements.TileMap;
import tools.Assets;
import tools.GraphicsUtil;
import ui.Screen;

/**
 * The game itself: the overworld of scene GameSettings.levelIndex, with the shop and the battle
 * as sub-states in screenState. A new instance is built on every switch to screen 4, so everything
 * that must outlive a visit is static.
 */
public final class GameScreen extends Screen {
    /**
     * Hero data for the save: [0] column, [1] row, [2] facing, [3] weapon type. The rest is
     * unused.
     */
    public static int[] heroStats = new int[7];
    public static int sceneStep = 0;
    public static CharacterStats player = null;
    public static ShopScreen shop = null;
    public static MissionManager director = null;
    /**
     * Sub-state: 0 is the overworld, 12-19 and 50 the shop family (14 the fade back), 60 the
     * battle.
     */
    public static int screenState = 0;
    public static boolean buyMode = false;
    public static boolean sellMode = false;
    public static boolean questUpdated = false;
    public static boolean promptPending = false;
    public static int promptType = 0;
    public static int promptAnswer = 0;
    public static boolean promptSeen = false;
    public static boolean handInReady = false;
    public static boolean paused = false;
    public static boolean transitioning = false;
    public static boolean levelFinished = false;
    public static boolean enemyPending = false;
    public static int resetCounter = 0;
    public boolean dialogRequested = false;
    public NpcData npc = null;
    /**
     * Hero facing: 1 up, 2 down, 3 left, 4 right.
     */
    public int heroFacing = 2;
    public int textMode = 0;
    public Vector textLines = null;
    public int textHeight = 0;
    public int fadeX = 0;
    public int fadeY = 0;
    public TileMap map = null;
    public Image heroImage = null;
    public int scrollMode = 0;
    private int loadStep = 0;
    SceneData sceneData = null;
    private AnimatedSprite hero = null;
    int heroCol = 0;
    int heroRow = 0;
    /**
     * Wrapping off-screen copy of the map, 17 x 22 cells; TileMap.scrollBy draws the strips that come
     * into view.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    BattleScreen battle = null;
    private int walkKey = 0;
    private int nextStep = 0;
    private int stepsLeft = 0;
    private boolean scrolling = false;
    private boolean promptYes = true;
    /**
     * Walk sequences of the hero sheet for up, down, left and right; the last frame of each is
     * the standing one.
     */
    private static final int[][] walkFrames = {{1, 2, 3, 4, 0}, {6, 7, 8, 9, 5}, {11, 12, 13, 14, 10}, {16, 17, 18, 19, 15}};
    /**
     * Indexed by facing 1-4; slot 0 is zero so facing 0 never moves. Facing 3 gives (-1, 0), one
     * column left.
     */
    private static final int[] stepX = {0, 0, 0, -1, 1};
    private static final int[] stepY = {0, -1, 1, 0, 0};

    public GameScreen(GameCanvas game) {
        this.game = game;
    }

    /**
     * Gives the story, the hero and the weapon and skill tables their new-game values, and drops a
     * loaded save.
     */
    public static void reset() {
        GameSettings.levelIndex = 1;
        GameSettings.playCount = 0;
        GameSettings.difficulty = 1;
        GameSettings.startTime = 0;
        sceneStep = 0;
        heroStats = new int[7];
        Assets.weaponType = 0;
        Assets.skillCounts = new int[]{1, 1, 1};
        Assets.skillIds = new int[3][10];
        Assets.counts = new int[3][10];
        Assets.levels = new int[3][10];
        for (int type = 0; type < 3; type++) {
            Assets.skillIds[type][0] = 4;
        }
        SaveData.heroValues = null;
    }

    /**
     * Builds the game in stages: the hero, the shop, the missions (each with a loaded save applied
     * after it), then the scene.
     */
    public final boolean isReady() {
        int[] save = SaveData.heroValues;
        // Each call does one step and returns false. Only after step 3 has run does the next call
        // return true.
        switch (this.loadStep) {
            case 0:
                screenState = 0;
                buyMode = false;
                sellMode = false;
                promptPending = false;
                promptAnswer = 0;
                handInReady = false;
                transitioning = false;
                levelFinished = false;
                // A loaded save supplies the constructor argument from save[5]; a new game uses 1.
                player = new CharacterStats(save == null ? 1 : save[5]);
                break;
            case 1:
                shop = new ShopScreen(this);
                if (save != null) {
                    GameSettings.levelIndex = SaveData.progress[7];
                    GameSettings.difficulty = SaveData.progress[8];
                    GameSettings.startTime = SaveData.progress[9];
                    GameSettings.playCount = SaveData.progress[10];
                    sceneStep = SaveData.progress[11];
                    // Only the first seven progress values go to heroStats; slots 7-11 were read
                    // into the settings above.
                    System.arraycopy(SaveData.progress, 0, heroStats, 0, heroStats.length);
                    Assets.weaponType = heroStats[3];
                    ShopScreen.inventory = SaveData.tables[3];
                    // The inventory table comes from the save, then its [0][1] entry is
                    // overwritten with save[0].
                    ShopScreen.inventory[0][1] = save[0];
                    Assets.skillCounts = new int[]{save[1], save[2], save[3]};
                    Assets.skillIds = SaveData.tables[0];
                    Assets.counts = SaveData.tables[1];
                    Assets.levels = SaveData.tables[2];
                    // save[11] to save[14] become the four tier offsets.
                    System.arraycopy(save, 11, shop.tierOffsets, 0, 4);
                    // Each upgrade of a category raised its tier by one, so the tier gives the
                    // number of ups to compound again.
                    player.tier1Ups = shop.tierOffsets[0];
                    // Categories two to four start at 9, 18 and 27, so a saved third offset of 20
                    // gives 2 ups.
                    player.tier2Ups = shop.tierOffsets[1] - 9;
                    player.tier3Ups = shop.tierOffsets[2] - 18;
                    player.armorUps = shop.tierOffsets[3] - 27;
                }
                player.attach(shop);
                // Health and experience are applied after attach, so the saved values are the ones
                // that remain whatever attach sets.
                if (save != null) {
                    player.health = save[4];
                    player.experience = save[9];
                }
                break;
            case 2:
                director = new MissionManager(this, shop);
                if (save != null) {
                    int[][] states = SaveData.loadMissionStates();
                    // Mission states are matched by id string. A null table skips the loop;
                    // otherwise it needs a row for every loaded mission.
                    for (int i = 0; states != null && i < director.missionLoader.missions.size(); i++) {
                        ((MissionData) director.missionLoader.missions.get(Integer.toString(states[i][0]))).missionState = states[i][1];
                    }
                    // Dropping the save here means case 3, and any later build of this screen, no
                    // longer sees it.
                    SaveData.heroValues = null;
                }
                break;
            case 3:
                this.heroImage = GraphicsUtil.loadImage("/game/hero.png");
                this.hero = new AnimatedSprite(this.heroImage, 20, 32);
                this.map = new TileMap(17, 22);
                // Walking never reaches column 0, because beginStep keeps col at 1 or more. A zero
                // column therefore means no placed hero (after reset) and the hero enters at entry
                // 0; otherwise the hero returns to the saved cell.
                if (heroStats[0] == 0) {
                    this.loadScene(0);
                } else {
                    this.loadScene(-1);
                }
                break;
            default:
                return true;
        }
        ++this.loadStep;
        return false;
    }

    /**
     * Loads map and scene GameSettings.levelIndex and puts the hero on the given entry, or on the
     * saved cell when entry is -1.
     */
    private void loadScene(int entry) {
        // The old map and scene are cleared before the new ones load.
        this.map.clear();
        if (this.sceneData != null) {
            this.sceneData.clear();
        }
        this.sceneData = new SceneData();
        try {
            this.map.load("/game/map" + GameSettings.levelIndex + ".bin");
            this.sceneData.load("/Jiaoben/scene" + GameSettings.levelIndex + ".bin");
        } catch (Exception e) {
            // A failed load is only printed; the scene continues with whatever was read.
            e.printStackTrace();
        }
        // director must already exist, which the load order guarantees (case 2 before case 3).
        director.setNpcRegistry(this.sceneData);
        if (entry < 0) {
            this.placeHero(heroStats[0], heroStats[1], heroStats[2]);
        } else {
            int[] at = this.sceneData.entries[entry];
            this.placeHero(at[0], at[1], at[2]);
        }
        this.refreshLevel();
    }

    private void placeHero(int col, int row, int facing) {
        this.heroCol = col;
        this.heroRow = row;
        this.heroFacing = facing;
        // Sprites stand on the bottom of their cell and are centred across it.
        this.hero.setPosition(col * 16 - 2, row * 16 - 16);
        this.hero.setSequence(walkFrames[facing - 1]);
        // Index 4 is the standing frame of each walk sequence.
        this.hero.setSequenceIndex(4);
    }

    /**
     * Releases the scene, the map and the battle; the loading screen calls this when the game is
     * left.
     */
    public final void start() {
        if (this.battle != null) {
            this.battle.release();
            this.battle = null;
        }
        if (this.sceneData != null) {
            this.sceneData.clear();
        }
        if (this.map != null) {
            this.map.clear();
        }
        this.buffer = null;
        this.bufferGraphics = null;
        this.hero = null;
        this.heroImage = null;
    }

    /**
     * Centres the view on the hero and draws the map buffer again, after the shop released it or
     * the battle moved the view.
     */
    public final void refreshLevel() {
        // The hero's current cell, facing and weapon go into heroStats, so a save taken after this
        // holds them.
        heroStats[0] = this.heroCol;
        heroStats[1] = this.heroRow;
        heroStats[2] = this.heroFacing;
        heroStats[3] = Assets.weaponType;
        this.map.scrollTo(this.heroCol, this.heroRow);
        // The buffer is rebuilt from scratch, so its wrap origin and pixel offsets start at zero
        // again.
        this.map.bufferCol = 0;
        this.map.bufferRow = 0;
        this.map.offsetX = 0;
        this.map.offsetY = 0;
        // 272x352 is 17x22 cells of 16 px, two columns and two rows more than the 240x320 screen.
        this.buffer = Image.createImage(272, 352);
        this.bufferGraphics = this.buffer.getGraphics();
        this.map.drawLayers(this.bufferGraphics);
    }

    public final void paint(Graphics g) {
        if (this.battle != null) {
            this.paintMap(g);
            this.battle.paintWorldMap(g);
            this.battle.renderHud(g);
            return;
        }
        switch (screenState) {
            case 0:
                this.paintWorld(g);
                break;
            case 14:
                this.paintWorld(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                // The view opens from the centre as the fade counters grow.
                g.fillRect(0, 0, 240, 160 - this.fadeY);
                g.fillRect(0, 160 + this.fadeY, 240, 160 - this.fadeY);
                g.fillRect(0, 0, 120 - this.fadeX, 320);
                g.fillRect(120 + this.fadeX, 0, 120 - this.fadeX, 320);
                shop.paint(g);
                break;
            default:
                // The shop panels leave the right of the screen undrawn.
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                shop.paint(g);
                break;
        }
    }

    private void paintMap(Graphics g) {
        // The view's corner inside the wrapping buffer; bufferCol 0 and offset 0 give x = 16.
        int x = (this.map.bufferCol * 16 + 16 + this.map.offsetX) % 272;
        int y = (this.map.bufferRow * 16 + 16 + this.map.offsetY) % 352;
        g.setClip(0, 0, 240, 320);
        // The buffer wraps, so its four quarters are drawn around the view's corner.
        g.drawImage(this.buffer, -x, -y, 20);
        g.drawImage(this.buffer, 272 - x, -y, 20);
        g.drawImage(this.buffer, -x, 352 - y, 20);
        g.drawImage(this.buffer, 272 - x, 352 - y, 20);
    }

    private void paintWorld(Graphics g) {
        int scrollX = this.map.getViewX();
        int scrollY = this.map.getViewY();
        this.paintMap(g);
        this.map.drawPassability(g);
        for (Enumeration e = this.sceneData.npcs.elements(); e.hasMoreElements(); ) {
            NpcData each = (NpcData) e.nextElement();
            g.setClip(each.pixelX - scrollX, each.pixelY - scrollY, each.frameWidth, each.image.getHeight());
            g.drawImage(each.image, each.pixelX - scrollX - each.frameOffset, each.pixelY - scrollY, 20);
        }
        this.hero.paintAt(g, scrollX, scrollY, 0);
        g.setClip(0, 0, 240, 320);
        if (this.dialogRequested) {
            director.dialog.paint(g);
        }
        g.setFont(Assets.font);
        if (promptPending) {
            g.setColor(0);
            g.fillRect(80, 130, 80, 40);
            g.setColor(16777215);
            g.drawRect(80, 130, 79, 39);
            g.drawString("\u662f", 100, 142, 17);
            g.drawString("\u5426", 140, 142, 17);
            g.drawRect(this.promptYes ? 90 : 130, 138, 20, 22);
        }
        if (questUpdated) {
            GraphicsUtil.drawOutlinedText(g, "\u4efb\u52a1\u66f4\u65b0", 0, 16776960, Assets.font, 120, 80, 17);
        }
    }

    public final void update() {
        if (this.battle != null) {
            this.battle.update();
            // The battle ends when both flags are set: the map is rebuilt and the shop's fade-back
            // state 14 takes over.
            if (transitioning && levelFinished) {
                this.battle.release();
                this.battle = null;
                transitioning = false;
                levelFinished = false;
                this.refreshLevel();
                this.fadeX = 0;
                this.fadeY = 0;
                shop.fadingOut = true;
                screenState = 14;
            }
            return;
        }
        if (screenState != 0) {
            shop.update();
            return;
        }
        if (this.stepsLeft == 0) {
            // A tapped direction is taken even if the key was already released, so a short tap
            // still walks one cell.
            int direction = this.nextStep != 0 ? this.nextStep : this.walkKey;
            this.nextStep = 0;
            if (direction != 0 && !this.dialogRequested) {
                this.beginStep(direction);
            }
        }
        if (this.stepsLeft > 0) {
            // 4 px on each of the 4 frames makes exactly one 16-px cell.
            this.hero.translate(stepX[this.heroFacing] * 4, stepY[this.heroFacing] * 4);
            this.hero.nextFrame();
            if (this.scrolling) {
                this.map.scrollBy(stepX[this.heroFacing] * 4, stepY[this.heroFacing] * 4, 0, this.bufferGraphics);
            }
            // arrive runs only once the step is complete, so exits trigger on the cell actually
            // reached.
            if (--this.stepsLeft == 0) {
                this.hero.setSequenceIndex(4);
                this.arrive();
            }
        }
    }

    /**
     * Turns the hero and starts a one-cell step, unless the cell ahead is blocked or the border.
     * The view follows when the hero would leave the middle of the screen.
     */
    private void beginStep(int direction) {
        this.heroFacing = direction;
        this.hero.setSequence(walkFrames[direction - 1]);
        this.hero.setSequenceIndex(4);
        int col = this.heroCol + stepX[direction];
        int row = this.heroRow + stepY[direction];
        // The outer ring of cells is never entered, so stepX/stepY lookups around the hero stay
        // inside the map.
        if (col < 1 || row < 1 || col > this.map.mapCols - 2 || row > this.map.mapRows - 2
                || this.map.passability[row][col] != 0) {
            return;
        }
        this.heroCol = col;
        this.heroRow = row;
        this.stepsLeft = 4;
        int x = col * 16 - 2 - this.map.getViewX();
        int y = row * 16 - 16 - this.map.getViewY();
        // Once the new screen position passes 112 px across or 144 px down in the direction of
        // travel, the map scrolls by the same amount as the hero, so the sprite stays still on
        // screen.
        this.scrolling = direction == 4 && x > 112 || direction == 3 && x < 112 || direction == 2 && y > 144
                || direction == 1 && y < 144;
    }

    /**
     * A cell whose trigger key is an exit's loads that exit's scene at its entry.
     */
    private void arrive() {
        int key = this.map.triggers[this.heroRow][this.heroCol];
        for (int i = 0; i < this.sceneData.exits.length; i++) {
            if (this.sceneData.exits[i][0] == key) {
                // levelIndex must change first because loadScene reads it; exits[i][1] is the
                // entry index in the new scene.
                GameSettings.levelIndex = this.sceneData.exits[i][2];
                this.loadScene(this.sceneData.exits[i][1]);
                return;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.battle != null) {
            this.battle.handleKey(keyCode);
            return;
        }
        if (screenState != 0) {
            shop.handleKey(keyCode);
            return;
        }
        if (promptPending) {
            this.answerPrompt(keyCode);
            return;
        }
        if (this.dialogRequested) {
            if (director.dialog.update()) {
                this.closeDialog();
            }
            return;
        }
        // Any key that reaches the walk keys clears the quest banner.
        questUpdated = false;
        switch (keyCode) {
            case -1:
            case '2':
                this.walkKey = 1;
                break;
            case -2:
            case '8':
                this.walkKey = 2;
                break;
            case -3:
            case '4':
                this.walkKey = 3;
                break;
            case -4:
            case '6':
                this.walkKey = 4;
                break;
            case -5:
            case '5':
                if (this.stepsLeft == 0) {
                    this.confirm();
                }
                return;
            case -6:
                if (this.stepsLeft == 0) {
                    this.openShop(50, false);
                }
                return;
            case -7:
                if (this.stepsLeft == 0) {
                    this.refreshLevel();
                    // The first save only creates the record store; later ones write into it.
                    if (SaveData.exists(SaveData.recordStoreName)) {
                        SaveData.save();
                    } else {
                        SaveData.openOrCreate(SaveData.recordStoreName);
                    }
                    this.game.switchScreen(9);
                }
                return;
            default:
                return;
        }
        // Only the walk keys get here, since every other case returns.
        this.nextStep = this.walkKey;
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key stops walking, not only the held direction.
        this.walkKey = 0;
    }

    /**
     * Acts on the cell the hero faces: an NPC with that trigger key talks, else an event with that
     * key runs.
     */
    private void confirm() {
        int key = this.map.triggers[this.heroRow + stepY[this.heroFacing]][this.heroCol + stepX[this.heroFacing]];
        // Trigger keys 0 and 1 never start anything.
        if (key <= 1) {
            return;
        }
        // An NPC takes precedence over an event with the same key.
        if (this.sceneData.npcs.containsKey(Integer.toString(key))) {
            director.interact(key);
            return;
        }
        EventData event = (EventData) this.sceneData.events.get(Integer.toString(key));
        if (event == null) {
            return;
        }
        switch (event.action) {
            case 0:
                director.dialog = new DialogManager(null, 1, 10, 0);
                director.dialog.show(Integer.toString(event.value), 0, 0);
                this.dialogRequested = true;
                break;
            case 1:
                this.textMode = 0;
                this.openShop(event.value, event.mode == 1);
                break;
            case 2:
                enemyPending = event.mode == 1;
                BattleScreen.loadImages();
                BattleScreen.loadMoreImages();
                this.battle = new BattleScreen(this, 1, Assets.weaponType, Assets.skillCounts[Assets.weaponType], this.bufferGraphics);
                screenState = 60;
                break;
            case 3:
                Vector entries = (Vector) DialogManager.dialogs.get(Integer.toString(event.value));
                this.textLines = new Vector();
                for (int i = 0; i < entries.size(); i++) {
                    String entry = (String) entries.elementAt(i);
                    // Text up to the first '#' is dropped; a line without '#' is kept whole, since
                    // indexOf gives -1.
                    this.textLines.addElement(entry.substring(entry.indexOf('#') + 1));
                }
                // For example, three lines at a 16-px line height give 130 + 48 = 178.
                this.textHeight = 130 + entries.size() * GraphicsUtil.lineHeight;
                this.textMode = 1;
                this.openShop(12, false);
                break;
            default:
                break;
        }
    }

    /**
     * Enters a shop state with its images and lists ready. The map buffer is released meanwhile;
     * the shop calls refreshLevel on its way out.
     */
    private void openShop(int state, boolean sell) {
        screenState = state;
        // The text state 12 and the menu state 50 never buy; a sell shop sets sellMode instead.
        buyMode = state != 12 && state != 50 && !sell;
        sellMode = sell;
        shop.fadeDone = false;
        shop.loadShopImages();
        shop.loadGoodsImages();
        shop.loadCommonImages();
        shop.loadUiImages();
        shop.resetSelection();
        // Only states 15 to 19 use the filtered item list.
        if (state >= 15 && state <= 19) {
            shop.refreshFilteredItems();
        }
        if (sell) {
            shop.refreshInventoryList();
        }
        // The map buffer is dropped while the shop is open; refreshLevel builds it again.
        this.buffer = null;
        this.bufferGraphics = null;
    }

    /**
     * Left and right (or up and down) move between yes and no; confirm answers. Yes to an offer
     * starts the mission, yes to a ready hand-in finishes it.
     */
    private void answerPrompt(int keyCode) {
        switch (keyCode) {
            case -5:
            case '5':
            case -6:
                promptPending = false;
                // The answer is stored as 1 for yes and 2 for no.
                promptAnswer = this.promptYes ? 1 : 2;
                if (promptType == 1) {
                    promptSeen = true;
                }
                if (this.promptYes && DialogManager.dialogMode == 1) {
                    director.startMission();
                } else if (this.promptYes && DialogManager.dialogMode == 2 && handInReady) {
                    director.finishMission();
                }
                // The next prompt opens on yes again.
                this.promptYes = true;
                // After answering, the dialog advances one step and may close.
                if (director.dialog.update()) {
                    this.closeDialog();
                }
                break;
            case -1:
            case -2:
            case -3:
            case -4:
            case '2':
            case '4':
            case '6':
            case '8':
                this.promptYes = !this.promptYes;
                break;
            default:
                break;
        }
    }

    private void closeDialog() {
        this.dialogRequested = false;
        if (this.npc != null) {
            // The talking NPC's frame offset goes back to 0 when its dialog closes.
            this.npc.frameOffset = 0;
            this.npc = null;
        }
    }
}
