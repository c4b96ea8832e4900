package tools;

public final class KeyMap {
    // Bit mask of the keys currently held down.
    private static int keyState = 0;

    /**
     * Several keys can be held at once because each maps to its own bit.
     */
    public static void pressKey(int key) {
        keyState |= keyToBit(key);
    }

    public static void releaseKey(int key) {
        // Clearing uses the same bit, so releasing an unmapped key (bit 0) changes nothing.
        keyState &= ~keyToBit(key);
    }

    // Maps a keypad digit or its soft key code to one bit of the key mask.
    private static int keyToBit(int key) {
        // Each digit and its negative device code share one bit, so either key sets or clears the
        // same state.
        switch (key) {
            case '5':
            case -5:
                return 16;

            case '6':
            case -4:
                return 8;

            case '4':
            case -3:
                return 4;

            case '8':
            case -2:
                return 2;

            case '2':
            case -1:
                return 1;
        }

        // Unmapped keys give 0, which adds or removes nothing from the mask.
        return 0;
    }

    // Folds keypad digits and device key codes into a common action code.
    public static int normalizeKey(int key) {
        // Directions collapse to two codes: '6', '8' and -4 join -2, while '2', '4' and -3 join
        // -1.
        switch (key) {
            case '#':
            case -7:
                return '#';

            case '*':
            case -6:
                return '*';

            case '5':
            case -5:
                return -5;

            case '6':
            case '8':
            case -4:
            case -2:
                return -2;

            case '2':
            case '4':
            case -3:
            case -1:
                return -1;
        }

        // Unrecognised keys map to 0.
        return 0;
    }
}
