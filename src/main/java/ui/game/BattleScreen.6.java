package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameSettings;
import elements.Unit;

public final class BattleScreen {
	public Graphics g = null;
	private int moveStep = 8;
	private int animFrames2 = 4;
	private int moveCounter;
	private Hero hero = null;
	private Unit[] playerUnits = null;
	private Unit[] enemyUnits = null;
	int turnStep = 0;
	int offsetX = 2;
	int tileSize = 16;
	int selectedUnit;
	int killCount;
	int frameOffset = 0;
	int glowTimer = 0;
	int phaseTimer = 0;
	boolean checkHeroDeath = false;
	boolean cursorShown = false;
	boolean waiting = false;
	boolean enabled = true;
	boolean unitReady = false;
	boolean paused = false;
	boolean victory = false;
	boolean finished = false;
	boolean checkEnemyDeaths = false;
	boolean defeated = false;
	boolean turnPending = false;
	int currentEnemy;
	int[][] pathGrid;
	int castTimer;
	int score;
	int facing;
	int selectedFrame;
	int activeUnit;
	int trailStep;
	boolean[] deadMap;
	public int selection;
	private String[] stepIdx;
	private int[] frameIndex;
	int lastUnitX;
	int lastUnitY;
	private int viewX;
	private int viewY;
	static short[][] tileMap = (short[][]) null;
	static short[][] occupancy = (short[][]) null;
	private int[][] heroAnims;
	private int[][] enemyAnims;
	Game game;
	private int castDelay;
	int turnState;
	int facingOffset;
	boolean targeting;
	private Image overlayImage;
	public int animTimer;
	private boolean heroRemoved;
	private boolean scriptedLoss;
	int spriteScale;

	// Removes defeated enemies from the board and checks the win and loss conditions.
	private void updateTrace() {
		if (checkEnemyDeaths) {
			for (int i = 0; i < enemyUnits.length; i++) {
				// flipX marks an enemy already removed, so each dead enemy is counted into
				// killCount once even when this runs again.
				if (deadMap[i] && enemyUnits[i].flipX == false) {
					enemyUnits[i].setVisible(false);
					// Board cell from pixel position: row is (y + 16) / 16 and column is (x +
					// offsetX) / 16. For y = 48 and x = 30 with offsetX 2, the cell is row 4,
					// column 2. Clear the cell before moving the sprite off-screen, since
					// afterwards its coordinates no longer point at its tile.
					occupancy[(enemyUnits[i].getY() + 16) / 16][(enemyUnits[i].getX() + offsetX) / 16] = 0;
					enemyUnits[i].setPosition(-100, -100);
					enemyUnits[i].flipX = true;
					killCount++;
				}
			}
			// killCount is never reset in this class, so the win check relies on the count
			// starting at zero for each battle.
			if (killCount == enemyUnits.length) {
				// Reward per enemy is 30% of (level squared times 4 plus 100), truncated at each
				// integer division. At level 5 that is (2500/25+100)*30/100 = 60 per enemy, so
				// three enemies add 180.
				score += (hero.level * hero.level * 100 / 25 + 100) * 30 / 100 * enemyUnits.length;
				// These level checks advance GameSettings.playCount on a win, and level 16
				// advances it only when playCount is 1. That keeps the count in step with the
				// checks in the hero-loss branch below.
				if (GameSettings.levelIndex == 3 || GameSettings.levelIndex == 10 || GameSettings.levelIndex == 15
						|| (GameSettings.levelIndex == 16 && GameSettings.playCount == 1)
						|| GameSettings.levelIndex == 21)
					GameSettings.playCount++;
				// The tally display is four times the final score, and the tally runs with
				// animTimer 26 and castDelay -1.
				castTimer = score * 4;
				animTimer = 26;
				castDelay = -1;
				victory = true;
				checkEnemyDeaths = false;
				return;
			} else {
				checkEnemyDeaths = false;
			}
		}
		if (checkHeroDeath) {
			if (hero.defense < 0) {
				// On level 10, and on level 15 when playCount is 3, losing the hero does not set
				// defeated. The hero is taken off the board and play goes on with transitionCode
				// 0.
				if (GameSettings.levelIndex == 10 || (GameSettings.levelIndex == 15 && GameSettings.playCount == 3)) {
					GameSettings.playCount++;
					scriptedLoss = true;
					heroRemoved = true;
					animTimer = 29;
					occupancy[(playerUnits[0].getY() + 16) / 16][(playerUnits[0].getX() + offsetX) / 16] = 0;
					playerUnits[0].setVisible(false);
					playerUnits[0].setPosition(-100, -100);
					game.transitionCode = 0;
					return;
				} else {
					defeated = true;
				}
			}
			// checkHeroDeath stays set when the scripted-loss branch returns early.
			checkHeroDeath = false;
		}
	}

