package elements;

import java.io.DataInputStream;

/**
 * One event of a scene, run when the hero confirms on a cell whose trigger key is the event's key.
 * action 0 shows dialog value; 1 opens shop state value to buy (mode 0) or sell (mode 1); 2 starts
 * a battle on this map (mode 1 with the special enemy); 3 shows the entries of dialog value as
 * scrolling text.
 */
public final class EventData {
    public int action = 0;
    public int value = 0;
    public int mode = 0;

    public final void read(DataInputStream stream) throws Exception {
        // Each field is one signed byte read in this fixed order, so every value lies between -128
        // and 127.
        this.action = stream.readByte();
        this.value = stream.readByte();
        this.mode = stream.readByte();
    }
}
