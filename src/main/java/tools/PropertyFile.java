/*
 * Parses a binary property resource with DataInputStream into public parallel arrays that callers
 * read after load returns. load checks a UTF header, then reads four sections in fixed order, each
 * prefixed by a one-byte count: keys, records with a name and path, texts with three byte values,
 * and labels with a price and shop id. The arrays stay null until load runs.
 */
package tools;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PropertyFile {
    public String[] keys = null;
    public String[] names = null;
    public String[] paths = null;
    public int[][] records = null;
    public String[] labels = null;
    public String[] texts = null;
    public int[][] triples = null;
    public int[] prices = null;
    public byte[] shopIds = null;

    public final void load(String resource) throws Exception {
        InputStream input = new Object().getClass().getResourceAsStream(resource);
        DataInputStream stream = new DataInputStream(input);
        // Only the prefix is checked, so any header starting with PropertyB is accepted.
        if (!stream.readUTF().startsWith("PropertyB")) {
            throw new IllegalStateException("PropertyB file error");
        }
        // Counts are signed bytes, so each section holds at most 127 entries; a stored count of
        // 128 or more reads as negative, and array creation throws NegativeArraySizeException.
        byte keyCount = stream.readByte();
        this.keys = new String[keyCount];
        for (int index = 0; index < keyCount; index++) {
            this.keys[index] = stream.readUTF();
        }

        byte recordCount = stream.readByte();
        this.names = new String[recordCount];
        this.paths = new String[recordCount];
        this.records = new int[recordCount][7];
        // Each record is stored as an int, the name, six ints and the path, so records[i][0] holds
        // the value before the name and columns 1 to 6 hold the values after it.
        for (int index = 0; index < recordCount; index++) {
            this.records[index][0] = stream.readInt();
            this.names[index] = stream.readUTF();
            this.records[index][1] = stream.readInt();
            this.records[index][2] = stream.readInt();
            this.records[index][3] = stream.readInt();
            this.records[index][4] = stream.readInt();
            this.records[index][5] = stream.readInt();
            this.records[index][6] = stream.readInt();
            this.paths[index] = stream.readUTF();
        }

        byte tripleCount = stream.readByte();
        this.texts = new String[tripleCount];
        this.triples = new int[tripleCount][3];
        for (int index = 0; index < tripleCount; index++) {
            this.texts[index] = stream.readUTF();
            // readByte is signed, so these entries hold -128 to 127.
            this.triples[index][0] = stream.readByte();
            this.triples[index][1] = stream.readByte();
            this.triples[index][2] = stream.readByte();
        }

        byte labelCount = stream.readByte();
        this.labels = new String[labelCount];
        this.prices = new int[labelCount];
        this.shopIds = new byte[labelCount];
        // labels, prices and shopIds share one index per entry.
        for (int index = 0; index < labelCount; index++) {
            this.labels[index] = stream.readUTF();
            this.prices[index] = stream.readInt();
            this.shopIds[index] = stream.readByte();
        }

        stream.close();
    }
}
