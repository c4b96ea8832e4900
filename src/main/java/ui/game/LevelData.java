package ui.game;

/**
 * Battle tables of one weapon type (0 fist, 1 blade, 2 spear). The battle art lays every weapon
 * out the same way, so the tables do not depend on the type.
 */
public final class LevelData {

    /**
     * Basic-attack frames, one row per facing (the unit's unitFacing: 0 right, 1 left, 2 down, 3 up).
     * Each entry is a 41x46 frame of the attack strip quan/dao/qiang1..4.png, which holds 4
     * frames (164x46).
     */
    public int[][] attackFrames = null;
    /**
     * For skill ids 0..9: the effect plays 16-px frames 0..effectLastFrames[id] of /skillN/(id+1).png, so
     * each strip is (4 + 1) * 16 = 80 px wide and 32 px tall.
     */
    public int[] effectLastFrames = null;

    /**
     * weaponType is not read; every type gets the same tables.
     */
    public LevelData(int weaponType) {
        attackFrames = new int[][]{
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3}};
        // Each skill effect plays frames 0 to 4, five frames in all.
        effectLastFrames = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    }

    public final void clear() {
        // After clear, both tables are null until a new instance is made.
        attackFrames = null;
        effectLastFrames = null;
    }
}
