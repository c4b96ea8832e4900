/*
 * Runs one turn-based battle on a tile map. The constructor turns the map's passability into
 * blocking grids and places heroes and enemies by level. handleKey drives the player's command
 * menu, destination cursor and skill list, and update advances battleState once per frame through
 * path search, walking, attacks, enemy choices and the win or loss tally. Three codes tie the
 * methods together: keyState picks how keys are read, battleState picks what update does, and mode
 * picks what paintWorldMap and drawOverlay draw. The static occupancyMap is the shared board that
 * spawning, searching, walking and enemy routing all read and write, with 1 for blocked terrain
 * and other codes for occupants.
 */
package ui.game;

import control.GameSettings;
import control.rms.RecordStoreAccess;
import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;
import tools.GraphicsUtil;
import tools.KeyMap;

public final class BattleScreen {
    /*************************** Variable Start ****************************/

    public Graphics mapGraphics = null;
    /**
     * Camera pan distance in pixels per pan call on each axis. cameraX and cameraY change by
     * exactly this amount together with each game.map.scrollBy call, so the tracked camera and the
     * real scroll stay equal.
     */
    private int panStep = 8;
    /**
     * Pixels a sprite moves per walking frame. Tile arrival is tested by exact equality with a
     * multiple of 16, so this must divide 16; at 4 a tile takes four frames, and endMovePhase
     * divides the distance left to a tile edge by it to finish a step.
     */
    private int walkStep = 4;
    /**
     * Holds units[0].unitFacing from before a skill direction or a destination was chosen, so the
     * -7 cancel in keyState 1 or 8 can put the facing back.
     */
    private int savedDirection;
    /**
     * Counts frames of the movement phase across all walking units. The attack image is loaded
     * only while it is 0, and returnToMenu and the end-of-round pass in battleState 17 set it back
     * to 0.
     */
    private int moveTicks;
    /**
     * Receives the true result of beginDefend, beginBuffSkill or beginAttackSkill. While set,
     * effectImage is drawn for the defend or skill animation; advanceTurn and the end of the
     * defend frames in battleState 28 clear it.
     */
    private boolean effectActive = false;
    /**
     * Per-weapon data built by loadWeapon: attackFrames becomes attackSequences, and
     * effectLastFrames bounds the skill animation in battleState 21. clearResources calls clear on
     * it.
     */
    private LevelData weaponData = null;
    /**
     * The hero statistics taken from GameScreen.player. Damage, healing, energy, buffs, experience
     * and level changes made in this class are written straight into that object.
     */
    private CharacterStats player = null;
    /**
     * Node list for the move search. A move appends the start node, battleState 16 appends every
     * reached cell, and confirming or cancelling the move clears it.
     */
    private NodeList openQueue = new NodeList();
    /**
     * First node of the current move search, the unit's own cell at cost 0. Painting, isUnvisited
     * and destination picking all walk the list from here through next.
     */
    private MapNode reachableHead = null;
    /**
     * Scratch reference to the node just appended during the search, used only to set its parent.
     */
    private MapNode newNode = null;
    /**
     * Node being expanded by the search in battleState 16; the loop moves it along next, so nodes
     * are expanded in the order they were added.
     */
    private MapNode searchNode = null;
    /**
     * Scratch cursor left behind by isUnvisited.
     */
    private MapNode checkedNode = null;
    /**
     * Node found under the target cursor when a destination is confirmed; it is then walked back
     * through parent links to count and record the path.
     */
    private MapNode pathNode = null;
    /**
     * Scratch cursor for walking the node list, shared by destination picking in handleKey and by
     * paintWorldMap.
     */
    private MapNode cursorNode = null;
    /**
     * Hero sprites. Movement uses activeIndex, but hit numbers and the defend effect are drawn
     * only for units[0], and most skill and damage code reads units[0].
     */
    private elements.AnimatedSprite[] units = null;
    /**
     * Enemy sprites. Each index lines up with enemyStats, defeated, enemyStartX and enemyStartY,
     * which the constructor and setupDefaultBattle always size together.
     */
    private elements.AnimatedSprite[] enemies = null;
    /**
     * Index of the first skill label shown in the two-row skill list. It stays between 0 and
     * labels.length - 2, and skillCursor plus this value gives the selected slot.
     */
    int menuOffset = 0;

    /**
     * Added to a sprite's x before dividing by 16 to get its tile column, and subtracted when
     * placing a sprite on a column. For column 7 a sprite sits at x 110, and (110 + 2) / 16 gives
     * 7 back.
     */
    int offsetX = 2;
    /**
     * Vertical counterpart of offsetX: a 32-pixel sprite on row 5 sits at y 64, and (64 + 16) / 16
     * gives 5. Much of the code writes the literal 16 in place of this field, so the two must stay
     * equal.
     */
    int offsetY = 16;

