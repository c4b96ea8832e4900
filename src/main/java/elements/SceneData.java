package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogManager;

import ui.game.NpcData;

public final class SceneData {
  public int[][] interfaces;

  public int[][] outputs;

  public Hashtable npcs;

  public Hashtable events;

  public SceneData() {
    this.interfaces = null;
    this.outputs = null;
    this.npcs = null;
    this.events = null;
    this.npcs = new Hashtable();
    this.events = new Hashtable();
  }

  public final void clear() {
    this.npcs.clear();
    this.events.clear();
    this.interfaces = null;
    this.outputs = null;
    System.gc();
  }

  public final void load(String path) throws Exception {
    InputStream inputStream = new Object().getClass().getResourceAsStream(path);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    String str = null;
    // The file must start with "SceneB"; sections then repeat until "SceneE", and unknown tags are
    // skipped without reading their body.
    if ((str = dataInputStream.readUTF()).startsWith("SceneB")) {
      while (true) {
        if ((str = dataInputStream.readUTF()).startsWith("SceneE"))
          break;
        if (str.startsWith("IInterfaceB")) {
          readInterfaces(dataInputStream);
          continue;
        }
        if (str.startsWith("OInterfaceB")) {
          readOutputs(dataInputStream);
          continue;
        }
        if (str.startsWith("NPCB")) {
          readNpcs(dataInputStream);
          continue;
        }
        if (str.startsWith("DialogB")) {
          DialogManager.readDialogs(dataInputStream);
          continue;
        }
        if (str.startsWith("EventB"))
          readEvents(dataInputStream);
      }
      dataInputStream.close();
      System.gc();
    } else {
      throw new IllegalStateException("scene file error");
    }
  }

  private void readInterfaces(DataInputStream stream) throws Exception {
    // Counts are signed bytes, so more than 127 entries reads as negative and the array allocation
    // throws.
    this.interfaces = new int[stream.readByte()][5];
    for (byte i = 0; i < this.interfaces.length; i++) {
      this.interfaces[i][0] = stream.readByte();
      this.interfaces[i][1] = stream.readByte();
      this.interfaces[i][2] = stream.readByte();
      this.interfaces[i][3] = stream.readByte();
      this.interfaces[i][4] = stream.readByte();
    }
  }

  private void readOutputs(DataInputStream stream) throws Exception {
    this.outputs = new int[stream.readByte()][3];
    for (byte i = 0; i < this.outputs.length; i++) {
      this.outputs[i][0] = stream.readByte();
      // The second field is stored one lower than in the file, so a stored 1 becomes 0.
      this.outputs[i][1] = stream.readByte() - 1;
      this.outputs[i][2] = stream.readByte();
    }
  }

  private void readNpcs(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    for (byte i = 0; i < count; i++) {
      String str = stream.readUTF();
      NpcData npcData = new NpcData();
      npcData.read(stream);
      // A repeated name overwrites the earlier NPC; sections add to the map without clearing it.
      this.npcs.put(str, npcData);
    }
  }

  private void readEvents(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    for (byte i = 0; i < count; i++) {
      String str = stream.readUTF();
      EventData eventData = new EventData();
      eventData.read(stream);
      // Events keep the last entry for a duplicate name, like NPCs.
      this.events.put(str, eventData);
    }
  }
}