	/**
	 * Takes the hero (player unit 0) off the board. The occupancy cell is cleared first, while the
	 * position still maps to its tile, and then the unit is hidden and parked at -100.
	 */
	private void startDeath() {
		turnPending = false;
		defeated = false;
		heroRemoved = true;
		animTimer = 29;
		occupancy[(playerUnits[0].getY() + 16) / 16][(playerUnits[0].getX() + offsetX) / 16] = 0;
		playerUnits[0].setVisible(false);
		playerUnits[0].setPosition(-100, -100);
		game.transitionCode = 0;
	}

	/**
	 * Puts the turn back to its starting state and turns the active unit's sprite to match player
	 * unit 0's stepX. stepX 0..3 maps to hero animation 3..0, with facing = 3 - stepX and
	 * facingOffset = facing * 32.
	 */
	private void resetGame() {
		targeting = false;
		animTimer = -1;
		castDelay = 3;
		turnState = 3;
		selection = 0;
		phaseTimer = 0;
		turnStep = 0;
		playerUnits[0].frameStep = 0;
		// frameIndex is read only when stepIdx is non-empty, so both arrays must hold at least one
		// entry together.
		if (stepIdx.length > 0) {
			selectedFrame = frameIndex[playerUnits[0].frameStep];
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].reversed = false;
			enemyUnits[i].flipY = false;
		}

		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].stopped = false;
			playerUnits[i].reversed = false;
		}

		targeting = false;
		cursorShown = false;
		trailStep = 0;
		currentEnemy = 0;
		frameOffset = 0;
		glowTimer = 0;
		moveCounter = 0;
		overlayImage = null;
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].frameStep = 0;
		}

		switch (playerUnits[0].stepX) {
		case 0:
			playerUnits[activeUnit].setSequence(heroAnims[3]);
			playerUnits[activeUnit].setSequenceIndex(4);
			facing = 3;
			playerUnits[activeUnit].stepY = 4;
			facingOffset = 96;
			break;
		case 1:
			playerUnits[activeUnit].setSequence(heroAnims[2]);
			playerUnits[activeUnit].setSequenceIndex(4);
			facing = 2;
			playerUnits[activeUnit].stepY = 3;
			facingOffset = 64;
			break;
		case 2:
			playerUnits[activeUnit].setSequence(heroAnims[1]);
			playerUnits[activeUnit].setSequenceIndex(4);
			facing = 1;
			playerUnits[activeUnit].stepY = 2;
			facingOffset = 32;
			break;
		case 3:
			playerUnits[activeUnit].setSequence(heroAnims[0]);
			playerUnits[activeUnit].setSequenceIndex(4);
			facing = 0;
			playerUnits[activeUnit].stepY = 1;
			facingOffset = 0;
			break;
		// For any stepX outside 0..3 the method returns and leaves the active unit's facing as it
		// was.
		default:
			return;
		}
	}

	/**
	 * Draws the reach overlay for up to steps tiles in the active unit's stepX direction, at 16x32
	 * with the clip raised one tile. Tiles past the map edge or on row/column 0 are skipped.
	 */
	private void drawReachUp(Graphics gx, int tx, int ty, int steps, Image img) {
		for (int j = 0; j < steps; j++) {
			if (playerUnits[activeUnit].stepX == 0 && tx + j + 1 < tileMap[0].length - 1 && ty < tileMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (playerUnits[activeUnit].stepX == 1 && tx - j - 1 > 0 && ty < tileMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (playerUnits[activeUnit].stepX == 2 && ty + 1 + j < tileMap.length && tx < tileMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY() - 16, 0);
			}
			if (playerUnits[activeUnit].stepX == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY() - 16, 16, 32);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY() - 16, 0);
			}
		}
	}

	/**
	 * Same as drawReachUp, but each tile is clipped to a single 16x16 cell.
	 */
	private void drawReachSingle(Graphics gx, int tx, int ty, int steps, Image img) {
		for (int j = 0; j < steps; j++) {
			if (playerUnits[activeUnit].stepX == 0 && tx + j + 1 < tileMap[0].length - 1 && ty < tileMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY(), 0);
			}
			if (playerUnits[activeUnit].stepX == 1 && tx - j - 1 > 0 && ty < tileMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY(), 0);
			}
			if (playerUnits[activeUnit].stepX == 2 && ty + 1 + j < tileMap.length && tx < tileMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY(), 0);
			}
			if (playerUnits[activeUnit].stepX == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY(), 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY(), 0);
			}
		}
	}

	/**
	 * Draws the current enemy's zone in its boundsHeight direction. yOff shifts only the clip, so
	 * the image stays put and a different slice of it shows.
	 */
	private void drawZone(Graphics gx, int tx, int ty, int steps, Image img, int yOff) {
		for (int j = 0; j < steps; j++) {
			if (enemyUnits[currentEnemy].boundsHeight == 2 && tx + j + 1 < tileMap[0].length - 1 && ty < tileMap.length) {
				gx.setClip((tx + j + 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, (tx + j + 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemyUnits[currentEnemy].boundsHeight == 1 && tx - j - 1 > 0 && ty < tileMap.length) {
				gx.setClip((tx - j - 1) * 16 - game.map.getViewX(), ty * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, (tx - j - 1) * 16 - game.map.getViewX() - frameOffset, ty * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemyUnits[currentEnemy].boundsHeight == 0 && ty + 1 + j < tileMap.length && tx < tileMap[0].length) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty + 1 + j) * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty + 1 + j) * 16 - game.map.getViewY() - 16, 0);
			}
			if (enemyUnits[currentEnemy].boundsHeight == 3 && ty - 1 - j > 0 && tx > 0) {
				gx.setClip(tx * 16 - game.map.getViewX(), (ty - 1 - j) * 16 - game.map.getViewY() - 16 + yOff, 16, 16);
				gx.drawImage(img, tx * 16 - game.map.getViewX() - frameOffset, (ty - 1 - j) * 16 - game.map.getViewY() - 16, 0);
			}
		}
	}

	// Snaps every unit that stopped between tiles onto the grid, then rebuilds the occupancy map.
	private void countdown() {
		for (int i = 0; i < playerUnits.length; i++) {
			// Units with reversed set are skipped and left where they are.
			if (!(playerUnits[i].reversed) && ((playerUnits[i].getX() + offsetX) % 16 != 0 || (playerUnits[i].getY() + 16) % 16 != 0)) {
				if (playerUnits[i].boundsWidth == 1) {
					int steps = ((((playerUnits[i].getY() + 16) / 16 + 1) * 16) - (playerUnits[i].getY() + 16)) / animFrames2;
					for (int j = 0; j < steps; j++) {
						playerUnits[i].nextFrame();
						moveHeroDown(i);
					}

				}
				if (playerUnits[i].boundsWidth == 2) {
					// For upward moves the distance is back to the current tile's top. With y + 16
					// = 52 that is 52 - 48 = 4 pixels, one step.
					int steps = ((playerUnits[i].getY() + 16) - ((playerUnits[i].getY() + 16) / 16) * 16) / animFrames2;
					for (int j = 0; j < steps; j++) {
						playerUnits[i].nextFrame();
						moveHeroUp(i);
					}

				}
				if (playerUnits[i].boundsWidth == 3) {
					int steps = ((((playerUnits[i].getX() + offsetX) / 16 + 1) * 16) - (playerUnits[i].getX() + offsetX)) / animFrames2;
					for (int j = 0; j < steps; j++) {
						playerUnits[i].nextFrame();
						moveHeroRight(i);
					}

				}
				if (playerUnits[i].boundsWidth == 4) {
					int steps = ((playerUnits[i].getX() + offsetX) - ((playerUnits[i].getX() + offsetX) / 16) * 16) / animFrames2;
					for (int j = 0; j < steps; j++) {
						playerUnits[i].nextFrame();
						moveHeroLeft(i);
					}

				}
			}
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			// Dead enemies are skipped so their cleared cells are not written back as 2.
			if (deadMap[i] == false && !(enemyUnits[i].reversed)) {
				{
					if ((enemyUnits[i].getX() + offsetX) % 16 == 0 && (enemyUnits[i].getY() + 16) % 16 == 0) {
						enemyUnits[i].setSequenceIndex(4);
					} else {
						if (enemyUnits[i].boundsWidth == 1) {
							int steps = ((enemyUnits[i].getX() + offsetX)
									- ((enemyUnits[i].getX() + offsetX) / 16) * 16) / animFrames2;
							for (int j = 0; j < steps; j++) {
								enemyUnits[i].nextFrame();
								moveEnemyLeft(i);
							}
						}
						if (enemyUnits[i].boundsWidth == 2) {
							int steps = (((((enemyUnits[i].getX() + offsetX) / 16) + 1) * 16)
									- (enemyUnits[i].getX() + offsetX)) / animFrames2;
							for (int j = 0; j < steps; j++) {
								enemyUnits[i].nextFrame();
								moveEnemyRight(i);
							}
						}
						if (enemyUnits[i].boundsWidth == 3) {
							int steps = ((enemyUnits[i].getY() + 16)
									- ((enemyUnits[i].getY() + 16) / 16) * 16) / animFrames2;
							for (int j = 0; j < steps; j++) {
								enemyUnits[i].nextFrame();
								moveEnemyUp(i);
							}
						}
						if (enemyUnits[i].boundsWidth == 4) {
							int steps = ((((enemyUnits[i].getY() + 16) / 16) + 1) * 16
									- (enemyUnits[i].getY() + 16)) / animFrames2;
							for (int j = 0; j < steps; j++) {
								enemyUnits[i].nextFrame();
								moveEnemyDown(i);
							}
						}
					}
					// flipY keeps the enemy's own stored direction (loopCount). Otherwise the
					// enemy turns to face player unit 0's tile.
					if (enemyUnits[i].flipY) {

						enemyUnits[i].boundsHeight = enemyUnits[i].loopCount;
						if (enemyUnits[i].boundsHeight == 0) {
							{
								enemyUnits[i].setSequence(enemyAnims[1]);
								enemyUnits[i].setSequenceIndex(4);
							}
						} else if (enemyUnits[i].boundsHeight == 1) {
							{
								enemyUnits[i].setSequence(enemyAnims[2]);
								enemyUnits[i].setSequenceIndex(4);
							}
						} else if (enemyUnits[i].boundsHeight == 2) {
							{
								enemyUnits[i].setSequence(enemyAnims[3]);
								enemyUnits[i].setSequenceIndex(4);
							}
						} else if (enemyUnits[i].boundsHeight == 3) {
							{
								enemyUnits[i].setSequence(enemyAnims[0]);
								enemyUnits[i].setSequenceIndex(4);
							}
						}
					} else {
						setFacing(i, (playerUnits[0].getX() + offsetX) / 16, (playerUnits[0].getY() + 16) / 16);
					}
					// In occupancy, 2 marks an enemy and 3 marks a player unit. The cells are
					// written after snapping, so they match whole tiles.
					occupancy[(enemyUnits[i].getY() + 16) / 16][(enemyUnits[i].getX() + offsetX) / 16] = 2;
					enemyUnits[i].repeatCount = 0;
					enemyUnits[i].looped = false;
					enemyUnits[i].mirrored = false;
					enemyUnits[i].setSequenceIndex(4);
				}
			}
		}
		for (int i = 0; i < playerUnits.length; i++) {
			if (!(playerUnits[i].autoAnimate)) {
				if (playerUnits[i].stepX == 3) {
					playerUnits[i].setSequence(heroAnims[0]);
					playerUnits[i].setSequenceIndex(4);
				}
				if (playerUnits[i].stepX == 2) {
					playerUnits[i].setSequence(heroAnims[1]);
					playerUnits[i].setSequenceIndex(4);
				}
				if (playerUnits[i].stepX == 1) {
					playerUnits[i].setSequence(heroAnims[2]);
					playerUnits[i].setSequenceIndex(4);
				}
				if (playerUnits[i].stepX == 0) {
					playerUnits[i].setSequence(heroAnims[3]);
					playerUnits[i].setSequenceIndex(4);
				}
				lastUnitX = playerUnits[i].getX() + offsetX;
				lastUnitY = playerUnits[i].getY() + 16;
				occupancy[(playerUnits[i].getY() + 16) / 16][(playerUnits[i].getX() + offsetX) / 16] = 3;
				playerUnits[i].looped = false;
				playerUnits[i].repeatCount = 0;
				// activeUnit is reset here and then set again to selectedUnit below.
				activeUnit = 0;
			}
		}
		// The view starts from selectedUnit's stored camera target, which bothCheck computes.
		viewX = playerUnits[selectedUnit].cameraX;
		viewY = playerUnits[selectedUnit].cameraY;
		activeUnit = selectedUnit;
		// Only a unit that is neither reversed nor stopped starts a turn (turnState 1, and the
		// fights counter goes up). Otherwise turnState -1 is set.
		if (playerUnits[activeUnit].reversed == false && playerUnits[activeUnit].stopped == false) {
			unitReady = true;
			turnState = 1;
			animTimer = 27;
			hero.fights++;
		} else {
			turnState = -1;
			animTimer = 1;
		}
	}

	// Computes the camera position that keeps the given player unit in view, clamped to the map edges.
	private void bothCheck(int i) {
		// Vertically, the camera centers the unit 160 pixels down a 320-pixel view, clamped
		// between spriteScale and the bottom edge. If the map minus two border rows fits in 320
		// pixels, it stays at spriteScale.
		if ((occupancy.length - 2) * 16 <= 320)
			playerUnits[i].cameraY = spriteScale;
		else if (playerUnits[i].getY() + 16 - 160 <= spriteScale)
			playerUnits[i].cameraY = spriteScale;
		else if (playerUnits[i].getY() + 16 - 160 > spriteScale && playerUnits[i].getY() + 16 <= occupancy.length * 16 - 160 - spriteScale)
			playerUnits[i].cameraY = playerUnits[i].getY() + 16 - 160;
		else if (playerUnits[i].getY() + 16 > occupancy.length * 16 - 160 - spriteScale)
			playerUnits[i].cameraY = occupancy.length * 16 - 320 - spriteScale;

		// Horizontally, the unit sits 112 pixels into a 240-pixel view. If the map minus two
		// border columns fits in 240 pixels, the camera stays at spriteScale.
		if ((occupancy[0].length - 2) * 16 <= 240)
			playerUnits[i].cameraX = spriteScale;
		else if (playerUnits[i].getX() + offsetX - 112 <= spriteScale)
			playerUnits[i].cameraX = spriteScale;
		else if (playerUnits[i].getX() + offsetX - 112 > spriteScale
				&& playerUnits[i].getX() + offsetX <= occupancy[0].length * 16 - 128 - spriteScale)
			playerUnits[i].cameraX = playerUnits[i].getX() + offsetX - 112;
		else if (playerUnits[i].getX() + offsetX > occupancy[0].length * 16 - 128 - spriteScale)
			playerUnits[i].cameraX = occupancy[0].length * 16 - 240 - spriteScale;
	}

	// Computes the camera position that keeps the given enemy unit in view, clamped to the map edges.
	private void bothCheckEnemyTurn(int i) {
		// Same clamping as bothCheck, applied to an enemy.
		if ((occupancy.length - 2) * 16 <= 320)
			enemyUnits[i].cameraY = spriteScale;
		else if (enemyUnits[i].getY() + 16 - 160 <= spriteScale)
			enemyUnits[i].cameraY = spriteScale;
		else if (enemyUnits[i].getY() + 16 - 160 > spriteScale && enemyUnits[i].getY() + 16 <= occupancy.length * 16 - 160 - spriteScale)
			enemyUnits[i].cameraY = enemyUnits[i].getY() + 16 - 160;
		else if (enemyUnits[i].getY() + 16 > occupancy.length * 16 - 160 - spriteScale)
			enemyUnits[i].cameraY = occupancy.length * 16 - 320 - spriteScale;
		if ((occupancy[0].length - 2) * 16 <= 240)
			enemyUnits[i].cameraX = spriteScale;
		else if (enemyUnits[i].getX() + offsetX - 112 <= spriteScale)
			enemyUnits[i].cameraX = spriteScale;
		else if (enemyUnits[i].getX() + offsetX - 112 > spriteScale
				&& enemyUnits[i].getX() + offsetX <= occupancy[0].length * 16 - 128 - spriteScale)
			enemyUnits[i].cameraX = enemyUnits[i].getX() + offsetX - 112;
		else if (enemyUnits[i].getX() + offsetX > occupancy[0].length * 16 - 128 - spriteScale)
			enemyUnits[i].cameraX = occupancy[0].length * 16 - 240 - spriteScale;
	}

	// Moves the view one step toward the camera target of the given player unit.
	private void scrollViewLine(int i) {
		// Each call moves at most moveStep pixels on each axis. The target is reached exactly only
		// when the offsets from the camera target are multiples of moveStep (8). Otherwise the
		// view passes the target and never settles.
		if (viewX == playerUnits[i].cameraX && viewY > playerUnits[i].cameraY) {
			viewY -= moveStep;
			game.map.scroll(0, -moveStep, 0, g);
		} else if (viewX == playerUnits[i].cameraX && viewY < playerUnits[i].cameraY) {
			viewY += moveStep;
			game.map.scroll(0, moveStep, 0, g);
		} else if (viewX > playerUnits[i].cameraX && viewY == playerUnits[i].cameraY) {
			viewX -= moveStep;
			game.map.scroll(-moveStep, 0, 0, g);
		} else if (viewX < playerUnits[i].cameraX && viewY == playerUnits[i].cameraY) {
			viewX += moveStep;
			game.map.scroll(moveStep, 0, 0, g);
		} else if (viewX < playerUnits[i].cameraX && viewY < playerUnits[i].cameraY) {
			viewX += moveStep;
			viewY += moveStep;
			game.map.scroll(moveStep, moveStep, 0, g);
		} else if (viewX > playerUnits[i].cameraX && viewY > playerUnits[i].cameraY) {
			viewX -= moveStep;
			viewY -= moveStep;
			game.map.scroll(-moveStep, -moveStep, 0, g);
		} else if (viewX > playerUnits[i].cameraX && viewY < playerUnits[i].cameraY) {
			viewX -= moveStep;
			viewY += moveStep;
			game.map.scroll(-moveStep, moveStep, 0, g);
		} else if (viewX < playerUnits[i].cameraX && viewY > playerUnits[i].cameraY) {
			viewX += moveStep;
			viewY -= moveStep;
			game.map.scroll(moveStep, -moveStep, 0, g);
		}
		// Arrival moves the turn on to state 10 and restarts planning.
		if (viewX == playerUnits[i].cameraX && viewY == playerUnits[i].cameraY) {
			turnState = 10;
			resetPlanning();
		}
	}

	// Moves the view one step toward the camera target of the given enemy unit.
	private void scrollViewLineEnemyTurn(int i) {
		// Unlike the player version, arrival here changes no turn state, so the caller has to
		// detect when the view has reached the target.
		if (viewX == enemyUnits[i].cameraX && viewY > enemyUnits[i].cameraY) {
			viewY -= moveStep;
			game.map.scroll(0, -moveStep, 0, g);

		} else if (viewX == enemyUnits[i].cameraX && viewY < enemyUnits[i].cameraY) {
			viewY += moveStep;
			game.map.scroll(0, moveStep, 0, g);

		} else if (viewX > enemyUnits[i].cameraX && viewY == enemyUnits[i].cameraY) {
			viewX -= moveStep;
			game.map.scroll(-moveStep, 0, 0, g);

		} else if (viewX < enemyUnits[i].cameraX && viewY == enemyUnits[i].cameraY) {
			viewX += moveStep;
			game.map.scroll(moveStep, 0, 0, g);

		} else if (viewX < enemyUnits[i].cameraX && viewY < enemyUnits[i].cameraY) {
			viewX += moveStep;
			viewY += moveStep;
			game.map.scroll(moveStep, moveStep, 0, g);
		} else if (viewX > enemyUnits[i].cameraX && viewY > enemyUnits[i].cameraY) {
			viewX -= moveStep;
			viewY -= moveStep;
			game.map.scroll(-moveStep, -moveStep, 0, g);

		} else if (viewX > enemyUnits[i].cameraX && viewY < enemyUnits[i].cameraY) {
			viewX -= moveStep;
			viewY += moveStep;
			game.map.scroll(-moveStep, moveStep, 0, g);
		} else if (viewX < enemyUnits[i].cameraX && viewY > enemyUnits[i].cameraY) {
			viewX += moveStep;
			viewY -= moveStep;
			game.map.scroll(moveStep, -moveStep, 0, g);

		}
	}
}