    /**
     * Unit the round returns to. battleState 10 pans to it before planRoutes, and endMovePhase
     * makes it the active unit again.
     */
    int actorIndex;
    /**
     * Running count of enemies removed from the board by updateCompletion.
     */
    int enemiesKilled;
    /**
     * Unit that receives defense buffs at skill levels 1 and 2. Nothing in this class writes it
     * after its declaration, so those buffs go to units[0].
     */
    int buffTarget = 0;
    /**
     * Pixel shift applied to the reach and zone overlays. battleState 27 and 34 add 16 per frame
     * until it passes 112 and then set it to -16.
     */
    int frameOffset = 0;
    /**
     * Frame of the 16-pixel defend strip; battleState 28 counts it through 0, 1 and 2 and then
     * resets it.
     */
    int defendFrame = 0;
    /**
     * Visible row of the skill list cursor, 0 or 1; the selected entry is skillCursor +
     * menuOffset.
     */
    int skillCursor = 0;
    /**
     * Set when the hero's hit number finishes; updateCompletion then tests player.health and
     * clears it.
     */
    boolean checkDeath = false;
    /**
     * True once battleState 16 has finished the move search; together with moving it makes
     * paintWorldMap draw the reachable cells.
     */
    boolean searchDone = false;
    /**
     * Set while a move destination is being chosen and cleared by every cancel and at the end of
     * the walk.
     */
    boolean moving = false;
    /**
     * Chosen by planRoutes: true when an idle unit exists and the longest unit route is at least
     * the longest enemy route. battleState 4 then ends the walk on units[longestUnit]; when false
     * it waits for enemies[longestEnemy] instead.
     */
    boolean unitRouteLongest = true;
    /**
     * Hides the hero sprites while the mode 1 attack strip is drawn in their place.
     */
    boolean playerHidden = false;
    /**
     * Turns on the weapon reach overlay once every attack frame in battleState 27 has played.
     */
    boolean reachShown = false;
    /**
     * Set when the last enemy is removed; drawOverlay then shows the reward text and skips the
     * mode overlays.
     */
    boolean victory = false;
    /**
     * Set in battleState 26 when the added experience crosses the level threshold; it lengthens
     * the result screen and adds the level line.
     */
    boolean leveledUp = false;
    /**
     * Raised when an enemy's hit number finishes, so updateCompletion removes defeated enemies and
     * tests for victory.
     */
    boolean checkEnemyDeaths = false;
    /**
     * Set while hit numbers are rising. handleKey ignores every key while it is set, and the
     * result states wait for it to clear before moving on.
     */
    boolean hitAnimating = false;
    /**
     * Set when the hero's health falls below 0 outside the scripted levels. While set, update does
     * only dialog work, and handleKey reads -6 and -7 for the dialog after its normal switch.
     */
    boolean dying = false;
    /**
     * Requests the counting step that update runs on its next frame while dying is set.
     */
    boolean bonusPending = false;
    /**
     * Dialog page drawn by drawOverlay while dying. handleKey and update move it among 0 to 5;
     * page 3 is the one from which -6 revives the hero.
     */
    int activateState = 0;
    /**
     * GameSettings.version minus keyBytes[2], written by update for dialog page 5.
     */
    int activationsLeft;
    /**
     * Frame count on the victory (battleState 26) and defeat (battleState 29) result screens;
     * drawOverlay also reads it to choose the reward line.
     */
    int resultTicks;
    /**
     * Enemies whose route search failed during the current planRoutes, counted there and in
     * routeToHeroTarget and reset at the start of each plan.
     */
    int blockedEnemies;
    /**
     * Path length of each live, unblocked enemy from the last planRoutes; other entries stay 0.
     */
    int[] enemyRouteLengths;
    /**
     * Length of the longest enemy route found by planRoutes.
     */
    int longestEnemyRoute;
    /**
     * Index of the enemy that holds longestEnemyRoute.
     */
    int longestEnemy;
    /**
     * unitPath length of each idle unit from the last planRoutes.
     */
    int[] unitRouteLengths;
    /**
     * Longest idle unit route; battleState 4 compares units[longestUnit].framesWalked with this
     * times 16 / walkStep to end the walk.
     */
    int longestUnitRoute;
    int longestUnit;
    /**
     * Frame number within the 41-pixel-wide attack strip, taken from attackSequences.
     */
    int attackFrame;
    /**
     * Position reached in the current attackSequences row; battleState 27 advances it by one per
     * frame.
     */
    int attackFrameIndex;
    /**
     * Enemy currently acting or being panned to. Several loops leave it at enemies.length to mean
     * that no enemy is left to act.
     */
    int activeEnemy;
    /**
     * Per-enemy stats in eight columns. Column 0 is current health and 1 its maximum, 2 the attack
     * set against player.defense, 3 the defense set against player.attack, 5 and 6 are first
     * arguments to PathFinder.findPath, 6 is also the enemy's reach, and 7 is the behaviour type
     * read by planRoutes and chooseActions.
     */
    int[][] enemyStats;
    /**
     * Weapon reach in tiles from loadWeapon: 2, 4 or 6. A normal attack hits enemies 1 to
     * weaponReach tiles away along the facing line.
     */
    int weaponReach;
    /**
     * Money credited in battleState 26; updateCompletion sets it to four times expReward.
     */
    int moneyReward;
    /**
     * Experience credited in battleState 26. updateCompletion adds to it instead of assigning it,
     * so it relies on starting at 0.
     */
    int expReward;
    /**
     * Only the length of the first row is read in this class, giving enemyStats the same eight
     * columns.
     */
    int[][] unitStats = new int[][]{
        {50, 0, 30, 10, 80, 4, 2, 0},
        {100, 0, 40, 12, 50, 4, 4, 1},
        {150, 150, 50, 15, 30, 4, 6, 2}};
    /**
     * Which quarter of a directional pattern row is used. handleKey and returnToMenu set 0 for
     * unitFacing 3, 1 for 2, 2 for 1 and 3 for 0.
     */
    int skillDirection = 1;
    /**
     * Per-skill flags, indexed by selectedSkill, telling battleState 12 whether the pattern row is
     * split into four direction slices.
     */
    int[] directionalTable;
    /**
     * Area tables for the current weapon, one row per skill id holding (dx, dy) tile offsets from
     * the unit. Rows 0 to 3 hold a single (0, 0) pair, the unit's own tile.
     */
    int[][] skillPatterns;
    boolean directional;
    /**
     * Fist areas. Row 4 has 8 pairs used whole; row 5 has 20 pairs and is directional, so each
     * facing gets 5; rows 8 and 9 are directional with 2 and 1 pairs per facing; rows 6 and 7 have
     * 4 pairs each.
     */
    int[][] fistPatterns = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0},
    {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1},
    {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1,
     -1, -1, 0, -1, -1, 0, -1, 1, 0, 1, 0, -1, 1, -1, 1, 0, 0, 1, 1, 1},
    {-1, 0, 1, 0, 0, -1, 0, 1},
    {-1, 1, -1, -1, 1, 1, 1, -1},
    {0, -2, 0, -1, 0, 2, 0, 1, -2, 0, -1, 0, 1, 0, 2, 0},
    {0, -1, 0, 1, -1, 0, 1, 0}};
    /**
     * Blade areas. Rows 4 to 7 are directional: rows 4 to 6 have 16 pairs, 4 per facing, and row 7
     * has 28 pairs, 7 per facing. Rows 8 and 9 have 8 pairs each and are used whole.
     */
    int[][] bladePatterns = new int[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, -2, -1, -1, 0, -1, 1, -1, -1, 1, 0, 1, 1, 1, 0, 2,
         -1, -1, -2, 0, -1, 0, -1, 1, 1, -1, 1, 0, 2, 0, 1, 1},
        {-1, -2, 0, -2, 1, -2, 0, -1, 0, 1, -1, 2, 0, 2, 1, 2,
         -1, 0, -2, -1, -2, 0, -2, 1, 1, 0, 2, -1, 2, 0, 2, 1},
        {0, -3, -1, -2, 1, -2, 0, -1, 0, 1, -1, 2, 1, 2, 0, 3,
         -2, -1, -1, 0, -3, 0, -2, 1, 2, -1, 1, 0, 3, 0, 2, 1},

        {-2, -3, 0, -3, 2, -3, -1, -2, 0, -2, 1, -2,
         0, -1, 0, 1, -1, 2, 0, 2, 1, 2, -2, 3,
         0, 3, 2, 3, -2, -1, -1, 0, -2, 0, -2, 1,
         -3, -2, -3, 0, -3, 2, 1, 0, 2, -1, 2, 0,
         2, 1, 3, -2, 3, 0, 3, 2},
        {-2, -2, 0, -2, 2, -2, -2, 0, 2, 0, -2, 2, 0, 2, 2, 2},
        {0, -2, -1, -1, 1, -1, -2, 0, 2, 0, -1, 1, 1, 1, 0, 2}
    };
    /**
     * Spear areas. Row 9 shows the slicing: its 12 pairs give 3 per facing, so slice 0 is (0,-3),
     * (0,-2), (0,-1), a line toward smaller rows, slice 1 the mirror toward larger rows, and
     * slices 2 and 3 the lines toward smaller and larger columns. Row 8 gives 5 pairs per facing.
     */
    int[][] spearPatterns = new int[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {-2, -2, 0, -2, 2, -2, -1, -1, 0, -1, 1, -1, -2, 0, -1, 0, 1, 0, 2, 0,
            -1, 1, 0, 1, 1, 1, -2, 2, 0, 2, 2, 2},
        {0, -2, 0, -1, -2, 0, -1, 0, 1, 0, 2, 0, 0, 2, 0, 1},
        {-2, -2, -1, -1, 1, -1, 2, -2, -2, 2, -1, 1, 1, 1, 2, 2},
        {-2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, -1, 2, -1, -2, 0,
         2, 0, -2, 1, 2, 1, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2},
        {0, -3, -1, -2, 0, -2, 1, -2, 0, -1, 0, 1, -1, 2, 0, 2,
         1, 2, 0, 3, -2, -1, -1, 0, -2, 0, -3, 0, -2, 1, 2, -1,
         1, 0, 2, 0, 3, 0, 2, 1},
        {0, -3, 0, -2, 0, -1, 0, 3, 0, 2, 0, 1,
         -3, 0, -2, 0, -1, 0, 3, 0, 2, 0, 1, 0}
    };
    /**
     * Directional flags for fist skills, indexed by skill id: ids 5, 8 and 9 are sliced by facing.
     */
    int[] fistDirectional = new int[]{0, 0, 0, 0, 0, 1, 0, 0, 1, 1};
    /**
     * Blade ids 4 to 7 are sliced by facing.
     */
    int[] bladeDirectional = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 0, 0};
    /**
     * Spear ids 8 and 9 are sliced by facing.
     */
    int[] spearDirectional = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * Skill id from skillIds for the current list entry. It indexes skillPatterns and
     * directionalTable, and returnToMenu and the end-of-round pass set it again.
     */
    int selectedSkill = 0;
    /**
     * First pair index of the directional slice used by damageEnemies.
     */
    int sliceStart = 0;
    /**
     * Scratch tile coordinates shared by two methods: damageEnemies stores the active unit's tile
     * here, and findEscapeRoute stores the player's tile.
     */
    int unitCol;
    int unitRow;
    /**
     * Tile the active unit stood on when its move search began.
     */
    int startCol;
    int startRow;
    /**
     * Unit whose turn it is. Advancing loops leave it at units.length to signal that every unit
     * has acted, which hands the turn to the enemies.
     */
    int activeIndex;
    /**
     * Counter of targets found in line during one sweep; see battleState 1 and 2.
     */
    int inLineCount = 0;
    /**
     * Index of the retreat cell picked in planRoutes.
     */
    int escapeChoice = 0;
    /**
     * True once an enemy's health drops below 0; such enemies are skipped by enemy movement,
     * routing and enemy attacks and are removed by updateCompletion.
     */
    boolean[] defeated = null;
    /**
     * Highlighted command: 0 move, 1 defend, 2 skill.
     */
    public int cursorPos = 0;
    /**
     * Skill names for the list, filled only when there is a single unit.
     */
    private String[] labels = null;
    /**
     * Skill id for each list slot; a unit's skillSlot indexes it.
     */
    private int[] skillIds = null;
    /**
     * Weapon type per unit. Only entry 0 is set, to levelChoice; the effect image folder, the
     * skill level row and the attack image choice are read from it.
     */
    int[] weaponTypes;
    /**
     * Pixel position used when a destination is confirmed in keyState 8. It is written by each
     * spawn and by endMovePhase for the last unit that is not inactive, not by the target cursor.
     */
    int unitX;
    int unitY;
    /**
     * Each enemy's pixel position with the offsets added, cached by planRoutes; dividing by 16
     * gives the start tile for PathFinder.findPath.
     */
    int[] enemyStartX;
    int[] enemyStartY;
    /**
     * Camera position tracked by this class. Every pan and cursor scroll changes it together with
     * game.map.scrollBy, and arrival tests compare it exactly with a sprite's cameraTargetX and
     * cameraTargetY.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Terrain-only copy of the blocking grid, 1 for blocked and 0 otherwise. Being static, it is
     * shared by every instance; findEscapeRoute and the overlay bounds read it.
     */
    static short[][] terrainMap = null;
    // Occupancy grid: 0 = free, 2 = enemy, 3 = player unit
    static short[][] occupancyMap = null;
    /**
     * Attack frame lists from weaponData, one per unitFacing; battleState 27 plays the row for
     * units[0].unitFacing.
     */
    private int[][] attackSequences;
    /**
     * Hero walk sequences per direction, sharing their rows with defaultHeroAnims.
     */
    private int[][] heroAnims;
    /**
     * Four five-frame walk sequences whose last entry is the standing frame, so
     * setSequenceIndex(4) shows it: row 1 stands on frame 5. Row 0 is used when walking toward
     * smaller rows, 1 toward larger rows, 2 toward smaller columns and 3 toward larger columns.
     */
    private int[][] defaultHeroAnims = new int[][]{
        {1, 2, 3, 4, 0},
        {6, 7, 8, 9, 5},
        {11, 12, 13, 14, 10},
        {16, 17, 18, 19, 15}
    };
    /**
     * Enemy sequences in the same layout. Enemy walking uses row 2 toward smaller columns, 3
     * toward larger columns, 0 toward smaller rows and 1 toward larger rows.
     */
    private int[][] enemyAnims = new int[][]{
        {1, 2, 3, 4, 0},
        {6, 7, 8, 9, 5},
        {11, 12, 13, 14, 10},
        {16, 17, 18, 19, 15}
    };
    /**
     * Owning screen; supplies the map, the hero image, the scroll mode, reset and screen
     * switching.
     */
    GameScreen game = null;
    /**
     * player.attack and player.defense at battle start. Buff levels are scaled from these, and
     * expiring buffs restore them, so repeated buffs never compound.
     */
    private int startAttack;
    private int startDefense;
    /**
     * Cell chosen by the most recent findSpawn call.
     */
    int spawnRow;
    int spawnCol;
    /**
     * Static image slots. loadImages fills 0 to 10 and, on one level, 16; loadMoreImages fills 11
     * to 15, 17 and 18. Slot 5 is the enemy sheet and slot 11 the hero sheet drawn at the target
     * cursor.
     */
    private static Image[] images = null;

    /**
     * Tells handleKey how to read keys: 1 picks a skill direction, 3 is the command menu, 6 moves
     * the destination cursor, 8 sets the facing and confirms a move, and 11 scrolls the skill
     * list. Any other value, such as -1, ignores keys apart from the dying dialog.
     */
    private int keyState = 3;
    /**
     * Selects the overlays drawn by paintWorldMap and drawOverlay: 1 attack strip, 2 enemy zone, 3
     * command menu, 5 move preview, 6 target cursor, 12 skill preview, 18 skill effect, 24 enemy
     * skill effect. -1 and 10 draw no overlay.
     */
    int mode = 3;
    /**
     * Extra offsets for the up and down arrows of the skill list. A key press changes one of them,
     * and drawOverlay puts them back to 0 and 8 after drawing once.
     */
    int upArrowShift = 0;
    int downArrowShift = 8;
    /**
     * Offset of the top HUD panel. hudY is 256 or 0, set by the constructor and again by update on
     * each frame.
     */
    int hudX = 0;
    int hudY = 256;
    /**
     * Pixel position of the destination cursor, in the same sprite coordinates as units, so
     * (targetX + offsetX) / 16 gives its column.
     */
    int targetX;
    int targetY;
    /**
     * Vertical offset into the hero sheet for the cursor ghost: 0, 32, 64 or 96 picks one 32-pixel
     * facing row.
     */
    int facingOffset = 32;
    /**
     * True while the skill list is open; drawOverlay then draws the list instead of the menu
     * cursor.
     */
    boolean skillListOpen = false;
    /**
     * Offsets of the command menu box and of the skill popup from their base coordinates.
     */
    int menuOffsetX = 32;
    int menuOffsetY = -30;
    int popupX = 27;
    int popupY = 10; 
    
    /**
     * Digit strip with 5-pixel digits, shared by hit numbers and the HUD.
     */
    private static Image digitsImage = null; 
    private static Image barImage = null;
    private static Image dialImage = null;
    /**
     * Effect strip for the defend or skill animation, loaded when the action starts and dropped by
     * returnToMenu.
     */
    private Image effectImage;
    /**
     * Normal-attack strip loaded during the walk; its file name depends on the weapon type and
     * attackDirection.
     */
    private Image attackImage;
    /**
     * State code run by update. It starts at 3, which update has no case for, so nothing happens
     * until a key sets another state.
     */
    public int battleState = 3;
    /**
     * What to do once a pan reaches its target. In battleState 17, 0 and 3 return to the menu, 1
     * starts the attack strip and 2 runs the end-of-round pass first. In battleState 22, 0 shows
     * the enemy zone and 1 starts its skill effect.
     */
    private int panAction;
    /**
     * Shift of the star image in the HUD: 0, -5, -10, then back to 0.
     */
    private int blinkOffset;
    /**
     * Set when the hero is taken off the board; drawOverlay then shows the retry panel unless
     * scriptedLoss is set.
     */
    private boolean heroLost;
    /**
     * Set when a hero loss on level 10, or on level 15 with playCount 3, is turned into a scripted
     * ending.
     */
    private boolean scriptedLoss;
    /**
     * Counts update frames and wraps to 0 past 100000. beginBuffSkill and beginAttackSkill reset
     * it to time a short delay, and its parity blinks the menu cursor.
     */
    private int frameCounter;   
    /**
     * Last raw attack-minus-defense value computed by clampedDifference.
     */
    int rawDamage; 
    /**
     * Border kept at the map edge: camera targets stay at or above it, and the scroll bands begin
     * this far inside their 112 and 160 pixel offsets.
     */
    int scrollMargin = 16;
    /**
     * Horizontal offset into effect strips, advanced in 16-pixel frames.
     */
    int animX = 0;
    /**
     * Frames played so far of the skill animation in battleState 21.
     */
    int animFrames = 0;

    /*************************** Variable End ****************************/

    /**
     * Builds one battle: derives blocking grids from the map, creates unitCount hero sprites, then
     * sets up enemies by control.GameSettings.levelIndex. Needs GameScreen.player and the static
     * images array set beforehand, and a map with at least one row.
     */
    public BattleScreen(GameScreen game, int unitCount, int levelChoice,
            int maxLevel, Graphics tempGraphics) {
        // Result is discarded; only the leading character of the version is parsed.
        Integer.parseInt(control.GameSettings.versionText.substring(0, 1));
        // Route, attack and result bookkeeping starts from zero for every battle.
        resultTicks = 0;
        enemyRouteLengths = null;
        longestEnemyRoute = 0;
        longestEnemy = 0;
        unitRouteLengths = null;
        longestUnitRoute = 0;
        longestUnit = 0;
        attackFrame = 0;
        attackFrameIndex = 0;
        activeEnemy = 0;
        enemyStats = null;
        weaponReach = 0;
        this.game = game;
        // The graphics handed to every game.map.scrollBy call in this class.
        mapGraphics = tempGraphics;
        player = null;
        player = GameScreen.player;
        occupancyMap = null;
        // Both grids match the map's rows and columns exactly. occupancyMap later also records
        // occupants, while terrainMap keeps only terrain.
        occupancyMap = new short[game.map.passability.length][game.map.passability[0].length];
        terrainMap = null;
        terrainMap = new short[game.map.passability.length][game.map.passability[0].length];
        // Tiles 1..30 and 61 and above block movement.
        for (int row = 0; row < game.map.passability.length; row++) {
            for (int col = 0; col < game.map.passability[0].length; col++) {
                // For example, passability 0 and 45 stay free, while 15 and 61 are blocked in both
                // grids.
                if (game.map.passability[row][col] > 0
                        && (game.map.passability[row][col] <= 30 || game.map.passability[row][col] >= 61)) {
                    occupancyMap[row][col] = 1;
                    terrainMap[row][col] = 1;
                } else {
                    occupancyMap[row][col] = 0;
                    terrainMap[row][col] = 0;
                }
            }
        }
        player.state = 3;
        heroAnims = null;
        heroAnims = new int[defaultHeroAnims.length][defaultHeroAnims[0].length];
        // The newly allocated array is replaced at once, so heroAnims shares defaultHeroAnims's rows;
        // any change to one changes the other.
        heroAnims = defaultHeroAnims;
        units = null;
        // One sprite per unit, all drawn from game.heroImage.
        units = new elements.AnimatedSprite[unitCount];
        for (int index2 = 0; index2 < units.length; index2++) {
            units[index2] = new elements.AnimatedSprite(game.heroImage, 20, 32);
        }
        labels = null;
        skillIds = null;
        // Both arrays get maxLevel slots, so the skill list has maxLevel entries.
        labels = new String[maxLevel];
        skillIds = new int[maxLevel];
        weaponTypes = null;
        weaponTypes = new int[unitCount];
        // labels and skillIds are filled only for a single unit. With more units they stay
        // null entries and zeros, and weaponTypes keeps 0s.
        if (unitCount == 1) {
            for (int index2 = 0; index2 < labels.length; index2++) {
                // levelChoice picks the row in both tables, and Assets.skillIds decides which
                // Assets.skillNames entry each slot gets.
                skillIds[index2] = tools.Assets.skillIds[levelChoice][index2];
                labels[index2] = tools.Assets.skillNames[levelChoice][skillIds[index2]];
            }
            // weaponTypes[0] takes levelChoice, the same row used for the skill names above.
            weaponTypes[0] = levelChoice;
        }
        // Reads units[0], so unitCount must be at least 1 when maxLevel is positive. A skillSlot of
        // maxLevel or more is out of range for skillIds.
        if (maxLevel > 0) {
            selectedSkill = skillIds[units[0].skillSlot];
        }
        // Enemy arrays are left null here; each case below, or setupDefaultBattle, builds them
        // with matching lengths.
        enemies = null;
        enemyStartX = null;
        enemyStartY = null;
        enemyStats = null;
        defeated = null;
        // Occupied cells are marked 3 for units and 2 for enemies.
        switch (control.GameSettings.levelIndex) {
            // Level 3: one enemy of behaviour type 0, which always chases. At player.level 4 it
            // has 60 health, 60 attack and 9 defense.
            case 3:
                enemies = new elements.AnimatedSprite[1]; 
                enemyStartX = new int[enemies.length];
                enemyStartY = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    enemyStats[iic][0] = player.level * 15; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15;
                    enemyStats[iic][3] =player.level + 5;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 4;
                    enemyStats[iic][7] = 0;
                }
                // images[5] is the sheet loadImages chose for this level, so loadImages must have
                // run for the same level first.
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(enemyAnims[1]);
                // Starting at the last entry shows the standing frame.
                enemies[0].setSequenceIndex(
                        enemyAnims[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    // findSpawn() sets spawnRow and spawnCol. Each unit is marked in occupancyMap
                    // before the next call, so later calls see earlier occupants.
                    findSpawn();
                    // unitX and unitY end up holding the last placed unit's cell in pixels.
                    unitX = spawnCol * 16;
                    unitY = spawnRow * 16;
                    // Subtracting offsetX and 16 makes the tile conversion give the spawn cell
                    // back: cell (7, 5) becomes (110, 64), and (110 + 2) / 16 = 7, (64 + 16) / 16
                    // = 5.
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    occupancyMap[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    // Each unit's camera target is computed from its final position.
                    setUnitCameraTarget(i3);
                }
                // scrollTo is given the first unit's column and row, each plus one.
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                // The camera starts from the first unit's cameraTargetX and cameraTargetY, so units[0]
                // must exist.
                cameraX = units[0].cameraTargetX;
                cameraY = units[0].cameraTargetY;
                // Enemies are placed after the units, and findSpawn needs a cell whose four
                // neighbours are also 0, so no enemy starts orthogonally next to a unit.
                for (int k = 0; k < enemies.length; k++) {
                    findSpawn();
                    enemies[k].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    // Marking 2 before the next findSpawn keeps later enemies off this cell and
                    // its four neighbours.
                    occupancyMap[(enemies[k].getY() + 16) / 16][(enemies[k].getX() + offsetX) / 16] = 2;
                    setEnemyCameraTarget(k);
                }
                break;
            // Level 10: one type 2 enemy whose stats grow fast with player.level. At level 5 it
            // has 5*31*13*2/10 = 403 health, 6*15*15*2/10 = 270 attack and 55 defense. Losing here
            // is the scripted loss in updateCompletion.
            case 10: 
                enemies = new elements.AnimatedSprite[1];
                enemyStartX = new int[enemies.length];
                enemyStartY = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = (player.level + 1) * 15 * 15 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 50;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 2;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(enemyAnims[1]);
                enemies[0].setSequenceIndex(
                        enemyAnims[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    unitX = spawnCol * 16;
                    unitY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    occupancyMap[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    setUnitCameraTarget(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].cameraTargetX;
                cameraY = units[0].cameraTargetY;
                for (int iic  = 0; iic < enemies.length; iic ++) {
                    findSpawn();
                    enemies[iic ].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    occupancyMap[(enemies[iic ].getY() + 16) / 16][(enemies[iic ].getX() + offsetX) / 16] = 2;
                    setEnemyCameraTarget(iic);
                }
                break;
                 case 15: 
                // Special enemies are created only when playCount is 1 or 3. Any other count gets
                // the default battle, as level 16 does once its special enemy is gone.
                if(control.GameSettings.playCount == 1)
                {
                    // playCount 1: three type 1 enemies that may retreat. The first uses images[5]
                    // and the other two images[16], which loadImages loads only in this case. At
                    // player.level 3 each has 241 health, 117 attack and 5 defense.
                    enemies = new elements.AnimatedSprite[3]; 
                    enemyStartX = new int[enemies.length];
                    enemyStartY = new int[enemies.length];
                    enemyStats = new int[enemies.length][unitStats[0].length];
                    defeated = new boolean[enemies.length];
                    for (int iic = 0; iic < enemies.length; iic++) {
                        enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                        enemyStats[iic][1] = enemyStats[iic][0];
                        enemyStats[iic][2] = player.level * 15 * 13 * 2 / 10; 
                        enemyStats[iic][3] =player.level + 2;
                        enemyStats[iic][4] = 0;
                        enemyStats[iic][5] = 4;
                        enemyStats[iic][6] = 6;
                        enemyStats[iic][7] = 1;
                    }
                    enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                    enemies[0].setSequence(enemyAnims[1]);
                    enemies[0].setSequenceIndex(
                            enemyAnims[1].length - 1);

                    enemies[1] = new elements.AnimatedSprite(images[16], 20, 32);
                    enemies[1].setSequence(enemyAnims[1]);
                    enemies[1].setSequenceIndex(
                            enemyAnims[1].length - 1);

                    enemies[2] = new elements.AnimatedSprite(images[16], 20, 32);
                    enemies[2].setSequence(enemyAnims[1]);
                    enemies[2].setSequenceIndex(
                            enemyAnims[1].length - 1);
                }
                else if(control.GameSettings.playCount == 3)
                {
                    // playCount 3: one type 2 enemy; at player.level 3 it has 3*31*17*2/10 = 316
                    // health. Losing to it is also scripted.
                    enemies = new elements.AnimatedSprite[1]; 
                    enemyStartX = new int[enemies.length];
                    enemyStartY = new int[enemies.length];
                    enemyStats = new int[enemies.length][unitStats[0].length];
                    defeated = new boolean[enemies.length];
                    for (int iic = 0; iic < enemies.length; iic++) {
                        enemyStats[iic][0] = player.level * 31 * 17 * 2 / 10; 
                        enemyStats[iic][1] = enemyStats[iic][0];
                        enemyStats[iic][2] = player.level * 15 * 17 * 2 / 10; 
                        enemyStats[iic][3] =player.level + 50;
                        enemyStats[iic][4] = 0;
                        enemyStats[iic][5] = 4;
                        enemyStats[iic][6] = 6;
                        enemyStats[iic][7] = 2;
                        enemies[iic] = new elements.AnimatedSprite(images[5], 20, 32);
                        enemies[iic].setSequence(enemyAnims[1]);
                        enemies[iic].setSequenceIndex(
                                enemyAnims[1].length - 1);
                    }
                }
                else
                {
                    // setupDefaultBattle places the units and enemies itself, so this break skips
                    // the shared placement loops below.
                    setupDefaultBattle();
                    break;
                }
                // Placement shared by the playCount 1 and 3 branches.
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    unitX = spawnCol * 16;
                    unitY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    occupancyMap[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    setUnitCameraTarget(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].cameraTargetX;
                cameraY = units[0].cameraTargetY;
                for (int k = 0; k < enemies.length; k++) {
                    findSpawn();
                    enemies[k].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    occupancyMap[(enemies[k].getY() + 16) / 16][(enemies[k].getX() + offsetX) / 16] = 2;
                    setEnemyCameraTarget(k); 
                } 
                break;
            case 16:
                // The enemy battle is built only once per pending flag. The flag is cleared before
                // the break, so later entries to this level fall through to setupDefaultBattle().
                if(GameScreen.enemyPending == true){
                // One type 1 enemy with the same stats as the level 15, playCount 1 enemies.
                enemies = new elements.AnimatedSprite[1]; 
                enemyStartX = new int[enemies.length];
                enemyStartY = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) { 
                    enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15 * 13 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 2;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 1;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(enemyAnims[1]);
                enemies[0].setSequenceIndex(
                        enemyAnims[1].length - 1); 
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    unitX = spawnCol * 16;
                    unitY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    occupancyMap[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    setUnitCameraTarget(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].cameraTargetX;
                cameraY = units[0].cameraTargetY;
                for (int ic = 0; ic < enemies.length; ic++) {
                    findSpawn();
                    enemies[ic].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    occupancyMap[(enemies[ic].getY() + 16) / 16][(enemies[ic].getX() + offsetX) / 16] = 2;
                    setEnemyCameraTarget(ic);
                } 
                    GameScreen.enemyPending = false;
                break;
                }
                setupDefaultBattle();
                break;
            // Level 21: one type 2 enemy. At player.level 10 it has 930 health, 450 attack and 12
            // defense.
            case 21: 
                enemies = new elements.AnimatedSprite[1]; 
                enemyStartX = new int[enemies.length];
                enemyStartY = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    enemyStats[iic][0] = player.level * 31 * 15 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15 * 15 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 2;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 2;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(enemyAnims[1]);
                enemies[0].setSequenceIndex(
                        enemyAnims[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    unitX = spawnCol * 16;
                    unitY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    occupancyMap[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    setUnitCameraTarget(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].cameraTargetX;
                cameraY = units[0].cameraTargetY;
                for (int ic = 0; ic < enemies.length; ic++) {
                    findSpawn();
                    enemies[ic].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    occupancyMap[(enemies[ic].getY() + 16) / 16][(enemies[ic].getX() + offsetX) / 16] = 2;
                    setEnemyCameraTarget(ic); 
                } 
                break;
            default: 
                // Every other level gets one to three generic enemies.
                setupDefaultBattle();
                break;
        }
        // The PathFinder instance is not kept; only its constructor runs.
        new PathFinder();
        // The weapon tables follow tools.Assets.weaponType, while weaponTypes[0] holds
        // levelChoice; skill effects read both.
        loadWeapon(tools.Assets.weaponType);
        // Sets the first HUD position before update starts recomputing it each frame by the same
        // rule.
        hudY = game.scrollMode == 1 || (units[0].getY()
                - game.map.getViewY()) <= 144 ? 256 : 0;
        // Records the hero's attack and defense at battle start, as baselines for comparison later.
        startAttack = player.attack;
        startDefense = player.defense;
    }

   /**
    * Builds a random skirmish of generic type 0 enemies that all chase the hero, then places units
    * and enemies as the level cases do. At player.level 2 each enemy has 2*62+40 = 164 health and
    * 0 defense, with either 60 attack and reach 4 or 90 attack and reach 6 depending on its roll.
    */
   private void setupDefaultBattle() {
      // The enemy count comes from GraphicsUtil.randomInt(1, 3), and every per-enemy array is
      // sized from it.
      this.enemies = new AnimatedSprite[GraphicsUtil.randomInt(1, 3)];
      this.enemyStartX = new int[this.enemies.length];
      this.enemyStartY = new int[this.enemies.length];
      this.enemyStats = new int[this.enemies.length][this.unitStats[0].length];
      this.defeated = new boolean[this.enemies.length];

      for(int i = 0; i < this.enemies.length; ++i) {
         // A type of 1 adds 30 attack and 2 tiles of reach over a type of 0.
         int type = GraphicsUtil.randomInt(0, 1);
         this.enemyStats[i][0] = this.player.level * 62 + 40;
         this.enemyStats[i][1] = this.enemyStats[i][0];
         this.enemyStats[i][2] = (this.player.level + type) * 30;
         this.enemyStats[i][3] = 0;
         this.enemyStats[i][4] = 10;
         this.enemyStats[i][5] = 4;
         this.enemyStats[i][6] = 4 + 2 * type;
         this.enemyStats[i][7] = 0;
      }

      for(int stat = 0; stat < this.enemies.length; ++stat) {
         this.enemies[stat] = new AnimatedSprite(images[5], 20, 32);
         this.enemies[stat].setSequence(this.enemyAnims[1]);
         // Index 4 is the standing frame, the last of the five entries.
         this.enemies[stat].setSequenceIndex(4);
      }

      // Units go first, so findSpawn's free-neighbour rule keeps enemies from starting next to
      // them.
      for(int stat = 0; stat < this.units.length; ++stat) {
         this.findSpawn();
         this.unitX = this.spawnCol * 16;
         this.unitY = this.spawnRow * 16;
         this.units[stat].setPosition(this.spawnCol * 16 - this.offsetX, this.spawnRow * 16 - 16);
         this.units[stat].setSequence(this.heroAnims[1]);
         this.units[stat].setSequenceIndex(4);
         this.occupancyMap[(this.units[stat].getY() + 16) / 16][(this.units[stat].getX() + this.offsetX) / 16] = 3;
         this.setUnitCameraTarget(stat);
      }

      // The camera starts on the first unit, so units must not be empty.
      this.game.map.scrollTo((this.units[0].getX() + this.offsetX) / 16 + 1, (this.units[0].getY() + 16) / 16 + 1);
      this.cameraX = this.units[0].cameraTargetX;
      this.cameraY = this.units[0].cameraTargetY;

      for(int i = 0; i < this.enemies.length; ++i) {
         this.findSpawn();
         this.enemies[i].setPosition(this.spawnCol * 16 - this.offsetX, this.spawnRow * 16 - 16);
         this.occupancyMap[(this.enemies[i].getY() + 16) / 16][(this.enemies[i].getX() + this.offsetX) / 16] = 2;
         this.setEnemyCameraTarget(i);
      }

   }

   /**
    * Switches the weapon: loads its LevelData and points skillPatterns and directionalTable at the
    * matching prebuilt table.
    */
   private void loadWeapon(int layerIndex) {
      this.skillPatterns = null;
      this.directionalTable = null;
      this.weaponData = null;
      this.weaponData = new LevelData(layerIndex);
      // attackSequences shares the LevelData array; battleState 27 plays its row for the hero's
      // facing.
      this.attackSequences = this.weaponData.attackFrames;
      // Index 0, 1 and 2 pick the fist, blade and spear tables.
      switch(layerIndex) {
      case 0:
         this.skillPatterns = new int[6][40];
         // The freshly allocated array is replaced at once, so skillPatterns ends up sharing the
         // fistPatterns table, not a copy of it.
         this.skillPatterns = this.fistPatterns;
         // directionalTable likewise ends up as the shared fistDirectional array.
         this.directionalTable = new int[this.fistDirectional.length];
         this.directionalTable = this.fistDirectional;
         // weaponReach is 2, 4 or 6 by weapon; any other index leaves skillPatterns and
         // directionalTable null.
         this.weaponReach = 2;
         break;
      case 1:
         this.skillPatterns = new int[6][64];
         this.skillPatterns = this.bladePatterns;
         this.directionalTable = new int[this.bladeDirectional.length];
         this.directionalTable = this.bladeDirectional;
         this.weaponReach = 4;
         break;
      case 2:
         this.skillPatterns = new int[6][40];
         this.skillPatterns = this.spearPatterns;
         this.directionalTable = new int[this.spearDirectional.length];
         this.directionalTable = this.spearDirectional;
         this.weaponReach = 6;
      }

   }

   // Picks a random inner cell whose own cell and four neighbours are free
   private void findSpawn() {
      // Rows come from 1 to length - 2 and columns likewise, so the four neighbour reads stay
      // inside the grid. The loop repeats until a cell qualifies and has no attempt limit, so the
      // map needs at least one such cell.
      do {
         this.spawnRow = GraphicsUtil.randomInt(1, occupancyMap.length - 2);
         this.spawnCol = GraphicsUtil.randomInt(1, occupancyMap[0].length - 2);
      } while(occupancyMap[this.spawnRow][this.spawnCol] != 0 || occupancyMap[this.spawnRow - 1][this.spawnCol] != 0 || occupancyMap[this.spawnRow + 1][this.spawnCol] != 0 || occupancyMap[this.spawnRow][this.spawnCol + 1] != 0 || occupancyMap[this.spawnRow][this.spawnCol - 1] != 0);

   }

   /**
    * Allocates a fresh 19-slot table and loads the sheets. It must run before the constructor,
    * which reads slot 5 (and 16 on level 15), and before loadMoreImages, which writes into the
    * table created here.
    */
   public static void loadImages() {
      images = null;
      images = new Image[19];
      // The enemy sheet follows the same level, playCount and enemyPending tests as the
      // constructor. On level 16 it must run while enemyPending is still set, because the
      // constructor clears it.
      switch(GameSettings.levelIndex) {
      case 3:
         images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
         break;
      case 10:
         images[5] = GraphicsUtil.loadImage("/guai/BossWithSword.png");
         break;
      case 15:
         // On level 15, play counts other than 1 and 3 get the default enemy sheet.
         if (GameSettings.playCount == 1) {
            images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
            images[16] = GraphicsUtil.loadImage("/guai/BiggerKing.png");
         } else if (GameSettings.playCount == 3) {
            images[5] = GraphicsUtil.loadImage("/guai/BossWithSpear_1.png");
         } else {
            images[5] = GraphicsUtil.loadImage("/aa/guai1.png");
         }
         break;
      case 16:
         if (GameScreen.enemyPending) {
            images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
         } else {
            images[5] = GraphicsUtil.loadImage("/aa/guai1.png");
         }
         break;
      case 21:
         images[5] = GraphicsUtil.loadImage("/guai/BossWithSpear_1.png");
         break;
      default:
         images[5] = GraphicsUtil.loadImage("/aa/guai1.png");
      }

      // The remaining slots do not depend on the level.
      images[0] = GraphicsUtil.loadImage("/aa/a2.png");
      images[1] = GraphicsUtil.loadImage("/zhandou1/shangxia.png");
      images[2] = GraphicsUtil.loadImage("/u/2.png");
      images[3] = GraphicsUtil.loadImage("/u/3.png");
      images[4] = GraphicsUtil.loadImage("/u/6.png");
      images[6] = GraphicsUtil.loadImage("/zhandou1/zhizhen.png");
      images[7] = GraphicsUtil.loadImage("/u/7.png");
      images[8] = GraphicsUtil.loadImage("/aa/lan.png");
      images[9] = GraphicsUtil.loadImage("/aa/a1.png");
      images[10] = GraphicsUtil.loadImage("/zhandou1/touxiang.png");
   }

   /**
    * Fills the slots the HUD and overlays need. It writes into the table loadImages creates, so
    * loadImages must run first.
    */
   public static void loadMoreImages() {
      images[11] = GraphicsUtil.loadImage("/aa/hero3.png");
      images[12] = GraphicsUtil.loadImage("/zhandou1/zi.png");
      images[13] = GraphicsUtil.loadImage("/aa/hou.png");
      images[14] = GraphicsUtil.loadImage("/u/21.png");
      images[15] = GraphicsUtil.loadImage("/shangdian1/huo.png");
      images[17] = GraphicsUtil.loadImage("/u/12.png");
      images[18] = GraphicsUtil.loadImage("/u/9.png");
      digitsImage = GraphicsUtil.loadImage("/zhandou1/shuzi.png");
      barImage = GraphicsUtil.loadImage("/zhandou1/xuekuang.png");
      dialImage = GraphicsUtil.loadImage("/shangdian1/yuanpan.png");
   }

   /**
    * Reads one key press according to keyState and changes the selection, the cursor or the state
    * codes; update then does the work. The codes 50, 52, 53, 54 and 56 are the MIDP KEY_NUM2,
    * KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8 values, each paired with a negative code in the
    * same case.
    */
   public final void handleKey(int keyCode) {
      // All input is ignored while the game is paused or while hitAnimating is set.
      if (!GameScreen.paused && !this.hitAnimating) {
         switch(this.keyState) {
         // keyState 1: choose the direction of an attack skill. Each direction key turns the
         // active unit and sets skillDirection, so the mode 12 preview redraws for that slice.
         case 1:
            switch(keyCode) {
            case -5:
            case 53:
               // beginAttackSkill reset frameCounter, so confirmation is accepted only from the
               // fifth update after the skill was chosen. It then starts the effect animation in
               // battleState 21.
               if (this.frameCounter >= 5) {
                  this.animX = 0;
                  this.animFrames = 0;
                  this.mode = 18;
                  this.battleState = 21;
                  this.keyState = -1;
               }
               break;
            case -4:
            case 54:
               this.units[this.activeIndex].unitFacing = 0;
               this.units[this.activeIndex].setSequence(this.heroAnims[3]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.skillDirection = 3;
               break;
            case -3:
            case 52:
               this.units[this.activeIndex].unitFacing = 1;
               this.units[this.activeIndex].setSequence(this.heroAnims[2]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.skillDirection = 2;
               break;
            case -2:
            case 56:
               this.units[this.activeIndex].unitFacing = 2;
               this.units[this.activeIndex].setSequence(this.heroAnims[1]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.skillDirection = 1;
               break;
            case -1:
            case 50:
               this.units[this.activeIndex].unitFacing = 3;
               this.units[this.activeIndex].setSequence(this.heroAnims[0]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.skillDirection = 0;
               break;
            // Cancel restores units[0]'s earlier facing and goes back to the command menu.
            case -7:
               this.units[0].unitFacing = this.savedDirection;
               this.returnToMenu();
               this.moving = false;
               this.units[this.activeIndex].usingSkill = false;
            }
            break;
         // keyState 3: the command menu. Only this state passes the code through
         // KeyMap.normalizeKey; the others read raw codes.
         case 3:
            switch(KeyMap.normalizeKey(keyCode)) {
            case -5:
            case 53:
               switch(this.cursorPos) {
               case 0:
                  this.moving = true;
                  // The unit's own cell is cleared while a destination is chosen; both -7 cancel
                  // paths write 3 back.
                  this.occupancyMap[(this.units[this.activeIndex].getY() + this.offsetY) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 0;
                  this.startCol = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
                  this.startRow = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
                  // The search starts from the unit's own cell at cost 0; reachableHead keeps the
                  // list head so it can be walked again when the move is confirmed.
                  this.openQueue.append(new MapNode(this.startCol, this.startRow, 0));
                  this.reachableHead = (MapNode)this.openQueue.head;
                  this.searchNode = this.reachableHead;
                  // The whole search runs in battleState 16 on the next update, which then opens
                  // keyState 6; keyState -1 blocks keys until then.
                  this.battleState = 16;
                  this.keyState = -1;
                  // targetX and targetY become the target cursor's pixel position, starting on
                  // the unit.
                  this.targetX = this.units[this.activeIndex].getX();
                  this.targetY = this.units[this.activeIndex].getY();
                  break;
               case 1:
                  this.effectActive = this.beginDefend();
                  break;
               case 2:
                  // The list opens only when there is at least one skill label.
                  if (this.labels.length > 0) {
                     this.keyState = 11;
                     this.skillListOpen = true;
                  }
               }
               break;
            case -4:
            case -2:
            case 54:
            case 56:
               // Right and down step forward and wrap: from 2, the next press gives 0.
               this.cursorPos = ++this.cursorPos > 2 ? 0 : this.cursorPos;
               break;
            case -3:
            case -1:
            case 50:
            case 52:
               // Left and up step back and wrap: from 0, the next press gives 2.
               this.cursorPos = --this.cursorPos < 0 ? 2 : this.cursorPos;
            }
            break;
         // keyState 6: move the destination cursor over the reach cells, confirm it, or cancel.
         case 6:
            switch(keyCode) {
            case -5:
            case 53:
               // The search list is scanned from its head for the node under the cursor.
               this.cursorNode = this.reachableHead;
               this.units[this.activeIndex].unitPath = null;
               this.units[this.activeIndex].pathLength = 0;

               this.pathNode = null;
               while(this.cursorNode != null) {
                  // Finds the visited node under the target cursor; if none matches, pathNode
                  // stays null and no move starts.
                  if ((this.targetY + 16) / 16 == this.cursorNode.y && (this.targetX + this.offsetX) / 16 == this.cursorNode.x) {
                     this.pathNode = this.cursorNode;
                     this.units[this.activeIndex].plannedCol = (this.targetX + this.offsetX) / 16;
                     this.units[this.activeIndex].plannedRow = (this.targetY + this.offsetY) / 16;
                     break;
                  }

                  this.cursorNode = (MapNode)this.cursorNode.next;
               }

               if (this.pathNode != null) {
                  // Count the steps back to the start node, then record them as the path
                  while(this.pathNode.parent != null) {
                     this.units[this.activeIndex].pathLength++;
                     this.pathNode = (MapNode)this.pathNode.parent;
                  }

                  // Second walk: the path array now has exactly pathLength rows and is refilled
                  // from the target node toward the start.
                  this.units[this.activeIndex].unitPath = new int[this.units[this.activeIndex].pathLength][2];
                  this.units[this.activeIndex].pathLength = 0;

                  // Steps are stored from the target back toward the start, so pathStep begins at
                  // the last entry and the walk plays the path in order.
                  for(this.pathNode = this.cursorNode; this.pathNode.parent != null; this.pathNode = (MapNode)this.pathNode.parent) {
                     this.units[this.activeIndex].unitPath[this.units[this.activeIndex].pathLength][0] = this.pathNode.x;
                     this.units[this.activeIndex].unitPath[this.units[this.activeIndex].pathLength][1] = this.pathNode.y;
                     this.units[this.activeIndex].pathLength++;
                  }

                  this.keyState = 8;
                  // The facing before the move is kept so -7 in keyState 8 can restore it.
                  this.savedDirection = this.units[0].unitFacing;
                  // mode 5 draws the hero ghost at the cursor with its weapon trail, and keyState
                  // 8 then takes facing keys and the final confirmation.
                  this.mode = 5;
                  this.battleState = -1;
                  this.units[this.activeIndex].pathStep = this.units[this.activeIndex].unitPath.length - 1;
                  this.units[this.activeIndex].stepFrames = 0;
               }
               break;
            case -4:
            case 54:
               // The cursor steps one tile only onto a cell that is 0 in occupancyMap. The map
               // scrolls with it only inside the band from 112 + scrollMargin to width*16 - 128 -
               // scrollMargin; on a 30-column map that is 128 to 336.
               if (this.canMoveRight()) {
                  this.targetX += 16;
                  if (this.targetX + this.offsetX > 112 + this.scrollMargin && this.targetX + this.offsetX <= this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
                     this.game.map.scrollBy(16, 0, 0, this.mapGraphics);
                     this.cameraX += 16;
                  }
               }
               break;
            case -3:
            case 52:
               if (this.canMoveLeft()) {
                  this.targetX -= 16;
                  // The left test uses >= and < where the right test uses > and <=, so stepping
                  // back across a band edge undoes the scroll made going forward: moving right to
                  // 144 scrolled, and moving back to 128 scrolls back.
                  if (this.targetX + this.offsetX >= 112 + this.scrollMargin && this.targetX + this.offsetX < this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
                     this.game.map.scrollBy(-16, 0, 0, this.mapGraphics);
                     this.cameraX -= 16;
                  }
               }
               break;
            case -2:
            case 56:
               if (this.canMoveDown()) {
                  this.targetY += 16;
                  // Vertical scrolling uses the same band rule with 160 + scrollMargin from the
                  // top and bottom edges.
                  if (this.targetY + this.offsetY > 160 + this.scrollMargin && this.targetY + this.offsetY <= this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
                     this.cameraY += 16;
                     this.game.map.scrollBy(0, 16, 0, this.mapGraphics);
                  }
               }
               break;
            case -1:
            case 50:
               if (this.canMoveUp()) {
                  this.targetY -= 16;
                  if (this.targetY + this.offsetY >= 160 + this.scrollMargin && this.targetY + this.offsetY < this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
                     this.cameraY -= 16;
                     this.game.map.scrollBy(0, -16, 0, this.mapGraphics);
                  }
               }
               break;
            // Cancel drops the search, gives the unit its cell back and pans home through
            // battleState 17 with panAction 0, which ends in returnToMenu.
            case -7:
               this.openQueue.clear();
               this.occupancyMap[(this.units[this.activeIndex].getY() + this.offsetY) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 3;
               this.moving = false;
               this.units[this.activeIndex].usingSkill = false;
               this.battleState = 17;
               this.panAction = 0;
               this.moving = false;
               this.mode = -1;
               this.keyState = -1;
            }
            break;
         // keyState 8: the path is set; direction keys choose the facing to attack in, and
         // confirmation commits the move.
         case 8:
            switch(keyCode) {
            // Cancel here also restores the earlier facing saved in savedDirection.
            case -7:
               this.openQueue.clear();
               this.occupancyMap[(this.units[this.activeIndex].getY() + this.offsetY) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 3;
               this.units[0].unitFacing = this.savedDirection;
               this.units[this.activeIndex].usingSkill = false;
               this.battleState = 17;
               this.panAction = 0;
               this.moving = false;
               this.mode = -1;
               this.keyState = -1;
               break;
            case -5:
            case 53:
               this.openQueue.clear();
               // unitX and unitY were last set by the spawn loop or by endMovePhase, not by the
               // cursor; the walk along unitPath happens later, in battleState 4.
               if (this.activeIndex < this.units.length) {
                  // Confirming places the unit at the cursor and marks the cell 3, then moves on
                  // to the next unit that is not inactive.
                  this.units[this.activeIndex].setPosition(this.unitX - this.offsetX, this.unitY - 16);
                  this.occupancyMap[(this.units[this.activeIndex].getY() + 16) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 3;
                  ++this.activeIndex;
                  for(int next = this.activeIndex; next < this.units.length; ++next) {
                     if (!this.units[next].inactive) {
                        this.activeIndex = next;
                        break;
                     }

                     ++this.activeIndex;
                  }

                  if (this.activeIndex < this.units.length) {
                     this.battleState = 17;
                     this.panAction = 0;
                     this.moving = false;
                     this.mode = -1;
                     this.keyState = -1;
                  }
               }

               // Once every unit has acted, enemies take their turn; an enemy with usingSkill set is
               // handled first, and the method returns before any unit is chosen to act.
               if (this.activeIndex == this.units.length) {
                  this.moving = false;
                  this.keyState = -1;
                  this.activeIndex = 0;
                  this.mode = -1;
                  this.chooseActions();

                  for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
                     if (this.enemies[enemy].usingSkill) {
                        this.activeEnemy = enemy;
                        this.battleState = 22;
                        this.panAction = 1;
                        this.keyState = -1;
                        this.mode = -1;
                        return;
                     }
                  }

                  // With no enemy skill to play, the first unit that is not inactive becomes
                  // actorIndex, and battleState 10 pans to it and plans the routes.
                  for(int unit = 0; unit < this.units.length; ++unit) {
                     if (!this.units[unit].inactive) {
                        this.actorIndex = unit;
                        this.battleState = 10;
                        break;
                     }
                  }
               }
               break;
            case -4:
            case 54:
               // Each facing pairs a unitFacing with an attackDirection and a facingOffset in steps
               // of 32: right 96, left 64, down 32, up 0.
               this.units[this.activeIndex].unitFacing = 0;
               // attackDirection becomes part of the attack image file name in battleState 4: with
               // a blade, 4 loads /skill2/dao4.png.
               this.units[this.activeIndex].attackDirection = 4;
               this.facingOffset = 96;
               break;
            case -3:
            case 52:
               this.units[this.activeIndex].unitFacing = 1;
               this.units[this.activeIndex].attackDirection = 3;
               this.facingOffset = 64;
               break;
            case -2:
            case 56:
               this.units[this.activeIndex].unitFacing = 2;
               this.units[this.activeIndex].attackDirection = 2;
               this.facingOffset = 32;
               break;
            case -1:
            case 50:
               this.units[this.activeIndex].unitFacing = 3;
               this.units[this.activeIndex].attackDirection = 1;
               this.facingOffset = 0;
            }
            break;
         // keyState 11: scroll the skill list, use the highlighted skill, or close the list.
         case 11:
            switch(keyCode) {
            case -5:
            case 53:
               this.units[this.activeIndex].usingSkill = true;
               this.units[this.activeIndex].plannedCol = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
               this.units[this.activeIndex].plannedRow = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
               if (this.units[this.activeIndex].usingSkill) {
                  // Skill ids 0 to 3 take the buff path and 4 to 9 the attack path; either one
                  // needs at least 2 energy, which applySkill later spends.
                  switch(this.skillIds[this.units[this.activeIndex].skillSlot]) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     // Skill checks read the selection through units[0].skillSlot, while the selection
                     // is written to the active unit.
                     switch(Assets.levels[0][this.skillIds[this.units[0].skillSlot]]) {
                     case 0:
                     case 1:
                     case 2:
                        if (this.player.energy >= 2) {
                           this.effectActive = this.beginBuffSkill();
                        }
                     }
                     break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     // Attack skills read their level from the weaponTypes[0] row of
                     // Assets.levels; a level outside 0 to 2 does nothing.
                     switch(Assets.levels[this.weaponTypes[0]][this.skillIds[this.units[0].skillSlot]]) {
                     case 0:
                     case 1:
                     case 2:
                        if (this.player.energy >= 2) {
                           this.effectActive = this.beginAttackSkill();
                        }
                     }
                  }
               }
               break;
            case -4:
            case -2:
            case 54:
            case 56:
               // Moving past the second visible row scrolls the list instead. With 4 labels, row 1
               // and menuOffset 0, a press keeps row 1 and makes menuOffset 1, selecting slot 2;
               // at menuOffset 2 it stops.
               ++this.skillCursor;
               if (this.skillCursor >= this.labels.length || this.skillCursor > 1) {
                  --this.skillCursor;
                  if (this.menuOffset < this.labels.length - 2) {
                     ++this.menuOffset;
                  }
               }

               this.units[this.activeIndex].skillSlot = this.skillCursor + this.menuOffset;
               // Setting 0 shifts the down arrow image for one drawn frame; drawOverlay puts it
               // back to 8.
               this.downArrowShift = 0;
               this.selectedSkill = this.skillIds[this.units[0].skillSlot];
               break;
            case -3:
            case -1:
            case 50:
            case 52:
               // Moving above the first row scrolls back, with menuOffset floored at 0.
               --this.skillCursor;
               if (this.skillCursor < 0) {
                  this.skillCursor = 0;
                  --this.menuOffset;
                  if (this.menuOffset < 0) {
                     this.menuOffset = 0;
                  }
               }

               this.units[this.activeIndex].skillSlot = this.skillCursor + this.menuOffset;
               this.upArrowShift = 8;
               this.selectedSkill = this.skillIds[this.units[0].skillSlot];
               break;
            case -7:
               this.returnToMenu();
               this.moving = false;
               this.units[this.activeIndex].usingSkill = false;
               if (this.labels.length > 0) {
                  this.selectedSkill = this.skillIds[this.units[0].skillSlot];
               }
            }
         }

         // The dying dialog is read after the keyState switch, whatever keyState holds.
         if (this.dying) {
            switch(keyCode) {
            case -7:
               // -7 gives up through startDeath on every page except 3.
               if (this.activateState != 3) {
                  this.startDeath();
               }
               break;
            case -6:
               // -6 steps the dialog: page 0 goes to 5 when keyBytes[2] is already above 0 and to
               // 1 otherwise; pages 1 and 5 set bonusPending and show page 2; page 4 returns to
               // page 0.
               if (this.activateState == 0) {
                  if (GameSettings.keyBytes[2] > 0) {
                     this.activateState = 5;
                  } else {
                     this.activateState = 1;
                  }
               } else if (this.activateState == 1) {
                  this.bonusPending = true;
                  this.activateState = 2;
               } else if (this.activateState == 3) {
                  // Page 3 revives the hero with full health and 3 energy, pans back through
                  // battleState 17, and stores keyBytes[2] as 0 through
                  // RecordStoreAccess.writeRecord with record 1.
                  this.player.health = this.player.maxHealth;
                  this.player.energy = 3;
                  this.battleState = 17;
                  this.panAction = 0;
                  this.activateState = 0;
                  this.dying = false;
                  GameSettings.keyBytes[2] = 0;
                  RecordStoreAccess.writeRecord(1, GameSettings.keyBytes);
               } else if (this.activateState == 4) {
                  this.activateState = 0;
               } else if (this.activateState == 5) {
                  this.bonusPending = true;
                  this.activateState = 2;
               }
            }
         }

      }
   }

   /**
    * Loads the effect image from skill1, skill2 or skill3 by weapon type, using the selected skill
    * number plus one as the file name; for example skill index 0 loads 1.png.
    */
   private boolean beginBuffSkill() {
      // Any weapon type outside 0 to 2 leaves effectImage null.
      this.effectImage = null;
      switch(this.weaponTypes[0]) {
      case 0:
         this.effectImage = GraphicsUtil.loadImage("/skill1/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
         break;
      case 1:
         this.effectImage = GraphicsUtil.loadImage("/skill2/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
         break;
      case 2:
         this.effectImage = GraphicsUtil.loadImage("/skill3/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
      }

      // Buff skills skip the direction step and go straight to the effect animation: mode 18 draws
      // it and battleState 21 plays 13 frames before applySkill.
      this.mode = 18;
      this.battleState = 21;
      this.animX = 0;
      this.animFrames = 0;
      this.keyState = -1;
      // directional false makes drawSkillArea use the whole pattern row.
      this.directional = false;
      this.frameCounter = 0;
      return true;
   }

   /**
    * Loads the effect strip like beginBuffSkill, then sends update to battleState 12, which sets
    * directional from directionalTable and opens the mode 12 preview. The true result is stored by
    * handleKey in effectActive.
    */
   private boolean beginAttackSkill() {
      this.effectImage = null;
      switch(this.weaponTypes[0]) {
      case 0:
         this.effectImage = GraphicsUtil.loadImage("/skill1/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
         break;
      case 1:
         this.effectImage = GraphicsUtil.loadImage("/skill2/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
         break;
      case 2:
         this.effectImage = GraphicsUtil.loadImage("/skill3/" + (this.skillIds[this.units[0].skillSlot] + 1) + ".png");
      }

      // Unlike beginBuffSkill, this opens the direction-picking state 1 before the skill fires.
      this.keyState = 1;
      this.battleState = 12;
      this.animX = 0;
      // The facing before the direction choice, for the cancel in keyState 1.
      this.savedDirection = this.units[0].unitFacing;
      this.frameCounter = 0;
      return true;
   }

   /**
    * Starts a defend: the unit holds its tile, gains 2 energy capped at 8, and battleState 28
    * plays three defend frames before the enemy phase. For example, energy 7 becomes 9 and is cut
    * to 8.
    */
   private boolean beginDefend() {
      this.effectImage = null;
      this.effectImage = GraphicsUtil.loadImage("/zhandou1/fangyu.png");
      // The planned cell is the unit's own tile; routeToHeroTarget steers enemies toward
      // units[0]'s planned cell.
      this.units[this.activeIndex].plannedCol = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
      this.units[this.activeIndex].plannedRow = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
      this.player.energy += 2;
      if (this.player.energy >= 8) {
         this.player.energy = 8;
      }

      this.battleState = 28;
      // Setting both defending and showingDefend ends this unit's action for the turn.
      this.units[this.activeIndex].defending = true;
      this.units[this.activeIndex].showingDefend = true;
      this.mode = -1;
      this.keyState = -1;
      return true;
   }

    /**
     * Draws the battlefield in layers: reach cells, the overlays that sit under sprites, enemy and
     * hero sprites through paintAt with 2 and then 1, health bars, rising hit numbers, the defend
     * effect and finally drawOverlay.
     */
    public final void paintWorldMap(Graphics g)
    {
        if(GameScreen.paused)
            return;
        g.setColor(0);
        if(this.moving && this.searchDone)
        {
            // The graphics are shifted into map coordinates just for the start tile and shifted
            // back; the other cells subtract the view position themselves.
            g.translate(-this.game.map.getViewX(), -this.game.map.getViewY());
            g.setClip(this.unitX, this.unitY, 16, 16);
            // The strip is drawn 64 pixels further left than on reach cells, so the 16x16 clip
            // shows a different part of images[0] on the start tile.
            g.drawImage(images[0], this.unitX - 64, this.unitY - 16, 0);
            g.translate(this.game.map.getViewX(), this.game.map.getViewY());
            // This reuses the cursorNode field as the loop variable, so after painting it is
            // always null. Each node holds a tile column in x and a tile row in y.
            for(this.cursorNode = this.reachableHead; this.cursorNode != null; this.cursorNode = (MapNode)this.cursorNode.next)
            {
                g.setClip(this.cursorNode.x * 16 - this.game.map.getViewX(), this.cursorNode.y * 16 - this.game.map.getViewY(), 16, 16);
                g.drawImage(images[0], this.cursorNode.x * 16 - this.game.map.getViewX(), this.cursorNode.y * 16 - this.game.map.getViewY(), 0);
            }
        }
        switch(this.mode)
        {
            case 5:
                // Full-screen clip; 240x320 is the screen size every drawing method in this class
                // assumes.
                g.setClip(0, 0, 240, 320);
                g.setColor(255, 0, 0);
                // Adding the tile offsets before dividing by 16 picks the tile under the marker's
                // reference point. The trail length grows by 2 per weapon type, so type 0 gives 2
                // and type 2 gives 6.
                this.drawReachSingle(g, (this.targetX + this.offsetX) / 16, (this.targetY + this.offsetY) / 16, this.weaponTypes[0] * 2 + 2, images[9]);
                g.setClip(this.targetX - this.game.map.getViewX(), this.targetY - this.game.map.getViewY(), 20, 32);
                g.drawImage(images[11], this.targetX - this.game.map.getViewX(), this.targetY - this.game.map.getViewY() - this.facingOffset, 0);
                break;

            case 12:
                this.drawSkillArea(g, images[0], 0, 0);
                break;
        }
        // Enemies are painted before heroes in each layer, so heroes cover enemies where they
        // overlap.
        for(int i = 0; i < this.enemies.length; i++)
            this.enemies[i].paintAt(g, this.game.map.getViewX(), this.game.map.getViewY(), 2);

        if(!this.playerHidden)
        {
            for(int i = 0; i < this.units.length; i++)
                this.units[i].paintAt(g, this.game.map.getViewX(), this.game.map.getViewY(), 2);

        }
        switch(this.mode)
        {
            case 1:
                // The attack strip has 41-pixel frames, and attackFrame picks one inside a 41x46
                // window placed 12 pixels left of the unit's tile and 30 pixels above its top
                // edge.
                g.setClip(this.units[0].getX() + this.offsetX - this.game.map.getViewX() - 12, this.units[0].getY() + 16 - this.game.map.getViewY() - 14 - 16, 41, 46);
                g.drawImage(this.attackImage, this.units[0].getX() + this.offsetX - this.game.map.getViewX() - 12 - this.attackFrame * 41, this.units[0].getY() + 16 - this.game.map.getViewY() - 14 - 16, 0);
                if(this.reachShown)
                    this.drawReachUp(g, (this.units[0].getX() + this.offsetX) / 16, (this.units[0].getY() + this.offsetY) / 16, this.weaponReach, images[8]);
                break;

            case 2:
                // The range box is drawn only for an enemy that is still alive and whose sprite is
                // not disabled. Its size comes from column 6 of that enemy's stats.
                if(!this.defeated[this.activeEnemy] && !this.enemies[this.activeEnemy].disabled)
                    this.drawZone(g, (this.enemies[this.activeEnemy].getX() + this.offsetX) / 16, (this.enemies[this.activeEnemy].getY() + this.offsetY) / 16, this.enemyStats[this.activeEnemy][6], images[13], 16);
                break;

            case 18:
                if(this.effectActive && this.frameCounter >= 5)
                    this.drawSkillArea(g, this.effectImage, 0, 1);
                break;

            case 24:
                // chosenSkill 1 to 3 widens the drawn area step by step (2, 3, 4 with offsets -1, -2,
                // -3). chosenSkill 0 draws a single tile shifted by animX. Any other value
                // draws nothing.
                switch(this.enemies[this.activeEnemy].chosenSkill)
                {
                    case 0:
                        g.setClip(this.enemies[this.activeEnemy].getX() + 2 - this.game.map.getViewX(), this.enemies[this.activeEnemy].getY() + 16 - this.game.map.getViewY(), 16, 16);
                        g.drawImage(images[8], this.enemies[this.activeEnemy].getX() + 2 - this.game.map.getViewX() - this.animX, this.enemies[this.activeEnemy].getY() + 16 - this.game.map.getViewY() - 16, 0);
                        break;

                    case 1:
                        this.drawEnemyEffect(g, images[8], 2, -1, this.activeEnemy, 0);
                        break;

                    case 2:
                        this.drawEnemyEffect(g, images[8], 3, -2, this.activeEnemy, 0);
                        break;

                    case 3:
                        this.drawEnemyEffect(g, images[8], 4, -3, this.activeEnemy, 0);
                        break;
                }
                break;
        }
        // Second sprite pass with 1, again enemies first.
        for(int i = 0; i < this.enemies.length; i++)
            this.enemies[i].paintAt(g, this.game.map.getViewX(), this.game.map.getViewY(), 1);

        if(!this.playerHidden)
        {
            for(int i = 0; i < this.units.length; i++)
                this.units[i].paintAt(g, this.game.map.getViewX(), this.game.map.getViewY(), 1);

        }
        // health bars above the living enemies
        g.setColor(255, 0, 0);
        for(int i = 0; i < this.enemies.length; i++)
            if(!this.defeated[i])
            {
                g.setClip(0, 0, 240, 320);
                // With max 40 and current 20, 20*12/40 gives a 6 px bar. Full health is
                // always about 12 px. Column 1 must not be zero.
                g.fillRect((this.enemies[i].getX() - this.game.map.getViewX()) + 4, (this.enemies[i].getY() - this.game.map.getViewY()) - 2, this.enemyStats[i][0] * 12 / this.enemyStats[i][1], 3);
            }

        // floating numbers: hundreds, tens and ones cut from the digit strip
        for(int i = 0; i < this.enemies.length; i++)
            if(this.enemies[i].showingHit)
            {
                // Each digit is a 5x7 clip over the digit strip shifted 5 pixels per value:
                // hitAmount 237 shifts it 10, 15 and 35 pixels for 2, 3 and 7. The numbers rise
                // one pixel per hitTick.
                if(this.enemies[i].hitAmount >= 100)
                {
                    g.setClip((this.enemies[i].getX() - this.game.map.getViewX()) - 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 5, 7);
                    g.drawImage(digitsImage, (this.enemies[i].getX() - this.game.map.getViewX()) - 50 - 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 0);
                    g.setClip(this.enemies[i].getX() - this.game.map.getViewX(), (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 5, 7);
                    g.drawImage(digitsImage, (this.enemies[i].getX() - this.game.map.getViewX()) - (this.enemies[i].hitAmount % 1000 / 100) * 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 0);
                } else
                {
                    g.setClip(this.enemies[i].getX() - this.game.map.getViewX(), (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 5, 7);
                    g.drawImage(digitsImage, (this.enemies[i].getX() - this.game.map.getViewX()) - 50, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 0);
                }
                g.setClip((this.enemies[i].getX() - this.game.map.getViewX()) + 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 5, 7);
                g.drawImage(digitsImage, ((this.enemies[i].getX() - this.game.map.getViewX()) + 5) - (this.enemies[i].hitAmount % 100 / 10) * 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 0);
                g.setClip((this.enemies[i].getX() - this.game.map.getViewX()) + 10, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 5, 7);
                g.drawImage(digitsImage, ((this.enemies[i].getX() - this.game.map.getViewX()) + 10) - this.enemies[i].hitAmount % 10 * 5, (this.enemies[i].getY() - this.game.map.getViewY()) - 3 - this.enemies[i].hitTicks, 0);
            }

        // Only units[0] shows a hit number, with the same digit layout.
        if(this.units[0].showingHit)
        {
            if(this.units[0].hitAmount >= 100)
            {
                g.setClip((this.units[0].getX() - this.game.map.getViewX()) - 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 5, 7);
                g.drawImage(digitsImage, (this.units[0].getX() - this.game.map.getViewX()) - 50 - 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 0);
                g.setClip(this.units[0].getX() - this.game.map.getViewX(), (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 5, 7);
                g.drawImage(digitsImage, (this.units[0].getX() - this.game.map.getViewX()) - (this.units[0].hitAmount % 1000 / 100) * 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 0);
            } else
            {
                g.setClip(this.units[0].getX() - this.game.map.getViewX(), (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 5, 7);
                g.drawImage(digitsImage, (this.units[0].getX() - this.game.map.getViewX()) - 50, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 0);
            }
            g.setClip((this.units[0].getX() - this.game.map.getViewX()) + 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 5, 7);
            g.drawImage(digitsImage, ((this.units[0].getX() - this.game.map.getViewX()) + 5) - (this.units[0].hitAmount % 100 / 10) * 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 0);
            g.setClip((this.units[0].getX() - this.game.map.getViewX()) + 10, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 5, 7);
            g.drawImage(digitsImage, ((this.units[0].getX() - this.game.map.getViewX()) + 10) - this.units[0].hitAmount % 10 * 5, (this.units[0].getY() - this.game.map.getViewY()) - 3 - this.units[0].hitTicks, 0);
        }
        if(this.units[0].showingDefend && this.effectActive)
        {
            g.setClip((this.units[0].getX() - this.game.map.getViewX()) + 2, this.units[0].getY() - this.game.map.getViewY(), 16, 32);
            // The effect strip has 16 px frames, and defendFrame selects one inside the 16x32 clip
            // over the player.
            g.drawImage(this.effectImage, ((this.units[0].getX() - this.game.map.getViewX()) + 2) - this.defendFrame * 16, this.units[0].getY() - this.game.map.getViewY(), 0);
        }
        // drawOverlay runs last so panels and menus sit above everything else.
        this.drawOverlay(g);
    }

    /**
     * Draws the HUD: energy stars, attack and defense power, health as digits and as a bar, and
     * the bottom bar. It also advances blinkOffset on every call, so the star animation runs at
     * the paint rate.
     */
    public final void renderHud(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Every HUD element except the bottom bar adds hudX and hudY. Changing these two
        // values slides the whole top panel at once.
        g.drawImage(images[14], 0 + this.hudX, 13 + this.hudY, 0);
        // The bottom bar ignores hudX and hudY and always sits at y 305.
        g.drawImage(images[3], 0, 305, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(images[10], 0 + this.hudX, 4 + this.hudY, 0);
        g.drawImage(images[18], 108 + this.hudX, 0 + this.hudY, 0);
        g.drawImage(dialImage, 195 + this.hudX, 5 + this.hudY, 0);
        // Star slots are filled cumulatively, so player.energy 3 lights the first three positions.
        // Counts above 8 look the same as 8.
        if(this.player.energy >= 1)
        {
            g.setClip(211 + this.hudX, 2 + this.hudY, 5, 7);
            g.drawImage(images[15], (211 + this.hudX + this.blinkOffset) - 0, 2 + this.hudY, 0);
        }
        if(this.player.energy >= 2)
        {
            g.setClip(199 + this.hudX, 6 + this.hudY, 5, 7);
            g.drawImage(images[15], (199 + this.hudX + this.blinkOffset) - 0, 6 + this.hudY, 0);
        }
        if(this.player.energy >= 3)
        {
            g.setClip(195 + this.hudX, 18 + this.hudY, 5, 7);
            g.drawImage(images[15], (195 + this.hudX + this.blinkOffset) - 0, 18 + this.hudY, 0);
        }
        if(this.player.energy >= 4)
        {
            g.setClip(200 + this.hudX, 30 + this.hudY, 5, 7);
            g.drawImage(images[15], (200 + this.hudX + this.blinkOffset) - 0, 30 + this.hudY, 0);
        }
        if(this.player.energy >= 5)
        {
            g.setClip(211 + this.hudX, 35 + this.hudY, 5, 7);
            g.drawImage(images[15], (211 + this.hudX + this.blinkOffset) - 0, 35 + this.hudY, 0);
        }
        if(this.player.energy >= 6)
        {
            g.setClip(222 + this.hudX, 30 + this.hudY, 5, 7);
            g.drawImage(images[15], (222 + this.hudX + this.blinkOffset) - 0, 30 + this.hudY, 0);
        }
        if(this.player.energy >= 7)
        {
            g.setClip(227 + this.hudX, 19 + this.hudY, 5, 7);
            g.drawImage(images[15], (227 + this.hudX + this.blinkOffset) - 0, 19 + this.hudY, 0);
        }
        if(this.player.energy >= 8)
        {
            g.setClip(223 + this.hudX, 7 + this.hudY, 5, 7);
            g.drawImage(images[15], (223 + this.hudX + this.blinkOffset) - 0, 7 + this.hudY, 0);
        }
        g.setClip(51 + this.hudX, 23 + this.hudY, 25, 16);
        g.drawImage(images[12], 51 + this.hudX, 23 + this.hudY, 0);
        g.setClip(142 + this.hudX, 17 + this.hudY, 13, 16);
        g.drawImage(images[12], 142 + this.hudX, (17 + this.hudY) - 16, 0);
        g.setClip(164 + this.hudX, 22 + this.hudY, 5, 7);
        // attackPower is shown as three digits taken from % 1000, so 1234 appears as 234;
        // defensePower below uses the same layout.
        g.drawImage(digitsImage, (164 + this.hudX) - this.player.attackPower % 1000 / 100 * 5, 22 + this.hudY, 0);
        g.setClip(169 + this.hudX, 22 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (169 + this.hudX) - this.player.attackPower % 100 / 10 * 5, 22 + this.hudY, 0);
        g.setClip(174 + this.hudX, 22 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (174 + this.hudX) - this.player.attackPower % 10 * 5, 22 + this.hudY, 0);
        g.setClip(142 + this.hudX, 31 + this.hudY, 13, 16);
        g.drawImage(images[12], 142 + this.hudX, (31 + this.hudY) - 32, 0);
        g.setClip(164 + this.hudX, 36 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (164 + this.hudX) - this.player.defensePower % 1000 / 100 * 5, 36 + this.hudY, 0);
        g.setClip(169 + this.hudX, 36 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (169 + this.hudX) - this.player.defensePower % 100 / 10 * 5, 36 + this.hudY, 0);
        g.setClip(174 + this.hudX, 36 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (174 + this.hudX) - this.player.defensePower % 10 * 5, 36 + this.hudY, 0);
        g.setClip(2, 307, 25, 13);
        g.drawImage(images[2], 2, 307, 0);
        g.setClip(215, 307, 25, 13);
        g.drawImage(images[2], 215, 294, 0);
        // blinkOffset steps through 0, -5 and -10 and wraps, sliding the star image inside each
        // 5x7 clip.
        this.blinkOffset -= 5;
        if(this.blinkOffset <= -15)
            this.blinkOffset = 0;
        g.setClip(82 + this.hudX, 30 + this.hudY, 5, 7);
        // Health and maxHealth are shown as three digits each, so 85 appears as 0, 8, 5.
        g.drawImage(digitsImage, (82 + this.hudX) - this.player.health % 1000 / 100 * 5, 30 + this.hudY, 0);
        g.setClip(87 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (87 + this.hudX) - this.player.health % 100 / 10 * 5, 30 + this.hudY, 0);
        g.setClip(92 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (92 + this.hudX) - this.player.health % 10 * 5, 30 + this.hudY, 0);
        g.setClip(97 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (97 + this.hudX) - 55, 30 + this.hudY, 0);
        g.setClip(102 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (102 + this.hudX) - this.player.maxHealth % 1000 / 100 * 5, 30 + this.hudY, 0);
        g.setClip(107 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (107 + this.hudX) - this.player.maxHealth % 100 / 10 * 5, 30 + this.hudY, 0);
        g.setClip(112 + this.hudX, 30 + this.hudY, 5, 7);
        g.drawImage(digitsImage, (112 + this.hudX) - this.player.maxHealth % 10 * 5, 30 + this.hudY, 0);
        g.setClip(80 + this.hudX, 38 + this.hudY, 50, 5);
        g.drawImage(barImage, 80 + this.hudX, 28 + this.hudY, 0);
        g.drawImage(barImage, 80 + this.hudX, 33 + this.hudY, 0);
        // The shift is 0 at full HP and grows as HP drops. With maxHealth 100 and health 50, 5000/100
        // = 50, times 50 = 2500, then /100 pushes the bar 25 px left out of the clip. maxHealth must
        // be nonzero, and because of the integer division the shift can fall short of the full 50 px.
        g.drawImage(barImage, (80 + this.hudX) - (5000 / this.player.maxHealth * (this.player.maxHealth - this.player.health)) / 100, 39 + this.hudY, 0);
    }

    /**
     * Draws what must appear above the sprites: the reward panel after a victory, the retry or
     * dying dialog, and otherwise the overlay for the current mode.
     */
    private void drawOverlay(Graphics graphics) {
        int i;
        if (this.victory) {
            // Text in these panels is centred on x 120 with anchor 17, which is Graphics.HCENTER |
            // Graphics.TOP.
            graphics.setClip(60, 90, 120, 36);
            graphics.drawImage(images[14], 60, 90, 0);
            graphics.setFont(Assets.font);
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 0, 240, 320);
            if (this.resultTicks <= 10) {
                // Overlay text is chosen by resultTicks: up to 10 shows the experience gained (expReward),
                // 11 to 20 shows the money gained (moneyReward), and above 20 shows the level-up
                // line only when leveledUp is set, otherwise nothing.
                graphics.drawString("获得经验 " + this.expReward, 120, 98, 17);
            } else if (this.resultTicks > 10 && this.resultTicks <= 20) {
                graphics.drawString("获得金钱 " + this.moneyReward, 120, 98, 17);
            } else if (this.leveledUp) {
                graphics.drawString("提升等级" + this.player.level, 120, 98, 17);
            }

        } else {
            // The retry panel shows only while heroLost is set and scriptedLoss is not, and the early return
            // skips the menu and marker layers entirely.
            if (this.heroLost && !this.scriptedLoss) {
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
                // Dialog text follows activateState; page 1 shows GameSettings.versionText and
                // GameSettings.version, and page 5 shows activationsLeft.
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
            // still draw over it when victory and hitAnimating are both false.
            if (!this.victory && !this.hitAnimating) {
                switch(this.mode) {
                    // paintWorldMap draws the same zone before the sprites with yOff 16; this pass
                    // uses yOff 0 above them and skips an enemy whose defenseBuffed is set.
                    case 2:
                        if (!this.defeated[this.activeEnemy] && !this.enemies[this.activeEnemy].defenseBuffed) {
                            this.drawZone(graphics, (this.enemies[this.activeEnemy].getX() + this.offsetX) / 16, (this.enemies[this.activeEnemy].getY() + this.offsetY) / 16, this.enemyStats[this.activeEnemy][6], images[13], 0);
                        }
                        break;
                    // mode 3: the command menu box, 35 pixels wide, with images[4] as its
                    // contents.
                    case 3:
                        graphics.setClip(70 + this.menuOffsetX, 97 + this.menuOffsetY, 35, 3);
                        graphics.drawImage(images[17], 70 + this.menuOffsetX, 97 + this.menuOffsetY, 0);
                        graphics.setClip(0, 0, 240, 320);

                        // The box background is 35 one-pixel-wide copies of images[7].
                        for(i = 0; i < 35; ++i) {
                            graphics.drawImage(images[7], 70 + this.menuOffsetX + i, 100 + this.menuOffsetY, 0);
                        }

                        graphics.setColor(6062249);
                        graphics.fillRect(70 + this.menuOffsetX, 129 + this.menuOffsetY, 35, 22);
                        graphics.setClip(70 + this.menuOffsetX, 151 + this.menuOffsetY, 35, 3);
                        graphics.drawImage(images[17], 70 + this.menuOffsetX, 148 + this.menuOffsetY, 0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(images[4], 73 + this.menuOffsetX, 100 + this.menuOffsetY, 0);
                        if (!this.skillListOpen) {
                            // Menu rows are 16 pixels apart, and the cursor shifts 2 pixels on
                            // even frames to blink.
                            graphics.drawImage(images[6], 58 + (this.frameCounter % 2 > 0 ? 0 : 2) + this.menuOffsetX, 102 + this.cursorPos * 16 + this.menuOffsetY, 0);
                        } else {
                            // Extended popup: two visible rows of labels starting at menuOffset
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
                            // labelIndex starts at menuOffset and moves on one per drawn row.
                            int labelIndex = this.menuOffset;

                            for(int row = 0; row < 2; ++row) {
                                // At most two labels are shown; the loop stops early when
                                // menuOffset is near the end of labels, so one or zero rows
                                // can be drawn.
                                if (row + this.menuOffset >= this.labels.length) {
                                    break;
                                }

                                // Black outline drawn around the white label
                                graphics.setColor(0, 0, 0);
                                graphics.drawString(this.labels[labelIndex], 133 + this.popupX, 100 + row * 23 - 1 + this.popupY - 13, 17);
                                graphics.drawString(this.labels[labelIndex], 135 + this.popupX, 100 + row * 23 + 1 + this.popupY - 13, 17);
                                graphics.drawString(this.labels[labelIndex], 133 + this.popupX, 100 + row * 23 + 1 + this.popupY - 13, 17);
                                graphics.drawString(this.labels[labelIndex], 135 + this.popupX, 100 + row * 23 - 1 + this.popupY - 13, 17);
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(this.labels[labelIndex], 134 + this.popupX, 100 + row * 23 + this.popupY - 13, 17);
                                ++labelIndex;
                            }

                            // skillCursor is the visible row (0 or 1), not the label index; rows are
                            // 23 pixels apart.
                            graphics.drawImage(images[6], 81 + this.popupX + (this.frameCounter % 2 > 0 ? 0 : 2), 104 + this.skillCursor * 23 + this.popupY - 13, 0);
                            graphics.setClip(125 + this.popupX, 80 + this.popupY, 13, 8);
                            // The two arrow sprites are clipped to 13x8 windows above and below
                            // the list, and upArrowShift and downArrowShift shift the image inside each
                            // window.
                            graphics.drawImage(images[1], 111 + this.popupX, 80 - this.upArrowShift + this.popupY, 0);
                            graphics.setClip(125 + this.popupX, 128 + this.popupY, 13, 8);
                            graphics.drawImage(images[1], 125 + this.popupX, 103 - this.downArrowShift + 25 + this.popupY, 0);
                            // These shifts are reset after every draw, so the arrows are always
                            // drawn with upArrowShift 0 and downArrowShift 8 on the next frame unless
                            // something else changes them in between.
                            this.upArrowShift = 0;
                            this.downArrowShift = 8;
                        }
                        break;
                    case 6:
                        // targetX and targetY are world coordinates and are made screen-relative
                        // by subtracting the camera position; facingOffset lifts the image inside
                        // the fixed 20x32 clip.
                        graphics.setClip(this.targetX - this.game.map.getViewX(), this.targetY - this.game.map.getViewY(), 20, 32);
                        graphics.drawImage(images[11], this.targetX - this.game.map.getViewX(), this.targetY - this.game.map.getViewY() - this.facingOffset, 0);
                        graphics.setClip(0, 0, 240, 320);
                        break;
                    case 18:
                        // The skill area is drawn in mode 18 only after frameCounter reaches 5
                        // while effectActive is set.
                        if (this.effectActive && this.frameCounter >= 5) {
                            this.drawSkillArea(graphics, this.effectImage, 1, 1);
                        }
                        break;
                    case 24:
                        // chosenSkill picks the effect for the active enemy; value 0 is drawn
                        // inline with the animX shift, and values 1 to 3 go through drawEnemyEffect with
                        // offsets growing by one per value. Any other value draws nothing.
                        switch(this.enemies[this.activeEnemy].chosenSkill) {
                            case 0:
                                graphics.setClip(this.enemies[this.activeEnemy].getX() + 2 - this.game.map.getViewX(), this.enemies[this.activeEnemy].getY() + 16 - this.game.map.getViewY() - 16, 16, 16);
                                graphics.drawImage(images[8], this.enemies[this.activeEnemy].getX() + 2 - this.game.map.getViewX() - this.animX, this.enemies[this.activeEnemy].getY() + 16 - this.game.map.getViewY() - 16, 0);
                                break;
                            case 1:
                                this.drawEnemyEffect(graphics, images[8], 2, -1, this.activeEnemy, 16);
                                break;
                            case 2:
                                this.drawEnemyEffect(graphics, images[8], 3, -2, this.activeEnemy, 16);
                                break;
                            case 3:
                                this.drawEnemyEffect(graphics, images[8], 4, -3, this.activeEnemy, 16);
                        }
                }

            }
        }
    }

    /**
     * Runs one frame of the battle. It stops at once while GameScreen.transitioning is set, and
     * while dying it only handles the dialog counting; otherwise it sets hudY, advances
     * frameCounter and runs the case for battleState.
     */
    public final void update() {
        long t1;
        long t2;

        if (GameScreen.transitioning) {
            return;
        }

        if (dying) {
            // Each requested step adds one to keyBytes[2]; reaching GameSettings.version shows
            // page 3, otherwise page 5 shows what remains. With version 3 and keyBytes[2] at 1,
            // the count becomes 2 and page 5 shows 1.
            if (bonusPending) {
                t1 = 0L;
                t2 = System.currentTimeMillis();
                if (GraphicsUtil.getTimeValue(1) == Assets.timeoutCode) {
                }
                if (System.currentTimeMillis() - t2 > 1000L) {
                }
                GameSettings.keyBytes[2]++;
                if (GameSettings.keyBytes[2] >= GameSettings.version) {
                    activateState = 3;
                } else {
                    activationsLeft = GameSettings.version - GameSettings.keyBytes[2];
                    activateState = 5;
                }
                bonusPending = false;
            }
            return;
        }

        // hudY is 256 on stage 1 or while the first unit is within 144 pixels of the map
        // scroll, and 0 otherwise.
        if (game.scrollMode == 1 || units[0].getY() - game.map.getViewY() <= 144) {
            hudY = 256;
        } else {
            hudY = 0;
        }

        if (++frameCounter > 100000) {
            frameCounter = 0;
        }

        // battleState acts as the battle's state code. Each case sets the next state or returns,
        // and -1 idles.
        switch (battleState) {
            // Resolves the active unit's normal attack after the attack strip; a unit that
            // defended or used a skill deals no damage here. battleState 32 then plays the hit
            // numbers.
            case 1:
                if (!units[activeIndex].defending && !units[activeIndex].usingSkill) {
                    for (int i = 0; i < enemies.length; i++) {
                        // Enemy tile first, unit tile second, and weaponReach + 1 because the
                        // bound is exclusive: with a fist's reach of 2, enemies 1 or 2 tiles away
                        // along the facing line count.
                        if (isInUnitFacingLine(
                                (enemies[i].getX() + offsetX) / 16,
                                (enemies[i].getY() + 16) / 16,
                                (units[activeIndex].getX() + offsetX) / 16,
                                (units[activeIndex].getY() + 16) / 16,
                                weaponReach + 1,
                                activeIndex)) {
                            inLineCount++;
                            // inLineCount counts the enemies in line during one sweep. A hit resets
                            // it to 0, so the next enemy in line also gets a roll. After a miss it
                            // stays at 1 or above, so no later enemy in this sweep is damaged or
                            // animated.
                            if (inLineCount == 1) {
                                // 15% chance to miss
                                int roll = GraphicsUtil.randomInt(1, 100);
                                if (roll > 15) {
                                    // Damage is clampedDifference of the hero's attack and the
                                    // enemy's defence in column 3. The same value goes into
                                    // hitAmount so the hit amount can be displayed.
                                    enemyStats[i][0] -= clampedDifference(player.attack, enemyStats[i][3]);
                                    enemies[i].hitAmount = clampedDifference(player.attack, enemyStats[i][3]);
                                    inLineCount = 0;
                                    enemies[i].showingHit = true;
                                    hitAnimating = true;
                                } else {
                                    hitAnimating = true;
                                    enemies[i].showingHit = true;
                                    enemies[i].hitAmount = 0;
                                }
                            }
                            // markIfDefeated runs for every enemy in line, whether or not it was hit.
                            markIfDefeated(i);
                        }
                    }
                }
                battleState = 32;
                return;

            // The active enemy attacks every unit along its facing line up to its column 6
            // distance, unless it is defeated or disabled; battleState 33 then plays the hit
            // number.
            case 2:
                for (int i = 0; i < units.length; i++) {
                    if (isInEnemyFacingLine(
                            (enemies[activeEnemy].getX() + offsetX) / 16,
                            (enemies[activeEnemy].getY() + 16) / 16,
                            (units[i].getX() + offsetX) / 16,
                            (units[i].getY() + 16) / 16,
                            enemyStats[activeEnemy][6],
                            activeEnemy)
                            && !defeated[activeEnemy] && !enemies[activeEnemy].disabled) {
                        inLineCount++;
                        if (inLineCount == 1) {
                            // 15% chance to miss
                            int roll = GraphicsUtil.randomInt(1, 100);
                            if (roll > 15) {
                                // A defending unit takes half damage, rounded down by integer
                                // division. For example, 7 becomes 3.
                                if (!units[i].defending) {
                                    player.health -= clampedDifference(enemyStats[activeEnemy][2], player.defense);
                                    units[0].hitAmount = clampedDifference(enemyStats[activeEnemy][2], player.defense);
                                } else {
                                    player.health -= clampedDifference(enemyStats[activeEnemy][2], player.defense) / 2;
                                    units[0].hitAmount = clampedDifference(enemyStats[activeEnemy][2], player.defense) / 2;
                                }
                                inLineCount = 0;
                            } else {
                                units[0].hitAmount = 0;
                            }
                        }
                        // The hit number is shown even on a miss, with hitAmount 0.
                        units[0].showingHit = true;
                        hitAnimating = true;
                    }
                }
                // Reset so the next enemy's sweep starts from zero.
                inLineCount = 0;
                battleState = 33;
                return;

            // Movement phase: every walking unit and enemy moves one walkStep per frame along its
            // path, claiming each next cell before stepping into it.
            case 4:
                mode = 10;
                for (int i = 0; i < units.length; i++) {
                    // Units that used a skill, defended or are inactive do not walk.
                    if (!units[i].usingSkill && !units[i].defending && !units[i].inactive) {
                        switch (moveTicks) {
                            case 0:
                                attackImage = null;
                                // The attack image is loaded only while moveTicks is 0. moveTicks is
                                // incremented for every active unit on every frame, so the load
                                // happens at most once per move phase until moveTicks is reset.
                                switch (weaponTypes[0]) {
                                    case 0:
                                        attackImage = GraphicsUtil.loadImage("/skill1/quan" + units[activeIndex].attackDirection + ".png");
                                        break;
                                    case 1:
                                        attackImage = GraphicsUtil.loadImage("/skill2/dao" + units[activeIndex].attackDirection + ".png");
                                        break;
                                    case 2:
                                        attackImage = GraphicsUtil.loadImage("/skill3/qiang" + units[activeIndex].attackDirection + ".png");
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        moveTicks++;

                        // direction toward the next path cell: 1 down, 2 up, 3 right, 4 left
                        if (units[i].pathStep >= 0 && units[i].unitPath[units[i].pathStep][1] > (units[i].getY() + 16) / 16
                                && units[i].unitPath[units[i].pathStep][0] == (units[i].getX() + offsetX) / 16) {
                            units[i].moveDirection = 1;
                        }
                        if (units[i].pathStep >= 0 && units[i].unitPath[units[i].pathStep][1] < (units[i].getY() + 16) / 16
                                && units[i].unitPath[units[i].pathStep][0] == (units[i].getX() + offsetX) / 16) {
                            units[i].moveDirection = 2;
                        }
                        if (units[i].pathStep >= 0 && units[i].unitPath[units[i].pathStep][1] == (units[i].getY() + 16) / 16
                                && units[i].unitPath[units[i].pathStep][0] > (units[i].getX() + offsetX) / 16) {
                            units[i].moveDirection = 3;
                        }
                        if (units[i].pathStep >= 0 && units[i].unitPath[units[i].pathStep][1] == (units[i].getY() + 16) / 16
                                && units[i].unitPath[units[i].pathStep][0] < (units[i].getX() + offsetX) / 16) {
                            units[i].moveDirection = 4;
                        }

                        if (units[i].moveDirection == 1) {
                            if (units[i].stepFrames == 0) {
                                units[i].setSequence(heroAnims[1]);
                            }
                            units[i].stepFrames++;
                            units[i].nextFrame();
                            units[i].framesWalked++;
                            // The next cell is claimed only if it is 0: it becomes 3 and the old
                            // cell becomes 0. If it is taken, the unit stays put with its own cell
                            // marked and tries again on the next frame.
                            if (!units[i].cellClaimed) {
                                if (occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] == 0) {
                                    units[i].cellClaimed = true;
                                    units[i].stepping = true;
                                    occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] = 3;
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].stepping) {
                                moveHeroDown(i);
                                // Arrival needs the tile's top edge to equal y + 16 exactly, which
                                // is why walkStep must divide 16.
                                if (units[i].unitPath[units[i].pathStep][1] * 16 == units[i].getY() + 16) {
                                    // Hero paths count down to step 0; at the last step the unit
                                    // stops on its standing frame and marks its cell.
                                    if (units[i].pathStep - 1 >= 0) {
                                        units[i].cellClaimed = false;
                                        units[i].stepping = false;
                                        units[i].pathStep--;
                                        units[i].stepFrames = 0;
                                        units[i].moveDirection = 0;
                                    } else {
                                        units[i].moveDirection = 0;
                                        units[i].setSequenceIndex(4);
                                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].moveDirection == 2) {
                            if (units[i].stepFrames == 0) {
                                units[i].setSequence(heroAnims[0]);
                            }
                            units[i].stepFrames++;
                            units[i].nextFrame();
                            units[i].framesWalked++;
                            if (!units[i].cellClaimed) {
                                if (occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] == 0) {
                                    units[i].cellClaimed = true;
                                    units[i].stepping = true;
                                    occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] = 3;
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].stepping) {
                                moveHeroUp(i);
                                if (units[i].unitPath[units[i].pathStep][1] * 16 == units[i].getY() + 16) {
                                    if (units[i].pathStep - 1 >= 0) {
                                        units[i].cellClaimed = false;
                                        units[i].stepping = false;
                                        units[i].pathStep--;
                                        units[i].stepFrames = 0;
                                        units[i].moveDirection = 0;
                                    } else {
                                        units[i].moveDirection = 0;
                                        units[i].setSequenceIndex(4);
                                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].moveDirection == 3) {
                            if (units[i].stepFrames == 0) {
                                units[i].setSequence(heroAnims[3]);
                            }
                            units[i].stepFrames++;
                            units[i].nextFrame();
                            units[i].framesWalked++;
                            if (!units[i].cellClaimed) {
                                if (occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] == 0) {
                                    units[i].cellClaimed = true;
                                    units[i].stepping = true;
                                    occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] = 3;
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].stepping) {
                                moveHeroRight(i);
                                // Horizontal moves compare the tile's left edge with x + offsetX.
                                if (units[i].unitPath[units[i].pathStep][0] * 16 == units[i].getX() + offsetX) {
                                    if (units[i].pathStep - 1 >= 0) {
                                        units[i].cellClaimed = false;
                                        units[i].stepping = false;
                                        units[i].pathStep--;
                                        units[i].stepFrames = 0;
                                        units[i].moveDirection = 0;
                                    } else {
                                        units[i].moveDirection = 0;
                                        units[i].setSequenceIndex(4);
                                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].moveDirection == 4) {
                            if (units[i].stepFrames == 0) {
                                units[i].setSequence(heroAnims[2]);
                            }
                            units[i].stepFrames++;
                            units[i].nextFrame();
                            units[i].framesWalked++;
                            keyState = -1;
                            if (!units[i].cellClaimed) {
                                if (occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] == 0) {
                                    units[i].cellClaimed = true;
                                    units[i].stepping = true;
                                    occupancyMap[units[i].unitPath[units[i].pathStep][1]][units[i].unitPath[units[i].pathStep][0]] = 3;
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].stepping) {
                                moveHeroLeft(i);
                                if (units[i].unitPath[units[i].pathStep][0] * 16 == units[i].getX() + offsetX) {
                                    if (units[i].pathStep - 1 >= 0) {
                                        units[i].cellClaimed = false;
                                        units[i].stepping = false;
                                        units[i].pathStep--;
                                        units[i].stepFrames = 0;
                                        units[i].moveDirection = 0;
                                    } else {
                                        units[i].moveDirection = 0;
                                        units[i].setSequenceIndex(4);
                                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        // 16 / walkStep is the number of frames per tile: 4 with a walkStep of
                        // 4. Movement ends when the moving unit has stepped longestUnitRoute * 4 frames.
                        if (unitRouteLongest && units[longestUnit].framesWalked == longestUnitRoute * (16 / walkStep)) {
                            battleState = 15;
                        }
                    }
                }

                // enemies walk their paths: 1 left, 2 right, 3 up, 4 down
                for (int i = 0; i < enemies.length; i++) {
                    if (!defeated[i] && !enemies[i].usingSkill) {
                        // The pathStep bound keeps a finished enemy from reading past its path.
                        if (enemies[i].pathStep < enemies[i].enemyPath.length
                                && enemies[i].enemyPath[enemies[i].pathStep][0] == (enemies[i].getY() + 16) / 16
                                && enemies[i].enemyPath[enemies[i].pathStep][1] < (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].moveDirection = 1;
                        }
                        if (enemies[i].pathStep < enemies[i].enemyPath.length
                                && enemies[i].enemyPath[enemies[i].pathStep][0] == (enemies[i].getY() + 16) / 16
                                && enemies[i].enemyPath[enemies[i].pathStep][1] > (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].moveDirection = 2;
                        }
                        if (enemies[i].pathStep < enemies[i].enemyPath.length
                                && enemies[i].enemyPath[enemies[i].pathStep][0] < (enemies[i].getY() + 16) / 16
                                && enemies[i].enemyPath[enemies[i].pathStep][1] == (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].moveDirection = 3;
                        }
                        if (enemies[i].pathStep < enemies[i].enemyPath.length
                                && enemies[i].enemyPath[enemies[i].pathStep][0] > (enemies[i].getY() + 16) / 16
                                && enemies[i].enemyPath[enemies[i].pathStep][1] == (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].moveDirection = 4;
                        }

                        if (enemies[i].moveDirection == 1) {
                            if (enemies[i].stepFrames == 0) {
                                enemies[i].setSequence(enemyAnims[2]);
                                enemies[i].enemyFacing = 1;
                            }
                            enemies[i].stepFrames++;
                            enemies[i].nextFrame();
                            enemies[i].framesWalked++;
                            // Enemies claim cells the same way, writing 2.
                            if (!enemies[i].cellClaimed) {
                                if (occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] == 0) {
                                    enemies[i].cellClaimed = true;
                                    enemies[i].stepping = true;
                                    occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] = 2;
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].stepping) {
                                moveEnemyLeft(i);
                                if (enemies[i].enemyPath[enemies[i].pathStep][1] * 16 == enemies[i].getX() + offsetX) {
                                    // Enemy paths run forward from pathStep up to enemyPath.length -
                                    // 1. Enemy entries are stored as [row, col], while hero
                                    // unitPath entries are stored as [col, row].
                                    if (enemies[i].pathStep + 1 < enemies[i].enemyPath.length) {
                                        enemies[i].cellClaimed = false;
                                        enemies[i].stepping = false;
                                        enemies[i].pathStep++;
                                        enemies[i].stepFrames = 0;
                                        enemies[i].moveDirection = 0;
                                    } else {
                                        enemies[i].moveDirection = 0;
                                        enemies[i].setSequenceIndex(4);
                                        occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].moveDirection == 2) {
                            if (enemies[i].stepFrames == 0) {
                                enemies[i].setSequence(enemyAnims[3]);
                                enemies[i].enemyFacing = 2;
                            }
                            enemies[i].stepFrames++;
                            enemies[i].nextFrame();
                            enemies[i].framesWalked++;
                            if (!enemies[i].cellClaimed) {
                                if (occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] == 0) {
                                    enemies[i].cellClaimed = true;
                                    enemies[i].stepping = true;
                                    occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] = 2;
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].stepping) {
                                moveEnemyRight(i);
                                if (enemies[i].enemyPath[enemies[i].pathStep][1] * 16 == enemies[i].getX() + offsetX) {
                                    if (enemies[i].pathStep + 1 < enemies[i].enemyPath.length) {
                                        enemies[i].stepping = false;
                                        enemies[i].cellClaimed = false;
                                        enemies[i].pathStep++;
                                        enemies[i].stepFrames = 0;
                                        enemies[i].moveDirection = 0;
                                    } else {
                                        enemies[i].moveDirection = 0;
                                        enemies[i].setSequenceIndex(4);
                                        occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].moveDirection == 3) {
                            if (enemies[i].stepFrames == 0) {
                                enemies[i].setSequence(enemyAnims[0]);
                                enemies[i].enemyFacing = 3;
                            }
                            enemies[i].stepFrames++;
                            enemies[i].nextFrame();
                            enemies[i].framesWalked++;
                            if (!enemies[i].cellClaimed) {
                                if (occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] == 0) {
                                    enemies[i].cellClaimed = true;
                                    enemies[i].stepping = true;
                                    occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] = 2;
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].stepping) {
                                moveEnemyUp(i);
                                if (enemies[i].enemyPath[enemies[i].pathStep][0] * 16 == enemies[i].getY() + 16) {
                                    if (enemies[i].pathStep + 1 < enemies[i].enemyPath.length) {
                                        enemies[i].stepping = false;
                                        enemies[i].cellClaimed = false;
                                        enemies[i].pathStep++;
                                        enemies[i].stepFrames = 0;
                                        enemies[i].moveDirection = 0;
                                    } else {
                                        enemies[i].moveDirection = 0;
                                        enemies[i].setSequenceIndex(4);
                                        occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].moveDirection == 4) {
                            if (enemies[i].stepFrames == 0) {
                                enemies[i].setSequence(enemyAnims[1]);
                                enemies[i].enemyFacing = 0;
                            }
                            enemies[i].stepFrames++;
                            enemies[i].nextFrame();
                            enemies[i].framesWalked++;
                            if (!enemies[i].cellClaimed) {
                                if (occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] == 0) {
                                    enemies[i].cellClaimed = true;
                                    enemies[i].stepping = true;
                                    occupancyMap[enemies[i].enemyPath[enemies[i].pathStep][0]][enemies[i].enemyPath[enemies[i].pathStep][1]] = 2;
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].stepping) {
                                moveEnemyDown(i);
                                if (enemies[i].enemyPath[enemies[i].pathStep][0] * 16 == enemies[i].getY() + 16) {
                                    if (enemies[i].pathStep + 1 < enemies[i].enemyPath.length) {
                                        enemies[i].stepping = false;
                                        enemies[i].cellClaimed = false;
                                        enemies[i].pathStep++;
                                        enemies[i].stepFrames = 0;
                                        enemies[i].moveDirection = 0;
                                    } else {
                                        enemies[i].moveDirection = 0;
                                        enemies[i].setSequenceIndex(4);
                                        occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < units.length; i++) {
                    if (!unitRouteLongest && enemies[longestEnemy].framesWalked == longestEnemyRoute * (16 / walkStep)) {
                        battleState = 15;
                    }
                }
                // When the units do not hold the longest route and every enemy is blocked, the
                // phase ends at once.
                if (!unitRouteLongest && blockedEnemies == enemies.length) {
                    endMovePhase();
                    blockedEnemies = 0;
                    return;
                }
                break;

            // Pans one step per frame toward actorIndex's camera target; arrival runs planRoutes,
            // which opens the movement phase.
            case 10:
                panToUnitThenPlan(actorIndex);
                return;

            case 12:
                // directional records whether the selected skill's directionalTable entry is 1. Both
                // branches move to mode 12 and idle with battleState -1.
                if (directionalTable[selectedSkill] == 1) {
                    directional = true;
                    mode = 12;
                    battleState = -1;
                    return;
                }
                directional = false;
                mode = 12;
                battleState = -1;
                return;

            // Applies the selected skill once its animation has finished.
            case 14:
                applySkill();
                return;

            // The movement phase is over: snap everyone to the grid and start the attacks.
            case 15:
                endMovePhase();
                return;

            case 16:
                // breadth-first expansion of the reachable cells up to the hero's move range
                while (searchNode != null && searchNode.cost != player.moveRange) {
                    // x + 1 < width - 1 and x - 1 > 0 keep the search off the border columns, and
                    // the row tests do the same for the border rows.
                    if (searchNode.x + 1 < occupancyMap[0].length - 1
                            && occupancyMap[searchNode.y][searchNode.x + 1] == 0
                            && isUnvisited(searchNode.x + 1, searchNode.y)) {
                        // Each new node records the node it was expanded from, so a path can be
                        // traced back from any reached cell. A cell can be appended more than
                        // once, because the only checks are the occupancy value and
                        // isUnvisited.
                        openQueue.append(new MapNode(searchNode.x + 1, searchNode.y, searchNode.cost + 1));
                        newNode = (MapNode) openQueue.tail;
                        newNode.parent = searchNode;
                    }
                    if (searchNode.x - 1 > 0
                            && occupancyMap[searchNode.y][searchNode.x - 1] == 0
                            && isUnvisited(searchNode.x - 1, searchNode.y)) {
                        openQueue.append(new MapNode(searchNode.x - 1, searchNode.y, searchNode.cost + 1));
                        newNode = (MapNode) openQueue.tail;
                        newNode.parent = searchNode;
                    }
                    if (searchNode.y + 1 < occupancyMap.length - 1
                            && occupancyMap[searchNode.y + 1][searchNode.x] == 0
                            && isUnvisited(searchNode.x, searchNode.y + 1)) {
                        openQueue.append(new MapNode(searchNode.x, searchNode.y + 1, searchNode.cost + 1));
                        newNode = (MapNode) openQueue.tail;
                        newNode.parent = searchNode;
                    }
                    if (searchNode.y - 1 > 0
                            && occupancyMap[searchNode.y - 1][searchNode.x] == 0
                            && isUnvisited(searchNode.x, searchNode.y - 1)) {
                        openQueue.append(new MapNode(searchNode.x, searchNode.y - 1, searchNode.cost + 1));
                        newNode = (MapNode) openQueue.tail;
                        newNode.parent = searchNode;
                    }
                    searchNode = (MapNode) searchNode.next;
                }
                // keyState 6 lets the cursor move, and mode 6 draws it.
                searchDone = true;
                keyState = 6;
                mode = 6;
                return;

            // Pans toward the active unit, then acts on panAction once cameraX and cameraY match
            // its target exactly.
            case 17:
                panToUnit(activeIndex);
                if (cameraX == units[activeIndex].cameraTargetX && cameraY == units[activeIndex].cameraTargetY) {
                    switch (panAction) {
                        case 0:
                            break;
                        case 1:
                            // panAction 1 shows the attack strip in mode 1 with the hero sprites
                            // hidden.
                            mode = 1;
                            playerHidden = true;
                            animX = 0;
                            battleState = -1;
                            return;
                        case 2:
                            // count down the active buffs and drop the expired ones
                            if (labels.length > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].defenseBuffed) {
                                        units[i].defenseBuffTurns++;
                                    }
                                    if (units[i].attackBuffed) {
                                        units[i].attackBuffTurns++;
                                    }
                                    if (units[i].moveBuffed) {
                                        units[i].moveBuffTurns++;
                                    }
                                    // Expiry length follows the level of units[0]'s selected
                                    // skill: levels 0 and 1 end buffs after 3 rounds, level 2
                                    // after 5. Any other level leaves the unit's buffs in place.
                                    switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                                        case 0:
                                        case 1:
                                            if (units[i].defenseBuffTurns == 3) {
                                                units[i].defenseBuffed = false;
                                                units[i].defensePowerBonus = 0;
                                                // With the bonus just cleared, this gives
                                                // baseDefensePower itself.
                                                player.defensePower = (player.baseDefensePower * 100 + units[i].defensePowerBonus) / 100;
                                                units[0].defenseBonus = 0;
                                                player.defense = startDefense;
                                            }
                                            if (units[i].attackBuffTurns == 3) {
                                                units[i].attackBuffed = false;
                                                units[i].attackPowerBonus = 0;
                                                player.attackPower = (player.baseAttackPower * 100 + units[i].attackPowerBonus) / 100;
                                                units[0].attackBonus = 0;
                                                player.attack = startAttack;
                                            }
                                            // The break is reached only when the move buff
                                            // (moveBuffTurns) expires. It then clears moveBuffed and
                                            // restores the base move range. continue skips that
                                            // step.
                                            if (units[i].moveBuffTurns == 3) {
                                                break;
                                            }
                                            continue;
                                        case 2:
                                            if (units[i].defenseBuffTurns == 5) {
                                                units[i].defenseBuffed = false;
                                                units[i].defensePowerBonus = 0;
                                                player.defensePower = (player.baseDefensePower * 100 + units[i].defensePowerBonus) / 100;
                                                units[0].defenseBonus = 0;
                                                player.defense = startDefense;
                                            }
                                            if (units[i].attackBuffTurns == 5) {
                                                units[i].attackBuffed = false;
                                                units[i].attackPowerBonus = 0;
                                                player.attackPower = (player.baseAttackPower * 100 + units[i].attackPowerBonus) / 100;
                                                units[0].attackBonus = 0;
                                                player.attack = startAttack;
                                            }
                                            if (units[i].moveBuffTurns == 5) {
                                                break;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    units[i].moveBuffed = false;
                                    player.moveRange = player.baseMoveRange;
                                }
                                // The skill selection goes back to id 0 at the end of each round.
                                selectedSkill = 0;
                            }
                            // Clears per-round flags the same way returnToMenu does, which then
                            // runs as well.
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].usingSkill = false;
                                enemies[i].retreating = false;
                            }
                            for (int i = 0; i < units.length; i++) {
                                units[i].defending = false;
                                units[i].usingSkill = false;
                            }
                            skillListOpen = false;
                            searchDone = false;
                            inLineCount = 0;
                            activeEnemy = 0;
                            frameOffset = 0;
                            defendFrame = 0;
                            moveTicks = 0;
                            attackImage = null;
                            // falls through
                        case 3:
                            break;
                        default:
                            return;
                    }
                    returnToMenu();
                    return;
                }
                break;

            case 19:
                returnToMenu();
                return;

            case 20:
                planRoutes();
                return;

            // Plays the skill animation: from frameCounter 5 on, each frame moves the strip 16
            // pixels.
            case 21:
                if (frameCounter >= 5) {
                    animX += 16;
                    animFrames++;
                    // The effect strip wraps back to 0 after passing the skill's effectLastFrames entry
                    // times 16 pixels.
                    if (animX > weaponData.effectLastFrames[skillIds[units[0].skillSlot]] * 16) {
                        animX = 0;
                    }
                    // After 13 advances, control passes to state 14, which applies the skill.
                    if (animFrames > 12) {
                        battleState = 14;
                        mode = -1;
                        return;
                    }
                }
                break;

            // Pans toward the active enemy; on exact arrival panAction 0 shows its attack zone
            // (mode 2, battleState 34) and panAction 1 plays its skill effect (mode 24,
            // battleState 25).
            case 22:
                panToEnemy(activeEnemy);
                if (cameraX == enemies[activeEnemy].cameraTargetX && cameraY == enemies[activeEnemy].cameraTargetY) {
                    switch (panAction) {
                        case 0:
                            mode = 2;
                            battleState = 34;
                            break;
                        case 1:
                            animX = 0;
                            mode = 24;
                            battleState = 25;
                            break;
                        default:
                            return;
                    }
                    return;
                }
                break;

            case 24:
                performEnemyAction();
                return;

            // Enemy skill effect: animX grows 16 per frame, so after 11 frames it passes 160 and
            // performEnemyAction runs.
            case 25:
                animX += 16;
                if (animX > 160) {
                    battleState = 24;
                    mode = -1;
                    return;
                }
                break;

            // Victory tally: money and experience are credited on the fifth frame, and the screen
            // then lasts until after frame 20, or after frame 30 with a level-up.
            case 26:
                resultTicks++;
                if (resultTicks == 5) {
                    // The money goes into ShopScreen.inventory[0][1].
                    ShopScreen.inventory[0][1] += moneyReward;
                    player.experience += expReward;
                    // The level threshold is level³*10 + 50*level + 10: at level 2 that is 80 +
                    // 100 + 10 = 190 experience. Only one level can be gained per battle, whatever
                    // the surplus.
                    if (player.experience >= player.level * player.level * player.level * 10 + 50 * player.level + 10) {
                        leveledUp = true;
                        player.level++;
                        player.recalculate();
                    }
                }
                // With a level-up the screen lasts past frame 30, giving the level line
                // drawOverlay shows after frame 20 ten more frames.
                if (resultTicks > 30 && leveledUp) {
                    victory = false;
                    GameScreen.screenState = 0;
                    GameScreen.transitioning = true;
                    GameScreen.levelFinished = true;
                    for (int i = 0; i < units.length; i++) {
                        // Unit cells are freed before the level closes.
                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                    }
                    break;
                }
                if (resultTicks > 20 && !leveledUp) {
                    victory = false;
                    GameScreen.screenState = 0;
                    GameScreen.transitioning = true;
                    GameScreen.levelFinished = true;
                    for (int i = 0; i < units.length; i++) {
                        occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                    }
                }
                break;

            // Plays the attack frames for units[0]'s facing, one per update.
            case 27:
                // This guard stops attackFrameIndex from reading past the end of the frame list.
                if (attackFrameIndex < attackSequences[units[0].unitFacing].length) {
                    attackFrame = attackSequences[units[0].unitFacing][attackFrameIndex];
                    attackFrameIndex++;
                }
                // The last frame is held while frameOffset slides in 16-pixel steps. Once
                // frameOffset passes 112, state 1 resolves the attack and frameOffset restarts at
                // -16.
                if (attackFrameIndex == attackSequences[units[0].unitFacing].length) {
                    reachShown = true;
                    attackFrame = attackSequences[units[0].unitFacing][attackFrameIndex - 1];
                    frameOffset += 16;
                    if (frameOffset > 112) {
                        reachShown = false;
                        playerHidden = false;
                        mode = -1;
                        battleState = 1;
                        frameOffset = -16;
                        attackFrame = 0;
                        attackFrameIndex = 0;
                        return;
                    }
                }
                break;

            // Defend animation: three frames, then the enemies decide and act, as after the last
            // unit's move.
            case 28:
                defendFrame++;
                if (defendFrame >= 3) {
                    defendFrame = 0;
                    units[0].showingDefend = false;
                    effectActive = false;
                    chooseActions();
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].usingSkill) {
                            activeEnemy = i;
                            battleState = 22;
                            keyState = -1;
                            mode = -1;
                            panAction = 1;
                            return;
                        }
                    }
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].inactive) {
                            actorIndex = i;
                            battleState = 10;
                            return;
                        }
                    }
                }
                break;

            case 29:
                resultTicks++;
                // When scriptedLoss is set, the level ends after 10 ticks and hero HP is set to 20.
                // Otherwise the game resets and screen 3 is shown after 20 ticks.
                if (resultTicks > 10 && scriptedLoss) {
                    GameScreen.transitioning = true;
                    GameScreen.levelFinished = true;
                    victory = false;
                    GameScreen.screenState = 0;
                    player.health = 20;
                    return;
                }
                if (resultTicks > 20) {
                    game.reset();
                    GameScreen.resetCounter = 0;
                    game.game.switchScreen(3);
                    victory = false;
                    GameScreen.screenState = 0;
                }
                break;

            // After skill damage: hit numbers rise for five frames, defeated enemies are removed,
            // and the turn passes on through advanceTurn unless the battle was won.
            case 30:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].showingHit) {
                        enemies[i].hitTicks++;
                    }
                    if (enemies[i].hitTicks >= 5) {
                        hitAnimating = false;
                        enemies[i].hitTicks = 0;
                        enemies[i].showingHit = false;
                        enemies[i].hitAmount = 0;
                        checkEnemyDeaths = true;
                    }
                }
                updateCompletion();
                if (!victory && !hitAnimating) {
                    advanceTurn();
                    return;
                }
                break;

            // After an enemy skill: the hero's hit number plays, then the next enemy skill or the
            // next round follows.
            case 31:
                if (units[0].showingHit) {
                    units[0].hitTicks++;
                    if (units[0].hitTicks >= 5) {
                        hitAnimating = false;
                        units[0].hitTicks = 0;
                        units[0].showingHit = false;
                        checkDeath = true;
                    }
                }
                updateCompletion();
                // When the skill was out of range no number was shown, so this passes on at once.
                if (!heroLost && !hitAnimating) {
                    selectNextActor();
                    return;
                }
                break;

            // After a normal attack: the next unit pans in with panAction 1, or once every unit
            // has attacked the enemies start.
            case 32:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].showingHit) {
                        enemies[i].hitTicks++;
                    }
                    if (enemies[i].hitTicks >= 5) {
                        hitAnimating = false;
                        enemies[i].hitTicks = 0;
                        enemies[i].showingHit = false;
                        enemies[i].hitAmount = 0;
                        checkEnemyDeaths = true;
                    }
                }
                updateCompletion();
                if (!victory && !hitAnimating) {
                    inLineCount = 0;
                    activeEnemy = 0;
                    playerHidden = false;
                    if (activeIndex < units.length) {
                        activeIndex++;
                        if (activeIndex < units.length) {
                            for (int next = activeIndex; next < units.length; next++) {
                                if (!units[next].inactive && !units[next].defending && !units[next].usingSkill) {
                                    activeIndex = next;
                                    break;
                                }
                                activeIndex++;
                            }
                            battleState = 17;
                            panAction = 1;
                            mode = -1;
                            keyState = -1;
                        }
                    }
                    if (activeIndex == units.length) {
                        activeIndex = 0;
                        // The loop stops at the first enemy able to act, leaving activeEnemy on
                        // it: with the first enemy defeated and the second alive, it ends at 1.
                        for (int i = 0; i < enemies.length && (defeated[i] || enemies[i].disabled || enemies[i].usingSkill); i++) {
                            activeEnemy++;
                        }
                        // If no enemy can act, the round ends through state 17 with panAction 2.
                        if (activeEnemy == enemies.length) {
                            activeIndex = 0;
                            panAction = 2;
                            battleState = 17;
                            mode = -1;
                            return;
                        }
                        battleState = 22;
                        keyState = -1;
                        mode = -1;
                        panAction = 0;
                        return;
                    }
                }
                break;

            // After an enemy attack: the hero's hit number plays, then the next enemy or the end
            // of the round follows.
            case 33:
                if (units[0].showingHit) {
                    units[0].hitTicks++;
                    if (units[0].hitTicks >= 5) {
                        hitAnimating = false;
                        units[0].hitTicks = 0;
                        units[0].showingHit = false;
                        units[0].hitAmount = 0;
                        checkDeath = true;
                    }
                }
                updateCompletion();
                // This moves to the next enemy that is not defeated, disabled or flagged. If none
                // remain, activeEnemy ends at enemies.length.
                if (activeEnemy < enemies.length && !hitAnimating && !heroLost) {
                    activeEnemy++;
                    if (activeEnemy < enemies.length) {
                        for (int i = activeEnemy; i < enemies.length; i++) {
                            if (!defeated[i] && !enemies[i].disabled && !enemies[i].usingSkill) {
                                activeEnemy = i;
                                break;
                            }
                            activeEnemy++;
                        }
                        battleState = 22;
                        mode = -1;
                        keyState = -1;
                        panAction = 0;
                    }
                }
                // After every enemy has acted, the camera returns to the first unit that is not inactive to
                // close the round.
                if (activeEnemy == enemies.length && !hitAnimating && !heroLost) {
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].inactive) {
                            activeIndex = i;
                            panAction = 2;
                            battleState = 17;
                            mode = -1;
                            return;
                        }
                    }
                }
                break;

            // Slides the zone overlay 16 pixels per frame, then battleState 2 resolves the hit.
            case 34:
                frameOffset += 16;
                if (frameOffset > 112) {
                    frameOffset = -16;
                    battleState = 2;
                    return;
                }
                break;

            default:
                break;
        }
    }

	// Removes defeated enemies from the board and checks the win and loss conditions.
	private void updateCompletion() {
		if (checkEnemyDeaths) {
			for (int i = 0; i < enemies.length; i++) {
				// removed marks an enemy already taken off the board, so each dead enemy is counted into
				// enemiesKilled once even when this runs again.
				if (defeated[i] && enemies[i].removed == false) {
					// The cell is freed before the sprite is moved to (-100, -100), because the
					// cell index comes from the current position.
					enemies[i].setVisible(false);
					occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
					enemies[i].setPosition(-100, -100);
					enemies[i].removed = true;
					enemiesKilled++;
				}
			}
			// enemiesKilled is never reset in this class, so the win check relies on the count
			// starting at zero for each battle.
			if (enemiesKilled == enemies.length) {
				// Per enemy, experience is (level²*100/25 + 100) * 30 / 100: at level 3 that is
				// (36 + 100) * 30 / 100 = 40, so two enemies give 80 and the money reward is 320.
				expReward += (player.level * player.level * 100 / 25 + 100) * 30 / 100 * enemies.length;
				// Story levels advance GameSettings.playCount on a win; level 16 does so only
				// while playCount is 1.
				if (GameSettings.levelIndex == 3 || GameSettings.levelIndex == 10 || GameSettings.levelIndex == 15
						|| (GameSettings.levelIndex == 16 && GameSettings.playCount == 1)
						|| GameSettings.levelIndex == 21)
					GameSettings.playCount++;
				// The money reward is four times the experience reward, and the tally runs with
				// battleState 26 and keyState -1.
				moneyReward = expReward * 4;
				battleState = 26;
				keyState = -1;
				victory = true;
				checkEnemyDeaths = false;
				return;
			} else {
				checkEnemyDeaths = false;
			}
		}
		if (checkDeath) {
			// Below 0, not at 0: a hero left on exactly 0 health keeps fighting.
			if (player.health < 0) {
				// On level 10, and on level 15 when playCount is 3, losing the hero does not set
				// defeated. The hero is taken off the board and play goes on with GameScreen.screenState
				// 0.
				if (GameSettings.levelIndex == 10 || (GameSettings.levelIndex == 15 && GameSettings.playCount == 3)) {
					GameSettings.playCount++;
					scriptedLoss = true;
					heroLost = true;
					battleState = 29;
					occupancyMap[(units[0].getY() + 16) / 16][(units[0].getX() + offsetX) / 16] = 0;
					units[0].setVisible(false);
					units[0].setPosition(-100, -100);
					GameScreen.screenState = 0;
					return;
				} else {
					// Any other loss opens the revive dialog, which handleKey and update then
					// drive.
					dying = true;
				}
			}
			// checkDeath stays set when the scripted-loss branch returns early.
			checkDeath = false;
		}
	}

	/**
	 * Ends the battle as a loss and closes the dying dialog: the hero leaves the board, and
	 * battleState 29 counts 20 frames before resetting the game and switching to screen 3.
	 */
	private void startDeath() {
		bonusPending = false;
		dying = false;
		heroLost = true;
		battleState = 29;
		// The cell is freed before the sprite is moved off the map, since the index comes from its
		// position.
		occupancyMap[(units[0].getY() + 16) / 16][(units[0].getX() + offsetX) / 16] = 0;
		units[0].setVisible(false);
		units[0].setPosition(-100, -100);
		GameScreen.screenState = 0;
	}

	/**
	 * Puts the turn back to its starting state and turns the active unit's sprite to match player
	 * unit 0's unitFacing. unitFacing 0..3 maps to hero animation 3..0, with skillDirection =
	 * 3 - unitFacing and facingOffset = skillDirection * 32.
	 */
	private void returnToMenu() {
		skillListOpen = false;
		battleState = -1;
		keyState = 3;
		mode = 3;
		cursorPos = 0;
		skillCursor = 0;
		menuOffset = 0;
		// The skill selection starts again at the first slot.
		units[0].skillSlot = 0;
		// selectedSkill is set from skillIds only when labels is non-empty, so both arrays must hold
		// at least one entry together.
		if (labels.length > 0) {
			selectedSkill = skillIds[units[0].skillSlot];
		}

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].usingSkill = false;
			enemies[i].retreating = false;
		}

		for (int i = 0; i < units.length; i++) {
			units[i].defending = false;
			units[i].usingSkill = false;
		}

		skillListOpen = false;
		searchDone = false;
		inLineCount = 0;
		activeEnemy = 0;
		frameOffset = 0;
		defendFrame = 0;
		moveTicks = 0;
		// The effect strip is released; the next action loads its own.
		effectImage = null;
		for (int i = 0; i < units.length; i++) {
			units[i].skillSlot = 0;
		}

		switch (units[0].unitFacing) {
		case 0:
			units[activeIndex].setSequence(heroAnims[3]);
			units[activeIndex].setSequenceIndex(4);
			skillDirection = 3;
			units[activeIndex].attackDirection = 4;
			facingOffset = 96;
			break;
		case 1:
			units[activeIndex].setSequence(heroAnims[2]);
			units[activeIndex].setSequenceIndex(4);
			skillDirection = 2;
			units[activeIndex].attackDirection = 3;
			facingOffset = 64;
			break;
		case 2:
			units[activeIndex].setSequence(heroAnims[1]);
			units[activeIndex].setSequenceIndex(4);
			skillDirection = 1;
			units[activeIndex].attackDirection = 2;
			facingOffset = 32;
			break;
		case 3:
			units[activeIndex].setSequence(heroAnims[0]);
			units[activeIndex].setSequenceIndex(4);
			skillDirection = 0;
			units[activeIndex].attackDirection = 1;
			facingOffset = 0;
			break;
		// For any unitFacing outside 0..3 the method returns and leaves the active unit's facing as it
		// was.
		default:
			return;
		}
	}

	/**
	 * Draws the reach overlay for up to steps tiles in the active unit's unitFacing direction, at
	 * 16x32 with the clip raised one tile. Tiles past the map edge or on row/column 0 are skipped.
	 */
	private void drawReachUp(Graphics gx, int tx, int ty, int steps, Image img) {
		for (int j = 0; j < steps; j++) {
			// Facing 0 runs toward larger columns: from column 5 with steps 2, columns 6 and 7 are
			// drawn. Facing 1 runs toward smaller columns, 2 toward larger rows and 3 toward
			// smaller rows.
			if (units[activeIndex].unitFacing == 0 && tx + j + 1 < terrainMap[0].length - 1 && ty < terrainMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (units[activeIndex].unitFacing == 1 && tx - j - 1 > 0 && ty < terrainMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (units[activeIndex].unitFacing == 2 && ty + 1 + j < terrainMap.length && tx < terrainMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY() - 16, 0);
			}
			if (units[activeIndex].unitFacing == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY() - 16, 0);
			}
		}
	}

	/**
	 * Same walk as drawReachUp, but with 16x16 clips on the tile row itself; mode 5 uses it for
	 * the trail in front of the cursor ghost.
	 */
	private void drawReachSingle(Graphics gx, int tx, int ty, int steps, Image img) {
		for (int j = 0; j < steps; j++) {
			if (units[activeIndex].unitFacing == 0 && tx + j + 1 < terrainMap[0].length - 1 && ty < terrainMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY(), 0);
			}
			if (units[activeIndex].unitFacing == 1 && tx - j - 1 > 0 && ty < terrainMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY(), 0);
			}
			if (units[activeIndex].unitFacing == 2 && ty + 1 + j < terrainMap.length && tx < terrainMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY(), 0);
			}
			if (units[activeIndex].unitFacing == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY(), 0);
			}
		}
	}

	/**
	 * Draws the current enemy's zone in its enemyFacing direction. yOff shifts only the clip, so
	 * the image stays put and a different slice of it shows.
	 */
	private void drawZone(Graphics gx, int tx, int ty, int steps, Image img, int yOff) {
		for (int j = 0; j < steps; j++) {
			// Facing codes follow setFacing: 2 toward larger columns, 1 toward smaller columns, 0
			// toward larger rows, 3 toward smaller rows.
			if (enemies[activeEnemy].enemyFacing == 2 && tx + j + 1 < terrainMap[0].length - 1 && ty < terrainMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemies[activeEnemy].enemyFacing == 1 && tx - j - 1 > 0 && ty < terrainMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemies[activeEnemy].enemyFacing == 0 && ty + 1 + j < terrainMap.length && tx < terrainMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemies[activeEnemy].enemyFacing == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY() - 16, 0);
			}
		}
	}

	// Snaps every unit that stopped between tiles onto the grid, then rebuilds the occupancy map.
	private void endMovePhase() {
		for (int i = 0; i < units.length; i++) {
			// Units with usingSkill set are skipped and left where they are.
			if (!(units[i].usingSkill) && ((units[i].getX() + offsetX) % 16 != 0 || (units[i].getY() + 16) % 16 != 0)) {
				if (units[i].moveDirection == 1) {
					// Pixels left to the next tile edge, in walkSteps: with y + 16 at 72 the next
					// edge is 80, so two more steps. Walks move in walkStep units from aligned
					// tiles, so the remainder divides evenly.
					int steps = ((((units[i].getY() + 16) / 16 + 1) * 16) - (units[i].getY() + 16)) / walkStep;
					for (int j = 0; j < steps; j++) {
						units[i].nextFrame();
						moveHeroDown(i);
					}

				}
				if (units[i].moveDirection == 2) {
					// Moving toward smaller rows finishes at the current edge: 72 goes to 64 in
					// two steps.
					int steps = ((units[i].getY() + 16) - ((units[i].getY() + 16) / 16) * 16) / walkStep;
					for (int j = 0; j < steps; j++) {
						units[i].nextFrame();
						moveHeroUp(i);
					}

				}
				if (units[i].moveDirection == 3) {
					int steps = ((((units[i].getX() + offsetX) / 16 + 1) * 16) - (units[i].getX() + offsetX)) / walkStep;
					for (int j = 0; j < steps; j++) {
						units[i].nextFrame();
						moveHeroRight(i);
					}

				}
				if (units[i].moveDirection == 4) {
					int steps = ((units[i].getX() + offsetX) - ((units[i].getX() + offsetX) / 16) * 16) / walkStep;
					for (int j = 0; j < steps; j++) {
						units[i].nextFrame();
						moveHeroLeft(i);
					}

				}
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (defeated[i] == false && !(enemies[i].usingSkill)) {
				{
					// Enemies already on the grid simply show their standing frame.
					if ((enemies[i].getX() + offsetX) % 16 == 0 && (enemies[i].getY() + 16) % 16 == 0) {
						enemies[i].setSequenceIndex(4);
					} else {
						if (enemies[i].moveDirection == 1) {
							int steps = ((enemies[i].getX() + offsetX)
									- ((enemies[i].getX() + offsetX) / 16) * 16) / walkStep;
							for (int j = 0; j < steps; j++) {
								enemies[i].nextFrame();
								moveEnemyLeft(i);
							}
						}
						if (enemies[i].moveDirection == 2) {
							int steps = (((((enemies[i].getX() + offsetX) / 16) + 1) * 16)
									- (enemies[i].getX() + offsetX)) / walkStep;
							for (int j = 0; j < steps; j++) {
								enemies[i].nextFrame();
								moveEnemyRight(i);
							}
						}
						if (enemies[i].moveDirection == 3) {
							int steps = ((enemies[i].getY() + 16)
									- ((enemies[i].getY() + 16) / 16) * 16) / walkStep;
							for (int j = 0; j < steps; j++) {
								enemies[i].nextFrame();
								moveEnemyUp(i);
							}
						}
						if (enemies[i].moveDirection == 4) {
							int steps = ((((enemies[i].getY() + 16) / 16) + 1) * 16
									- (enemies[i].getY() + 16)) / walkStep;
							for (int j = 0; j < steps; j++) {
								enemies[i].nextFrame();
								moveEnemyDown(i);
							}
						}
					}
					// retreating keeps the enemy's own stored direction (retreatFacing). Otherwise the
					// enemy turns to face player unit 0's tile.
					if (enemies[i].retreating) {

						enemies[i].enemyFacing = enemies[i].retreatFacing;
						if (enemies[i].enemyFacing == 0) {
							{
								enemies[i].setSequence(enemyAnims[1]);
								enemies[i].setSequenceIndex(4);
							}
						} else if (enemies[i].enemyFacing == 1) {
							{
								enemies[i].setSequence(enemyAnims[2]);
								enemies[i].setSequenceIndex(4);
							}
						} else if (enemies[i].enemyFacing == 2) {
							{
								enemies[i].setSequence(enemyAnims[3]);
								enemies[i].setSequenceIndex(4);
							}
						} else if (enemies[i].enemyFacing == 3) {
							{
								enemies[i].setSequence(enemyAnims[0]);
								enemies[i].setSequenceIndex(4);
							}
						}
					} else {
						setFacing(i, (units[0].getX() + offsetX) / 16, (units[0].getY() + 16) / 16);
					}
					// The final cell is marked 2 and the per-phase flags are cleared, ready for
					// the next planRoutes.
					occupancyMap[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
					enemies[i].framesWalked = 0;
					enemies[i].cellClaimed = false;
					enemies[i].blocked = false;
					enemies[i].setSequenceIndex(4);
				}
			}
		}
		for (int i = 0; i < units.length; i++) {
			if (!(units[i].inactive)) {
				// Each unit that is not inactive gets the standing frame for its unitFacing and
				// has its cell marked 3.
				if (units[i].unitFacing == 3) {
					units[i].setSequence(heroAnims[0]);
					units[i].setSequenceIndex(4);
				}
				if (units[i].unitFacing == 2) {
					units[i].setSequence(heroAnims[1]);
					units[i].setSequenceIndex(4);
				}
				if (units[i].unitFacing == 1) {
					units[i].setSequence(heroAnims[2]);
					units[i].setSequenceIndex(4);
				}
				if (units[i].unitFacing == 0) {
					units[i].setSequence(heroAnims[3]);
					units[i].setSequenceIndex(4);
				}
				// unitX and unitY keep the last such unit's tile in pixels; keyState 8 reads them.
				unitX = units[i].getX() + offsetX;
				unitY = units[i].getY() + 16;
				occupancyMap[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
				units[i].cellClaimed = false;
				units[i].framesWalked = 0;
				// activeIndex is reset here and then set again to actorIndex below.
				activeIndex = 0;
			}
		}
		// The view starts from unit actorIndex's stored camera target, which setUnitCameraTarget computes.
		cameraX = units[actorIndex].cameraTargetX;
		cameraY = units[actorIndex].cameraTargetY;
		activeIndex = actorIndex;
		// Only a unit that is neither usingSkill nor defending starts a turn (mode 1, and the
		// fights counter goes up). Otherwise mode -1 is set.
		if (units[activeIndex].usingSkill == false && units[activeIndex].defending == false) {
			playerHidden = true;
			mode = 1;
			battleState = 27;
			// player.fights counts the normal attacks started.
			player.fights++;
		} else {
			mode = -1;
			battleState = 1;
		}
	}

	// Computes the camera position that keeps the given player unit in view, clamped to the map edges.
	private void setUnitCameraTarget(int i) {
		// Vertically, the camera centers the unit 160 pixels down a 320-pixel view, clamped
		// between scrollMargin and the bottom edge. If the map minus two border rows fits in 320
		// pixels, it stays at scrollMargin.
		if ((occupancyMap.length - 2) * 16 <= 320)
			units[i].cameraTargetY = scrollMargin;
		else if (units[i].getY() + 16 - 160 <= scrollMargin)
			units[i].cameraTargetY = scrollMargin;
		else if (units[i].getY() + 16 - 160 > scrollMargin && units[i].getY() + 16 <= occupancyMap.length * 16 - 160 - scrollMargin)
			units[i].cameraTargetY = units[i].getY() + 16 - 160;
		else if (units[i].getY() + 16 > occupancyMap.length * 16 - 160 - scrollMargin)
			units[i].cameraTargetY = occupancyMap.length * 16 - 320 - scrollMargin;

		// Horizontally, the unit sits 112 pixels into a 240-pixel view. If the map minus two
		// border columns fits in 240 pixels, the camera stays at scrollMargin.
		if ((occupancyMap[0].length - 2) * 16 <= 240)
			units[i].cameraTargetX = scrollMargin;
		else if (units[i].getX() + offsetX - 112 <= scrollMargin)
			units[i].cameraTargetX = scrollMargin;
		else if (units[i].getX() + offsetX - 112 > scrollMargin
				&& units[i].getX() + offsetX <= occupancyMap[0].length * 16 - 128 - scrollMargin)
			units[i].cameraTargetX = units[i].getX() + offsetX - 112;
		else if (units[i].getX() + offsetX > occupancyMap[0].length * 16 - 128 - scrollMargin)
			units[i].cameraTargetX = occupancyMap[0].length * 16 - 240 - scrollMargin;
	}

	// Computes the camera position that keeps the given enemy unit in view, clamped to the map edges.
	private void setEnemyCameraTarget(int i) {
		// Same clamping as setUnitCameraTarget, applied to an enemy.
		if ((occupancyMap.length - 2) * 16 <= 320)
			enemies[i].cameraTargetY = scrollMargin;
		else if (enemies[i].getY() + 16 - 160 <= scrollMargin)
			enemies[i].cameraTargetY = scrollMargin;
		else if (enemies[i].getY() + 16 - 160 > scrollMargin && enemies[i].getY() + 16 <= occupancyMap.length * 16 - 160 - scrollMargin)
			enemies[i].cameraTargetY = enemies[i].getY() + 16 - 160;
		else if (enemies[i].getY() + 16 > occupancyMap.length * 16 - 160 - scrollMargin)
			enemies[i].cameraTargetY = occupancyMap.length * 16 - 320 - scrollMargin;
		// Horizontal example for a 40-column map (640 pixels) with scrollMargin 16: x + offsetX of
		// 300 gives 300 - 112 = 188; 600 is past 640 - 128 - 16 = 496, so the target stops at 640
		// - 240 - 16 = 384.
		if ((occupancyMap[0].length - 2) * 16 <= 240)
			enemies[i].cameraTargetX = scrollMargin;
		else if (enemies[i].getX() + offsetX - 112 <= scrollMargin)
			enemies[i].cameraTargetX = scrollMargin;
		else if (enemies[i].getX() + offsetX - 112 > scrollMargin
				&& enemies[i].getX() + offsetX <= occupancyMap[0].length * 16 - 128 - scrollMargin)
			enemies[i].cameraTargetX = enemies[i].getX() + offsetX - 112;
		else if (enemies[i].getX() + offsetX > occupancyMap[0].length * 16 - 128 - scrollMargin)
			enemies[i].cameraTargetX = occupancyMap[0].length * 16 - 240 - scrollMargin;
	}

	// Moves the view one step toward the camera target of the given player unit.
	private void panToUnitThenPlan(int i) {
		// Each call moves at most panStep pixels on each axis. The target is reached exactly only
		// when the offsets from the camera target are multiples of panStep (8). Otherwise the
		// view passes the target and never settles.
		if (cameraX == units[i].cameraTargetX && cameraY > units[i].cameraTargetY) {
			cameraY -= panStep;
			game.map.scrollBy(0, -panStep, 0, mapGraphics);
		} else if (cameraX == units[i].cameraTargetX && cameraY < units[i].cameraTargetY) {
			cameraY += panStep;
			game.map.scrollBy(0, panStep, 0, mapGraphics);
		} else if (cameraX > units[i].cameraTargetX && cameraY == units[i].cameraTargetY) {
			cameraX -= panStep;
			game.map.scrollBy(-panStep, 0, 0, mapGraphics);
		} else if (cameraX < units[i].cameraTargetX && cameraY == units[i].cameraTargetY) {
			cameraX += panStep;
			game.map.scrollBy(panStep, 0, 0, mapGraphics);
		} else if (cameraX < units[i].cameraTargetX && cameraY < units[i].cameraTargetY) {
			// The diagonal steps move both axes at once while both still differ.
			cameraX += panStep;
			cameraY += panStep;
			game.map.scrollBy(panStep, panStep, 0, mapGraphics);
		} else if (cameraX > units[i].cameraTargetX && cameraY > units[i].cameraTargetY) {
			cameraX -= panStep;
			cameraY -= panStep;
			game.map.scrollBy(-panStep, -panStep, 0, mapGraphics);
		} else if (cameraX > units[i].cameraTargetX && cameraY < units[i].cameraTargetY) {
			cameraX -= panStep;
			cameraY += panStep;
			game.map.scrollBy(-panStep, panStep, 0, mapGraphics);
		} else if (cameraX < units[i].cameraTargetX && cameraY > units[i].cameraTargetY) {
			cameraX += panStep;
			cameraY -= panStep;
			game.map.scrollBy(panStep, -panStep, 0, mapGraphics);
		}
		// Arrival moves the turn on to mode 10 and plans the routes (planRoutes).
		if (cameraX == units[i].cameraTargetX && cameraY == units[i].cameraTargetY) {
			mode = 10;
			planRoutes();
		}
	}

	// Moves the view one step toward the camera target of the given enemy unit.
	private void panToEnemy(int i) {
		// Steps the camera exactly like panToUnit; battleState 22 checks arrival itself.
		if (cameraX == enemies[i].cameraTargetX && cameraY > enemies[i].cameraTargetY) {
			cameraY -= panStep;
			game.map.scrollBy(0, -panStep, 0, mapGraphics);

		} else if (cameraX == enemies[i].cameraTargetX && cameraY < enemies[i].cameraTargetY) {
			cameraY += panStep;
			game.map.scrollBy(0, panStep, 0, mapGraphics);

		} else if (cameraX > enemies[i].cameraTargetX && cameraY == enemies[i].cameraTargetY) {
			cameraX -= panStep;
			game.map.scrollBy(-panStep, 0, 0, mapGraphics);

		} else if (cameraX < enemies[i].cameraTargetX && cameraY == enemies[i].cameraTargetY) {
			cameraX += panStep;
			game.map.scrollBy(panStep, 0, 0, mapGraphics);

		} else if (cameraX < enemies[i].cameraTargetX && cameraY < enemies[i].cameraTargetY) {
			cameraX += panStep;
			cameraY += panStep;
			game.map.scrollBy(panStep, panStep, 0, mapGraphics);
		} else if (cameraX > enemies[i].cameraTargetX && cameraY > enemies[i].cameraTargetY) {
			cameraX -= panStep;
			cameraY -= panStep;
			game.map.scrollBy(-panStep, -panStep, 0, mapGraphics);

		} else if (cameraX > enemies[i].cameraTargetX && cameraY < enemies[i].cameraTargetY) {
			cameraX -= panStep;
			cameraY += panStep;
			game.map.scrollBy(-panStep, panStep, 0, mapGraphics);
		} else if (cameraX < enemies[i].cameraTargetX && cameraY > enemies[i].cameraTargetY) {
			cameraX += panStep;
			cameraY -= panStep;
			game.map.scrollBy(panStep, -panStep, 0, mapGraphics);

		}
	}

    /**
     * Moves the camera one panStep toward the unit's cameraTargetX/cameraTargetY on each call,
     * diagonally while both axes differ and straight once one matches. An axis only counts as
     * arrived on exact equality. For example, from (0,0) toward (16,8) with step 8, it goes
     * diagonally to (8,8) and then along x to (16,8). cameraX/cameraY must stay in step with the
     * map scroll, so every branch changes both together.
     */
    private void panToUnit(int unitIndex) {
        if (cameraX
            == units[unitIndex].cameraTargetX
            && cameraY
            > units[unitIndex].cameraTargetY) {
            cameraY -= panStep;
            game.map
                .scrollBy(
                    0,
                    -panStep,
                    0,
                    mapGraphics);
        } else if (cameraX
            == units[unitIndex].cameraTargetX
            && cameraY
            < units[unitIndex].cameraTargetY) {
            cameraY
                += panStep;
            game.map
                .scrollBy(
                    0,
                    panStep,
                    0,
                    mapGraphics);
        } else if (cameraX
            > units[unitIndex].cameraTargetX
            && cameraY
            == units[unitIndex].cameraTargetY) {
            cameraX -= panStep;
            game.map
                .scrollBy(
                    -panStep,
                    0,
                    0,
                    mapGraphics);
        } else if (cameraX
            < units[unitIndex].cameraTargetX
            && cameraY
            == units[unitIndex].cameraTargetY) {
            cameraX += panStep;
            game.map
                .scrollBy(
                    panStep,
                    0,
                    0,
                    mapGraphics);
        } else if (cameraX
            < units[unitIndex].cameraTargetX
            && cameraY
            < units[unitIndex].cameraTargetY) {
            cameraX += panStep;
            cameraY
                += panStep;
            game.map
                .scrollBy(
                    panStep,
                    panStep,
                    0,
                    mapGraphics);
        } else if (cameraX
            > units[unitIndex].cameraTargetX
            && cameraY
            > units[unitIndex].cameraTargetY) {
            cameraX -= panStep;
            cameraY -= panStep;
            game.map.scrollBy(-panStep, -panStep, 0, mapGraphics);
        } else if (cameraX
            > units[unitIndex].cameraTargetX
            && cameraY
            < units[unitIndex].cameraTargetY) {
            cameraX -= panStep;
            cameraY
                += panStep;
            game.map
                .scrollBy(
                    -panStep,
                    panStep,
                    0,
                    mapGraphics);
        } else if (cameraX
            < units[unitIndex].cameraTargetX
            && cameraY
            > units[unitIndex].cameraTargetY) {
            cameraX += panStep;
            cameraY -= panStep;
            game.map
                .scrollBy(
                    panStep,
                    -panStep,
                    0,
                    mapGraphics);
        }
    }

    // rowA is the target column, rowB the target row
    private void setFacing(int unitIndex, int rowA, int rowB) {
        // Tile coordinates use (x + offsetX) / 16 for the column and (y + 16) / 16 for the row,
        // the same conversion used across this class. enemyFacing records the facing: 0 when the
        // target is below, 3 above, 2 right and 1 left. isInEnemyFacingLine reads these same codes.
        if (rowA
            == (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                > (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].enemyFacing = 0;
            enemies[unitIndex]
                .setSequence(enemyAnims[1]);
        } else if (rowA
            == (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                < (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].enemyFacing = 3;
            enemies[unitIndex]
                .setSequence(enemyAnims[0]);
        } else if (rowA
            > (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                == (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].enemyFacing = 2;
            enemies[unitIndex]
                .setSequence(enemyAnims[3]);
        } else if (rowA
            < (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                == (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].enemyFacing = 1;
            enemies[unitIndex]
                .setSequence(enemyAnims[2]);
        } else {
            // A diagonal target, or the enemy's own tile, leaves the facing and the frame
            // unchanged.
            return;
        }

        // Shows the standing frame of the new facing.
        enemies[unitIndex]
            .setSequenceIndex(4);
    }


    /**
     * If PathFinder finds a clear path from the enemy's cached tile to
     * units[0].plannedCol/plannedRow, the enemy's cell in occupancyMap is freed. Otherwise the
     * cell is marked 2, moveDirection is cleared and blockedEnemies counts one more blocked enemy.
     */
    private void routeToHeroTarget(int index) {
        // The goal is units[0]'s planned cell from its last confirmed move or action, not its
        // current tile, and column 6 is passed where the chasing branches pass column 5.
        if (PathFinder.findPath(
            enemyStats[index][6],
            enemyStartX[index]
                / 16,
            enemyStartY[index]
                / 16,
            units[0].plannedCol,
            units[0].plannedRow,
            false)) {
            // On success the old cell is freed, so walking can claim cells along the path.
            occupancyMap[
                (enemies[index]
                    .getY() + 16)
                    / 16][
                (enemies[index]
                    .getX() + offsetX)
                    / 16] =
                0;
        } else {
            enemies[index]
                .moveDirection = 0;
            occupancyMap[
                (enemies[index]
                    .getY() + 16)
                    / 16][
                (enemies[index]
                    .getX() + offsetX)
                    / 16] =
                2;
            blockedEnemies++;
        }
    }


    // Looks for a free cell at the given distance from the player, on the enemy's side
    private boolean findEscapeRoute(int index, int dist, int shift) {
        // retreatCells is replaced with dist empty rows on every call, so anything stored by an
        // earlier call is discarded.
        enemies[index]
            .retreatCells
            = (int[][])
                null;
        enemies[index]
            .retreatCells =
            new int[2][dist];
        // unitRow and unitCol are reused here as the player's row and column.
        unitRow =
            (units[0].getY()
                + 16)
                / 16;
        unitCol =
            (units[0].getX() + offsetX)
                / 16;
        // Enemy on the player's row at a larger column: the candidate lies dist columns past the
        // player toward the enemy, shift rows above and then below. With the player at (10, 5),
        // dist 2 and shift 1, it tries column 12 on rows 4 and 6.
        if ((enemies[index].getY() + 16)
            / 16
            == (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                > (units[0].getX() + offsetX)
                    / 16) {
            // Both indices are kept below the last row or column before being read, and the
            // lower bound is strictly above 0, so row 0 and column 0 are never chosen.
            if (unitRow - shift > 0
                && unitCol + dist
                    < terrainMap[0].length - 1
                && terrainMap[unitRow - shift][
                        unitCol + dist]
                    == 0) {
                // Cells are stored as [column, row], the reverse of enemyPath entries.
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow - shift;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol + dist;
                enemies[index]
                    .retreatCellCount++;
                // retreatFacing 1 later turns the enemy toward smaller columns, back toward the
                // player.
                enemies[index]
                    .retreatFacing = 1;
                enemies[index].retreating =
                    true;
                return true;
            } else if (unitRow + shift
                    < terrainMap.length - 1
                && unitCol + dist
                    < terrainMap[0].length - 1
                && terrainMap[unitRow + shift][
                        unitCol + dist]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow + shift;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol + dist;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 1;
                enemies[index].retreating =
                    true;
                return true;
            }

        } else if ((enemies[index].getY() + 16)
            / 16
            == (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                < (units[0].getX() + offsetX)
                    / 16) {
            // Mirror case for an enemy at a smaller column: candidates lie dist columns on the
            // player's smaller side, facing 2.
            if (unitRow - shift > 0
                && unitCol - dist > 0
                && terrainMap[unitRow - shift][
                        unitCol - dist]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow - shift;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol - dist;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 2;
                enemies[index].retreating =
                    true;
                return true;
            } else if (unitRow + shift
                    < terrainMap.length - 1
                && unitCol - dist > 0
                && terrainMap[unitRow + shift][
                        unitCol - dist]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow + shift;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol - dist;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 2;
                enemies[index].retreating =
                    true;
                return true;
            }
        } else if ((enemies[index].getY() + 16)
            / 16
            > (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                == (units[0].getX() + offsetX)
                    / 16) {
            // Enemy below the player: candidates lie dist rows further down, shift columns to
            // either side, facing 3 back toward the player.
            if (unitCol - shift > 0
                && unitRow + dist
                    < terrainMap.length - 1
                && terrainMap[unitRow + dist][
                        unitCol - shift]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow + dist;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol - shift;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 3;
                enemies[index].retreating =
                    true;
                return true;
            } else if (unitCol + shift
                    < terrainMap[0].length - 1
                && unitRow + dist
                    < terrainMap.length - 1
                && terrainMap[unitRow + dist][
                        unitCol + shift]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow + dist;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol + shift;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 3;
                enemies[index].retreating =
                    true;
                return true;
            }
        } else if ((enemies[index].getY() + 16)
            / 16
            < (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                == (units[0].getX() + offsetX)
                    / 16) {
            // Enemy above the player: candidates lie dist rows up, facing 0.
            if (unitCol - shift > 0
                && unitRow - dist > 0
                && terrainMap[unitRow - dist][
                        unitCol - shift]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow - dist;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol - shift;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 0;
                enemies[index].retreating =
                    true;
                return true;
            } else if (unitCol + shift
                    < terrainMap[0].length - 1
                && unitRow - dist > 0
                && terrainMap[unitRow - dist][
                        unitCol + shift]
                    == 0) {
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][1] =
                    unitRow - dist;
                enemies[index]
                    .retreatCells[
                    enemies[index]
                        .retreatCellCount][0] =
                    unitCol + shift;
                enemies[index]
                    .retreatCellCount++;
                enemies[index]
                    .retreatFacing = 0;
                enemies[index].retreating =
                    true;
                return true;
            }
        }
        // A diagonal position, or both candidate cells blocked in terrainMap, gives no retreat.
        // Only terrain is checked here, not occupants.
        return false;
    }

    // Plans the enemies' routes for the next turn and decides who moves first
    private void planRoutes() {
        mode = -1;
        blockedEnemies = 0;
        // Walk counters of every unit start from zero for the new phase.
        for (int i = 0; i < units.length; i++) {
            units[i].stepping = false;
            units[i].framesWalked = 0;
            units[i]
                .moveDirection = 0;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].stepFrames = 0;
            enemies[i].pathStep = 0;
            enemies[i].framesWalked = 0;
            // These cache the enemy's pixel position, with x offset by offsetX and y by offsetY.
            // Divide by 16 to get the tile passed to PathFinder.findPath.
            enemyStartX[i] =
                enemies[i].getX()
                    + offsetX;
            enemyStartY[i] =
                enemies[i].getY()
                    + offsetY;
            // The PathFinder counters are cleared for each enemy so that one enemy's search does not
            // carry into the next.
            PathFinder.traceLength = 0;
            PathFinder.pathIndex = 0;
            PathFinder.stepCount = 0;
            enemies[i].retreatCellCount =
                0;
            // Defeated enemies and those using a skill keep whatever path they had and are left
            // out of the longest-route count below.
            if (!defeated[i]
                && !enemies[i].usingSkill) {
                // Behaviour types 1 and 2 first check whether they share a line with the player
                // within their column 6 distance; if so they try to retreat.
                if (enemyStats[i][7] == 1
                    || enemyStats[i][7]
                        == 2) {
                    if (isInLine(
                        (enemies[i]
                            .getX() + offsetX)
                            / 16,
                        (enemies[i]
                            .getY() + 16)
                            / 16,
                        (units[0].getX() + offsetX)
                            / 16,
                        (units[0].getY() + 16)
                            / 16,
                        enemyStats[i][6] + 1)) {
                        int roll =
                            tools.GraphicsUtil.randomInt(
                                0,
                                9);
                        if (roll < 0) {
                            if (!PathFinder
                                .findPath(
                                    enemyStats[i][5],
                                    enemyStartX[i]
                                        / 16,
                                    enemyStartY[i]
                                        / 16,
                                    (units[0].getX() + offsetX)
                                        / 16,
                                    (units[0].getY() + 16)
                                        / 16,
                                    false)) {
                                enemies[i].blocked =
                                    true;
                                enemies[i]
                                    .moveDirection =
                                    0;
                                occupancyMap[
                                    (enemies[i]
                                        .getY() + 16)
                                        / 16][
                                    (enemies[i]
                                        .getX() + offsetX)
                                        / 16] =
                                    2;
                                blockedEnemies++;
                            }
                        } else {
                            if (enemyStats[i][7]
                                == 1) {
                                // Type 1 looks for a cell 2 tiles beyond the player, 1 tile to the
                                // side.
                                if (findEscapeRoute(i, 2, 1)) {
                                    // findEscapeRoute stores at most one candidate, so retreatCellCount
                                    // is 1 here and this pick is always index 0.
                                    escapeChoice =
                                        tools.GraphicsUtil.randomInt(
                                            0,
                                            enemies[i]
                                                    .retreatCellCount
                                                - 1);
                                    if (!PathFinder
                                        .findPath(
                                            enemyStats[i][5],
                                            enemyStartX[i]
                                                / 16,
                                            enemyStartY[i]
                                                / 16,
                                            enemies[i]
                                                    .retreatCells[
                                                    escapeChoice][0],
                                            enemies[i]
                                                    .retreatCells[
                                                    escapeChoice][1],
                                            true)) {
                                        enemies[i].blocked =
                                            true;
                                        enemies[i]
                                            .moveDirection =
                                            0;
                                        occupancyMap[
                                            (enemies[i]
                                                .getY() + 16)
                                                / 16][
                                            (enemies[i]
                                                .getX() + offsetX)
                                                / 16] =
                                            2;
                                        blockedEnemies++;
                                    }
                                } else {
                                    // With no retreat cell the enemy heads for the player's
                                    // planned cell.
                                    routeToHeroTarget(i);
                                }
                            }
                            if (enemyStats[i][7]
                                == 2) {
                                // Type 2 looks 3 tiles beyond the player, 2 tiles to the side.
                                if (findEscapeRoute(i, 3, 2)) {
                                    escapeChoice =
                                        tools.GraphicsUtil.randomInt(
                                            0,
                                            enemies[i]
                                                    .retreatCellCount
                                                - 1);
                                    if (!PathFinder
                                        .findPath(
                                            enemyStats[i][5],
                                            enemyStartX[i]
                                                / 16,
                                            enemyStartY[i]
                                                / 16,
                                            enemies[i]
                                                    .retreatCells[
                                                    escapeChoice][0],
                                            enemies[i]
                                                    .retreatCells[
                                                    escapeChoice][1],
                                            true)) {
                                        enemies[i].blocked =
                                            true;
                                        enemies[i]
                                            .moveDirection =
                                            0;
                                        occupancyMap[
                                            (enemies[i]
                                                .getY() + 16)
                                                / 16][
                                            (enemies[i]
                                                .getX() + offsetX)
                                                / 16] =
                                            2;
                                        blockedEnemies++;
                                    }
                                } else {
                                    routeToHeroTarget(i);
                                }
                            }
                        }
                    } else {
                        routeToHeroTarget(i);
                    }
                } else {
                    // Type 0 chases the player's current tile, passing column 5 to PathFinder.
                    if (!PathFinder
                        .findPath(
                            enemyStats[i][5],
                            enemyStartX[i]
                                / 16,
                            enemyStartY[i]
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            false)) {
                        enemies[i].blocked =
                            true;
                        enemies[i]
                            .moveDirection = 0;
                        occupancyMap[
                            (enemies[i]
                                .getY() + 16)
                                / 16][
                            (enemies[i]
                                .getX() + offsetX)
                                / 16] =
                            2;
                        blockedEnemies++;
                    }
                }
                // enemyPath ends up referring to PathFinder.path itself. The array allocated just
                // above is replaced straight away.
                enemies[i].enemyPath =
                    (int[][])
                        null;
                enemies[i].enemyPath =
                    new int[
                        PathFinder
                            .path.length][2];
                enemies[i].enemyPath =
                    PathFinder.path;
                enemies[i].pathStep = 0;
                enemies[i].stepFrames = 0;
                enemies[i].framesWalked =
                    0;
                enemies[i].stepping = false;
                enemies[i].retreatCellCount =
                    0;
                enemies[i]
                    .retreatCells =
                    (int[][])
                        null;
            }
        }
        enemyRouteLengths = null;
        enemyRouteLengths =
            new int[enemies.length];
        longestEnemyRoute = 0;
        longestEnemy = 0;

        // longestEnemy becomes the index of the live enemy with the longest route. Because the test
        // is <=, a later enemy wins a tie. Enemies marked blocked or usingSkill (acting)
        // are left out.
        for (int i = 0;
            i < enemies.length;
            i++) {
            if (!defeated[i]
                && !enemies[i].blocked
                && !enemies[i].usingSkill) {
                enemyRouteLengths[i] =
                    enemies[i].enemyPath.length;

                if (longestEnemyRoute
                    <= enemyRouteLengths[i]) {
                    longestEnemyRoute =
                        enemyRouteLengths[i];
                    longestEnemy = i;
                }
            }
        }
        unitRouteLengths = null;
        unitRouteLengths =
            new int[units.length];
        longestUnitRoute = 0;
        longestUnit = 0;
        // longestUnit is likewise the index of the idle unit with the longest unitPath, with later
        // units winning ties. longestUnitRoute holds that count.
        for (int i = 0;
            i < units.length;
            i++) {
            if (!units[i].disabled
                && !units[i].defending
                && !units[i].usingSkill) {
                unitRouteLengths[i] =
                    units[i]
                        .unitPath.length;
                if (longestUnitRoute
                    <= unitRouteLengths[i]) {
                    longestUnitRoute = unitRouteLengths[i];
                    longestUnit = i;
                }
            }
        }

        // unitRouteLongest ends true only if some idle unit's count reaches the longest enemy route. The
        // loop stops at the first such unit and otherwise leaves unitRouteLongest false.
        for (int i = 0;
            i < units.length;
            i++) {
            if (!units[i].disabled
                && !units[i].defending
                && !units[i].usingSkill && longestUnitRoute >= longestEnemyRoute) {
                unitRouteLongest = true;
                break;
            } else {
                unitRouteLongest = false;
            }
        }
        // battleState 4 with keyState -1 hands control to the state that follows planning.
        battleState = 4;
        keyState = -1;
    }

    /**
     * True when both axis distances are at most radius, a square around the first tile: (5, 5) and
     * (7, 4) are within 2 but not within 1.
     */
    private static boolean isWithinRange(int x1, int y1, int x2, int y2, int radius) {
        int deltaX = Math.abs(x2 - x1);
        int deltaY = Math.abs(y2 - y1);
        if (deltaX <= radius
            && deltaY <= radius) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the two tiles share a column or row and are 1 to radius - 1 apart in either
     * direction; planRoutes passes column 6 + 1, so an enemy with reach 4 checks up to 4 tiles.
     */
    private static boolean isInLine(int x1, int y1, int x2, int y2, int radius) {
        int diff = y1 - y2;
        if (x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = y2 - y1;
        if (x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x2 - x1;
        if (y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x1 - x2;
        if (y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        return false;
    }

    /**
     * Like isInLine, but each direction counts only when units[index].unitFacing faces it: 2 up, 3
     * down, 1 right, 0 left. The radius bound is exclusive.
     */
    private boolean isInUnitFacingLine(int x1, int y1, int x2, int y2, int radius, int index) {
        int diff = y1 - y2;
        // Callers pass the enemy tile first, so diff > 0 here means the enemy is on a larger row
        // than the unit.
        if (units[index].unitFacing == 2
            && x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = y2 - y1;
        if (units[index].unitFacing == 3
            && x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x2 - x1;
        if (units[index].unitFacing == 1
            && y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x1 - x2;
        if (units[index].unitFacing == 0
            && y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        return false;
    }

    /**
     * Uses the enemyFacing codes set by setFacing. Unlike isInUnitFacingLine, the distance may
     * equal radius.
     */
    private boolean isInEnemyFacingLine(int x1, int y1, int x2, int y2, int radius, int index) {
        int diff = y1 - y2;
        // Callers pass the enemy first here too: facing 3 with y1 - y2 > 0 means the unit is on a
        // smaller row, in front of the enemy.
        if (enemies[index].enemyFacing == 3
            && x1 == x2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = y2 - y1;
        if (enemies[index].enemyFacing == 0
            && x1 == x2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = x2 - x1;
        if (enemies[index].enemyFacing == 2
            && y1 == y2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = x1 - x2;
        if (enemies[index].enemyFacing == 1
            && y1 == y2 && diff > 0
            && diff <= radius) {
            return true;
        }
        return false;
    }

    /**
     * targetY and targetX are the pixel y and x being tested. Each check first keeps the
     * neighbouring tile inside the map, then requires it to be 0 in occupancyMap. Here targetY
     * must be at least 16, so the tile above is row 0 or lower.
     */
    private boolean canMoveUp() {
        if (targetY
            + 16
            - 16
            >= 16
            && occupancyMap[
                (targetY
                    + offsetY
                    - 16)
                    / 16][
                (targetX
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the cursor off the last row: on a 20-row map the bound is 304, so targetY up to 256
     * (row 17) may check row 18, and row 19 is never entered.
     */
    private boolean canMoveDown() {
        if (targetY
            + 16
            + 16
            < occupancyMap.length
                * 16
                - 16
            && occupancyMap[
                (targetY
                    + offsetY
                    + 16)
                    / 16][
                (targetX
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The bound works out to targetX >= 30, so the left neighbour is never column 0.
     */
    private boolean canMoveLeft() {
        if (targetX
            - 16
            + 2
            >= 16
            && occupancyMap[
                (targetY
                    + offsetY)
                    / 16][
                (targetX
                    - 16
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Right-hand counterpart: on a 30-column map the bound is 464, so targetX up to 430 (column
     * 27) may check column 28, and column 29 is never entered.
     */
    private boolean canMoveRight() {
        if (targetX
            + 16
            + 2
            < occupancyMap[0].length
                * 16
                - 16
            && occupancyMap[
                (targetY
                    + offsetY)
                    / 16][
                (targetX
                    + 16
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns attack minus defense, floored at 0, for example (45, 30) gives 15 and (35, 40) gives
     * 0. rawDamage keeps the raw difference, which may be negative.
     */
    private int clampedDifference(int attackValue, int defenseValue) {
        rawDamage =
            attackValue - defenseValue;
        if (rawDamage >= 0) {
            return rawDamage;
        } else {
            return 0;
        }
    }

    /**
     * Health must fall strictly below 0, so an enemy left on exactly 0 stays in play.
     */
    private void markIfDefeated(int index) {
        if (enemyStats[index][0]
            < 0) {
            defeated[index] = true;
        }
    }

    /**
     * Closes the current unit's action by marking its cell 3 and moving activeIndex to the next
     * unit that is not disabled. Once every unit has acted, it resets to 0, picks enemy actions and
     * gives the turn to the first acting (usingSkill) enemy with battleState 22, or uses battleState 10
     * if none acts. Does nothing while checkEnemyDeaths is set.
     */
    private void advanceTurn() {
        if (!checkEnemyDeaths) {
            effectActive = false;
            battleState = -1;
            if (activeIndex
                < units.length) {
                // The finished unit's cell is marked 3 before activeIndex moves on.
                occupancyMap[
                    (units[activeIndex].getY() + 16)
                        / 16][
                    (units[activeIndex].getX() + offsetX)
                        / 16] =
                    3;

                activeIndex++;

                // Disabled units are skipped. If none remains, activeIndex ends at units.length,
                // which triggers the enemy phase below.
                for (int i =
                    activeIndex;
                    i < units.length;
                    i++) {
                    if (!units[i].disabled) {
                        activeIndex =
                            i;
                        break;
                    }
                    activeIndex++;
                }

                if (activeIndex
                    < units.length) {
                    battleState =
                        17;
                    panAction = 0;
                    mode = -1;
                    keyState = -1;
                }
            }

            if (activeIndex
                == units.length) {
                activeIndex = 0;

                // Enemies decide their skills only once every unit is done.
                chooseActions();

                for (int i =
                    0;
                    i < enemies.length;
                    i++) {
                    if (enemies[i]
                        .usingSkill) {
                        activeEnemy = i;
                        battleState =
                            22;
                        keyState =
                            -1;
                        mode = -1;
                        panAction = 1;
                        return;
                    }
                }
                battleState = 10;
            }
        }
    }


    /**
     * Continues the enemy phase from the enemy after activeEnemy. When no acting enemy is left,
     * control returns to the first unit that is not disabled. If every unit is disabled, battleState
     * is left unchanged.
     */
    private void selectNextActor() {
        for (
            int i = activeEnemy + 1;
            i < enemies.length;
            i++) {
            if (enemies[i]
                .usingSkill) {
                activeEnemy = i;
                battleState = 22;
                panAction = 1;
                return;
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (!units[i].disabled) {
                actorIndex = i;
                battleState = 10;
                return;
            }
        }
    }

    /**
     * Only type 2 enemies that are neither defeated nor frozen decide here. Each one sets usingSkill
     * to mark whether it acts, and chosenSkill to record which action. The break ends the unit loop
     * after the first decision, so later j values matter only when no range matched for the
     * earlier ones.
     */
    private void chooseActions() {
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < units.length; j++) {
                if (enemyStats[i][7]
                    == 2
                    && !defeated[i]
                    && !enemies[i].disabled) {
                    // Below 50 health, rolls of 9 or 10 choose action 0, the heal.
                    if (enemyStats[i][0]
                        < 50) {
                        int roll =
                            tools.GraphicsUtil.randomInt(
                                1,
                                10);
                        if (roll > 8) {
                            enemies[i].chosenSkill =
                                0;
                            enemies[i].usingSkill =
                                true;
                        } else {
                            enemies[i].usingSkill =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            1)) {
                        int roll =
                            tools.GraphicsUtil.randomInt(
                                1,
                                10);
                        // Within 1 tile of units[0], rolls above 5 choose the action returned by
                        // randomInt(3, 3).
                        if (roll > 5) {
                            int skill =
                                tools.GraphicsUtil.randomInt(
                                    3,
                                    3);
                            enemies[i].chosenSkill =
                                skill;
                            enemies[i].usingSkill =
                                true;
                        } else {
                            enemies[i].usingSkill =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            2)) {
                        int roll =
                            tools.GraphicsUtil.randomInt(
                                1,
                                10);
                        if (roll > 5) {
                            // Within 2 tiles, rolls above 5 choose an action from randomInt(1, 2).
                            int skill =
                                tools.GraphicsUtil.randomInt(
                                    1,
                                    2);
                            enemies[i].chosenSkill =
                                skill;
                            enemies[i].usingSkill =
                                true;
                        } else {
                            enemies[i].usingSkill =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[j]
                                .getX() + offsetX)
                                / 16,
                            (units[j]
                                .getY() + 16)
                                / 16,
                            3)) {
                        // Only this range check uses units[j]; the others use units[0]. Within 3
                        // tiles, rolls above 3 choose action 3.
                        int roll =
                            tools.GraphicsUtil.randomInt(
                                1,
                                10);
                        if (roll > 3) {
                            enemies[i].chosenSkill =
                                3;
                            enemies[i].usingSkill =
                                true;
                        } else {
                            enemies[i].usingSkill =
                                false;
                        }
                        break;
                    } else {
                        enemies[i].usingSkill =
                            false;
                    }
                }
            }
        }
    }

    /**
     * Carries out the acting enemy's chosenSkill. Action 0 heals 30, capped at
     * enemyStats[activeEnemy][1], and moves straight on to the next enemy. Actions 1 to 3 hit
     * units[0] only if it is within range 1, 2 or 3, adding 20, 15 or 10 to
     * enemyStats[activeEnemy][2] before defense. They set battleState 31 whether or not they hit.
     */
    private void performEnemyAction() {
        switch (enemies[activeEnemy]
            .chosenSkill) {
            case 0 :
                enemyStats[activeEnemy][0] +=
                    30;
                if (
                    enemyStats[activeEnemy][0]
                        > enemyStats[activeEnemy][1]) {
                    enemyStats[activeEnemy][0] =
                        enemyStats[activeEnemy][1];
                }
                // Healing shows no number, so it goes straight to the next enemy without
                // battleState 31.
                selectNextActor();
                return;
            case 1 :
                if (isWithinRange(
                    (enemies[activeEnemy]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeEnemy]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    1)) {
                    // A defending units[0] takes half damage, with integer division. For example,
                    // attack 25 + 20 against defense 30 gives 15, halved to 7. hitAmount
                    // receives the same amount that was subtracted from health.
                    if (units[0].defending) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 20,
                                player.defense)
                                / 2;
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 20,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 20,
                                player.defense);
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 20,
                                player.defense);
                    }
                    hitAnimating = true;
                    units[0]
                        .showingHit = true;
                }
                // battleState 31 plays the hit number or, when out of range, passes on at once.
                battleState =
                    31;
                return;
            case 2 :
                if (isWithinRange(
                    (enemies[activeEnemy]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeEnemy]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    2)) {
                    if (units[0].defending) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 15,
                                player.defense)
                                / 2;
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 15,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 15,
                                player.defense);
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 15,
                                player.defense);
                    }
                    hitAnimating = true;
                    units[0]
                        .showingHit = true;
                }
                battleState =
                    31;
                return;
            case 3 :
                if (isWithinRange(
                    (enemies[activeEnemy]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeEnemy]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    3)) {
                    if (units[0].defending) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 10,
                                player.defense)
                                / 2;
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 10,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 10,
                                player.defense);
                        units[0]
                            .hitAmount =
                            clampedDifference(
                                enemyStats[activeEnemy][2]
                                    + 10,
                                player.defense);
                    }
                    hitAnimating = true;
                    units[0]
                        .showingHit = true;
                }
                battleState =
                    31;
                return;
        }
        return;
    }

    /**
     * Hits every enemy standing on a cell of the selected pattern with the given amount and starts
     * their hit numbers.
     */
    private void  damageEnemies(int amount) {
        // skillPatterns rows hold (dx, dy) pairs; in directional mode the row is split into four
        // equal slices and skillDirection picks the slice, e.g. a row of 32 ints gives 4 pairs per
        // slice and skillDirection 2 starts at pair 8.
        sliceStart = skillPatterns[selectedSkill].length / 2 / 4 * skillDirection;
        // Pattern offsets are applied to the active unit's tile here, while drawSkillArea uses
        // units[0]'s tile.
        unitCol = (units[activeIndex].getX() + offsetX) / 16;
        unitRow = (units[activeIndex].getY() + 16) / 16;
        for (int enemy = 0; enemy < enemies.length; ++enemy) {
            if (directional) {
                for (int cell = this.sliceStart; cell < skillPatterns[this.selectedSkill].length / 2 / 4 + this.sliceStart; cell++) {
                    if ((this.unitCol + skillPatterns[this.selectedSkill][cell * 2]) * 16 == enemies[enemy].getX() + this.offsetX
                            && (this.unitRow + skillPatterns[this.selectedSkill][cell * 2 + 1]) * 16 == enemies[enemy].getY() + 16) {
                        enemies[enemy].hitAmount = amount;
                        enemies[enemy].showingHit = true;
                        hitAnimating = true;
                        // Health is reduced with no floor here, and an enemy under two cells of
                        // the pattern would be hit twice; markIfDefeated is called on every hit.
                        enemyStats[enemy][0] -= amount;
                        markIfDefeated(enemy);
                    }
                }
            } else {
                for (int cell = 0; cell < skillPatterns[this.selectedSkill].length / 2; cell++) {
                    if ((unitCol + skillPatterns[this.selectedSkill][cell * 2]) * 16 == enemies[enemy].getX() + this.offsetX
                            && (this.unitRow + skillPatterns[this.selectedSkill][cell * 2 + 1]) * 16 == enemies[enemy].getY() + 16) {
                        enemies[enemy].hitAmount = amount;
                        enemies[enemy].showingHit = true;
                        hitAnimating = true;
                        enemyStats[enemy][0] -= amount;
                        markIfDefeated(enemy);
                    }
                }
            }
        }
        // battleState 30 follows even when no enemy was hit.
        battleState = 30;
    }

    // Applies the selected skill at its current level, then counts the use and raises the level
    private void applySkill() {
        // skillIds maps the selection held in units[0].skillSlot to an effect id: 0 to 3 buff the
        // player, 4 to 9 damage enemies.
        itemUse: switch (skillIds[units[0].skillSlot]) {
        case 0:
            switch (Assets.levels[0][skillIds[units[0].skillSlot]]) {
            case 0:
                player.health += 50;
                // Healing is capped at maxHealth, e.g. 480 of 500 plus 50 stops at 500.
                if (player.health >= player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            case 1:
                player.health += 100;
                if (player.health >= player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            case 2:
                player.health += 200;
                if (player.health >= player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            default:
                break itemUse;
            }
            // Buff ids end the unit's turn through advanceTurn, and inLineCount is cleared
            // afterwards.
            battleState = -1;
            player.energy -= 2;
            advanceTurn();
            inLineCount = 0;
            break;
        case 1:
            switch (Assets.levels[0][skillIds[units[0].skillSlot]]) {
            case 0:
                units[0].defenseBuffed = true;
                units[0].defenseBuffTurns = 0;
                units[0].defensePowerBonus = player.baseDefensePower * 10;
                // Total is the base plus the percentage bonus stored in defensePowerBonus, e.g. base 40 at
                // level 0: defensePowerBonus 400, total (4000 + 400) / 100 = 44.
                player.defensePower = (player.baseDefensePower * 100 + units[0].defensePowerBonus) / 100;
                // defenseBonus scales startDefense by the level percentage: 10 at level 0, 15 at
                // level 1, 35 at level 2.
                units[0].defenseBonus = startDefense * 10;
                break;
            case 1:
                // Levels 1 and 2 write to units[buffTarget] while level 0 writes to units[0];
                // defenseBonus is always kept on units[0] and feeds player.defense below.
                units[buffTarget].defenseBuffed = true;
                units[buffTarget].defenseBuffTurns = 0;
                units[buffTarget].defensePowerBonus = player.baseDefensePower * 15;
                player.defensePower = (player.baseDefensePower * 100 + units[buffTarget].defensePowerBonus) / 100;
                units[0].defenseBonus = startDefense * 15;
                break;
            case 2:
                units[buffTarget].defenseBuffed = true;
                units[buffTarget].defenseBuffTurns = 0;
                units[buffTarget].defensePowerBonus = player.baseDefensePower * 35;
                player.defensePower = (player.baseDefensePower * 100 + units[buffTarget].defensePowerBonus) / 100;
                units[0].defenseBonus = startDefense * 35;
                break;
            default:
                break itemUse;
            }
            // Defense is startDefense raised by the level percentage, e.g. startDefense 20 at level 1:
            // defenseBonus 300, defense (2000 + 300) / 100 = 23.
            player.defense = (startDefense * 100 + units[0].defenseBonus) / 100;
            battleState = -1;
            player.energy -= 2;
            advanceTurn();
            inLineCount = 0;
            break;
        case 2:
            switch (Assets.levels[0][skillIds[units[0].skillSlot]]) {
            case 0:
                units[activeIndex].attackBuffed = true;
                units[activeIndex].attackBuffTurns = 0;
                units[activeIndex].attackPowerBonus = player.baseAttackPower * 10;
                // Same percentage scheme as above, applied to baseAttackPower and stored in
                // attackPowerBonus, e.g. baseAttackPower 30 at level 2: attackPowerBonus 1500, total
                // (3000 + 1500) / 100 = 45.
                player.attackPower = (player.baseAttackPower * 100 + units[activeIndex].attackPowerBonus) / 100;
                units[0].attackBonus = startAttack * 10;
                break;
            case 1:
                units[activeIndex].attackBuffed = true;
                units[activeIndex].attackBuffTurns = 0;
                units[activeIndex].attackPowerBonus = player.baseAttackPower * 20;
                player.attackPower = (player.baseAttackPower * 100 + units[activeIndex].attackPowerBonus) / 100;
                units[0].attackBonus = startAttack * 20;
                break;
            case 2:
                units[activeIndex].attackBuffed = true;
                units[activeIndex].attackBuffTurns = 0;
                units[activeIndex].attackPowerBonus = player.baseAttackPower * 50;
                player.attackPower = (player.baseAttackPower * 100 + units[activeIndex].attackPowerBonus) / 100;
                units[0].attackBonus = startAttack * 50;
                break;
            default:
                break itemUse;
            }
            // Attack is recomputed from startAttack, not from the current attack, so repeated uses do
            // not stack.
            player.attack = (startAttack * 100 + units[0].attackBonus) / 100;
            battleState = -1;
            player.energy -= 2;
            advanceTurn();
            inLineCount = 0;
            break;
        case 3:
            switch (Assets.levels[0][skillIds[units[0].skillSlot]]) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                break itemUse;
            }
            // The move buff widens the move search until the end-of-round pass clears it.
            units[activeIndex].moveBuffed = true;
            units[activeIndex].moveBuffTurns = 0;
            // moveRange is set one above baseMoveRange, not raised by a fixed amount.
            player.moveRange = player.baseMoveRange + 1;
            battleState = -1;
            player.energy -= 2;
            advanceTurn();
            inLineCount = 0;
            break;
        case 4:
            // The attack ids check weaponTypes[activeIndex] for 0 to 2 but read the effect level
            // from the Assets.levels row weaponTypes[0].
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    // Raw damage is player.attack times level percent (10, 15, 20) times the id's percent
                    // (20 to 50 across ids 4 to 9), over 100; e.g. attack 50 at level 1 for id 4
                    // gives 50*15*20/100 = 150, then clampedDifference against the target's stat
                    // 3.
                    damageEnemies(clampedDifference(player.attack * 10 * 20 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 20 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 20 / 100, enemyStats[activeEnemy][3]));
                }
                // Attack ids neither call advanceTurn nor clear inLineCount; damageEnemies sets
                // battleState to 30 instead of -1.
                player.energy -= 2;
            }
            break;
        case 5:
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    damageEnemies(clampedDifference(player.attack * 10 * 25 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 25 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 25 / 100, enemyStats[activeEnemy][3]));
                }
                player.energy -= 2;
            }
            break;
        case 6:
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    damageEnemies(clampedDifference(player.attack * 10 * 30 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 30 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 30 / 100, enemyStats[activeEnemy][3]));
                }
                player.energy -= 2;
            }
            break;
        case 7:
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    damageEnemies(clampedDifference(player.attack * 10 * 35 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 35 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 35 / 100, enemyStats[activeEnemy][3]));
                }
                player.energy -= 2;
            }
            break;
        case 8:
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    damageEnemies(clampedDifference(player.attack * 10 * 40 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 40 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 40 / 100, enemyStats[activeEnemy][3]));
                }
                player.energy -= 2;
            }
            break;
        case 9:
            switch (weaponTypes[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]]) {
                case 0:
                    damageEnemies(clampedDifference(player.attack * 10 * 50 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.attack * 15 * 50 / 100, enemyStats[activeEnemy][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.attack * 20 * 50 / 100, enemyStats[activeEnemy][3]));
                }
                player.energy -= 2;
            }
        }
        // Ids below 4 count uses in row 0 of Assets.counts; attack ids count in row weaponTypes[0].
        // The count is raised even when the switch above left early on an invalid level.
        if (skillIds[units[0].skillSlot] < 4) {
            Assets.counts[0][skillIds[units[0].skillSlot]]++;
            // Uses 1 to 49 keep level 0, 50 to 98 give level 1, and 99 or more give level 2; the
            // 50th use moves the skill to level 1.
            if (Assets.counts[0][skillIds[units[0].skillSlot]] < 50) {
                Assets.levels[0][skillIds[units[0].skillSlot]] = 0;
            } else if (Assets.counts[0][skillIds[units[0].skillSlot]] < 99) {
                Assets.levels[0][skillIds[units[0].skillSlot]] = 1;
            } else {
                if (Assets.counts[0][skillIds[units[0].skillSlot]] < 99) {
                    return;
                }
                Assets.levels[0][skillIds[units[0].skillSlot]] = 2;
            }
        } else {
            // Attack skills count in the weaponTypes[0] row, with the same thresholds.
            Assets.counts[weaponTypes[0]][skillIds[units[0].skillSlot]]++;
            if (Assets.counts[weaponTypes[0]][skillIds[units[0].skillSlot]] < 50) {
                Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]] = 0;
            } else if (Assets.counts[weaponTypes[0]][skillIds[units[0].skillSlot]] < 99) {
                Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]] = 1;
            } else {
                if (Assets.counts[weaponTypes[0]][skillIds[units[0].skillSlot]] < 99) {
                    return;
                }
                Assets.levels[weaponTypes[0]][skillIds[units[0].skillSlot]] = 2;
            }
        }
    }

    /**
     * Movement steps are walkStep pixels; the camera target only follows while the unit is
     * inside the scrollable band, which is 160 + scrollMargin from the top and bottom edges of a
     * map 16 pixels per row.
     */
    private void moveEnemyUp(int index) {
        enemies[index].translate(0, -this.walkStep);
        if (enemies[index].getY() + 16 >= 160 + this.scrollMargin && enemies[index].getY() + 16 < this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
            enemies[index].cameraTargetY -= this.walkStep;
        }
    }

    private void moveEnemyDown(int index) {
        enemies[index].translate(0, this.walkStep);
        // Moving down uses > and <= where moving up uses >= and <, so a step back across a band
        // edge undoes the forward change.
        if (enemies[index].getY() + 16 > 160 + this.scrollMargin && enemies[index].getY() + 16 <= this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
            enemies[index].cameraTargetY += this.walkStep;
        }
    }

    private void moveEnemyLeft(int index) {
        enemies[index].translate(-this.walkStep, 0);
        if (enemies[index].getX() + this.offsetX >= 112 + this.scrollMargin && enemies[index].getX() + this.offsetX < this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
            enemies[index].cameraTargetX -= this.walkStep;
        }
    }

    private void moveEnemyRight(int index) {
        enemies[index].translate(this.walkStep, 0);
        if (enemies[index].getX() + this.offsetX > 112 + this.scrollMargin && enemies[index].getX() + this.offsetX <= this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
            enemies[index].cameraTargetX += this.walkStep;
        }
    }

    /**
     * Hero moves also scroll the map by walkStep inside the band, keeping the walking hero in
     * view; enemy moves only change their camera target.
     */
    private void moveHeroUp(int index) {
        units[index].translate(0, -this.walkStep);
        if (units[index].getY() + 16 >= 160 + this.scrollMargin && units[index].getY() + 16 < this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
            this.game.map.scrollBy(0, -this.walkStep, 0, this.mapGraphics);
            units[index].cameraTargetY -= this.walkStep;
        }
    }

    private void moveHeroDown(int index) {
        units[index].translate(0, this.walkStep);
        if (units[index].getY() + 16 > 160 + this.scrollMargin && units[index].getY() + 16 <= this.occupancyMap.length * 16 - 160 - this.scrollMargin) {
            this.game.map.scrollBy(0, this.walkStep, 0, this.mapGraphics);
            units[index].cameraTargetY += this.walkStep;
        }
    }

    private void moveHeroLeft(int index) {
        units[index].translate(-this.walkStep, 0);
        if (units[index].getX() + this.offsetX >= 112 + this.scrollMargin && units[index].getX() + this.offsetX < this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
            this.game.map.scrollBy(-this.walkStep, 0, 0, this.mapGraphics);
            units[index].cameraTargetX -= this.walkStep;
        }
    }

    private void moveHeroRight(int index) {
        units[index].translate(this.walkStep, 0);
        if (units[index].getX() + this.offsetX > 112 + this.scrollMargin && units[index].getX() + this.offsetX <= this.occupancyMap[0].length * 16 - 128 - this.scrollMargin) {
            this.game.map.scrollBy(this.walkStep, 0, 0, this.mapGraphics);
            units[index].cameraTargetX += this.walkStep;
        }
    }

    // Walks the node list from reachableHead; false when a node already holds the given tile
    private boolean isUnvisited(int tileX, int tileY) {
        // Returns true for an empty list; as a side effect checkedNode is left on the matching
        // node, or null when none matched.
        BattleScreen owner = this;
        MapNode node = this.reachableHead;

        while (true) {
            owner.checkedNode = node;
            if (owner.checkedNode == null) {
                return true;
            }

            // A linear scan from the head on every call, so the search in battleState 16 takes
            // time roughly quadratic in the number of listed cells.
            if (this.checkedNode.x == tileX && this.checkedNode.y == tileY) {
                return false;
            }

            owner = this;
            node = (MapNode) this.checkedNode.next;
        }
    }

    /**
     * Draws the selected skill's pattern around units[0]'s tile, only the facing slice when
     * directional is set. clipOffset and drawOffset raise the clip and the image by whole tiles:
     * the mode 12 preview passes 0 and 0, paintWorldMap 0 and 1, drawOverlay 1 and 1.
     */
    private void drawSkillArea(Graphics graphics, Image image, int clipOffset, int drawOffset) {
        int firstIndex = skillPatterns[selectedSkill].length / 2 / 4 * skillDirection;
        int tileX = (units[0].getX() + offsetX) / 16;
        int tileY = (units[0].getY() + offsetY) / 16;

        if (directional) {
            for (int index = firstIndex; index < skillPatterns[selectedSkill].length / 2 / 4 + firstIndex; index++) {
                graphics.setClip((tileX + skillPatterns[selectedSkill][index * 2]) * 16 - game.map.getViewX(), (tileY + skillPatterns[selectedSkill][index * 2 + 1] - clipOffset) * 16 - game.map.getViewY(), 16, 16);
                graphics.drawImage(image, (tileX + skillPatterns[selectedSkill][index * 2]) * 16 - game.map.getViewX() - animX, (tileY + skillPatterns[selectedSkill][index * 2 + 1] - drawOffset) * 16 - game.map.getViewY(), 0);
            }
        } else {
            for (int index = 0; index < skillPatterns[selectedSkill].length / 2; index++) {
                graphics.setClip((tileX + skillPatterns[selectedSkill][index * 2]) * 16 - game.map.getViewX(), (tileY + skillPatterns[selectedSkill][index * 2 + 1] - clipOffset) * 16 - game.map.getViewY(), 16, 16);
                graphics.drawImage(image, (tileX + skillPatterns[selectedSkill][index * 2]) * 16 - game.map.getViewX() - animX, (tileY + skillPatterns[selectedSkill][index * 2 + 1] - drawOffset) * 16 - game.map.getViewY(), 0);
            }
        }
    }

    /**
     * Covers a square from start to end - 1 on both axes around the enemy: chosenSkill 1 passes -1
     * and 2 for 3x3 tiles, 2 gives 5x5 and 3 gives 7x7, matching the 1, 2 and 3 tile ranges
     * performEnemyAction checks.
     */
    private void drawEnemyEffect(Graphics graphics, Image image, int end, int start, int enemyIndex, int clipYOffset) {
        int enemyX = (enemies[enemyIndex].getX() + offsetX) / 16;
        int enemyY = (enemies[enemyIndex].getY() + 16) / 16;

        for (int row = start; row < end; row++) {
            for (int col = start; col < end; col++) {
                graphics.setClip((enemyX + col) * 16 - game.map.getViewX(), (enemyY + row) * 16 - game.map.getViewY() - clipYOffset, 16, 16);
                graphics.drawImage(image, (enemyX + col) * 16 - game.map.getViewX() - animX, (enemyY + row) * 16 - game.map.getViewY() - 16, 0);
            }
        }
    }

    /**
     * Frees all battle data through clearResources and asks for garbage collection; call it once,
     * after the battle ends.
     */
    public final void release() {
        clearResources();
        System.gc();
    }

    /**
     * Must run at most once: it dereferences weaponData, enemies, units and images before
     * nulling them, so a second call throws NullPointerException.
     */
    private void clearResources() {
        // images is static, so this also empties the slots for any other instance; loadImages must
        // run again before the next battle.
        for (int index = 0; index < images.length; index++) {
            images[index] = null;
        }

        // The static grids are dropped as well; the next constructor builds new ones.
        occupancyMap = null;
        terrainMap = null;
        player = null;
        heroAnims = null;
        labels = null;
        skillIds = null;
        weaponTypes = null;
        enemyStartX = null;
        enemyStartY = null;
        enemyStats = null;
        defeated = null;
        mapGraphics = null;
        skillPatterns = null;
        effectImage = null;
        attackImage = null;
        images = null;
        digitsImage = null;
        barImage = null;
        dialImage = null;
        weaponData.clear();
        weaponData = null;
        reachableHead = null;
        newNode = null;
        searchNode = null;
        checkedNode = null;
        pathNode = null;
        cursorNode = null;
        fistPatterns = null;
        bladePatterns = null;
        spearPatterns = null;

        // Each enemy's path, retreat cells and sheet are cleared before the array goes.
        for (int index = 0; index < enemies.length; index++) {
            enemies[index].enemyPath = null;
            enemies[index].retreatCells = null;
            enemies[index].sheet = null;
        }

        // Only units[0]'s path is cleared before the array is dropped.
        units[0].unitPath = null;
        unitRouteLengths = null;
        enemyRouteLengths = null;
        enemies = null;
        units = null;
        // PathFinder's static grid, trace and path go with the battle.
        PathFinder.grid = null;
        PathFinder.trace = null;
        PathFinder.path = null;
        openQueue = null;
        digitsImage = null;
        barImage = null;
        dialImage = null;
        System.gc();
    }
}
